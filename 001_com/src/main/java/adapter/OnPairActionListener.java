/*
 * Declares two callbacks that each pass two objects and an int type code, one for an action and
 * one for a change.
 */
package adapter;

public interface OnPairActionListener {
    public void onAction(Object object1, Object object2, int type);

    public void onChange(Object object1, Object object2, int type);
}
