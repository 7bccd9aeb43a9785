/*
 * Declares a callback that receives a selected page index, plus codes for single and multiple
 * selection modes.
 */
package adapter;

public interface OnItemSelectListener {
    public static final int MODE_SINGLE = 1;
    public static final int MODE_MULTI = 2;

    public void onSelect(int pageIndex);
}
