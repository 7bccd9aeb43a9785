/*
 * Builds an ImageView that serves as a title-bar menu item, from an icon, left and right padding,
 * an optional background resource and an optional click listener. The nested builder collects
 * these values, with a default side padding of 13dp. Its build() passes them to the constructor,
 * which hands width and height to the Menu superclass. getMenuView() creates the view on its first
 * call once a Context is available, and returns that same instance on later calls.
 */
package com.torbedor.iReader.ui.view.widget.titlebar;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

/**
 * Title: 菜单类,显示为图片.
 */
public class ImageMenu extends Menu<ImageView> {
    /** 图标. */
    private Drawable icon;
    private int paddingLeft;
    private int paddingRight;
    private int backgroundRes;

    /**
     * Width and height go to the superclass. Icon, padding and background are only stored here,
     * and are applied when getMenuView() first creates the view.
     */
    public ImageMenu(Drawable icon, int width, int height, int paddingLeft, int paddingRight, OnMenuItemListener onMenuItemListener, int backgroundRes) {
        super(onMenuItemListener, width, height);
        this.icon = icon;
        this.paddingLeft = paddingLeft;
        this.paddingRight = paddingRight;
        this.backgroundRes = backgroundRes;
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    public ImageView getMenuView() {
        if (mContextRef != null) {
            Context mContext = mContextRef.get();
            if (mContext != null) {
                // Once the view is cached it is returned as it is, so the icon, padding, listener
                // and background are applied only once.
                if (mView != null) {
                    return mView;
                }

                mView = new ImageView(mContext);
                mView.setImageDrawable(icon);
                // Only horizontal padding is set; top and bottom are always 0.
                mView.setPadding(paddingLeft, 0, paddingRight, 0);
                if (mOnMenuItemListener != null) {
                    mView.setOnClickListener(new View.OnClickListener() {
                        {
                            if (Boolean.FALSE) {
                                System.out.println(Predicate.class);
                            }
                        }

                        @Override
                        public void onClick(View v) {
                            // The clicked view itself is forwarded to the listener.
                            mOnMenuItemListener.onMenuItemClick(v);
                        }
                    });
                }

                // 0 means no background, which is also what the builder passes when
                // setBackgroundRes() was never called.
                if (backgroundRes != 0) {
                    mView.setBackgroundResource(backgroundRes);
                }

                return mView;
            } else {
                // When the reference no longer yields a Context, the cached view is dropped and
                // null is returned.
                if (mView != null) {
                    mView = null;
                }

                return mView;
            }

        }

        // Reached only when no context reference is set: returns the cached view, or null if none
        // was ever built.
        return mView;
    }

    /**
     * Title: 创建ImageMenu的Builder.
     */
    public static class ImageMenuBuilder {
        /** 菜单点击监听. */
        private OnMenuItemListener menuConfig;
        /** 图标. */
        private Drawable icon;
        private int width;
        private int height;

        /**
         * 13dp is converted to pixels with the app context when the builder is created.
         */
        private int paddingLeft = Util.dipToPixel(APP.getAppContext(), 13);
        /**
         * This works because field initializers run in declaration order, so paddingLeft already
         * holds its converted value here.
         */
        private int paddingRight = paddingLeft;
        private int backgroundRes;

        public ImageMenuBuilder() {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }

        public ImageMenuBuilder setMenuConfig(OnMenuItemListener menuConfig) {
            this.menuConfig = menuConfig;
            return this;
        }

        public ImageMenuBuilder setIcon(Drawable icon) {
            this.icon = icon;
            return this;
        }

        public ImageMenuBuilder setIconRes(int iconId) {
            // mutate() lets this menu change its drawable's state without affecting other
            // drawables loaded from the same resource.
            this.icon = APP.getResources().getDrawable(iconId).mutate();
            return this;
        }

        public ImageMenuBuilder setWidth(int width) {
            this.width = width;
            return this;
        }

        public ImageMenuBuilder setHeight(int height) {
            this.height = height;
            return this;
        }

        public ImageMenuBuilder setPaddingLeft(int paddingLeft) {
            this.paddingLeft = paddingLeft;
            return this;
        }

        public ImageMenuBuilder setPaddingRight(int paddingRight) {
            this.paddingRight = paddingRight;
            return this;
        }

        public ImageMenuBuilder setBackgroundRes(int bgRes) {
            this.backgroundRes = bgRes;
            return this;
        }

        /**
         * Width, height and background are 0 when their setters were not called, and the icon is
         * null unless setIcon or setIconRes was used.
         */
        public ImageMenu build() {
            return new ImageMenu(icon, width, height, paddingLeft, paddingRight, menuConfig, backgroundRes);
        }
    }
}
