/*
 * Plain TextView subclass with the two usual constructors. The one taking an AttributeSet is the
 * one used when the view is inflated from layout XML. The class adds no behaviour of its own.
 */
package com.torbedor.iReader.account.Login.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** The progress line of the code-login tip (layout custom_text_progress). */
public class PathTextView extends TextView {

    public PathTextView(Context context) {
        super(context);
    }

    public PathTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
