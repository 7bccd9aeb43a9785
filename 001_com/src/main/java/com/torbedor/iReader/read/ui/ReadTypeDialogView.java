/*
 * A white vertical list of two tappable text rows, each bound to a fixed type number; a tap passes
 * that number to the listener given at construction. The view neither closes itself nor remembers
 * the choice, so the dialog that holds it must react inside the listener.
 */
package com.torbedor.iReader.read.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Content of the dialog that asks how a book is to be listened to: read out by the machine voice
 * (type 1) or as the recording a person read (type 2).
 */
public class ReadTypeDialogView extends LinearLayout {

    public interface OnTypeSelectListener {
        void onTypeSelected(int type);
    }

    public ReadTypeDialogView(Context context, final OnTypeSelectListener listener) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        // This order is only the display order; the listener receives the type number, not the
        // row's position.
        addView(option(context, "语音朗读", 1, listener));
        addView(option(context, "真人朗读", 2, listener));
    }

    private TextView option(Context context, String text, final int type, final OnTypeSelectListener listener) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        view.setTextColor(0xFF333333);
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        // type is captured per row, so each row always reports its own number, however the rows
        // are reordered.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null listener is allowed: the rows still show, but taps do nothing.
                if (listener != null) {
                    listener.onTypeSelected(type);
                }
            }
        });
        return view;
    }
}
