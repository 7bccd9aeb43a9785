/*
 * A frame layout for in-page ads whose three constructors only pass on to AdFrameLayout, so it can
 * be built from XML or in code. Beyond its parent, it adds one float that the ad module sets
 * through setClickRandom.
 */
package com.torbedor.iReader.read.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The container of the ads laid inside the page (the chapter-start ad). It keeps the page click
 * random factor that the ad module hands out for in-page clicks.
 */
public class InsertPageAdContainerFrameLayout extends AdFrameLayout {

    private float clickRandom;

    public InsertPageAdContainerFrameLayout(Context context) {
        super(context);
    }

    public InsertPageAdContainerFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InsertPageAdContainerFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setClickRandom(float clickRandom) {
        this.clickRandom = clickRandom;
    }
}
