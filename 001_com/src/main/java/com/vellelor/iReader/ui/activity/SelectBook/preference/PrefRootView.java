/*
 * Stacks one SinglePrefContainer per preference type from PrefResources in a fixed-width column as
 * tall as the display. Each container is moved into place with PrefAnimator, and a selection
 * listener is passed to all of them.
 */
package com.vellelor.iReader.ui.activity.SelectBook.preference;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;

public class PrefRootView extends FrameLayout {

    public PrefRootView(@NonNull Context context) {
        super(context);
        initContainers(context);
    }

    public PrefRootView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initContainers(context);
    }

    public PrefRootView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initContainers(context);
    }

    private void initContainers(Context context) {
        for(int type : PrefResources.getTypes()) {
            SinglePrefContainer singleContainer = new SinglePrefContainer(context);
            // The type tag is set before init because the container reads it while building its
            // icon and option views.
            singleContainer.setTag(type);
            singleContainer.init();
            addView(singleContainer, PrefConfig.rootWidth, DeviceInfor.DisplayHeight());
            ArrayList<int[]> data = PrefResources.getAnimationData(type);
            // Each container is offset through PrefAnimator with the first two entries of its
            // type's animation data, and layout does not position it.
            PrefAnimator.translate(singleContainer, 0, data.get(0), data.get(1));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for(int i = 0; i < getChildCount(); i++) {
            // Every child is placed at the top-left corner at its measured size, so the containers
            // overlap.
            getChildAt(i).layout(0, 0, getChildAt(i).getMeasuredWidth(), getChildAt(i).getMeasuredHeight());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int height = DeviceInfor.DisplayHeight();
        // Below KitKat the status bar height is taken off the display height.
        if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            height -= Util.getStatusBarHeight();
        }
        setMeasuredDimension(PrefConfig.rootWidth, height);
    }

    public void setListener(SelectListener listener) {
        for(int i = 0; i < getChildCount(); i++) {
            // The cast holds because the constructors add only SinglePrefContainer children.
            SinglePrefContainer singlePrefContainer = (SinglePrefContainer)getChildAt(i);
            singlePrefContainer.setListener(listener);
        }
    }

}
