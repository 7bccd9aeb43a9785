/*
 * Plain View that adds three public state constants and draws nothing of its own.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.view.View;

import com.android.internal.util.Predicate;

public class SignView extends View {
    // SIgnlayout状态
    public static final int STATE_ONE = 1;
    public static final int STATE_TWO = 2;
    public static final int STATE_THREE = 3;

    public SignView(Context context) {
        super(context);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }
}
