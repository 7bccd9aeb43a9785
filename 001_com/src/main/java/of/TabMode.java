/*
 * Tab layout modes with the int codes they are stored under.
 */
package of;

/** How a tab strip lays out its tabs: as wide as their titles and scrolling (0), or sharing its width (1). */
public enum TabMode {
    SCROLLABLE(0),
    FIXED(1);

    public final int value;

    TabMode(int value) {
        this.value = value;
    }

    /** The mode of the value; any unknown value is SCROLLABLE. */
    public static TabMode fromValue(int value) {
        // Linear search of the two modes: 1 gives FIXED, 7 gives SCROLLABLE.
        for (TabMode mode : values()) {
            if (mode.value == value) {
                return mode;
            }
        }
        return SCROLLABLE;
    }
}
