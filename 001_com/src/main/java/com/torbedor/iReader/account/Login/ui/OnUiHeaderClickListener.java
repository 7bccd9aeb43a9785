/*
 * Callback for header clicks, with Position telling the left side from the right.
 */
package com.torbedor.iReader.account.Login.ui;

public interface OnUiHeaderClickListener {

    public static enum Position{
       left, right
    }

    public void onHeaderClick(Position position);
}
