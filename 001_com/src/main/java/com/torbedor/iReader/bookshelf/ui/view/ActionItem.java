/*
 * Contract for a toolbar action button that can be tinted, tagged and clicked.
 */
package com.torbedor.iReader.bookshelf.ui.view;

import android.view.View;

public interface ActionItem {
    void setIconColor(int color);

    View getView();

    void setTag(Object tag);

    void setOnClickListener(View.OnClickListener listener);
}
