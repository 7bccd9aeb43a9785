/*
 * Lets app code paint the information bars into an area of a canvas. The color and padding are set
 * through setPaintParam.
 */
package com.torbedor.iReader.JNI.graphics;

import android.graphics.Canvas;

import com.torbedor.iReader.JNI.ui.JNIInformation;
import com.torbedor.iReader.JNI.ui.JNIInformationbarArea;

/**
 * Draws the information bars (chapter, book, page, time, battery) that the engine leaves to the
 * app.
 */
public interface IJNIPaintInfoBar {
    /**
     * clearBackground selects whether the call clears the background as part of the draw.
     */
    void drawToCanvas(JNIInformation info, Canvas canvas, JNIInformationbarArea area, boolean clearBackground);

    void setPaintParam(int color, float padding);
}
