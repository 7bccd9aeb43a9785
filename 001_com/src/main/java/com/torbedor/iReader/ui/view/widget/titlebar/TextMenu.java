/*
 * Builds a centered TextView that serves as a text title-bar menu item, and caches it once it is
 * created. The builder collects text, size, color, typeface, width, height, offsets and four
 * paddings. It falls back to 13dp side padding and a fixed default color when none was set.
 * build() always uses the longer constructor, which also passes the offsets to Menu. getMenuView()
 * creates the view on its first call once a Context is available, returns the same view
 * afterwards, and clears it when the Context is gone.
 */
package com.torbedor.iReader.ui.view.widget.titlebar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

public class TextMenu extends Menu<TextView> {
    /**
     * In sp. Used whenever textSize is not positive.
     */
    public static final int DEFAULT_TEXT_SIZE = 16;
    private CharSequence text;
    private float textSize;
    private ColorStateList textColor;
    private Typeface typeface;

    /**
     * Top and bottom padding are not assigned here, and no offsets are passed to the superclass.
     */
    public TextMenu(CharSequence text, float textSize, int width, int height, int paddingLeft, int paddingRight, ColorStateList textColor, Typeface typeface, OnMenuItemListener onMenuItemListener) {
        super(onMenuItemListener, width, height);
        mPaddingLeft = paddingLeft;
        mPaddingRight = paddingRight;
        this.text = text;
        this.textSize = textSize;
        this.textColor = textColor;
        this.typeface = typeface;
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * The only constructor the builder calls. Offsets go to Menu, and all four paddings are
     * written to the inherited fields.
     */
    public TextMenu(CharSequence text, float textSize, int width, int height, int offsetLeft, int offsetTop, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom, ColorStateList textColor, Typeface typeface, OnMenuItemListener onMenuItemListener) {
        super(onMenuItemListener, width, height, offsetLeft, offsetTop);
        this.mPaddingLeft = paddingLeft;
        this.mPaddingRight = paddingRight;
        this.mPaddingTop = paddingTop;
        this.mPaddingBottom = paddingBottom;
        this.text = text;
        this.textSize = textSize;
        this.textColor = textColor;
        this.typeface = typeface;
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }
	
	@Override
	public TextView getMenuView() {
		if(mContextRef != null){
			Context mContext = mContextRef.get();
			if(mContext != null){
				// A cached view is returned unchanged, so text, size, color and listener are
				// applied only on first creation.
				if(mView != null)
					return mView;
				
				mView = new TextView(mContext);
				mView.setGravity(Gravity.CENTER);
				// All four paddings come from the inherited fields filled in by the constructor.
				mView.setPadding(mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom);
				mView.setText(text);
				// A builder that never called setTextSize passes 0f, so the view gets 16sp.
				if (textSize > 0) {
                    mView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                } else {
                    mView.setTextSize(TypedValue.COMPLEX_UNIT_SP, DEFAULT_TEXT_SIZE);
                }
				// The builder always supplies a color here: either the one set by the caller or
				// the default from build().
				mView.setTextColor(textColor);
				// A null typeface leaves the TextView's default in place.
				if (typeface != null) {
					mView.setTypeface(typeface);
				}
				
				if(mOnMenuItemListener != null){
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
				
				return mView;
			}else{
				// When the reference no longer yields a Context, the cached view is dropped and
				// null is returned.
				if(mView != null)
					mView = null;
				
				return mView;
			}
			
		}
		
		// Reached only when no context reference is set: returns the cached view, or null.
		return mView;
	}
	
	/**
	 * 创建TextMenu的Builder
	 */
	public static class TextMenuBuilder{
		/**菜单点击监听*/
		private OnMenuItemListener menuConfig;
		/**文字*/
		private CharSequence text;
        private float textSize;
        /**文字颜色*/
        private ColorStateList textColor;
        /**
         * Records whether either color setter ran, so that build() applies the default only when
         * no color was chosen. A null passed to setTextColor still counts as set.
         */
        private boolean hasTextColor;
        private Typeface typeface;
		private int width;
		private int height;
		private int offsetLeft;
		private int offsetTop;

        /**
         * 13dp converted to pixels when the builder is created, and used for both sides unless
         * overridden.
         */
        private int paddingLeft = Util.dipToPixel(APP.getAppContext(), 13);
        /**
         * Takes the already converted left value, since initializers run in declaration order.
         */
        private int paddingRight = paddingLeft;
        private int paddingTop;
        private int paddingBottom;

        public TextMenuBuilder() {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }

        public TextMenuBuilder setMenuConfig(OnMenuItemListener menuConfig) {
            this.menuConfig = menuConfig;
            return this;
        }

		public TextMenuBuilder setText(CharSequence text) {
			this.text = text;
			return this;
		}

        public TextMenuBuilder setTextSize(float textSize) {
            this.textSize = textSize;
			return this;
		}
		
		
		public TextMenuBuilder setTextColor(ColorStateList textColor){
			this.textColor = textColor;
            this.hasTextColor = true;
			return this;
		}

        /**
         * Wraps a single color int into a state list that uses that color for every state.
         */
        public TextMenuBuilder setTextColorValue(int textColor) {
            this.textColor = ColorStateList.valueOf(textColor);
            this.hasTextColor = true;
            return this;
        }

        public TextMenuBuilder setTypeface(Typeface typeface) {
            this.typeface = typeface;
            return this;
        }

		public TextMenuBuilder setWidth(int width){
			this.width = width;
			return this;
		}
		
		public TextMenuBuilder setOffsetLeft(int offsetLeft){
			this.offsetLeft = offsetLeft;
			return this;
		}
		
		public TextMenuBuilder setHeight(int height){
			this.height = height;
			return this;
		}
		
		public TextMenuBuilder setOffsetTop(int offsetTop){
			this.offsetTop = offsetTop;
			return this;
		}
		
        public TextMenuBuilder setPaddingLeft(int paddingLeft) {
            this.paddingLeft = paddingLeft;
            return this;
        }

        public TextMenuBuilder setPaddingRight(int paddingRight) {
            this.paddingRight = paddingRight;
            return this;
        }

        public TextMenuBuilder setPaddingTop(int paddingTop) {
            this.paddingTop = paddingTop;
            return this;
		}
		
        public TextMenuBuilder setPaddingBottom(int paddingBottom) {
            this.paddingBottom = paddingBottom;
            return this;
		}

        public TextMenu build() {
            // Without a chosen color, the fixed default is stored into the builder field before
            // building.
            if (!hasTextColor) {
                textColor = ColorStateList.valueOf(0xff222222);
            }
            // Any width, height, offset, top or bottom padding that was never set is passed as 0.
            return new TextMenu(text, textSize, width, height, offsetLeft, offsetTop, paddingLeft,
                    paddingTop, paddingRight, paddingBottom, textColor, typeface, menuConfig);
		}
	}
}
