/*
 * After every scroll, checks whether the radar still has any part on screen and passes the answer
 * to it.
 */
package com.torbedor.iReader.ui.view.networkDiagnose;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The scrolling diagnosis page. It tells its radar whether it is still in sight after each
 * scroll, so a radar scrolled away stops redrawing.
 */
public class DiagnoseScrollView extends ScrollView {

    /**
     * One rectangle is reused for every check, because scroll callbacks come often.
     */
    private final Rect visibleRect = new Rect();
    private ShaderRotateView rotateView;

    public DiagnoseScrollView(Context context) {
        super(context);
    }

    public DiagnoseScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setShaderRotateView(ShaderRotateView rotateView) {
        this.rotateView = rotateView;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (rotateView != null) {
            // getLocalVisibleRect returns false when no part of the view is visible. Before the
            // first scroll, the radar keeps its own default of shown.
            rotateView.setShown(rotateView.getLocalVisibleRect(visibleRect));
        }
    }
}
