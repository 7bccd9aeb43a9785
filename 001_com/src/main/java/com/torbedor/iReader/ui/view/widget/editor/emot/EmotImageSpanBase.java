/*
 * Stands in for a run of text by drawing an emoji's short text form, taken from
 * ZyEditorHelper.getEmotSimpleFormat, with the paint it is given. It keeps the emoji key so
 * callers can look the emoji up later.
 */
package com.torbedor.iReader.ui.view.widget.editor.emot;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;

/**
 * 将表情以其简写文本绘制的替换span
 */
public class EmotImageSpanBase extends ReplacementSpan {
    private String emotKey;
    private String simpleFormat;

    public EmotImageSpanBase(String emotKey) {
        this.emotKey = emotKey;
        this.simpleFormat = ZyEditorHelper.getEmotSimpleFormat(emotKey);
    }

    public String getKey() {
        return emotKey;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // The font metrics argument is left untouched, so the line keeps the paint's normal
        // height.
        return Math.round(paint.measureText(simpleFormat, 0, simpleFormat.length()));
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        canvas.drawText(simpleFormat, 0, simpleFormat.length(), x, y, paint);
    }
}
