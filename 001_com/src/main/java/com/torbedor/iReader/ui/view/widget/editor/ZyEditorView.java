package com.torbedor.iReader.ui.view.widget.editor;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cartoon.ui.ActivityCartoon;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.view.widget.editor.bean.BookInsertInfo;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotInfo;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotPackInfo;
import com.torbedor.iReader.ui.view.widget.editor.emot.EmotEditorUtil;
import com.torbedor.iReader.ui.view.widget.editor.emot.ZyEditorEmotView;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEventListener;
import com.torbedor.net.HttpRequestTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ZyEditorView extends FrameLayout implements View.OnClickListener
{
    /**
     * panelMode values, named after the icon on the switch button: PANEL_KEYBOARD hides the soft
     * keyboard and shows emoticon content, while PANEL_EMOT requests the keyboard and shows the
     * emoticon view's placeholder.
     */
    private static final int PANEL_KEYBOARD = 1;
    private static final int PANEL_EMOT = 2;
    /**
     * layoutMode values set by the initControlBar variants; initView sets -1 to mean no layout
     * chosen yet.
     */
    private static final int LAYOUT_FULLSCREEN = 1;
    private static final int LAYOUT_WITH_EDIT = 2;
    /**
     * Milliseconds before showSoftInput is retried after a first attempt returns false; onResume
     * also uses this plus 100 as its delay before registering the layout listener.
     */
    private static final int SHOW_KEYBOARD_DELAY = 400;

    private Context context;
    private View controlBar;
    private View styleView;
    private ZyEditText editText;
    private ImageView switchView;
    private TextView submitView;
    private View adjustStubView;
    private TextView countView;
    private ImageView insertImgView;
    private ImageView insertBookView;
    private ImageView boldView;
    private ImageView redView;
    private ZyEditorEmotView emotView;
    /**
     * Both are cached on first use; viewTreeObserver is the observer the layout listener was added
     * to, kept so the listener is removed from that same observer.
     */
    private InputMethodManager inputMethodManager;
    private ViewTreeObserver viewTreeObserver;
    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener;

    /**
     * Copy of lastWindowHeight taken on entering multi-window mode and written back on leaving it.
     */
    private int savedWindowHeight;
    /**
     * Visible window height seen by the previous checkKeyboardHeight pass; 0 means no baseline,
     * and setPanelHeight resets it to 0 so the next layout pass takes a fresh baseline instead of
     * comparing against a height from before the resize.
     */
    private int lastWindowHeight;
    /**
     * Panel height last applied by setPanelHeight, excluding bottom padding; checkKeyboardHeight
     * also persists newly measured values through ZyEditorHelper.
     */
    private int keyboardHeight;
    /**
     * Subtracted from the measured gap to get the keyboard height; it is 0 in landscape, in
     * multi-window mode, for a non-Activity context, on failure, or when above
     * maxNavigationHeight.
     */
    private int navigationBarHeight;
    /**
     * Upper bound for an accepted navigation bar height: the helper's value plus 1 dp.
     */
    private int maxNavigationHeight;

    /**
     * bizType selects buttons and limits; the values 1, 3, 98 and 99 get their own branches in
     * this class.
     */
    private int layoutMode;
    private int bizType;
    private int maxLength;
    private int panelMode;

    /**
     * colorNormal and colorError colour the count view; colorIconTint tints the insert icons while
     * they are disallowed or at their limit.
     */
    private int colorNormal;
    private int colorError;
    private int colorIconTint;
    private boolean inMultiWindow;
    /**
     * Cleared on each setVisibility(VISIBLE) and set after uiListener.show, so show fires at most
     * once per showing.
     */
    private boolean keyboardShown;
    /**
     * Set by onPause only while visible; onResume returns at once unless it is set, and
     * onAttachedToWindow registers the layout listener only while it is clear.
     */
    private boolean paused;
    /**
     * insertImgAllowed gates image insertion; authRequesting stops requestAuthInsertImg from
     * starting a second request while one is outstanding.
     */
    private boolean insertImgAllowed;
    private boolean authRequesting;
    /**
     * Page id and type from initBEvent, passed to ZyEditorHelper.checkItemClick on each emoticon
     * click.
     */
    private String sourceId;
    private String sourceTag;
    private HttpChannel authChannel;
    /**
     * Message shown when image insertion is refused; when it is empty, checkImgInsertAllowed
     * starts a permission request instead.
     */
    private String insertImgToast;
    private ZyEditorHelper.IUIListener uiListener;
    private ZyEditorHelper.IInteractListener interactListener;

    /**
     * Label last applied by updateEditTextHint; a different label clears the text.
     */
    private String currentHint;

    /**
     * Custom over-limit message for bizType 99; when it is set, no count view is looked up.
     */
    @VersionCode(750)
    private String maxLengthText;

    /**
     * Every constructor ends in initView, so all inflation paths get the same setup.
     */
    public ZyEditorView(Context context)
    {
        super(context);
        initView(context);
    }

    public ZyEditorView(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        initView(context);
    }

    public ZyEditorView(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context)
    {
        // Reads the stored keyboard height and colours, then inflates the shared layout holding
        // both control bars. Only the emoticon view is looked up here; the other child views are
        // found by the initControlBar variants.
        this.context = context;
        keyboardHeight = ZyEditorHelper.getKeyboardHeight();
        colorNormal = getResources().getColor(R.color.color_59222222);
        colorError = getResources().getColor(R.color.color_FFE8554D);
        colorIconTint = getResources().getColor(R.color.color_80FFFFFF);

        maxNavigationHeight = ZyEditorHelper.getNavigationHeight(this.context);
        // With the 1 dp slack, a navigation bar up to 1 dp taller than the helper's height still
        // passes the check in updateNavigationBarHeight.
        maxNavigationHeight += Util.dipToPixel2(1);

        // Inflated with a null parent, so width MATCH_PARENT and height WRAP_CONTENT are supplied
        // here.
        addView(LayoutInflater.from(this.context).inflate(R.layout.zyeditor_layout, null),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        emotView = findViewById(R.id.zyeditor_emot_layout);

        paused = false;
        inMultiWindow = false;
        layoutMode = -1;
    }

    private void setPanelMode(int mode)
    {
        // PANEL_KEYBOARD sets the keyboard icon, refreshes the emoticon view and hides the soft
        // keyboard; PANEL_EMOT requests the keyboard first, then shows the placeholder. Both use
        // the fullscreen icon variants when layoutMode is LAYOUT_FULLSCREEN.
        panelMode = mode;
        if (PANEL_KEYBOARD == panelMode)
        {
            switchView.setImageResource(
                    LAYOUT_FULLSCREEN == layoutMode ? R.drawable.zyeditor_switch_keyboard_fullscreen : R.drawable.zyeditor_switch_keyboard);
            emotView.updateVisibility();
            hideKeyboard();
        } else if (PANEL_EMOT == panelMode)
        {
            showKeyboard();
            switchView.setImageResource(LAYOUT_FULLSCREEN == layoutMode ? R.drawable.zyeditor_switch_emot_fullscreen : R.drawable.zyeditor_switch_emot);
            emotView.showPlaceholder();
        }
        // && binds tighter than ||. The panel is resized in multi-window mode, where
        // getPanelHeight depends on panelMode, and when switching to PANEL_KEYBOARD with a
        // collapsed panel. Example: full screen in portrait, panel at 0, stored height 620 gives a
        // 620 px panel for the emoticons.
        if (isInMultiWindowMode() || PANEL_KEYBOARD == mode && emotView.getLayoutParams().height == 0)
        {
            setPanelHeight(getPanelHeight());
        }
    }

    private void togglePanel()
    {
        // Only the switch to PANEL_KEYBOARD, which shows emoticons, logs an expression click.
        if (PANEL_KEYBOARD == panelMode)
        {
            setPanelMode(PANEL_EMOT);
        } else
        {
            setPanelMode(PANEL_KEYBOARD);
            PublisherEventTracker.logExpressionClick(bizType, isIdeaInBook());
        }
    }

    public boolean isIdeaInBook()
    {
        // True only when a submit view was bound and is visible; in the full-screen layout that
        // needs submitVisible. checkSubmit skips its network check when this is true.
        return submitView != null && submitView.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onClick(View v)
    {
        // The switch uses a 200 ms debounce through Util.inQuickClick(200), the other buttons use
        // the default debounce, and the stub and edit text are not debounced.
        if (v == switchView)
        {
            if (Util.inQuickClick(200))
            {
                return;
            }
            togglePanel();
        } else if (v == submitView)
        {
            if (Util.inQuickClick())
            {
                return;
            }
            // The formatted text reaches the interact listener only after checkSubmit passes; a
            // null listener makes the click do nothing further.
            if (!checkSubmit())
            {
                return;
            }
            if (interactListener != null)
            {
                interactListener.submit(this, editText.getTextFormated());
            }
        } else if (v == adjustStubView)
        {
            // The adjust stub exists only in the with-edit layout; tapping it hides the editor.
            setVisibility(INVISIBLE);
        } else if (v == insertImgView)
        {
            if (Util.inQuickClick())
            {
                return;
            }
            if (!checkImgInsertAllowed())
            {
                return;
            }
            if (interactListener != null)
            {
                interactListener.insertImg(this);
            }
        } else if (v == insertBookView)
        {
            if (Util.inQuickClick())
            {
                return;
            }
            if (!checkBookInsertAllowed())
            {
                return;
            }
            if (interactListener != null)
            {
                // The listener receives the book ids already in the text, and the pick comes back
                // through inputBookItem.
                interactListener.insertBook(this, editText.getBookIds());
            }
        } else if (v == styleView)
        {
            if (Util.inQuickClick())
            {
                return;
            }
            showStyleButtons();
        } else if (v == boldView)
        {
            if (Util.inQuickClick())
            {
                return;
            }
            toggleBold();
        } else if (v == redView)
        {
            if (Util.inQuickClick())
            {
                return;
            }
            toggleRed();
        } else if (v == editText)
        {
            // Reopens the keyboard only in the collapsed PANEL_EMOT case handled by
            // showKeyboardFromEdit.
            showKeyboardFromEdit();
        }
    }

    @Override
    public void setVisibility(int visibility)
    {
        // Until an initControlBar variant has set layoutMode, every request, VISIBLE included,
        // leaves the view GONE and skips the rest.
        if (layoutMode == -1)
        {
            super.setVisibility(GONE);
            return;
        }
        super.setVisibility(visibility);
        if (visibility == VISIBLE)
        {
            keyboardShown = false;
            EmotPackManager.refreshPacks();
            // Refreshes inMultiWindow and the navigation bar height first, because getPanelHeight
            // and setPanelHeight below read them.
            checkMultiWindow();
            updateNavigationBarHeight();
            /**
             * checkKeyboardHeight 会受到inMultiWindow影响
             * 且checkKeyboardHeight 不能保证100%在setPanelMode之前回调
             * 这导致panelMode可能被多次修改，此处初始化赋值
             */
            panelMode = PANEL_EMOT;
            setPanelHeight(getPanelHeight());
            // Focus is taken before setPanelMode requests the keyboard, since showSoftInput
            // targets the edit text.
            editText.requestFocus();
            setPanelMode(PANEL_EMOT);
            PublisherEventTracker.logShow(bizType, isIdeaInBook());
        } else
        {
            // Hiding clears focus, hides the keyboard and then tells uiListener.
            editText.clearFocus();
            hideKeyboard();
            if (uiListener != null)
            {
                uiListener.hide();
            }
        }
    }

    //---------------------------FUNCTION Lifecycle
    public void onResume()
    {
        // Acts only after an onPause that ran while visible. If the view is visible with an open
        // panel in PANEL_EMOT, the keyboard is requested again after 200 ms, and listener
        // registration waits 500 ms (SHOW_KEYBOARD_DELAY + 100) instead of 0.
        if (!paused)
        {
            return;
        }
        updateNavigationBarHeight();
        paused = false;
        int delay = 0;
        if (getVisibility() == VISIBLE && emotView.getLayoutParams().height > 0)
        {
            if (PANEL_EMOT == panelMode)
            {
                delay = SHOW_KEYBOARD_DELAY + 100;
                postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        editText.requestFocus();
                        setPanelMode(panelMode);
                    }
                }, 200);
            } else
            {
                editText.requestFocus();
            }
        }
        postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                registerLayoutListener();
            }
        }, delay);
    }

    public void onPause()
    {
        // A hidden view leaves paused false, so the next onResume does nothing. The draft is saved
        // under bizType, the same key submitSuccess deletes.
        if (getVisibility() == VISIBLE)
        {
            paused = true;
            editText.saveCache(bizType);
            unregisterLayoutListener();
            // The keyboard is hidden only when it was requested and the panel is open.
            if (PANEL_EMOT == panelMode && emotView.getLayoutParams().height > 0)
            {
                hideKeyboard();
            }
        }
    }

    public void onMultiWindowModeChanged(boolean isInMultiWindowMode)
    {
        this.inMultiWindow = isInMultiWindowMode;
        if (inMultiWindow)
        {
            //savedWindowHeight 用于切换分屏后恢复lastWindowHeight
            savedWindowHeight = lastWindowHeight;
        }
        /** 分屏回调比layout监听晚发生  需要主动适配**/
        if (getVisibility() == VISIBLE)
        {
            // Resizes at once because the mode callback arrives after layout; in multi-window mode
            // the size then depends only on panelMode.
            int height = getPanelHeight();
            setPanelHeight(height);
            // When the keyboard was requested with an open panel, focus and the mode are applied
            // again so the keyboard is asked for once more.
            if (PANEL_EMOT == panelMode && emotView.getLayoutParams().height > 0 || -1 == height)
            {
                editText.requestFocus();
                setPanelMode(panelMode);
            }
        }
        // On leaving, the saved baseline is restored after setPanelHeight above has reset
        // lastWindowHeight to 0; doing it earlier would lose it.
        if (!inMultiWindow)
        {
            lastWindowHeight = savedWindowHeight;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        if (getVisibility() == VISIBLE)
        {
            // In landscape, a keyboard that was requested with an open panel is asked for again.
            // In portrait with emoticons shown, the panel is resized only while it still holds
            // DEFAULT_KEYBOARD_HEIGHT_DIP, the height used for multi-window and full-screen
            // landscape.
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                if (PANEL_EMOT == panelMode && emotView.getLayoutParams().height > 0)
                {
                    showKeyboard();
                }
            } else if (PANEL_KEYBOARD == panelMode && !isInMultiWindowMode()
                    && EmotEditorUtil.DEFAULT_KEYBOARD_HEIGHT_DIP == emotView.getLayoutParams().height)
            {
                setPanelHeight(getPanelHeight());
            }
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Stops keyboard detection before super detaches, then hides the keyboard.
        unregisterLayoutListener();
        super.onDetachedFromWindow();
        hideKeyboard();
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // While paused, registration is left to onResume.
        if (!paused)
        {
            registerLayoutListener();
        }
    }

    //---------------------------FUNCTION keyboard
    private void showKeyboard()
    {
        // Does nothing without a context; the input method manager comes from the application
        // context.
        if (context == null)
        {
            return;
        }
        if (inputMethodManager == null)
        {
            inputMethodManager = (InputMethodManager) APP.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        try
        {
            // showSoftInput returning false means the request was not taken; one retry is posted
            // after SHOW_KEYBOARD_DELAY (400 ms), and its result is ignored.
            if (!inputMethodManager.showSoftInput(editText, 0))
            {
                editText.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        //editText 最初不能获取焦点 不便于OnKeyListener键盘返回回调事件生效
                        //必须在该回调方法之后显性调用showSoftInput
                        inputMethodManager.showSoftInput(editText, 0);
                    }
                }, SHOW_KEYBOARD_DELAY);
            }
        } catch (RuntimeException e)
        {
            //WindowManager$BadTokenException requested focus,but not started,View=com.torbedor.iReader.ui.view.widget.editor.ZyEditText
        }
    }

    private void hideKeyboard()
    {
        if (context == null)
        {
            return;
        }
        if (inputMethodManager == null)
        {
            inputMethodManager = (InputMethodManager) APP.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        // Hides only when an input method is active, using the edit text's window token.
        if (inputMethodManager.isActive())
        {
            inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }

    }

    private void checkKeyboardHeight()
    {
        // Runs on every global layout, but only while visible and not in multi-window mode, where
        // panel sizes come from panelMode instead.
        if (getVisibility() != VISIBLE)
        {
            return;
        }

        if (isInMultiWindowMode())
        {
            return;
        }

        Rect r = new Rect();
        getRootView().getWindowVisibleDisplayFrame(r);
        // Visible height excludes the status bar area above r.top as well as anything covering the
        // bottom.
        int visibleHeight = r.bottom - r.top;

        int attachHeight = getRootView().getHeight();
        int heightDifference;
        if (lastWindowHeight == 0)
        {
            // With no baseline, the whole visible height is taken as the difference. Example: root
            // 2000 px and visible 1900 gives 1900 > 1600 (0.8 of the root), so the pass only
            // records the baseline.
            lastWindowHeight = visibleHeight;
            heightDifference = lastWindowHeight;
        } else
        {
            heightDifference = lastWindowHeight - visibleHeight;
            lastWindowHeight = visibleHeight;
        }
        // Example with root 2000: a drop from 1900 to 1200 gives 700, and 700 * 4 = 2800 >= 2000
        // and 700 <= 1600, so the keyboard counts as opened; a 300 px change (1200 < 2000) is
        // ignored.
        if (Math.abs(heightDifference) * 4 < attachHeight || heightDifference > attachHeight * 0.8)//弹窗以及其他的是否显示的时候可能造成高度的变化，高度变化不足 1/4 或超过 0.8 则直接过滤不处理
        {
            return;
        }
        if (heightDifference > 0)// showed
        {
            int statusBarHeight = 0;
            // The root height minus the visible height is everything the frame lost: keyboard,
            // status bar and navigation bar.
            int navigationHeight = attachHeight - lastWindowHeight;
            boolean landscape = ZyEditorHelper.isLandscape();
            // In landscape the status bar is subtracted only when the read config shows system
            // bars; in portrait it always is.
            if (landscape)
            {
                if (ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar)
                {
                    statusBarHeight = PluginRely.getStatusBarHeight();
                }
            } else
            {
                statusBarHeight = PluginRely.getStatusBarHeight();
            }
            // A zero navigation bar height is queried once more before use, and it may still be 0
            // afterwards.
            if (navigationBarHeight == 0)
            {
                updateNavigationBarHeight();
            }
            // Example: root 2000, visible 1200, status bar 60, navigation bar 120 gives 2000 -
            // 1200 - 60 - 120 = 620 px of keyboard.
            int realKeyboardHeight = navigationHeight - statusBarHeight - navigationBarHeight;

            if (realKeyboardHeight != keyboardHeight)
            {//减少重复调整
                // A new measurement is stored globally through ZyEditorHelper, so later editors
                // start from it, and it resizes this panel.
                keyboardHeight = realKeyboardHeight;
                ZyEditorHelper.setKeyboardHeight(keyboardHeight);
                setPanelHeight(getPanelHeight());
            }
            // An opened keyboard always puts the view in PANEL_EMOT; setPanelMode also requests
            // the keyboard and shows the placeholder.
            if (PANEL_EMOT != panelMode)
            {
                setPanelMode(PANEL_EMOT);
            }
            if (!keyboardShown && uiListener != null)
            {
                // The listener gets the visible height above the control bar plus the status bar,
                // and the keyboard height. Example: 1200 - 100 + 60 = 1160 with keyboard 620.
                uiListener.show(visibleHeight - controlBar.getHeight() + statusBarHeight, keyboardHeight);
                keyboardShown = true;
            }
        } else
        {
            //show emot item会先隐藏键盘 但此时emot item还没有显示
            if (emotView.isPlaceholderShown())
            {//系统键盘隐藏 需判断正在展示emotview
                // A close seen while the placeholder shows collapses the panel to 0 in full screen
                // and hides the whole editor in the with-edit layout.
                if (LAYOUT_FULLSCREEN == layoutMode)
                {
                    setPanelHeight(0);
                } else
                {
                    setVisibility(INVISIBLE);
                }
            }
        }
    }

    private void registerLayoutListener()
    {
        // Rebinds when no observer is cached or the view's observer has changed, and drops the
        // listener from the old observer first.
        if (viewTreeObserver == null || getViewTreeObserver() != viewTreeObserver)
        {
            unregisterLayoutListener();
            viewTreeObserver = getViewTreeObserver();
        }
        // A listener is created and added only when none exists, so repeated calls keep a single
        // registration.
        if (keyboardLayoutListener == null)
        {
            keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    checkKeyboardHeight();
                }
            };

            viewTreeObserver.addOnGlobalLayoutListener(keyboardLayoutListener);
        }
    }

    private void unregisterLayoutListener()
    {
        // Removes from the cached observer only while it is alive, and clears the field either way
        // so the next register adds a fresh listener. API 16 and above use
        // removeOnGlobalLayoutListener, older versions removeGlobalOnLayoutListener.
        if (keyboardLayoutListener != null)
        {
            if (viewTreeObserver != null && viewTreeObserver.isAlive())
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                {
                    viewTreeObserver.removeOnGlobalLayoutListener(keyboardLayoutListener);
                } else
                {
                    viewTreeObserver.removeGlobalOnLayoutListener(keyboardLayoutListener);
                }
            }
            keyboardLayoutListener = null;
        }
    }

    private void checkMultiWindow()
    {
        // Can only turn inMultiWindow on, by asking the current ActivityBase; only
        // onMultiWindowModeChanged turns it off.
        if (!inMultiWindow)
        {
            //Activity 回调Activity添加 追加获取状态作为补充
            if (APP.getCurrActivity() != null && APP.getCurrActivity() instanceof ActivityBase)
            {
                inMultiWindow = ((ActivityBase) APP.getCurrActivity()).isInMultiWindow();
            }
        }
    }

    public boolean isInMultiWindowMode()
    {
        return inMultiWindow;
    }

    private int getPanelHeight()
    {
        // In multi-window mode or full-screen landscape, the result depends only on panelMode: 0
        // while the keyboard is requested, DEFAULT_KEYBOARD_HEIGHT_DIP while emoticons show.
        if (isInMultiWindowMode() || (LAYOUT_FULLSCREEN == layoutMode && ZyEditorHelper.isLandscape()))
        {
            return PANEL_EMOT == panelMode ? 0 : EmotEditorUtil.DEFAULT_KEYBOARD_HEIGHT_DIP;
        } else
        {
            // Before any keyboard is measured the stored height is -1, which setPanelHeight takes
            // for a split-screen switch: the panels get the sizes above then.
            int height = ZyEditorHelper.getKeyboardHeight();
            // Any non-negative stored height is returned regardless of panelMode, 0 included.
            return height >= 0 ? height : PANEL_EMOT == panelMode ? 0 : EmotEditorUtil.DEFAULT_KEYBOARD_HEIGHT_DIP;
        }
    }

    private void updateNavigationBarHeight()
    {
        // Starts from 0, so landscape, multi-window mode or a non-Activity context always give 0,
        // as do a value above maxNavigationHeight and any exception.
        navigationBarHeight = 0;
        if (!ZyEditorHelper.isLandscape() && !isInMultiWindowMode() && context instanceof Activity)
        {
            try
            {
                navigationBarHeight = Util.getNavigationBarHeight(getContext());
                if (navigationBarHeight > maxNavigationHeight)
                {
                    navigationBarHeight = 0;
                }
            } catch (Exception e)
            {
                navigationBarHeight = 0;
            }
        }
    }

    /**
     * @param height == -1 用户切换分屏
     **/
    private void setPanelHeight(int height)
    {
        // 切分屏的时候 不重置的话 实际高度修改了 导致本次计算高度差值有问题
        lastWindowHeight = 0;

        // For -1 the panel is left as it is, but the with-edit layout raises its control bar with
        // a 400 dp bottom margin; a later resize that changes the panel height clears that margin.
        // lastWindowHeight is reset even in this case.
        if (-1 == height)
        {
            if (LAYOUT_WITH_EDIT == layoutMode)
            {
                ((LinearLayout.LayoutParams) controlBar.getLayoutParams()).bottomMargin = Util.dipToPixel2(APP.getAppContext(), 400);
            }
            return;
        }
        // Records the applied height, including 0 when collapsing; checkKeyboardHeight compares
        // new measurements against it.
        keyboardHeight = height;

        int paddingBottom = 0;
        // Bottom padding equal to the navigation bar is added only for ActivityCartoon with
        // immersive mode on and a non-zero bar; otherwise any leftover padding is removed.
        if (navigationBarHeight > 0 && APP.getCurrActivity() != null && APP.getCurrActivity() instanceof ActivityCartoon && ConfigMgr.getInstance().getReadConfig().mEnableShowImmersive)
        {
            //修复漫画沉浸式模式下 导航键背后遮挡 （自适应更安全）
            paddingBottom = navigationBarHeight;
            emotView.setPadding(0, 0, 0, paddingBottom);
        } else if (emotView.getPaddingBottom() > 0)
        {
            emotView.setPadding(0, 0, 0, 0);
        }

        // Example: keyboard 620 plus padding 120 gives a 740 px panel. If the panel already has
        // that height, nothing below runs.
        int panelHeight = keyboardHeight + paddingBottom;
        if (emotView.getLayoutParams().height != panelHeight)
        {
            emotView.getLayoutParams().height = panelHeight;
            // In full screen the view's own layout height becomes the control bar's layout height
            // plus the panel height; in the with-edit layout, a margin left by a -1 call is
            // cleared instead.
            if (LAYOUT_FULLSCREEN == layoutMode)
            {
                ViewGroup.LayoutParams params = getLayoutParams();
                params.height = controlBar.getLayoutParams().height + panelHeight;
            } else if (((LinearLayout.LayoutParams) controlBar.getLayoutParams()).bottomMargin > 0)
            {
                ((LinearLayout.LayoutParams) controlBar.getLayoutParams()).bottomMargin = 0;
            }

            // A non-empty panel loads the emoticon packs; a collapsed one only requests layout.
            if (panelHeight > 0)
            {
                emotView.loadPacks();
            } else
            {
                requestLayout();
            }

        }
    }

    public void clickEmot(EmotPackInfo packInfo, EmotInfo info)
    {
        // Every click is logged, but insertion happens only when ZyEditorHelper.checkItemClick
        // accepts the item for this page and bizType.
        PublisherEventTracker.logEmotClick(bizType, isIdeaInBook(), info);
        if (ZyEditorHelper.checkItemClick(packInfo, info, sourceId, sourceTag, bizType))
        {
            // The saved format combines the emoticon's id, name and sticker string with the pack's
            // id, display size and type; inputEmot's second argument is true only for bizType 3.
            ZyEditorHelper.EmotSaveFormat format = new ZyEditorHelper.EmotSaveFormat();
            format.emotId = info.id;
            format.packId = packInfo.id;
            format.name = info.name;
            format.width = packInfo.show_width;
            format.height = packInfo.show_height;
            format.type = packInfo.type;

            format.strChar = info.sticker_str;
            editText.inputEmot(format, 3 == bizType);
        }
    }

    public void delEmot()
    {
        editText.delEmot();
    }

    public void inputBookItem(int id, String bookName, String author, String pic)
    {
        // Wraps the chosen book's fields in a BookInsertInfo and hands it to the edit text.
        BookInsertInfo info = new BookInsertInfo();
        info.bookId = id;
        info.bookName = bookName;
        info.author = author;
        info.pic = pic;
        editText.inputBookItem(info);
    }

    public void inputImg(String path, String imgUrl)
    {
        editText.inputImg(path, imgUrl);
    }

    public void initBEvent(String pageId, String pageType, int bizType)
    {
        // The bizType stored here is overwritten by a later initControlBar call, though the
        // emoticon view keeps the value passed here until bindListeners sets its entrance.
        sourceId = pageId;
        sourceTag = pageType;
        this.bizType = bizType;
        emotView.setEntranceInfo(pageId, pageType, bizType);
    }

    /**
     * @param countView 字数显示
     */
    public void initControlBar(int bizType, ZyEditText editText, int maxLength, TextView countView,
                               ZyEditorHelper.IInteractListener interactListener, boolean submitVisible)
    {
        // Full-screen layout: the caller supplies the edit text and count view, and this view
        // provides the control bar, switch and optional submit button. Without submitVisible,
        // submitView stays null, so isIdeaInBook is false and no submit listener is bound.
        layoutMode = LAYOUT_FULLSCREEN;
        this.bizType = bizType;
        this.maxLength = maxLength;
        this.interactListener = interactListener;
        this.editText = editText;
        this.controlBar = findViewById(R.id.zyeditor_controlbar_fullscreen);
        controlBar.setVisibility(VISIBLE);

        switchView = findViewById(R.id.zyeditor_iv_switch_fullscreen);

        if (submitVisible)
        {
            submitView = findViewById(R.id.zyeditor_tv_submit_fullscreen);
            findViewById(R.id.zyeditor_stub_submit).setVisibility(VISIBLE);
            submitView.setVisibility(VISIBLE);
        }

        this.countView = countView;
        // The counter starts from the editor_count_default format filled with maxLength.
        this.countView.setText(String.format(getResources().getString(R.string.editor_count_default), String.valueOf(maxLength)));

        if (1 == bizType)
        {
            // bizType 1 enables image, book and style buttons; the image button starts tinted and
            // disallowed until initAuthInsertImg or a permission request allows it.
            insertImgView = findViewById(R.id.zyeditor_iv_insert_img);
            insertImgView.setVisibility(VISIBLE);

            insertImgView.setColorFilter(colorIconTint);
            insertImgAllowed = false;

            insertBookView = findViewById(R.id.zyeditor_iv_insert_book);
            insertBookView.setVisibility(VISIBLE);

            styleView = findViewById(R.id.zyeditor_iv_style);
            styleView.setVisibility(VISIBLE);

            boldView = findViewById(R.id.zyeditor_iv_style_bold);
            redView = findViewById(R.id.zyeditor_iv_style_red);

            // Keeps the bold, red and limit icons in step with the cursor style and the inserted
            // content counts reported by the edit text.
            this.editText.setZyUIUpdateListener(new ZyEditText.UIUpdateListener()
            {
                @Override
                public void onBoldChanged(boolean isSelected)
                {
                    setBoldSelected(isSelected);
                }

                @Override
                public void onRedChanged(boolean isSelected)
                {
                    setRedSelected(isSelected);
                }

                @Override
                public void onBookCountChanged(boolean isLimited)
                {
                    setInsertBookSelected(isLimited);
                }

                @Override
                public void onImgCountChanged(boolean isLimited)
                {
                    setInsertImgSelected(isLimited);
                }
            });
            this.editText.updateCursor(false);
        } else if (98 == bizType)
        {
            // bizType 98 shows only book insertion, and only the book count callback does
            // anything.
            insertBookView = findViewById(R.id.zyeditor_iv_insert_book);
            insertBookView.setVisibility(VISIBLE);

            this.editText.setZyUIUpdateListener(new ZyEditText.UIUpdateListener()
            {
                @Override
                public void onBoldChanged(boolean isSelected)
                {

                }

                @Override
                public void onRedChanged(boolean isSelected)
                {

                }

                @Override
                public void onBookCountChanged(boolean isLimited)
                {
                    setInsertBookSelected(isLimited);
                }

                @Override
                public void onImgCountChanged(boolean isLimited)
                {

                }
            });
        }
        // Must come last, since it reads the views and bizType assigned above.
        bindListeners();
    }

    /**
     * @param allowed 资质异步请求
     * @param tips    无权限时的提示
     */
    public void initAuthInsertImg(boolean allowed, String tips)
    {
        // No image button exists unless the full-screen layout was set up with bizType 1, so the
        // call is ignored otherwise. When allowed, the tint is cleared; a non-empty tip is stored
        // for checkImgInsertAllowed to show, and an empty one starts a request.
        if (insertImgView == null)
        {
            return;
        }
        insertImgAllowed = allowed;
        if (allowed)
        {
            insertImgView.clearColorFilter();
        } else
        {
            if (StringUtil.isEmpty(tips))
            {
                requestAuthInsertImg();
            } else
            {
                insertImgAllowed = false;
                insertImgToast = tips;
            }
        }
    }

    private void requestAuthInsertImg()
    {
        // One HttpChannel and listener are created on first use and then reused. Event code 0 only
        // clears authRequesting, and event code 5 parses the response; both run on the UI thread.
        if (authChannel == null)
        {
            authChannel = new HttpChannel();
            authChannel.setListener(new HttpEventListener()
            {
                @Override
                public void onHttpEvent(HttpRequestTask httpRequestTask, int i, final Object data)
                {
                    if (i == 0)
                    {
                        IreaderApplication.getInstance().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                authRequesting = false;
                            }
                        });
                    } else if (i == 5)
                    {
                        IreaderApplication.getInstance().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    // The response body's caUpImg and upImgToast set the state; a
                                    // refusal without a toast gets editor_insertimg_auth_default,
                                    // and a parse error leaves insertion disallowed with an empty
                                    // toast, so the next image click requests again.
                                    JSONObject jsonObject = new JSONObject(String.valueOf(data));
                                    JSONObject body = jsonObject.getJSONObject("body");
                                    insertImgAllowed = body.optBoolean("caUpImg");
                                    insertImgToast = body.optString("upImgToast");

                                    if (!insertImgAllowed && StringUtil.isEmpty(insertImgToast))
                                    {
                                        insertImgToast = APP.getString(R.string.editor_insertimg_auth_default);
                                    }
                                } catch (JSONException e)
                                {
                                    insertImgAllowed = false;
                                    insertImgToast = "";
                                }
                                // Only a grant changes the icon; a refusal keeps the tint set at
                                // setup.
                                if (insertImgAllowed)
                                {
                                    insertImgView.clearColorFilter();
                                }
                                authRequesting = false;
                            }
                        });
                    }
                }
            });
        }
        // Overlapping requests are blocked; otherwise the channel is cancelled before the new GET
        // is issued.
        if (!authRequesting)
        {
            authChannel.cancel();
            authRequesting = true;
            authChannel.get2(URL.appendURLParam(URL.URL_EDITOR_TOPIC_AUTH));
        }
    }

    /**
     * @param bizType 3 为弹幕
     */
    public void initControlBar(int bizType, int maxLength, ZyEditorHelper.IInteractListener interactListener)
    {
        // With-edit layout: this view's own edit text, switch and submit are used, with Enter key
        // events disabled on the edit text. Every bizType except 3 gets the remaining-count view;
        // 3 gets the danmu submit text and, in bindListeners, the danmu length message.
        layoutMode = LAYOUT_WITH_EDIT;
        this.bizType = bizType;
        this.maxLength = maxLength;
        this.interactListener = interactListener;
        this.controlBar = findViewById(R.id.zyeditor_controlbar_withedit);
        adjustStubView = findViewById(R.id.zyeditor_stubview_adjust);
        controlBar.setVisibility(VISIBLE);
        adjustStubView.setVisibility(VISIBLE);

        editText = findViewById(R.id.zyeditor_et_input);
        editText.disableKeyEventEnter();
        switchView = findViewById(R.id.zyeditor_iv_switch_withedit);
        submitView = findViewById(R.id.zyeditor_tv_submit_withedit);
        if (3 != this.bizType)
        {
            countView = findViewById(R.id.zyeditor_tv_count_withedit);
            submitView.setText(getResources().getString(R.string.editor_submit));
        } else
        {
            submitView.setText(getResources().getString(R.string.editor_danmu_submit));
        }
        bindListeners();
    }

    /**
     * 默认样式：左侧表情图标 右侧发送按钮
     * 变种(99)：隐藏表情 自定义发布文案 支持定长提示
     */
    @VersionCode(750)
    public void initControlBarNotFullScreen(int bizType, int maxLength, boolean isShowSwitch, String pubBtnText, String maxLengthText,
                                            ZyEditorHelper.IInteractListener interactListener)
    {
        // Any bizType other than 99 falls back to the plain with-edit setup, ignoring
        // isShowSwitch, pubBtnText and maxLengthText.
        if (99 != bizType)
        {
            initControlBar(bizType, maxLength, interactListener);
            return;
        }
        layoutMode = LAYOUT_WITH_EDIT;
        this.bizType = bizType;
        this.maxLength = maxLength;
        this.interactListener = interactListener;
        this.controlBar = findViewById(R.id.zyeditor_controlbar_withedit);
        adjustStubView = findViewById(R.id.zyeditor_stubview_adjust);
        controlBar.setVisibility(VISIBLE);
        adjustStubView.setVisibility(VISIBLE);

        editText = findViewById(R.id.zyeditor_et_input);
        editText.disableKeyEventEnter();

        switchView = findViewById(R.id.zyeditor_iv_switch_withedit);
        // With the switch hidden, the edit text's right padding is set equal to its left padding.
        if (!isShowSwitch)
        {
            switchView.setVisibility(GONE);
            editText.setPadding(editText.getPaddingLeft(), editText.getPaddingTop(),
                    editText.getPaddingLeft(), editText.getPaddingBottom());
        }

        submitView = findViewById(R.id.zyeditor_tv_submit_withedit);
        if (StringUtil.isEmpty(pubBtnText))
        {
            submitView.setText(getResources().getString(R.string.editor_submit));
        } else
        {
            submitView.setText(pubBtnText);
        }

        // A custom maxLengthText means no count view is looked up here, and bindListeners passes
        // the text to setMaxLength.
        if (StringUtil.isEmpty(maxLengthText))
        {
            countView = (TextView) findViewById(R.id.zyeditor_tv_count_withedit);
        } else
        {
            this.maxLengthText = maxLengthText;
        }

        bindListeners();
    }

    @VersionCode(750)
    public ZyEditText getViewEditText()
    {
        return editText;
    }

    @VersionCode(790)
    public int getControlBarHeight()
    {
        // 0 until an initControlBar variant has chosen a control bar.
        return controlBar != null ? controlBar.getHeight() : 0;
    }

    public boolean isModeFullScreen()
    {
        return LAYOUT_FULLSCREEN == layoutMode;
    }

    /**
     * 标签变化时清空输入并更新提示
     */
    public void updateEditTextHint(String newLabel, String curLabel)
    {
        if (editText == null)
        {
            return;
        }
        // The text is cleared and the hint set when no label was recorded, when newLabel is null,
        // or when it differs from the last one; the shown hint is curLabel, while newLabel is what
        // gets compared.
        if (currentHint == null || newLabel == null || !newLabel.equals(currentHint))
        {
            currentHint = newLabel;
            editText.setText("");
            editText.setHint(curLabel);
        }
    }

    //---------------------------FUNCTION lt-->ui
    public void setUIListener(ZyEditorHelper.IUIListener listener)
    {
        uiListener = listener;
    }

    @VersionCode(742)
    public void setInteractListener(ZyEditorHelper.IInteractListener listener)
    {
        interactListener = listener;
    }
    //---------------------------FUNCTION end

    //---------------------------FUNCTION init control bar
    private void bindListeners()
    {
        // Registers this view on every control found; optional buttons that are null are skipped,
        // but switchView, editText and emotView must exist. Submit starts disabled until the
        // watcher sees non-blank text.
        switchView.setOnClickListener(this);
        if (submitView != null)
        {
            submitView.setOnClickListener(this);
            submitView.setEnabled(false);
        }
        if (adjustStubView != null)
        {
            adjustStubView.setOnClickListener(this);
        }
        if (insertImgView != null)
        {
            insertImgView.setOnClickListener(this);
        }
        if (insertBookView != null)
        {
            insertBookView.setOnClickListener(this);
        }
        if (styleView != null)
        {
            styleView.setOnClickListener(this);
        }
        if (boldView != null)
        {
            boldView.setOnClickListener(this);
        }
        if (redView != null)
        {
            redView.setOnClickListener(this);
        }
        // bizType 3 caps length with the danmu message and 99 with the custom text; other types
        // get no setMaxLength call here, and checkSubmit enforces their limit.
        emotView.setEntrance(bizType);
        if (3 == bizType)
        {
            editText.setMaxLength(maxLength, getResources().getString(R.string.editor_danmu_input_limits));
        } else if (99 == bizType && !StringUtil.isEmpty(maxLengthText))
        {
            editText.setMaxLength(maxLength, maxLengthText);
        }
        editText.setOnClickListener(this);
        // A long press also reopens a collapsed panel; returning false leaves the long click
        // unconsumed.
        editText.setZyOnLongClickListener(new ZyEditText.OnZyLongClickListener()
        {
            @Override
            public boolean onLongClick2(View view)
            {
                showKeyboardFromEdit();
                return false;
            }
        });
        editText.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Back while emoticons show closes them instead: full screen collapses the panel
                // to 0 and resets to PANEL_EMOT without calling setPanelMode, so no keyboard is
                // requested; the with-edit layout hides the editor. Only this case consumes the
                // key.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK
                        && PANEL_KEYBOARD == panelMode && emotView.getLayoutParams().height > 0)
                {
                    if (isModeFullScreen())
                    {
                        setPanelHeight(0);
                        panelMode = PANEL_EMOT;
                        switchView.setImageResource(
                                LAYOUT_FULLSCREEN == layoutMode ? R.drawable.zyeditor_switch_emot_fullscreen : R.drawable.zyeditor_switch_emot);
                        emotView.showPlaceholder();
                    } else
                    {
                        setVisibility(INVISIBLE);
                    }
                    return true;
                }
                return false;
            }
        });
        editText.setZyTextWatcher(new ZyEditText.ZyTextWatcher()
        {
            @Override
            public void onBeforeChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void onAfterChanged(Editable s)
            {
                if (submitView != null)
                {
                    // Submit is enabled only for text that is not blank after trimming.
                    if (s.toString().trim().length() == 0)
                    {
                        submitView.setEnabled(false);
                    } else
                    {
                        submitView.setEnabled(true);
                    }
                }

                if (countView != null)
                {
                    int length = editText.getLengthFormated();
                    // Full screen shows length/max, for example 120/100 in the error colour; the
                    // with-edit layout shows only the remaining count near or past the limit.
                    if (LAYOUT_FULLSCREEN == layoutMode)
                    {
                        String strLength = length + "/" + maxLength;
                        countView.setText(strLength);
                        if (length > maxLength)
                        {
                            countView.setTextColor(colorError);
                        } else
                        {
                            countView.setTextColor(colorNormal);
                        }
                    } else
                    {
                        int remains = maxLength - length;
                        // With maxLength 100: length 95 shows 5 in the normal colour, 130 shows
                        // -30 in the error colour, 250 shows -99+, and 80 (20 left) hides the
                        // counter.
                        if (remains < 11 && remains >= 0)
                        {
                            countView.setVisibility(VISIBLE);
                            countView.setText(String.valueOf(remains));
                            countView.setTextColor(colorNormal);
                        } else if (remains < 0)
                        {
                            countView.setVisibility(VISIBLE);
                            String remainStr;
                            if (remains >= -99)
                            {
                                remainStr = String.valueOf(remains);
                            } else
                            {
                                remainStr = "-99+";
                            }
                            countView.setText(remainStr);
                            countView.setTextColor(colorError);
                        } else
                        {
                            countView.setVisibility(GONE);
                        }

                        // If the visible counter is not laid out yet, or the edit text is shorter
                        // than counter plus switch, the sizes are checked again after layout and
                        // the edit text's minimum height is raised to fit both.
                        if (countView.getVisibility() == VISIBLE
                                && (countView.getHeight() == 0 || editText.getHeight() < (countView.getHeight() + switchView.getHeight())))
                        {
                            post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    int height = countView.getHeight() + switchView.getHeight();
                                    if (editText.getHeight() < height)
                                    {
                                        editText.setMinHeight(height);
                                    }
                                }
                            });
                        }
                    }
                }
            }
        });

    }
    //---------------------------FUNCTION end

    /**
     * 隐藏并清空输入框
     */
    public void disapear()
    {
        // Hides the editor, which also hides the keyboard once a layout is set, then clears focus
        // and text.
        setVisibility(INVISIBLE);
        editText.clearFocus();
        editText.setText("");
    }

    // 发布成功后删除草稿缓存
    public void submitSuccess()
    {
        // Deletes the draft cache under bizType, the key onPause saves to.
        editText.deleteCache(bizType);
    }

    //---------------------------FUNCTION formating
    private void showStyleButtons()
    {
        // Replaces the style icon with the bold and red buttons, which only initControlBar shows
        // again. The buttons fade in over 400 ms while sliding in from 7 dp and 14 dp to the left.
        PublisherEventTracker.logFontClick();
        styleView.setVisibility(GONE);
        boldView.setVisibility(VISIBLE);
        redView.setVisibility(VISIBLE);
        // Runs after the buttons are made visible, because setBoldSelected and setRedSelected
        // ignore hidden buttons.
        setBoldSelected(editText.isCurCursorBold());
        setRedSelected(editText.isCurCursorRed());

        int boldTran = -Util.dipToPixel2(7);
        int redTran = -Util.dipToPixel2(14);
        ObjectAnimator boldAlphaAnimator = ObjectAnimator.ofFloat(boldView, "alpha", 0.f, 1.f);
        ObjectAnimator boldTranAnimator = ObjectAnimator.ofFloat(boldView, "translationX", boldTran, 0);
        ObjectAnimator redAlphaAnimator = ObjectAnimator.ofFloat(redView, "alpha", 0.f, 1.f);
        ObjectAnimator redTranAnimator = ObjectAnimator.ofFloat(redView, "translationX", redTran, 0);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(400);
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.play(boldAlphaAnimator).with(boldTranAnimator).with(redAlphaAnimator).with(redTranAnimator);
        animatorSet.start();
    }

    private void setInsertBookSelected(boolean isLimited)
    {
        // The tag remembers the last applied limit state, and a missing tag counts as false: the
        // first call with false changes nothing and the first call with true tints the icon.
        if (insertBookView.getVisibility() == VISIBLE
                && (insertBookView.getTag() != null && ((Boolean) insertBookView.getTag())) != isLimited)
        {
            if (isLimited)
            {
                insertBookView.setColorFilter(colorIconTint);
            } else
            {
                insertBookView.clearColorFilter();
            }
            insertBookView.setTag(isLimited);
        }
    }

    private void setInsertImgSelected(boolean isLimited)
    {
        // insertImgAllowed must also hold, so the setup tint stays while insertion is not
        // permitted.
        if (insertImgView.getVisibility() == VISIBLE && insertImgAllowed
                && (insertImgView.getTag() != null && ((Boolean) insertImgView.getTag())) != isLimited)
        {
            if (isLimited)
            {
                insertImgView.setColorFilter(colorIconTint);
            } else
            {
                insertImgView.clearColorFilter();
            }
            insertImgView.setTag(isLimited);
        }
    }

    private void setBoldSelected(boolean isSelected)
    {
        // Only a visible button updates; the tag caches the selection, so repeated calls with the
        // same value skip redrawing.
        if (boldView.getVisibility() == VISIBLE)
        {
            if (boldView.getTag() != null && ((Boolean) boldView.getTag()) == isSelected)
            {
                return;
            }
            boldView.setImageResource(isSelected ? R.drawable.zyeditor_style_bold_selected : R.drawable.zyeditor_style_bold);
            boldView.setBackgroundResource(isSelected ? R.drawable.shape_zyeditor_controlbar_btn_selected : R.drawable.select_zyeditor_controlbar_btn);

            boldView.setTag(isSelected);
        }
    }

    private void setRedSelected(boolean isSelected)
    {
        if (redView.getVisibility() == VISIBLE)
        {
            if (redView.getTag() != null && ((Boolean) redView.getTag()) == isSelected)
            {
                return;
            }
            redView.setImageResource(isSelected ? R.drawable.zyeditor_style_red_selected : R.drawable.zyeditor_style_red);
            redView.setBackgroundResource(isSelected ? R.drawable.shape_zyeditor_controlbar_btn_selected : R.drawable.select_zyeditor_controlbar_btn);
            redView.setTag(isSelected);
        }
    }

    private void toggleBold()
    {
        PublisherEventTracker.logBoldClick();
        // The cached tag is the current state: selected clears bold on the edit text, and anything
        // else, including no tag yet, applies it.
        if (boldView.getTag() != null && (Boolean) boldView.getTag())
        {
            editText.clearStyleBold();
            setBoldSelected(false);
        } else
        {
            editText.setStyleBold();
            setBoldSelected(true);
        }
    }

    private void toggleRed()
    {
        PublisherEventTracker.logColorClick();
        // Same pattern as toggleBold, for the red colour style.
        if (redView.getTag() != null && (Boolean) redView.getTag())
        {
            editText.clearStyleColorRed();
            setRedSelected(false);
        } else
        {
            editText.setStyleColorRed();
            setRedSelected(true);
        }
    }
    //---------------------------FUNCTION end


    //---------------------------FUNCTION limits
    private boolean checkBookInsertAllowed()
    {
        PublisherEventTracker.logAddBkClick();
        int limits = 3;
        // The tag set by setInsertBookSelected decides; the 3 is only used in the toast text,
        // while the real count comes from the edit text's book count callback.
        boolean result = insertBookView.getTag() == null || !(Boolean) insertBookView.getTag();
        if (!result)
        {
            APP.showToast(String.format(getResources().getString(R.string.editor_insert_book_limits), String.valueOf(limits)));
        }
        return result;
    }

    private boolean checkImgInsertAllowed()
    {
        PublisherEventTracker.logAddPicClick();
        int limits = 9;
        boolean result = true;
        // Checks run in order: a stored refusal message is shown first; without one, a request
        // starts (with the editor_insertimg_auth_request toast) if ZyEditorHelper.checkNet passes;
        // only when allowed is the 9-image limit tag checked.
        if (!insertImgAllowed && !StringUtil.isEmpty(insertImgToast))
        {
            APP.showToast(insertImgToast);
            result = false;
        } else if (!insertImgAllowed)
        {
            if (ZyEditorHelper.checkNet())
            {
                APP.showToast(R.string.editor_insertimg_auth_request);
                requestAuthInsertImg();
            }
            result = false;
        } else if (insertImgView.getTag() != null && (Boolean) insertImgView.getTag())
        {
            APP.showToast(String.format(getResources().getString(R.string.editor_insert_img_limits), String.valueOf(limits)));
            result = false;
        }
        return result;
    }

    public boolean checkSubmit()
    {
        // Logs the click and, unless isIdeaInBook, refuses when there is no network; over-length
        // text then gets a toast naming maxLength, and for bizType 1 an image span that fails
        // checkImgSpanValid blocks submission.
        PublisherEventTracker.logPublishClick(bizType, isIdeaInBook());
        if (!isIdeaInBook() && !ZyEditorHelper.checkNet())
        {
            return false;
        }
        boolean result = true;
        if (editText.getLengthFormated() > maxLength)
        {
            APP.showToast(String.format(getResources().getString(R.string.editor_input_limits), String.valueOf(maxLength)));
            result = false;
        } else if (1 == bizType && !editText.checkImgSpanValid())
        {
            APP.showToast(R.string.editor_submit_imgfail);
            result = false;
        }
        return result;
    }

    //---------------------------FUNCTION limits end


    private void showKeyboardFromEdit()
    {
        // PANEL_KEYBOARD 不能加show || Gone，InputMethodManager的showsoftinput不一定是成功的
        // 界面上没有inputmethodview是一个隐性错误的状态，导致OnKeyListener不能进入，而inputmethod也无法正常接受点击事件
        if (PANEL_EMOT == panelMode && emotView.getLayoutParams() != null && emotView.getLayoutParams().height == 0)
        {//已经显示键盘 不会继续点击
            // Acts only when the keyboard was requested but the panel is collapsed to 0, as after
            // Back in full screen: the panel is restored to keyboard height before the keyboard is
            // asked for.
            setPanelHeight(getPanelHeight());
            showKeyboard();
        }
    }
}
