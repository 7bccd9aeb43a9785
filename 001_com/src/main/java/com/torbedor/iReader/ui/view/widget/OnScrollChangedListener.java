package com.torbedor.iReader.ui.view.widget;

/** The page of an ILibraryTabLinkageItem scrolled by dx, dy (-1, -1 when it was reset). */
public interface OnScrollChangedListener {
    void onScrollChanged(ILibraryTabLinkageItem item, int dx, int dy);
}
