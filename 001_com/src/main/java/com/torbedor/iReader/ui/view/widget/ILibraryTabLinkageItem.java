package com.torbedor.iReader.ui.view.widget;

/** A scrolling page of the store whose scroll moves the store's tab bar along with it. */
public interface ILibraryTabLinkageItem {
    int getCustomScrollY();

    void setOnScrollChangedListener(OnScrollChangedListener listener);
}
