/*
 * Acts as a placeholder whose layout height follows the soft keyboard. Once attached, it compares
 * the window's visible frame on each global layout pass with the previous one. A large enough
 * shrink becomes a keyboard height (root height minus visible height, status bar and navigation
 * bar), which is stored through ZyEditorHelper and applied as this view's height; a large enough
 * growth collapses the view to zero. Multi-window mode forces the applied height to zero, and
 * prepareToShow with resumePendingShow suspend detection while the input method is hidden and
 * restored.
 */
package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;

/**
 * 软键盘占位View：检测软键盘高度，并把自身高度同步为键盘高度
 */
public class ViewSoftKeyboard extends View {

    private InputMethodManager inputMethodManager = null;
    private Context context;
    private KeyboardListener listener;
    private EditText editText;

    /*-------键盘高度检测------*/
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    /**
     * The observer the listener was added to, kept so the listener is removed from that same
     * observer even after getViewTreeObserver returns a new one.
     */
    private ViewTreeObserver treeObserver;
    /**
     * The visible window height seen on the previous layout pass; 0 means no baseline has been
     * recorded yet.
     */
    private int windowHeight;
    /**
     * The last computed keyboard height in pixels, seeded from the value ZyEditorHelper stored
     * earlier.
     */
    private int keyboardHeight;
    /* 进入多窗口前保存的可见高度 */
    private int lastHeight;


    // 预估的导航栏最大高度（额外加 1dp 余量）
    private int navigationHeight;
    /* 导航栏的高度 */
    private int navigationBarHeight;
    /**
     * While true, getEffectiveKeyboardHeight makes every re-application use height 0.
     */
    private boolean multiWindow;
    /**
     * Limits onShown to one call per showing; it is reset whenever a zero height is applied.
     */
    private boolean keyboardShown;
    /**
     * Set by prepareToShow and consumed by resumePendingShow, which does nothing unless it is set.
     */
    private boolean pendingShow;

    public ViewSoftKeyboard(Context context) {
        super(context);
        init(context);
    }

    public ViewSoftKeyboard(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ViewSoftKeyboard(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public ViewSoftKeyboard(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }
    /*-----------------------外界接口-----------------------*/
    // 刷新多窗口状态并重新应用键盘高度
    public void refresh() {
        // Multi-window state is refreshed first so the applied height reflects it;
        // refreshMultiWindowState can only switch it on.
        refreshMultiWindowState();
        applyKeyboardHeight(getEffectiveKeyboardHeight());
    }

    /**
     * Entering saves the current baseline, and leaving restores it after the height is re-applied,
     * so the next detectKeyboard difference starts from the visible height seen before the split
     * window.
     */
    public void setMultiWindow(boolean multiWindow) {
        this.multiWindow = multiWindow;
        if (this.multiWindow) {
            lastHeight = windowHeight;
        }
        if (getVisibility() == VISIBLE) {
            applyKeyboardHeight(getEffectiveKeyboardHeight());
        }
        if (!this.multiWindow) {
            windowHeight = lastHeight;
        }
    }

    public void setUiListener(KeyboardListener listener) {
        this.listener = listener;
    }

    public void setEditText(EditText editText) {
        this.editText = editText;
    }

    public void resumePendingShow() {
        if (!pendingShow) {
            return;
        }
        // The navigation bar height is re-read before detection resumes. When the placeholder is
        // visible and expanded, focus and the input method are requested after 200 ms and the
        // listener is re-registered after 500 ms; otherwise it is re-registered on the next
        // message-loop pass.
        updateNavigationBarHeight();
        pendingShow = false;
        int delayTime = 0;
        // 占位区域已展开时，延迟请求焦点并弹出输入法，再延后重新注册布局监听
        if (getVisibility() == VISIBLE && getLayoutParams().height > 0) {
            delayTime = 500;
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (editText != null) {
                        editText.requestFocus();
                        showSoftInput();
                    }
                }
            }, 200);
        }
        postDelayed(new Runnable() {
            @Override
            public void run() {
                registerLayoutListener();
            }
        }, delayTime);
    }

    public void prepareToShow() {
        if (getVisibility() == VISIBLE) {
            pendingShow = true;
            // Detaching the listener first keeps the layout change from hiding the input method
            // away from detectKeyboard, which would otherwise apply height 0, collapse the
            // placeholder and fire onHidden.
            unregisterLayoutListener();
            if (getLayoutParams().height > 0) {
                hideSoftInput();
            }
        }
    }

    /*-----------------------初始化-----------------------*/
    private void init(Context context) {
        this.context = context;
        keyboardHeight = ZyEditorHelper.getKeyboardHeight();

        navigationHeight = ZyEditorHelper.getNavigationHeight(context);
        // A 1dp margin on the estimated maximum means a real navigation bar of exactly that height
        // is still accepted by updateNavigationBarHeight.
        navigationHeight += Util.dipToPixel2(1);
        multiWindow = false;
        keyboardShown = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removed while the observer is still alive; onAttachedToWindow adds the listener back.
        unregisterLayoutListener();
        super.onDetachedFromWindow();
    }

    /*-----------------键盘高度检测相关方法-------------*/
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        registerLayoutListener();
    }

    private void applyKeyboardHeight(int height) {
        // -1 only sets a 400dp bottom margin and leaves the height, the state and the listeners
        // untouched.
        if (-1 == height) { // 占位View底部边距设为400dp
            if (getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams)getLayoutParams()).bottomMargin =
                        Util.dipToPixel2(APP.getAppContext(), 400);
            }
            return;
        }

        keyboardHeight = height; // 无论变高变矮直接更新变量
        // Layout is requested only when the height actually changes, and a positive bottom margin
        // such as that 400dp one is cleared at the same time.
        if (getLayoutParams().height != keyboardHeight) {
            getLayoutParams().height = keyboardHeight;
            if (getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams)getLayoutParams();
                if (marginParams.bottomMargin > 0) {
                    marginParams.bottomMargin = 0;
                }
            }
            requestLayout();
        }

        // Zero reports hidden on every call and drops the edit text's focus, while a nonzero
        // height reports shown only on the transition from hidden.
        if (0 == height) {
            keyboardShown = false;
            if (listener != null) {
                listener.onHidden();
            }
            if (editText != null) {
                editText.clearFocus();
            }
        } else {
            if (!keyboardShown) {
                keyboardShown = true;
                if (listener != null) {
                    listener.onShown(keyboardHeight);
                }
            }
        }
    }

    private void detectKeyboard() {
        Rect keyboardRect = new Rect();
        getRootView().getWindowVisibleDisplayFrame(keyboardRect);
        int visibleHeight = keyboardRect.bottom - keyboardRect.top;
        int windowFrameHeight = getRootView().getHeight();

        // 与上一次可见高度的差值
        int delta;
        // The first pass only records a baseline: delta equals the whole visible height, which the
        // 80% bound below rejects whenever it is that large.
        if (windowHeight == 0) {
            windowHeight = visibleHeight;
            delta = windowHeight;
        } else {
            delta = windowHeight - visibleHeight;
            windowHeight = visibleHeight;
        }
        // Only deltas between a quarter and 80% of the root height are accepted. Example with a
        // 1920 root: a first pass of 1850 gives delta 1850 > 1536 and is ignored; the keyboard
        // then cuts the visible height to 1000, and delta 850 is kept; a return to 1850 gives
        // -850, which is kept and collapses the view.
        if ((Math.abs(delta) << 2) < windowFrameHeight || delta > windowFrameHeight * 0.8) {
            // 差值小于根视图高度的 1/4 或大于 80% 时视为干扰，忽略
            return;
        }

        if (delta > 0) {
            int keyHeight;
            // Continuing the example: 1920-1000 gives 920, from which the status bar and
            // navigation bar heights are then subtracted.
            keyHeight = windowFrameHeight - windowHeight;
            // In landscape the status bar counts only when the reading config shows system bars;
            // in portrait it is subtracted in both branches, and a failed lookup in the second
            // branch leaves 0.
            if (ZyEditorHelper.isLandscape()) {
                int statusBarHeight = 0;
                if (ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
                    statusBarHeight = PluginRely.getStatusBarHeight();
                }
                keyHeight -= statusBarHeight;
            } else {
                int statusBarHeight = 0;
                boolean transparent = context instanceof ActivityBase && ((ActivityBase) context).isTransparentStatusBarAble();
                if (transparent) {
                    statusBarHeight = PluginRely.getStatusBarHeight();
                } else {
                    try {
                        statusBarHeight = PluginRely.getStatusBarHeight();
                    } catch (Exception ex) {
                    }
                }
                keyHeight -= statusBarHeight;
            }
            // The navigation bar height is looked up only while it is unknown, so a looked-up 0 is
            // retried on the next detection.
            if (navigationBarHeight == 0) {
                updateNavigationBarHeight();
            }
            keyHeight -= navigationBarHeight;
            // Stored and applied only when the height changed; the applied value goes through
            // getEffectiveKeyboardHeight, so in multi-window the measured height is saved but 0 is
            // applied.
            if (keyHeight != keyboardHeight) {
                keyboardHeight = keyHeight;
                ZyEditorHelper.setKeyboardHeight(keyboardHeight);

                applyKeyboardHeight(getEffectiveKeyboardHeight());
            }
        } else {
            // A growing visible area means the keyboard closed.
            applyKeyboardHeight(0);
        }
    }

    private boolean isMultiWindow() {
        return multiWindow;
    }

    private int getEffectiveKeyboardHeight() {
        if (isMultiWindow()) {
            return 0;
        }
        // Reads the persisted height rather than the field; the two match after detectKeyboard
        // stores a new value.
        return ZyEditorHelper.getKeyboardHeight();
    }

    private void updateNavigationBarHeight() {
        // Reset first, so a failed lookup or a value above the 1dp-padded estimate leaves 0, which
        // then subtracts nothing.
        navigationBarHeight = 0;
        try {
            navigationBarHeight = Util.getNavigationBarHeight(getContext());
            // 超过预估的导航栏最大高度时视为无效
            if (navigationBarHeight > navigationHeight) {
                navigationBarHeight = 0;
            }
        } catch (Exception e) {
        }
    }

    private void registerLayoutListener() {
        // 使用ViewTreeObserver监听软键盘显示和隐藏的状态
        if (treeObserver == null || getViewTreeObserver() != treeObserver) {
            unregisterLayoutListener();
            treeObserver = getViewTreeObserver();
        }
        if (layoutListener == null) {
            layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    detectKeyboard();
                }
            };
            treeObserver.addOnGlobalLayoutListener(layoutListener);
        }
    }

    private void unregisterLayoutListener() {
        if (layoutListener != null) {
            // isAlive is checked because removing from a dead observer throws; the field is
            // cleared either way, so the next register call adds a fresh listener.
            if (treeObserver != null && treeObserver.isAlive()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    treeObserver.removeOnGlobalLayoutListener(layoutListener);
                } else {
                    treeObserver.removeGlobalOnLayoutListener(layoutListener);
                }
            }
            layoutListener = null;
        }
    }

    private void refreshMultiWindowState() {
        // Only switches multi-window on, based on the current activity; switching it off needs
        // setMultiWindow(false).
        if (!multiWindow && APP.getCurrActivity() != null && APP.getCurrActivity() instanceof ActivityBase) {
            multiWindow = ((ActivityBase) APP.getCurrActivity()).isInMultiWindow();
        }
    }

    private void hideSoftInput() {
        if (editText == null) {
            return;
        }
        if (inputMethodManager == null) {
            inputMethodManager = (InputMethodManager) APP.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        if (inputMethodManager.isActive()) {
            inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    private void showSoftInput() {
        if (editText == null) {
            return;
        }
        if (inputMethodManager == null) {
            inputMethodManager = (InputMethodManager) APP.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        try {
            // showSoftInput returns false when the request cannot be made yet, so one retry
            // follows after 200 ms; runtime exceptions from the input method are ignored.
            if (!inputMethodManager.showSoftInput(editText, 0)) {
                editText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        inputMethodManager.showSoftInput(editText, 0);
                    }
                }, 200);
            }
        } catch (RuntimeException ex) {
        }
    }

    /**
     * Callbacks driven by applyKeyboardHeight; onShown receives the applied height in pixels.
     */
    public interface KeyboardListener {

        void onShown(int keyboardHeight);

        void onHidden();
    }

}
