/*
 * Mutable span of spoken text: start and end positions as strings, cross-page flags and two float
 * progress values. Only acrossPage has a setter.
 */
package com.torbedor.ReadComponent.TtsModule.Tts.bean;

public class TTSPosition {
    public String positionStart;
    public String positionEnd;
    public boolean acrossPage;
    public boolean hasAcrossPage;
    public float acrossProgressS, acrossProgressE;
    public TTSPosition(String start, String end) {
        positionStart = start;
        positionEnd = end;
    }

    public void setAcrossPage(boolean acrossPage) {
        this.acrossPage = acrossPage;
    }
}
