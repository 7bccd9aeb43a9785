/*
 * Dialog whose whole configuration comes from a ZYDialogBuilder. The constructor copies the
 * builder's listeners and flags and installs either a caller-supplied root view or the default
 * container with background, corner radii, margin, padding and content. It then writes gravity,
 * size, animation and other window attributes. Content views tagged through setTagOnZYClick or
 * setTagOnZYItemClick get handlers that forward to the builder's ZY listeners, bound once at
 * construction. show, key handling and focus changes call the show, key and common listeners, and
 * each cancel or dismiss also posts app message 920008.
 */
package com.torbedor.iReader.ui.view.widget.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.View.box.NightShadowLinearLayout;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.LOG;

/**
 * 用法:
 * ZYDialog.newDialog(context)
 * .setContent(view)
 * .setGravity(Gravity.CENTER)
 * .create()
 * .show();
 */
public class ZYDialog extends Dialog {

    /**
     * Tag values stored under R.id.zydialog_tag_listener; bindViewListener reads them to choose
     * between a click and an item-click handler.
     */
    public static final int LISTENER_ZY_ONCLICK = 1;
    public static final int LISTENER_ZY_ONITEMCLICK = 2;

    private final Context context;
    private final Object extInfo;
    /**
     * Not final: when the builder has no root view, the constructor replaces it with the inflated
     * default container.
     */
    private View rootView;
    /**
     * Stays set even with a custom root view, although in that case it is never attached or bound.
     */
    private final View contentView;

    private final OnZYClickListener clickListener;
    private final OnZYItemClickListener itemClickListener;
    private final OnZYShowListener showListener;
    private final OnZYKeyListener keyCallbackListener;
    private final OnZYCommonListener commonListener;

    /**
     * Package-private, so dialogs come from ZYDialogBuilder.create. The builder's getContentView
     * may inflate on each call, so it is read once and that single instance is both stored and
     * attached.
     */
    ZYDialog(ZYDialogBuilder builder) {
        super(builder.getContext(), builder.getTheme());
        context = builder.getContext();
        extInfo = builder.getExtInfo();
        rootView = builder.getRootView();
        contentView = builder.getContentView();

        // These calls go through the overrides below, so even a null cancel or dismiss listener is
        // wrapped and message 920008 is still posted.
        setOnKeyListener(builder.getOnKeyListener());
        setOnCancelListener(builder.getOnCancelListener());
        setOnDismissListener(builder.getOnDismissListener());

        clickListener = builder.getOnZYClickListener();
        itemClickListener = builder.getOnZYItemClickListener();
        showListener = builder.getOnZYShowListener();
        keyCallbackListener = builder.getOnZYKeyDownListener();
        commonListener = builder.getOnZYCommonListener();

        setCanceledOnTouchOutside(builder.isCanceledOnTouchOutside());
        setCancelable(builder.isCancelable());

        boolean hasSetRootView = false;
        // A caller-supplied root is shown as it is: background, radii, margin, padding and the
        // builder's content view are all skipped, so any content must already be inside that root
        // and its tags are not bound.
        if (rootView != null) {
            setContentView(rootView);
            hasSetRootView = true;
        } else {
            // The default container must be a NightShadowLinearLayout for the cast below, and it
            // must hold a zydialog_view_container child for attachContent.
            setContentView(R.layout.zydialog_base_container);
            rootView = findViewById(R.id.zydialog_outmost_container);
        }

        if (!hasSetRootView) {
            // background
            try {
                // A bad resource id throws here; the error is only logged and the layout keeps its
                // own background.
                rootView.setBackgroundResource(builder.getBackgroundResource());
            } catch (Throwable e) {
                LOG.E("log", e.getMessage());
            }
            ((NightShadowLinearLayout) rootView).setRxRy(builder.getRadiusX(), builder.getRadiusY());
            // margin
            if (builder.isSetMargin()) {
                // The cast requires FrameLayout params or none. When none are set, MATCH_PARENT in
                // both directions is used before the margins are applied in left, top, right,
                // bottom order.
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) rootView.getLayoutParams();
                if (params == null) {
                    params = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                }
                int[] margin = builder.getMargin();
                params.setMargins(margin[0], margin[1], margin[2], margin[3]);
                rootView.setLayoutParams(params);
            }
            // padding
            if (builder.isSetPadding()) {
                int[] padding = builder.getPadding();
                // Padding is read in the same left, top, right, bottom order as the margin.
                rootView.setPadding(padding[0], padding[1], padding[2], padding[3]);
            }
            // content
            attachContent(builder.getContentParams());
        }

        // window setting
        Window window = getWindow();
        WindowManager.LayoutParams attrs = window.getAttributes();
        attrs.gravity = builder.getGravity();
        // 0xffffdac9 is -9527 as an int, the same value as ZYDialogBuilder.INVALID, so these
        // checks mean the setter was never called. An unset width becomes WRAP_CONTENT only for
        // exactly Gravity.CENTER; the default BOTTOM, or CENTER combined with other bits, gets
        // MATCH_PARENT.
        if (builder.getWindowWidth() == 0xffffdac9) {
            if (builder.getGravity() == Gravity.CENTER) {
                attrs.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            } else {
                attrs.width = ViewGroup.LayoutParams.MATCH_PARENT;
            }
        } else {
            attrs.width = builder.getWindowWidth();
        }
        if (builder.getWindowHeight() == 0xffffdac9) {
            // An unset height always wraps the content, whatever the gravity.
            attrs.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            attrs.height = builder.getWindowHeight();
        }
        // Format, soft-input mode, dim amount and offsets are written only when set, so otherwise
        // the theme's window values stay; the float dimAmount is compared with the int literal
        // widened to -9527.0.
        if (builder.getWindowFormat() != 0xffffdac9) {
            attrs.format = builder.getWindowFormat();
        }
        if (builder.getWindowSoftInputMode() != 0xffffdac9) {
            attrs.softInputMode = builder.getWindowSoftInputMode();
        }
        if (builder.getUseAnimation()) {
            // getAnimationId returns the explicit style or one picked from gravity; with
            // useAnimation false the theme's animation is left alone.
            attrs.windowAnimations = builder.getAnimationId();
        }
        if (builder.isImmersive() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // ORed in so the existing window flags stay, and only on KitKat or later.
            attrs.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        }
        if (builder.getDimAmount() != 0xffffdac9) {
            attrs.dimAmount = builder.getDimAmount();
        }
        if (builder.getOffsetX() != 0xffffdac9) {
            attrs.x = builder.getOffsetX();
        }
        if (builder.getOffsetY() != 0xffffdac9) {
            attrs.y = builder.getOffsetY();
        }
        // Changes made to attrs reach the window only through this call.
        window.setAttributes(attrs);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * 首选构建方式：使用默认ZYDialogBuilder进行构建
     * 如果ZYDialogBuilder不能满足需求，推荐继承ZYDialogBuilder实现
     *
     * @param context
     * @return
     */
    public static ZYDialogBuilder newDialog(Context context) {
        // The usual entry point for building; the builder's constructor is protected and rejects a
        // null context.
        return new ZYDialogBuilder(context);
    }

    @Override
    public void setOnCancelListener(@Nullable final DialogInterface.OnCancelListener listener) {
        // Wraps the caller's listener so message 920008 follows every cancel, after the caller's
        // own callback; a null listener only drops that callback.
        super.setOnCancelListener(new OnCancelListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null) {
                    listener.onCancel(dialog);
                }
                APP.sendEmptyMessage(920008);
            }
        });
    }

    @Override
    public void setOnDismissListener(@Nullable final DialogInterface.OnDismissListener listener) {
        // Same wrapping for dismiss: the caller's callback first, if any, then message 920008.
        super.setOnDismissListener(new DialogInterface.OnDismissListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void onDismiss(DialogInterface dialog) {
                if (listener != null) {
                    listener.onDismiss(dialog);
                }
                APP.sendEmptyMessage(920008);
            }
        });
    }

    @Override
    public void show() {
        // The cast requires the builder's context to be an Activity; if that activity is
        // finishing, show does nothing and neither show callback runs.
        if (((Activity) context).isFinishing()) {
            return;
        }
        if (showListener != null) {
            showListener.onBeforeShow(this);
        }
        // FLAG_NOT_FOCUSABLE is set before super.show and cleared after it returns. If super.show
        // throws, the error is logged, the flag stays set and onAfterShow still runs.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        try {
            super.show();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        } catch (Throwable e) {
            LOG.E("log", e.getMessage());
        }
        // Only above API level M (23) and when DeviceInfor.isEMUI() is true, the decor view also
        // gets the light status bar flag, keeping its other flags.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M && DeviceInfor.isEMUI()) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        if (showListener != null) {
            showListener.onAfterShow(this);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A ZY key callback that returns true consumes the key; otherwise the normal Dialog
        // handling runs.
        return (keyCallbackListener != null && keyCallbackListener.onKeyCallback(this, keyCode, event))
                || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Sees every dispatched key event, down and up, before the builder's OnKeyListener, which
        // super checks. Because super.dispatchKeyEvent can end in onKeyDown, a callback that
        // returns false for a key-down may be asked again there.
        return (keyCallbackListener != null && keyCallbackListener.onKeyCallback(this, event.getKeyCode(), event))
                || super.dispatchKeyEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // super runs first, then the common listener receives the same flag.
        super.onWindowFocusChanged(hasFocus);
        if (commonListener != null) {
            commonListener.onWindowFocusChanged(hasFocus);
        }
    }

    public View getRootView() {
        // Either the caller's custom root or the inflated default container.
        return rootView;
    }

    public View getContentView() {
        return contentView;
    }

    /**
     * 获取外部信息
     *
     * @return
     */
    public Object getExtInfo() {
        return extInfo;
    }

    /**
     * 设置ZYDialog监听响应Tag标记,tag会被占用
     * 要监听的View需要设置Tag
     * 单点监听：ZYDialog.setTagOnZYClick
     * ListView的Item监听：ZYDialog.setTagOnZYItemClick
     *
     * @param view
     */
    public static void setTagOnZYClick(View view) {
        // Null views are ignored. The tag is read only while the dialog is constructed, so it must
        // be set before create(), and it occupies the view's R.id.zydialog_tag_listener tag slot.
        if (view == null) {
            return;
        }
        view.setTag(R.id.zydialog_tag_listener, LISTENER_ZY_ONCLICK);
    }

    public static void setTagOnZYItemClick(View view) {
        if (view == null) {
            return;
        }
        // Has an effect only on an AbsListView such as a ListView or GridView; other views tagged
        // this way get no handler.
        view.setTag(R.id.zydialog_tag_listener, LISTENER_ZY_ONITEMCLICK);
    }

    /**
     * Walks the tree depth first, children from the last index down, and handles each view after
     * its children. It does not descend into an AbsListView, whose rows come from its adapter, but
     * the list itself is still bound.
     */
    private void bindListeners(View content) {
        if (content == null) {
            return;
        }
        if (content instanceof ViewGroup && !(content instanceof AbsListView)) {
            ViewGroup group = (ViewGroup) content;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                bindListeners(group.getChildAt(i));
            }
        }
        bindViewListener(content);
    }

    private void bindViewListener(View child) {
        // Views whose id equals the builder's INVALID (-9527) are skipped; views with no id have
        // View.NO_ID (-1) and are still checked.
        if (child.getId() == ZYDialogBuilder.INVALID) {
            return;
        }
        if (child.getTag(R.id.zydialog_tag_listener) != null) {
            int tag = -1;
            try {
                // A tag that is not an Integer throws ClassCastException here; the trace is
                // printed, tag stays -1 and no handler is bound.
                tag = (int) child.getTag(R.id.zydialog_tag_listener);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (tag == LISTENER_ZY_ONCLICK && clickListener != null) {
                // Replaces any click listener the view already had; the callback receives this
                // dialog and the clicked view.
                child.setOnClickListener(new View.OnClickListener() {
                    {
                        if (Boolean.FALSE) {
                            System.out.println(Predicate.class);
                        }
                    }

                    @Override
                    public void onClick(View view) {
                        clickListener.onClick(ZYDialog.this, view);
                    }
                });
            } else if (tag == LISTENER_ZY_ONITEMCLICK && itemClickListener != null) {
                if (child instanceof AbsListView) {
                    AbsListView adapterView = (AbsListView) child;
                    // Replaces the list's item click listener and forwards parent, row view,
                    // position and id together with this dialog.
                    adapterView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        {
                            if (Boolean.FALSE) {
                                System.out.println(Predicate.class);
                            }
                        }

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            itemClickListener.onItemClick(ZYDialog.this, parent, view, position, id);
                        }
                    });
                }
            }
        }
    }

    private void attachContent(FrameLayout.LayoutParams params) {
        // Without content nothing is attached. A null params keeps the content's own layout
        // params; setContentHeight on the builder is what supplies them.
        if (contentView == null) {
            return;
        }
        ViewGroup container = (ViewGroup) rootView.findViewById(R.id.zydialog_view_container);
        if (params != null) {
            contentView.setLayoutParams(params);
        }
        // Listeners are bound before the view joins the container; addView throws if contentView
        // already has a parent.
        bindListeners(contentView);
        container.addView(contentView);
    }

    @Override
    public void dismiss() {
        try {
            // Any Throwable from super.dismiss is logged by its message and swallowed, so it does
            // not reach the caller.
            super.dismiss();
        } catch (Throwable e) {
            LOG.E("log", e.getMessage());
        }
    }

}
