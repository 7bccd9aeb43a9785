/*
 * Applies a skinnable background to a relative layout: the stored resource id is either used
 * directly or swapped for a drawable supplied by the app-wide theme object for the current reader
 * skin. Attributes are read on every construction path, and the theme is applied even when the id
 * is 0. Any exception from the skin check or the drawable lookup is caught and logged, and the
 * layout keeps its previous background.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.LOG;

public class ThemeRelativeLayout extends RelativeLayout {
    private int backgroundResId;

    public ThemeRelativeLayout(Context context) {
        this(context, null);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public ThemeRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public ThemeRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.themeBackGround, defStyle, 0);
        backgroundResId = array.getResourceId(3, 0);
        // Runs even when the attribute is absent, so an id of 0 replaces any background set by the
        // standard XML background attribute with none.
        setTheme();
        array.recycle();
    }

    /**
     * Stores the id and reapplies the theme at once; every later setTheme call reuses the stored
     * value.
     */
    public void setBackgroundResourceId(int backgroundResId) {
        this.backgroundResId = backgroundResId;
        setTheme();
    }


    public void setTheme(){
        try {
            if (APP.mITheme.isCurrDefaultSkin(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin) || backgroundResId == 0) {
                // Clearing first drops a themed drawable left from an earlier skin; with an id of
                // 0, the next call then leaves the layout with no background.
                setBackgroundDrawable(null);
                setBackgroundResource(backgroundResId);
            } else {
                Drawable canv = APP.mITheme.theme(backgroundResId);
                // A null result means the theme has no replacement for this id, so the plain
                // resource is used instead.
                if (canv == null) {
                    setBackgroundResource(backgroundResId);
                } else {
                    this.setBackgroundDrawable(canv);
                }
            }
        }catch (Exception e){
            LOG.E("LOG", "theme RelativeLayout error:"+backgroundResId);
        }
    }

}
