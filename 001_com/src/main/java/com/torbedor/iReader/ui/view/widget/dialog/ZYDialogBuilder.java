/*
 * Collects dialog settings through chained setters, each storing one value and returning this.
 * create() passes the builder to the ZYDialog constructor, which reads everything back through the
 * getters. Unset numeric settings hold INVALID (-9527) so ZYDialog can leave the window or theme
 * value in place. Several getters derive values: the theme falls back to dialog_default, the
 * animation style follows gravity, the background turns transparent on request, and the content
 * view is the given View or an inflated layout. Defaults are bottom gravity, cancelable including
 * by outside touch, animation on and a white background.
 */
package com.torbedor.iReader.ui.view.widget.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.support.annotation.ColorRes;
import android.support.annotation.LayoutRes;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;

import java.util.Arrays;

/**
 * 可通过继承ZYDialogBuilder，添加常用的功能。
 */
public class ZYDialogBuilder {

    /**
     * Marker for unset values, stored even in the float dimAmount. ZYDialog compares against it as
     * the literal 0xffffdac9 and also uses it to skip views by id in bindViewListener.
     */
    public static final int INVALID = -9527;
    /**
     * Returned by getBackgroundResource in place of backgroundResource whenever transparent is
     * true.
     */
    private static final int transparentColor = android.R.color.transparent;
    private Context context;
    /**
     * Fallback layout, inflated by getContentView only when no content View was given.
     */
    @LayoutRes
    private int contentLayoutId;
    private View content;
    /**
     * When non-null, ZYDialog uses it as the whole dialog layout and ignores background, radius,
     * margin, padding and content.
     */
    private View rootView;
    private int theme;
    private OnZYClickListener clickListener;
    private OnZYItemClickListener itemClickListener;
    private OnZYKeyListener keyCallbackListener;
    private OnZYShowListener showListener;
    private OnZYCommonListener commonListener;

    private Object extInfo;

    private boolean canceledOnTouchOutside, cancelable;

    private DialogInterface.OnCancelListener cancelListener;
    private DialogInterface.OnDismissListener dismissListener;
    private DialogInterface.OnKeyListener keyListener;

    private int gravity;
    private int animationId;
    private int unusedWindowExtra;
    private int windowFormat;
    private int windowSoftInputMode;
    private float dimAmount;
    private boolean transparent;

    @ColorRes
    private int backgroundResource;
    private float radiusX, radiusY;

    private boolean setMargin;
    /**
     * Four entries read by ZYDialog as left, top, right, bottom; all start at INVALID and are
     * applied only while setMargin is true.
     */
    private final int[] margin;
    private boolean setPadding;
    /**
     * Left, top, right, bottom; starts as zeros and is applied only after setPadding has been
     * called.
     */
    private final int[] padding;

    /**
     * Null unless setContentHeight was called; when set, ZYDialog applies it to the content view
     * before attaching it.
     */
    private FrameLayout.LayoutParams contentParams;
    private boolean useAnimation;
    /**
     * INVALID lets ZYDialog pick WRAP_CONTENT or MATCH_PARENT from gravity; any other value,
     * whether a LayoutParams constant or pixels, is written as it is.
     */
    private int windowWidth;
    private int windowHeight;
    /** 窗口位置X */
    private int offsetX;
    /** 窗口位置Y */
    private int offsetY;
    /** 全屏沉浸 */
    private boolean immersive;

    /**
     * Protected, so construction goes through ZYDialog.newDialog or a subclass; a null context
     * fails immediately with NullPointerException.
     */
    protected ZYDialogBuilder(Context context) {
        if (context == null) {
            throw new NullPointerException("Context may not be null");
        }
        this.theme = INVALID;
        this.unusedWindowExtra = INVALID;
        this.windowFormat = INVALID;
        this.windowSoftInputMode = INVALID;
        this.dimAmount = INVALID;
        this.windowWidth = INVALID;
        this.windowHeight = INVALID;
        this.margin = new int[4];
        this.setMargin = false;
        this.padding = new int[4];
        this.setPadding = false;
        this.gravity = Gravity.BOTTOM;
        this.canceledOnTouchOutside = true;
        this.cancelable = true;
        this.useAnimation = true;
        this.animationId = INVALID;
        this.transparent = false;
        this.backgroundResource = android.R.color.white;
        this.offsetX = INVALID;
        this.offsetY = INVALID;
        this.radiusX = 0;
        this.radiusY = 0;
        this.contentLayoutId = INVALID;
        this.contentParams = null;
        this.context = context;

        Arrays.fill(margin, INVALID);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public ZYDialogBuilder setOffsetX(int offsetX) {
        this.offsetX = offsetX;
        return this;
    }

    public ZYDialogBuilder setOffsetY(int offsetY) {
        this.offsetY = offsetY;
        return this;
    }

    /**
     * 使用自定义根布局
     *
     * @param rootView
     */
    public ZYDialogBuilder setRootView(View rootView) {
        this.rootView = rootView;
        return this;
    }

    /**
     * 设置内容View
     *
     * @param content
     */
    public ZYDialogBuilder setContent(View content) {
        // A View given here takes priority over contentLayoutId; it is attached only when no
        // custom root view is set.
        this.content = content;
        return this;
    }

    public ZYDialogBuilder setTheme(int theme) {
        // Leaving this unset, or passing INVALID, makes getTheme return R.style.dialog_default.
        this.theme = theme;
        return this;
    }

    public ZYDialogBuilder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
        this.canceledOnTouchOutside = canceledOnTouchOutside;
        return this;
    }

    public ZYDialogBuilder setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public ZYDialogBuilder setBackgroundResource(int backgroundResource) {
        this.backgroundResource = backgroundResource;
        return this;
    }

    public ZYDialogBuilder setGravity(int gravity) {
        // Gravity also picks the default animation and, while the window width is unset, whether
        // the width wraps (exactly Gravity.CENTER) or fills.
        this.gravity = gravity;
        return this;
    }

    public ZYDialogBuilder setAnimationId(int animationId) {
        // An explicit style wins over the gravity-based one, but it is used only while
        // useAnimation stays true.
        this.animationId = animationId;
        return this;
    }

    /**
     * @param left
     * @param top
     * @param right
     * @param bottom
     * @return
     * @see android.view.View#setPadding(int left, int top, int right, int bottom)
     */
    public ZYDialogBuilder setPadding(int left, int top, int right, int bottom) {
        // Stored in left, top, right, bottom order and applied only to the default container.
        this.padding[0] = left;
        this.padding[1] = top;
        this.padding[2] = right;
        this.padding[3] = bottom;
        this.setPadding = true;
        return this;
    }

    public ZYDialogBuilder setOnDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
        return this;
    }

    public ZYDialogBuilder setOnCancelListener(DialogInterface.OnCancelListener cancelListener) {
        this.cancelListener = cancelListener;
        return this;
    }

    /**
     * other ways:
     * setTagOnZYClick in {@link ZYDialog#setTagOnZYClick}
     *
     * @param listener
     * @return
     */
    public ZYDialogBuilder setOnZYClickListener(OnZYClickListener listener) {
        this.clickListener = listener;
        return this;
    }

    /**
     * other ways:
     * setTagOnZYItemClick in {@link ZYDialog#setTagOnZYItemClick}
     *
     * @param listener
     * @return
     */
    public ZYDialogBuilder setOnZYItemClickListener(OnZYItemClickListener listener) {
        this.itemClickListener = listener;
        return this;
    }

    /**
     * key 监听只接受 dispatchKeyEvent和onKeyDown 2个接口回调
     *
     * @param listener
     * @return
     */
    public ZYDialogBuilder setOnZYKeyCallbackListener(OnZYKeyListener listener) {
        this.keyCallbackListener = listener;
        return this;
    }

    public ZYDialogBuilder setOnZYCommonListener(OnZYCommonListener listener) {
        this.commonListener = listener;
        return this;
    }

    /**
     * 设置内容高度
     *
     * @param contentHeight
     */
    public ZYDialogBuilder setContentHeight(int contentHeight) {
        // The first call creates params with MATCH_PARENT width, this height and bottom gravity;
        // later calls change only the height.
        if (contentParams == null) {
            this.contentParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    contentHeight,
                    Gravity.BOTTOM);
        } else {
            this.contentParams.height = contentHeight;
        }
        return this;
    }

    /**
     * 更新外部信息
     *
     * @param extInfo
     * @return
     */
    public ZYDialogBuilder setExtInfo(Object extInfo) {
        this.extInfo = extInfo;
        return this;
    }

    /**
     * 更新窗口的暗淡量
     *
     * @param dimAmount
     * @return
     * @see android.view.WindowManager.LayoutParams#dimAmount
     */
    public ZYDialogBuilder setDimAmount(float dimAmount) {
        // Kept as a float; ZYDialog writes it to the window only when it differs from INVALID, so
        // otherwise the theme's dim stays.
        this.dimAmount = dimAmount;
        return this;
    }

    /**
     * 透明背景
     * 优先级最高
     *
     * @return
     * @see #setBackgroundResource(int)
     */
    public ZYDialogBuilder setTransparent(boolean isTransparent) {
        // Checked inside getBackgroundResource, so it overrides setBackgroundResource no matter
        // which is called first.
        this.transparent = isTransparent;
        return this;
    }

    public ZYDialogBuilder setUseAnimation(boolean useAnimation) {
        this.useAnimation = useAnimation;
        return this;
    }

    /**
     * 设置期望的位图格式。
     *
     * @param windowFormat
     * @return
     * @see android.view.WindowManager.LayoutParams#format
     */
    public ZYDialogBuilder setWindowFormat(int windowFormat) {
        this.windowFormat = windowFormat;
        return this;
    }

    /**
     * 设置窗口宽度
     *
     * @param width
     */
    public ZYDialogBuilder setWindowWidth(int width) {
        this.windowWidth = width;
        return this;
    }

    /**
     * With support, a dialog on a landscape screen is only as wide as the screen's short side.
     */
    public ZYDialogBuilder setSupportDiffScreen(boolean support) {
        // Reads the system display at call time. For example, 2340×1080 in landscape sets
        // windowWidth to 1080. In portrait, or with support false, the width is left untouched,
        // and a later setWindowWidth replaces it.
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        if (support && dm.widthPixels > dm.heightPixels) {
            this.windowWidth = dm.heightPixels;
        }
        return this;
    }

    /**
     * 设置背景四角圆角度  控制背景四个角的圆弧半径，默认为0
     */
    public ZYDialogBuilder setRadius(float radius) {
        // Both corner radii get the same value; they reach only the default container.
        this.radiusX = this.radiusY = radius;
        return this;
    }

    protected float getRadiusX() {
        return radiusX;
    }

    protected float getRadiusY() {
        return radiusY;
    }

    /**
     * 创建对话框
     *
     * @return
     */
    public ZYDialog create() {
        // Each call builds a new ZYDialog from the builder's settings as they are at that moment.
        return new ZYDialog(this);
    }

    /**
     * 外部信息
     *
     * @return
     */
    protected Object getExtInfo() {
        return extInfo;
    }

    protected boolean getIsTransparent() {
        return transparent;
    }


    protected boolean getUseAnimation() {
        return useAnimation;
    }

    protected boolean isImmersive() {
        return immersive;
    }

    protected float getDimAmount() {
        return dimAmount;
    }

    protected int getWindowFormat() {
        return windowFormat;
    }

    protected int getWindowSoftInputMode() {
        return windowSoftInputMode;
    }

    protected int getWindowWidth() {
        return windowWidth;
    }

    protected int getWindowHeight() {
        return windowHeight;
    }

    protected View getRootView() {
        return rootView;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    protected View getContentView() {
        // Not cached: with only a layout id, each call inflates a new view, so ZYDialog reads it
        // once.
        return inflateContent(context, contentLayoutId, content);
    }

    protected Context getContext() {
        return context;
    }

    protected int getAnimationId() {
        // 如果用户有设置
        if (animationId != INVALID) {
            return animationId;
        }
        // Otherwise the style is derived from gravity, so the default BOTTOM gives
        // Animation_ZYDialog_Bottom.
        return getAnimationStyle(gravity);
    }

    protected int getGravity() {
        return gravity;
    }

    protected int getTheme() {
        // INVALID means no theme was chosen, so the default dialog style is used.
        return theme == INVALID ? R.style.dialog_default : theme;
    }

    /**
     * 动态指定height后使用
     *
     * @return
     */
    protected FrameLayout.LayoutParams getContentParams() {
        // Returns the builder's own instance, not a copy.
        return this.contentParams;
    }

    protected boolean isCancelable() {
        return cancelable;
    }

    protected boolean isCanceledOnTouchOutside() {
        return canceledOnTouchOutside;
    }

    protected OnZYClickListener getOnZYClickListener() {
        return clickListener;
    }

    protected OnZYItemClickListener getOnZYItemClickListener() {
        return itemClickListener;
    }

    protected OnZYShowListener getOnZYShowListener() {
        return showListener;
    }

    protected DialogInterface.OnDismissListener getOnDismissListener() {
        return this.dismissListener;
    }

    protected DialogInterface.OnCancelListener getOnCancelListener() {
        return this.cancelListener;
    }

    protected DialogInterface.OnKeyListener getOnKeyListener() {
        return this.keyListener;
    }

    protected OnZYKeyListener getOnZYKeyDownListener() {
        return this.keyCallbackListener;
    }

    protected OnZYCommonListener getOnZYCommonListener() {
        return commonListener;
    }

    protected boolean isSetMargin() {
        return setMargin;
    }

    protected int[] getMargin() {
        // Returns the internal array; ZYDialog reads indices 0 to 3 as left, top, right, bottom.
        return this.margin;
    }

    protected boolean isSetPadding() {
        return setPadding;
    }

    protected int[] getPadding() {
        return padding;
    }

    protected int getBackgroundResource() {
        // Transparency takes priority over any background resource that was set.
        if (getIsTransparent()) {
            return transparentColor;
        }
        return backgroundResource;
    }

    private View inflateContent(Context context, int contentLayoutId, View content) {
        // A given View comes first, then the layout id inflated with no parent. With neither, null
        // is returned and ZYDialog attaches no content.
        if (content != null) {
            return content;
        }
        if (contentLayoutId != INVALID) {
            return LayoutInflater.from(context).inflate(contentLayoutId, null);
        }
        return content;
    }


    /**
     * Bits are tested in the order top, bottom, center, and each test needs every bit of the
     * constant. For example, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL (0x51) gives 0x51 & 0x30 =
     * 0x10, which is not top, then 0x51 & 0x50 = 0x50, which is bottom. Gravity.CENTER (0x11)
     * fails the first two tests and matches center, while Gravity.LEFT matches none and gives 0.
     */
    private int getAnimationStyle(int gravity) {
        int style = 0;
        if ((gravity & Gravity.TOP) == Gravity.TOP) {
            style = R.style.Animation_ZYDialog_Top;
        } else if ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
            style = R.style.Animation_ZYDialog_Bottom;
        } else if ((gravity & Gravity.CENTER) == Gravity.CENTER) {
            style = R.style.Animation_ZYDialog_Center;
        }
        return style;
    }

}
