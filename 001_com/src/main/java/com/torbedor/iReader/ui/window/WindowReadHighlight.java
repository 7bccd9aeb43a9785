/*
 * Builds the floating menu shown over a text selection in the reader and places it next to that
 * selection. The menu offers highlight colours, underline or erase, note, copy, share, error,
 * knowledge and a dictionary/translation panel. Setters read by build (rubber mode, colour,
 * dictionary listener, click listener) must run before build inflates the views. setDictText
 * starts a lookup, and the DictTranslateWordListener callbacks fill dictLayout and set
 * layoutReady. positionPanel then waits for the next global layout with layoutReady true, measures
 * the panel, and chooses below, above or centred before handing the geometry to
 * layoutWithAnimation. Most button taps become one OnHighlightClickListener menu id passed to the
 * host, and several taps and panel appearances also send tracking events.
 */
package com.torbedor.iReader.ui.window;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Entrance.OnlineNavigator;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BlockRes;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.Platform.Collection.behavior.ExposeBlock;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.dict.DictParaphrasisInfo;
import com.torbedor.iReader.dict.DictWrapper;
import com.torbedor.iReader.dict.TranslateWordListener;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.guide.DictHighlightLinearLayout;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.plugin.Dict2Plugin;
import com.torbedor.iReader.plugin.DictPlugin;
import com.torbedor.iReader.read.Core.Class.TwoPointF;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.DisplayUtil;
import com.torbedor.iReader.tools.NetworkUtil2;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * 文字选择,画线，笔记，纠错，分享的 浮窗
 */
@SuppressLint("ViewConstructor")
public class WindowReadHighlight extends AbsWindow {
    public static final int DICT_ANIMATION_DURATION = 100;
    /**
     * Tags put on baikeView and baiduView in build, so a shared dictClickListener can tell which
     * of the two source buttons was tapped.
     */
    public static final int DICT_BAIKE_FLAG = 3;
    public static final int DICT_ICIBA_FLAG = 4;
    //词典安装状态
    public static final int DICT_STATUS_UNINSTALL = 1;
    /**
     * Values of mInstallDictStatus set by initDictStatus. INSTALLED means the newer dictionary
     * plugin is ready, UPDATE that a download task and an update exist for it, and INSTALLED_OLD
     * that only the older plugin is present while a newer version is listed.
     */
    public static final int DICT_STATUS_INSTALLED = 4;
    public static final int DICT_STATUS_UPDATE = 2;
    public static final int DICT_STATUS_INSTALLED_OLD = 3;
    /**
     * Non-Chinese text longer than this many characters is not auto-translated by setDictText, and
     * translateWithPrefix shows a too-long message instead of querying.
     */
    public static final int DICT_TRANSLATE_EN_MAX_CHARACTER_COUNT = 300;
    public static final int DICT_YD_FLAG = 5;
    /**
     * Named placement codes; positionPanel writes the same numeric values 0, 1 and 2 into position
     * directly.
     */
    public static final int SHOW_WINDOW_POS_BOTTOM = 1;
    public static final int SHOW_WINDOW_POS_MIDDLE = 2;
    public static final int SHOW_WINDOW_POS_TOP = 0;
    /**
     * Appended to Chinese text by translateWithPrefix(true) before the query, so the provider
     * receives the text with this marker at its end.
     */
    public static final String TRANSLATE_SUFFIX = "##_TRANSLATE_PREFIX_##";
    /**
     * Height of the bare icon row in dp; windowHeight starts from this value and grows by the
     * dictionary panel's content in positionPanel.
     */
    private static final int MENU_HEIGHT_DP = 81;
    private static final int MAX_WIDTH = 1000;
    private static final int MAX_WIDTH_MARGIN = 0 + 200 + 200;
    /**
     * Static, so it is shared by every instance. Each constructor overwrites it through
     * initDictStatus, and build reads it to decide whether and how the dictionary entry is shown.
     */
    public static int mInstallDictStatus;
    private View rootView;
    private ImageView panView;
    private HorizontalScrollView iconScrollView;
    private View leftShadowView;
    private View rightShadowView;
    private TextView colorSelectorView;
    private RelativeLayout colorLayout;
    private ImageView orangeView;
    private ImageView greenView;
    private ImageView blueView;
    private ImageView purpleView;
    private TextView lineClearView;
    private TextView noteView;
    private TextView knowledgeView;
    private TextView copyView;
    private TextView translateView;
    private TextView errorView;
    private TextView shareView;
    private RelativeLayout dictContainer;
    private TextView dictView;
    private TextView baikeView;
    private View dictPointView;
    private DictHighlightLinearLayout midLayout;

    private ScrollView dictScrollView;
    private LinearLayout dictLayout;
    private View dictSearchView;
    private View dictItemView;
    private TextView dictTitleView;
    private TextView baiduView;
    private TextView dictTextView;
    private View dictByView;
    /**
     * Receives the menu id of each forwarded tap. Set it through setListener before any button can
     * be tapped, because menuClickListener calls it without a null check.
     */
    private OnHighlightClickListener clickListener;
    /**
     * True when the selection is an existing highlight: the line button becomes a clear button,
     * panView is hidden and the colour selector is shown. build reads it, so set it first.
     */
    private boolean showRubber;
    /**
     * Current highlight colour as an int. It is compared against the four values assigned in
     * menuClickListener, and any other value is treated as orange.
     */
    private int paintColor;
    /**
     * Parent size passed to setParams and reused by relayoutWindow for every later repositioning.
     */
    private int parentWidth;
    private int parentHeight;
    /**
     * Current panel size in px. positionPanel rebuilds windowHeight from the base menu height plus
     * the dictionary content on each pass.
     */
    private int windowWidth;
    private int windowHeight;
    /**
     * Selection endpoints. mPoint1 is the start, used for anchoring and for placing the panel
     * above; mPoint2 is the end, used for placing it below.
     */
    private TwoPointF selectionPoints;
    /**
     * Initial placement used only for the layout params set in build, before positionPanel
     * computes leftMargin and topMargin.
     */
    private int anchorLeft;
    private int anchorTop;
    private int menuWidth;
    private int menuHeight;
    private Animation popAnimation; //root view的动画
    private int leftMargin;
    private int topMargin;
    private boolean showError;
    private boolean dictTranslating;
    private boolean dictGuide;
    /**
     * Gate for the global layout listener in positionPanel: while it is false, layout passes are
     * ignored. initDictStatus sets it true only when no dictionary plugin is found, and the
     * translation callbacks set it true once a lookup ends.
     */
    private boolean layoutReady;
    private ValueAnimator heightAnimator;
    /**
     * Geometry last applied by layoutWithAnimation, used as the starting point of the next height
     * and top transition.
     */
    private int lastHeight;
    private int lastTopMargin;
    private View.OnClickListener dictClickListener;
    private String translateText;
    /**
     * Whether the text came from a selection. Together with isChineseText and showTranslatePrefix,
     * it decides whether the attribution line becomes clickable in showSupportBy.
     */
    private boolean fromSelection;
    private PluginRely.IDict dictProvider;
    private boolean showTranslatePrefix;
    private boolean isChineseText;
    private boolean isLineation;
    private boolean showKnowledge = false;
    /**
     * True from showLoadingView until the loading row is hidden or turned into an error;
     * showSupportBy hides the attribution line while it is set.
     */
    private boolean translateLoading = false;
    /**
     * True while the first-run scroll hint plays; the touch overrides swallow events during that
     * time.
     */
    private boolean guideAnimating;
    private String pageKey;
    private String pageName;
    private int position; // 0 上 1 下 2 中
    /**
     * 点击监听
     */
    private OnClickListener menuClickListener = new OnClickListener() {
        // Single handler for all menu buttons. It maps the view id to a menu id, updates colour
        // state where needed and forwards the id to clickListener. Only the colour selector
        // returns without forwarding.
        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Placeholder value: every branch below either assigns menuId or returns, so this
            // initial value is never what gets forwarded.
            int menuId = OnHighlightClickListener.MENU_ID_COLOR_PURPLE;
            if (id == R.id.tex_read_highlight_pan) {
                // 看
                menuId = OnHighlightClickListener.MENU_ID_PAN;
            } else if (id == R.id.highlight_color_selector) {
                // 颜色选择  [关闭]  ---》[打开]
                updateColorBackgrounds();
                // The host is not notified here; it hears about the colour only when one of the
                // revealed swatches is tapped.
                playColorExpandAnimation();
                return;
            } else if (id == R.id.tex_read_highlight_orange) {
                // 橙色
                paintColor = -36352;
                // Swatch backgrounds are re-marked immediately, so the chosen colour shows as
                // selected before the host reacts.
                updateColorBackgrounds();
                menuId = OnHighlightClickListener.MENU_ID_COLOR_ORGANGE;
            } else if (id == R.id.tex_read_highlight_green) {
                // 绿色
                paintColor = -11093194;
                updateColorBackgrounds();
                menuId = OnHighlightClickListener.MENU_ID_COLOR_GREEN;
            } else if (id == R.id.tex_read_highlight_blue) {
                // 蓝色
                paintColor = -12408335;
                updateColorBackgrounds();
                menuId = OnHighlightClickListener.MENU_ID_COLOR_BLUE;
            } else if (id == R.id.tex_read_highlight_purple) {
                // 紫色
                paintColor = -6004769;
                updateColorBackgrounds();
                menuId = OnHighlightClickListener.MENU_ID_COLOR_PURPLE;
            } else if (id == R.id.tex_read_highlight_line_clear) {
                // 划线或者清除划线
                if (showRubber) {
                    // An existing highlight takes priority: in erase mode the button reports
                    // MENU_ID_RUBBER whatever isLineation says.
                    menuId = OnHighlightClickListener.MENU_ID_RUBBER;
                } else if (isLineation) {
                    menuId = OnHighlightClickListener.MENU_ID_COLOR_LINE;
                } else {
                    // Neither erasing nor plain underline, so the tap means highlight with the
                    // current colour. paintColor is mapped back to its colour id, and an unset or
                    // unknown value, such as 0, falls to orange.
                    switch (paintColor) {
                        case -11093194:
                            menuId = OnHighlightClickListener.MENU_ID_COLOR_GREEN;
                            break;
                        case -12408335:
                            menuId = OnHighlightClickListener.MENU_ID_COLOR_BLUE;
                            break;
                        case -6004769:
                            menuId = OnHighlightClickListener.MENU_ID_COLOR_PURPLE;
                            break;
                        default:
                            menuId = OnHighlightClickListener.MENU_ID_COLOR_ORGANGE;
                            break;
                    }
                }
            } else if (id == R.id.tex_read_highlight_note) {
                // 笔记
                menuId = OnHighlightClickListener.MENU_ID_NOTE;
            } else if (id == R.id.tex_read_highlight_copy) {
                // 复制
                menuId = OnHighlightClickListener.MENU_ID_COPY;
            } else if (id == R.id.tex_read_highlight_err) {
                // 恢复
                menuId = OnHighlightClickListener.MENU_ID_ERROR;
            } else if (id == R.id.tex_read_highlight_share) {
                // 分享
                menuId = OnHighlightClickListener.MENU_ID_SHARE;
            } else if (id == R.id.tex_read_highlight_dict_layout) {
                // 词典
                menuId = OnHighlightClickListener.MENU_ID_DICT;
            } else if (id == R.id.tex_read_highlight_knowledge) {
                // 知识
                menuId = OnHighlightClickListener.MENU_ID_KNOWLEDGE;
            } else if (id == R.id.tex_read_highlight_transalte) {
                // 翻译
                menuId = OnHighlightClickListener.MENU_ID_TRANSLATE;
                // Starts a lookup of translateText, with the suffix added for Chinese text, then
                // logs the tap. The host is still notified with MENU_ID_TRANSLATE at the end.
                translateWithPrefix(true);
                EventMapData mapData = new EventMapData();
                mapData.page_type = "reading";
                mapData.page_key = pageKey;
                mapData.page_name = pageName;
                mapData.cli_res_type = "btn";
                mapData.cli_res_name = "翻译";
                mapData.block_type = "window";
                mapData.block_name = "划线主题弹窗";
                mapData.station_uid = "S15673954537542";
                Util.clickEvent(mapData, false);
            } else {
                // Any other view id falls back to the pan menu id.
                menuId = OnHighlightClickListener.MENU_ID_PAN;
            }
            clickListener.onClick(menuId);
        }
    };

    /**
     * Main constructor. It stores the selection, left and width, sets menuHeight to 81dp in px,
     * and anchors the top half a menu below the selection start. For example, mPoint1.y 400 with
     * menuHeight 243 gives 400 + 121 = 521. It also recomputes the shared dictionary status.
     */
    public WindowReadHighlight(Context context, TwoPointF twf, int left, int top, int width, int height, int position, boolean error) {
        super(context);
        this.selectionPoints = twf;
        this.anchorLeft = left;
        this.menuWidth = width;
        menuHeight = Util.dipToPixel(APP.getAppContext(), MENU_HEIGHT_DP);
        //偏移菜单半个身位
        this.anchorTop = (int) (twf.mPoint1.y + (menuHeight / 2));
        this.position = position;
        // Sets both the static install status and layoutReady, which build and positionPanel read
        // later.
        initDictStatus();
        this.showError = error;
    }

    /**
     * Variant taking an extra flag. It delegates to the main constructor and keeps showKnowledge
     * false.
     */
    public WindowReadHighlight(Context context, TwoPointF twf, int left, int top, int width, int height, int position, boolean showRubber, boolean error) {
        this(context, twf, left, top, width, height, position, error);
        this.showKnowledge = false;
    }

    /**
     * Underline variant: the error button is allowed and isLineation is set, so the line button
     * reports MENU_ID_COLOR_LINE instead of a colour id.
     */
    public WindowReadHighlight(Context context, TwoPointF twf, int left, int top, int width, int height, int position) {
        this(context, twf, left, top, width, height, position, true);
        isLineation = true;
    }

    /**
     * Underline variant that can show the knowledge button. It also records the page key and name
     * that fill page_key and page_name in every tracking event.
     */
    public WindowReadHighlight(Context context, TwoPointF twf, boolean showKnowledge, String pageKey, String pageName, int left, int top, int width, int height, int position) {
        this(context, twf, left, top, width, height, position, true);
        this.isLineation = true;
        this.showKnowledge = showKnowledge;
        this.pageKey = pageKey;
        this.pageName = pageName;
    }

    @Override
    protected boolean contains(float x, float y) {
        // Hit test against the menu's current bounds in this window's coordinates; the float point
        // is truncated to int first.
        return new Rect(rootView.getLeft(), rootView.getTop(), rootView.getRight(), rootView.getBottom()).contains((int) x, (int) y);
    }

    @Override
    public void build(int msg) {
        super.build(msg);
        // The pop animation defaults to opening from the top; updatePositionAnimation replaces it
        // once the real position is known.
        popAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_dict_pop_open_top);
        popAnimation.setDuration(300);
        disableAnimation();

        //绘制菜单
        rootView = inflate(getContext(), R.layout.read_highlight_menu, null);
        // The menu becomes visible only in layoutWithAnimation, after positionPanel has computed
        // its real place.
        rootView.setVisibility(View.INVISIBLE);

        //根布局初始化尺寸
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(menuWidth, menuHeight);
        // Provisional place from the constructor anchor; positionPanel later replaces these params
        // entirely.
        params.leftMargin = anchorLeft;
        params.topMargin = anchorTop;
        rootView.setLayoutParams(params);

        panView = (ImageView) rootView.findViewById(R.id.tex_read_highlight_pan);
        iconScrollView = (HorizontalScrollView) rootView.findViewById(R.id.highlight_icon_scroll_layout);
        leftShadowView = rootView.findViewById(R.id.scroll_shadow_left);
        rightShadowView = rootView.findViewById(R.id.scroll_shadow_right);
        colorSelectorView = (TextView) rootView.findViewById(R.id.highlight_color_selector);
        colorLayout = (RelativeLayout) rootView.findViewById(R.id.color_layout);
        orangeView = (ImageView) rootView.findViewById(R.id.tex_read_highlight_orange);
        greenView = (ImageView) rootView.findViewById(R.id.tex_read_highlight_green);
        blueView = (ImageView) rootView.findViewById(R.id.tex_read_highlight_blue);
        purpleView = (ImageView) rootView.findViewById(R.id.tex_read_highlight_purple);
        lineClearView = (TextView) rootView.findViewById(R.id.tex_read_highlight_line_clear);
        noteView = (TextView) rootView.findViewById(R.id.tex_read_highlight_note);
        knowledgeView = (TextView) rootView.findViewById(R.id.tex_read_highlight_knowledge);
        copyView = (TextView) rootView.findViewById(R.id.tex_read_highlight_copy);
        translateView = (TextView) rootView.findViewById(R.id.tex_read_highlight_transalte);
        errorView = (TextView) rootView.findViewById(R.id.tex_read_highlight_err);
        shareView = (TextView) rootView.findViewById(R.id.tex_read_highlight_share);
        //词典加载失败不显示此部分
        dictContainer = (RelativeLayout) rootView.findViewById(R.id.tex_read_highlight_dict_layout);
        dictPointView = rootView.findViewById(R.id.tex_read_highlight_dict_point);
        dictView = (TextView) rootView.findViewById(R.id.tex_read_highlight_dict);
        baikeView = (TextView) rootView.findViewById(R.id.tex_read_highlight_baike);
        //中间布局
        midLayout = ((DictHighlightLinearLayout) rootView.findViewById(R.id.layout_read_hight_mid));

        dictScrollView = (ScrollView) rootView.findViewById(R.id.dict_scroll);

        dictLayout = (LinearLayout) rootView.findViewById(R.id.layout_dict);
        dictTitleView = ((TextView) rootView.findViewById(R.id.dict_title));
        dictSearchView = rootView.findViewById(R.id.dict_search_rl);
        baiduView = ((TextView) rootView.findViewById(R.id.dict_baidu));
        dictByView = rootView.findViewById(R.id.dict_by);
        //search
        dictTextView = (TextView) rootView.findViewById(R.id.dict_text);
        // Setting a listener with an empty body makes the view clickable, so taps on it are
        // consumed and go no further.
        dictByView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        //图标尺寸
        int drawableSize = Util.dipToPixel(getContext(), 24);
        //菜单颜色
        setIconDrawable(shareView, R.drawable.icon_hignlight_share, drawableSize);
        setIconDrawable(noteView, R.drawable.icon_hignlight_idea, drawableSize);
        setIconDrawable(knowledgeView, R.drawable.icon_hignlight_knowledge, drawableSize);
        // The line button's icon and label depend on showRubber, so setShowRubber must be called
        // before build.
        setIconDrawable(lineClearView, showRubber ? R.drawable.icon_hignlight_lineation_clear : R.drawable.icon_hignlight_lineation, drawableSize);
        setIconDrawable(colorSelectorView, R.drawable.highlight_color_orange, drawableSize);
        setIconDrawable(copyView, R.drawable.icon_hignlight_copy, drawableSize);
        setIconDrawable(translateView, R.drawable.icon_highlight_translate, drawableSize);
        //词典 百科
        setIconDrawable(dictView, R.drawable.icon_hignlight_dict, drawableSize);
        setIconDrawable(baikeView, R.drawable.icon_hignlight_baike, drawableSize);
        setIconDrawable(errorView, R.drawable.icon_hignlight_recovery, drawableSize);

        // The middle layout gets the selection points now; positionPanel later gives it the final
        // left margin.
        midLayout.setTwoPointF(selectionPoints);

        dictSearchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        baiduView.setText(R.string.high_line_dict_baidu);
        baiduView.setTag(DICT_YD_FLAG);
        baikeView.setTag(DICT_BAIKE_FLAG);
        // These views are wired only if setDictListener ran before build; a later call does not
        // reach them.
        if (dictClickListener != null) {
            baiduView.setOnClickListener(dictClickListener);
            baikeView.setOnClickListener(dictClickListener);
        }
        if (!showRubber) {
            lineClearView.setText(APP.getString(R.string.read_line));
        }
        // Erase mode also hides panView.
        if (showRubber) {
            lineClearView.setText(APP.getString(R.string.read_clear));
            panView.setVisibility(View.GONE);
        } else {
            lineClearView.setText(APP.getString(R.string.read_line));
        }
        // 词典开关打开且词典未完整安装时显示词典入口
        if (SPHelperTemp.getInstance().getBoolean("dictionarySwitch", true) && mInstallDictStatus != DICT_STATUS_INSTALLED) {
            //安装了旧版词典 或 待升级状态
            if (mInstallDictStatus == DICT_STATUS_INSTALLED_OLD || mInstallDictStatus == DICT_STATUS_UPDATE) {
                // An old plugin or a pending update shows the entry together with its dot badge.
                dictContainer.setVisibility(View.VISIBLE);
                dictView.setVisibility(View.VISIBLE);
                dictPointView.setVisibility(View.VISIBLE);
                baiduView.setVisibility(View.GONE);
            } else {
                // Remaining case, no dictionary installed: the entry shows without the dot.
                dictContainer.setVisibility(View.VISIBLE);
                dictView.setVisibility(View.VISIBLE);
                dictPointView.setVisibility(View.GONE);
                baiduView.setVisibility(View.GONE);
            }
        } else {
            // The dictionary switch is off or the plugin is fully installed: the whole entry is
            // hidden and a feature task is queued with TaskMgr.
            TaskMgr.getInstance().addFeatureTask(1);
            dictContainer.setVisibility(View.GONE);
            dictView.setVisibility(View.GONE);
            dictPointView.setVisibility(View.GONE);
            baiduView.setVisibility(View.GONE);
        }
        //动画
        setupScrollShadows();
        // updateColorSelector reads showRubber and paintColor, and updatePositionAnimation reads
        // position, so those values must be set before build.
        updateColorSelector();
        updatePositionAnimation();
        //点击监听
        panView.setOnClickListener(menuClickListener);
        colorSelectorView.setOnClickListener(menuClickListener);
        orangeView.setOnClickListener(menuClickListener);
        greenView.setOnClickListener(menuClickListener);
        blueView.setOnClickListener(menuClickListener);
        purpleView.setOnClickListener(menuClickListener);
        lineClearView.setOnClickListener(menuClickListener);
        dictContainer.setOnClickListener(menuClickListener);
        noteView.setOnClickListener(menuClickListener);
        knowledgeView.setOnClickListener(menuClickListener);
        copyView.setOnClickListener(menuClickListener);
        translateView.setOnClickListener(menuClickListener);
        errorView.setOnClickListener(menuClickListener);
        shareView.setOnClickListener(menuClickListener);
        //添加根布局
        addRoot(rootView);
        //显隐按钮
        if (!showError) {
            // Error and knowledge buttons are hidden according to the constructor flags, after the
            // root has been added.
            errorView.setVisibility(View.GONE);
        }
        if (!showKnowledge) {
            knowledgeView.setVisibility(View.GONE);
        }
        // Runs the first-time scroll hint unless it has already completed once.
        playGuideAnimation();
    }

    /**
     * Puts the resource above the text of the given TextView as a drawableSize square. For
     * example, 24dp becomes 72 px at density 3.
     */
    private void setIconDrawable(TextView iv, int resId, int drawableSize) {
        Drawable orangIcon = getResources().getDrawable(resId);
        orangIcon.setBounds(0, 0, drawableSize, drawableSize);//必须设置

        //4个参数：左、上、右、下,图片和文字不针对于中心点
        iv.setCompoundDrawables(null, orangIcon, null, null);//top
    }

    /**
     * When dictGuide is false, the guideDict preference is stored as true before the field is
     * updated.
     */
    public void setDictGuide(boolean dictGuide) {
        if (!dictGuide) {
            SPHelperTemp.getInstance().setBoolean("guideDict", true);
        }
        this.dictGuide = dictGuide;
    }

    /**
     * Must be called before build to take effect on the two dictionary source buttons.
     */
    public void setDictListener(View.OnClickListener listener) {
        dictClickListener = listener;
    }

    /**
     * Entry point for the final placement. It records the parent size and width, resets
     * windowHeight to the bare menu height and computes a provisional topMargin. It then asks
     * positionPanel for the real place, with the pop animation.
     */
    public void setParams(int left, int top, int width, int height, TwoPointF twf, int parentWidth, int parentHeight, int position, int lineY, int rightMargin) {
        this.parentWidth = parentWidth;
        this.parentHeight = parentHeight;
        leftMargin = left;
        windowWidth = width;
        windowHeight = Util.dipToPixel(APP.getAppContext(), MENU_HEIGHT_DP);
        //聚合菜单定位
        float midTop = twf.mPoint1.y + (menuHeight / 2);
        // Half a menu below the selection start, or vertically centred when that point lies
        // outside the parent. For example, parentHeight 2000 and windowHeight 243 give (2000 -
        // 243) >> 1 = 878.
        topMargin = (int) (midTop < 0.0F || midTop > parentHeight ? (parentHeight - windowHeight) >> 1 : midTop);
        this.position = position;
        positionPanel(twf, parentWidth, parentHeight, position, lineY, position, true);
    }

    /**
     * Schedules one placement pass. The listener fires on every global layout of dictLayout but
     * does nothing until layoutReady is true. It then posts the measuring work to the application
     * handler, so the work runs after the current layout pass, when heights are final. layout true
     * means the panel pops in; false means it animates its growth.
     */
    private void positionPanel(TwoPointF twf, int parentWidth, int parentHeight, int position, int lineY, int rightMargin, final boolean layout) {
        ViewTreeObserver viewTreeObserver = dictLayout.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (!layoutReady) {
                    return;
                }
                // Removed before posting, so each call to positionPanel places the panel at most
                // once.
                viewTreeObserver.removeGlobalOnLayoutListener(this);
                IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Restart from the bare menu height; the dictionary content heights are
                        // added below.
                        windowHeight = Util.dipToPixel(APP.getAppContext(), MENU_HEIGHT_DP);
                        int maxDictHeight = Util.dipToPixel(getContext(), 140);
                        // Extra 41dp while a translation is shown, 0 otherwise.
                        int margin = getDictChildrenMargin();
                        // The list is capped at 140dp: a taller list gets a 140dp scroll viewport.
                        // For example, at density 3 a 600 px list gets 420 px, and windowHeight =
                        // 243 + margin + 420 + search height + attribution height.
                        if (dictLayout.getHeight() > maxDictHeight) {
                            LinearLayout.LayoutParams llLP = new LinearLayout.LayoutParams(windowWidth, maxDictHeight);
                            llLP.height = maxDictHeight;
                            dictScrollView.setLayoutParams(llLP);
                            dictScrollView.invalidate();

                            windowHeight = (windowHeight + margin + maxDictHeight + dictSearchView.getHeight() + dictTextView.getHeight());
                        } else {
                            // A shorter list sizes the scroll view to the list, and the panel
                            // grows by the list, search and attribution heights. This happens only
                            // while the scroll view is visible; otherwise only margin is added.
                            int searchHeightTemp = 0;
                            if (dictScrollView.getVisibility() == View.VISIBLE) {
                                searchHeightTemp = dictLayout.getHeight() + dictSearchView.getHeight() + dictTextView.getHeight();
                                LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(windowWidth, dictLayout.getHeight());
                                dictScrollView.setLayoutParams(linearLayoutParams);
                                dictScrollView.invalidate();
                            }
                            windowHeight = (windowHeight + margin + searchHeightTemp);
                        }

                        // A panel wider than the parent is shrunk to parentWidth minus
                        // rightMargin.
                        windowWidth = windowWidth > parentWidth ? parentWidth - rightMargin : windowWidth;
                        // Height of a full-size panel with a capped list. Placement requires room
                        // for the larger of this and the actual height, so the side chosen does
                        // not depend on how short the current result is.
                        int minWindowHeight = Util.dipToPixel(APP.getAppContext(), MENU_HEIGHT_DP) + margin + maxDictHeight + dictSearchView.getHeight() + dictTextView.getHeight();

                        // Placement prefers below the selection end (1), then above its start (0),
                        // and otherwise centres vertically (2); lineY is the gap kept from the
                        // selected line. For example, with parentHeight 2000, mPoint2.y 1500 and
                        // 700 required, 500 px below is too little. With mPoint1.y 1400 the panel
                        // goes above.
                        if (parentHeight - twf.mPoint2.y > Math.max(windowHeight, minWindowHeight)) {
                            topMargin = (int) (twf.mPoint2.y + lineY);
                            WindowReadHighlight.this.position = 1;
                        } else if (twf.mPoint1.y > Math.max(windowHeight, minWindowHeight)) {
                            topMargin = (int) (twf.mPoint1.y - windowHeight - lineY);
                            WindowReadHighlight.this.position = 0;
                        } else {
                            topMargin = (parentHeight - windowHeight) / 2;
                            WindowReadHighlight.this.position = 2;
                        }
                        // A top at or above the parent edge is pushed down to 10dp, or to the top
                        // inset when the display reports a larger one.
                        if (topMargin <= 0) {
                            int top = Util.dipToPixel2(WindowReadHighlight.this.getContext(), 10);
                            topMargin = DisplayUtil.hasTopInset() ? Math.max(top, DisplayUtil.topInset) : top;
                        }

                        // The panel is centred on the selection's x midpoint, then clamped to 5dp
                        // plus the side inset on each side. For example, x from 100 to 300 gives
                        // centre 200; a 900 px panel would start at -250, so it is clamped to the
                        // minimum.
                        float centerX = twf.mPoint1.x + ((twf.mPoint2.x - twf.mPoint1.x) / 2);
                        leftMargin = (int) (centerX - windowWidth / 2);

                        int minLeftMargin = Util.dipToPixel(getContext(), 5) + DisplayUtil.getSideInsets()[0];
                        int maxLeftMargin = parentWidth - windowWidth - Util.dipToPixel(getContext(), 5) - DisplayUtil.getSideInsets()[0];
                        if (leftMargin < minLeftMargin) {
                            leftMargin = minLeftMargin;
                        } else if (leftMargin > maxLeftMargin) {
                            leftMargin = maxLeftMargin;
                        }

                        // The middle layout gets the final left margin, and the pop animation is
                        // reloaded for the new position before layout.
                        midLayout.setParamsLeft(leftMargin);
                        updatePositionAnimation();
                        // rootView is null until build, so a pass that runs before build only
                        // computes the fields.
                        if (rootView != null) {
                            layoutWithAnimation(layout, WindowReadHighlight.this.position);
                        }
                    }
                }, 0);
            }
        });
    }

    /**
     * Applies the computed geometry. On the first placement (zoom), or when the panel does not
     * grow, params are set at once; the pop animation plays only for zoom. When the panel grows,
     * its height animates from lastHeight over 100 ms.
     */
    private void layoutWithAnimation(boolean zoom, int position) {
        if (zoom || lastHeight >= windowHeight) {
            // 不需要动画
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(windowWidth, windowHeight);
            params.leftMargin = leftMargin;
            params.topMargin = topMargin;
            rootView.setLayoutParams(params);
            rootView.setVisibility(View.VISIBLE);
            //rootView添加动画
            if (zoom) {
                rootView.startAnimation(popAnimation);
            }
        } else {
            // 需要动画, 高度和位置逐步过渡
            if (heightAnimator != null && heightAnimator.isRunning()) {
                // A running growth animation is left alone. This return also skips the updates to
                // lastHeight and lastTopMargin, so the next call still starts from the old values.
                return;
            }
            rootView.setVisibility(View.VISIBLE);
            // Values are captured for the listener. For example, from 243 to 663 px with top 800
            // to 380, the panel is 453 px tall at top 590 at fraction 0.5 when it sits above or in
            // the middle.
            final int fromHeight = lastHeight;
            final int toHeight = windowHeight;
            final int fromTopMargin = lastTopMargin;
            final int toTopMargin = topMargin;
            heightAnimator = ValueAnimator.ofFloat(fromHeight, toHeight);
            heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float newHeight = (Float) animation.getAnimatedValue();
                    float alpha = animation.getAnimatedFraction();
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(windowWidth, (int) newHeight);
                    params.leftMargin = leftMargin;
                    // Above or centred, the top edge moves with the growth, so the panel extends
                    // upward. Below, it keeps its final top and grows downward.
                    if (position == 0 || position == 2) {
                        params.topMargin = (int) (fromTopMargin + (toTopMargin - fromTopMargin) * alpha);
                    } else {
                        params.topMargin = toTopMargin;
                    }
                    rootView.setLayoutParams(params);
                }
            });
            heightAnimator.setDuration(100);
            heightAnimator.start();
        }
        // Recorded as the starting point of the next transition.
        lastHeight = windowHeight;
        lastTopMargin = topMargin;
    }

    /**
     * 翻译中时 dictLayout 子 view 的额外高度
     */
    private int getDictChildrenMargin() {
        // Converted with dipToPixel2; for example, 41dp is 123 px at density 3.
        int childMargin = dictTranslating ? Util.dipToPixel2(41) : 0; //翻译
        LOG.D("dict_debug", "getDictLayoutChildrenViewMargins= " + childMargin);
        return childMargin;
    }

    /**
     * Convenience entry. It looks up both dictionary plugins, uses the newer one's provider when
     * installed, and does nothing unless at least one is installed with its plugin.meta file.
     * Translation is hidden when the dictionary switch is off or the newer plugin's meta version
     * is below 4. Otherwise the text is treated as coming from a selection.
     */
    public void setDictText(String text) {
        Dict2Plugin dict2Plugin = (Dict2Plugin) PluginFactory.createPlugin("plugin_dict2");
        DictPlugin dictPlugin = (DictPlugin) PluginFactory.createPlugin("plugin_dict");
        PluginRely.IDict dictProvider = null;
        boolean hasDict = false;
        // dictProvider stays null when only the older plugin is present, so the lookup goes
        // through DictWrapper instead.
        if (dict2Plugin != null && dict2Plugin.isInstall(0, false)) {
            dictProvider = dict2Plugin.getDict();
        }
        if (isDictV1Installed(dictPlugin) || isDictV2Installed(dict2Plugin)) {
            hasDict = true;
        }
        if (hasDict) {
            boolean hideTranslate = !SPHelperTemp.getInstance().getBoolean("dictionarySwitch", true);
            if (!hideTranslate && dict2Plugin != null && dict2Plugin.getMeta() != null) {
                if (dict2Plugin.getMeta().getVersion() < 4) {
                    hideTranslate = true;
                }
            }
            setDictText(text, dictProvider, true, hideTranslate);
        }
    }

    /**
     * Installed means the plugin object exists, its plugin.meta file is on disk and isInstall
     * reports true. The older-plugin check below applies the same three tests.
     */
    private boolean isDictV2Installed(Dict2Plugin dictPlugin) {
        return dictPlugin != null && FILE.isExist(PluginUtil.getPlugDir("plugin_dict2") + "plugin.meta") && dictPlugin.isInstall(0, false);
    }

    private boolean isDictV1Installed(DictPlugin dictPlugin) {
        return dictPlugin != null && FILE.isExist(PluginUtil.getPlugDir("plugin_dict") + "plugin.meta") && dictPlugin.isInstall(0, false);
    }

    /**
     * Starts a dictionary session for text; empty text changes nothing. The flags choose one of
     * three paths. Cancel and hide the translate button applies when hidden, for one ignored
     * character, or for Chinese text outside a selection. Cancel but offer the button applies to
     * other non-selection text. Otherwise auto-translate: the button shows for Chinese selections,
     * and other selections hide it and are cancelled past 300 characters.
     */
    public void setDictText(String text, PluginRely.IDict dictProvider, boolean fromSelection, boolean hideTranslate) {
        if (!StringUtil.isEmpty(text)) {
            // Set before any early return, so even a cancelled session lets the pending
            // positionPanel pass run.
            layoutReady = true;
            translateText = text;
            this.fromSelection = fromSelection;
            this.dictProvider = dictProvider;
            // A fresh session starts without the suffix and without the translating margin.
            showTranslatePrefix = false;
            dictTranslating = false;
            // The label of the more-results button depends on which provider answers.
            baiduView.setText(dictProvider == null ? R.string.high_line_dict_baidu : R.string.yd_more_translate);
            DictTranslateWordListener listener = new DictTranslateWordListener(text);
            listener.setIsCiBa(dictProvider == null);
            isChineseText = StringUtil.isChinese(text);
            if (hideTranslate) {
                // TranslateCancel(null) only removes any loading row, sets layoutReady and
                // requests layout.
                listener.TranslateCancel(null);
                translateView.setVisibility(View.GONE);
                return;
            }
            if (text.length() == 1 && StringUtil.isIgnoredChar(text.charAt(0))) {
                listener.TranslateCancel(null);
                translateView.setVisibility(View.GONE);
                return;
            }
            if (!fromSelection && isChineseText) {
                listener.TranslateCancel(null);
                translateView.setVisibility(View.GONE);
                return;
            }
            // Non-selection text that is not Chinese: nothing is looked up now, but the translate
            // button is offered when the newer plugin is installed.
            if (!fromSelection) {
                listener.TranslateCancel(null);
                updateTranslateButton();
                reportTranslateExpose();
                return;
            } else {
                if (isChineseText) {
                    updateTranslateButton();
                    reportTranslateExpose();
                } else {
                    translateView.setVisibility(View.GONE);
                    // For example, a 301-character English selection is cancelled, while one of
                    // 300 characters still gets a query.
                    if (!StringUtil.isEmpty(translateText) && translateText.length() > DICT_TRANSLATE_EN_MAX_CHARACTER_COUNT) {
                        listener.TranslateCancel(null);
                        return;
                    }
                }
            }
            // The loading row is shown before the query; the listener's callbacks later replace it
            // with results or a message.
            listener.showLoadingView(); //Ready to startTranslate...
            //This is CiBa....
            if (dictProvider == null) {
                DictWrapper.translateWord(text, listener);
            } else {
                dictProvider.translateWord(text, listener);
            }
            // Adds the 41dp translating margin in the next positionPanel pass.
            dictTranslating = true;
            listener.showDictPanel();
        }
    }

    /**
     * The translate button is visible only when the newer plugin passes all install checks.
     */
    private void updateTranslateButton() {
        Dict2Plugin dict2Plugin = (Dict2Plugin) PluginFactory.createPlugin("plugin_dict2");
        if (dict2Plugin == null) {
            translateView.setVisibility(View.GONE);
        } else if (isDictV2Installed(dict2Plugin)) {
            translateView.setVisibility(View.VISIBLE);
        } else {
            translateView.setVisibility(View.GONE);
        }
    }

    /**
     * Sends a show event for the translate button, with the page key and name given to the
     * constructor.
     */
    private void reportTranslateExpose() {
        EventMapData eventMapData = new EventMapData();
        eventMapData.page_type = "reading";
        eventMapData.page_key = pageKey;
        eventMapData.page_name = pageName;
        eventMapData.cli_res_type = "expose";
        eventMapData.station_uid = "S156739576172950";
        ExposeBlock block = new ExposeBlock();
        block.id = "";
        block.name = "划线主题弹窗";
        block.type = "window";
        block.pos = "";
        block.res = new ArrayList<>();
        BlockRes res = new BlockRes();
        res.id = "";
        res.name = "翻译";
        res.type = "btn";
        res.pos = "";
        block.res.add(res);
        eventMapData.blocks = new ArrayList<>();
        eventMapData.blocks.add(block);
        Util.showEvent(eventMapData, false);
    }

    public void setListener(OnHighlightClickListener listener) {
        clickListener = listener;
    }

    /**
     * Read by build and by the click handler; set it before build.
     */
    public void setShowRubber(boolean showRubber) {
        this.showRubber = showRubber;
    }

    /**
     * Read by build for the selector icon and swatch marks, and by the click handler to choose a
     * colour id.
     */
    public void setPaintColor(int paintColor) {
        this.paintColor = paintColor;
    }

    /**
     * Syncs the middle layout with position and reloads the 300 ms pop animation. A panel above
     * (0) opens from the bottom and one below (1) from the top. Any other value keeps the
     * animation already loaded.
     */
    private void updatePositionAnimation() {
        midLayout.setPosition(position);
        switch (position) {
            case 0:
                popAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_dict_pop_open_bottom);
                popAnimation.setDuration(300);
                break;
            case 1:
                popAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_dict_pop_open_top);
                popAnimation.setDuration(300);
                break;
        }
    }

    /**
     * In erase mode the selector shows an icon matching paintColor, using orange for any unknown
     * value. Otherwise the selector is hidden.
     */
    private void updateColorSelector() {
        if (showRubber) {
            colorSelectorView.setVisibility(View.VISIBLE);
            Drawable drawable = null;
            switch (paintColor) {
                case -36352:
                    drawable = getResources().getDrawable(R.drawable.highlight_color_orange);
                    break;
                case -6004769:
                    drawable = getResources().getDrawable(R.drawable.highlight_color_purple);
                    break;
                case -11093194:
                    drawable = getResources().getDrawable(R.drawable.highlight_color_green);
                    break;
                case -12408335:
                    drawable = getResources().getDrawable(R.drawable.highlight_color_blue);
                    break;
                default:
                    drawable = getResources().getDrawable(R.drawable.highlight_color_orange);
                    break;
            }
            if (drawable != null) {
                int size = Util.dipToPixel(getContext(), 24);
                //必须设置尺寸, 否则会很大
                drawable.setBounds(0, 0, size, size);
                //4个参数：左、上、右、下,图片和文字不针对于中心点
                colorSelectorView.setCompoundDrawables(null, drawable, null, null);//top
            }
        } else {
            colorSelectorView.setVisibility(View.GONE);
        }
    }

    /**
     * Resets all four swatches to the blank background, then marks the one matching paintColor; an
     * unknown value marks orange.
     */
    private void updateColorBackgrounds() {
        orangeView.setBackgroundResource(R.drawable.img_color_btn_blank_bg_selector);
        greenView.setBackgroundResource(R.drawable.img_color_btn_blank_bg_selector);
        blueView.setBackgroundResource(R.drawable.img_color_btn_blank_bg_selector);
        purpleView.setBackgroundResource(R.drawable.img_color_btn_blank_bg_selector);
        switch (paintColor) {
            case -36352:
                orangeView.setBackgroundResource(R.drawable.img_color_white);
                break;
            case -11093194:
                greenView.setBackgroundResource(R.drawable.img_color_white);
                break;
            case -12408335:
                blueView.setBackgroundResource(R.drawable.img_color_white);
                break;
            case -6004769:
                purpleView.setBackgroundResource(R.drawable.img_color_white);
                break;
            default:
                orangeView.setBackgroundResource(R.drawable.img_color_white);
                break;
        }
    }

    /**
     * Empty: the window adds no enter or close animation beyond the pop animation on rootView.
     */
    @Override
    public void onEnterAnimation() {

    }

    @Override
    public void onCloseAnimation() {

    }

    /**
     * 翻译当前选中的文本，中文文本可加上翻译尾缀
     */
    private void translateWithPrefix(boolean prefix) {
        // Needs a prior setDictText with non-empty text, which stores translateText.
        if (StringUtil.isEmpty(translateText)) {
            return;
        }
        // Marks a translation in progress, so the next positionPanel pass adds the translating
        // margin and runs without waiting.
        layoutReady = true;
        showTranslatePrefix = prefix;
        dictTranslating = true;
        baiduView.setText(dictProvider == null ? R.string.high_line_dict_baidu : R.string.yd_more_translate);
        DictTranslateWordListener dtwl = new DictTranslateWordListener(translateText);
        dtwl.setIsCiBa(dictProvider == null);
        Boolean bChinese = StringUtil.isChinese(translateText);
        String text = null;
        // For example, Chinese text with prefix true becomes the text followed by the suffix. The
        // retry handlers call with false and send the bare text.
        if (bChinese) {
            if (prefix) {
                //翻译字符串加上特殊尾缀##_TRANSLATE_PREFIX_##
                text = translateText + TRANSLATE_SUFFIX;
            } else {
                text = translateText;
            }
        } else {
            text = translateText;
        }
        dtwl.showLoadingView();
        // 超长文本提示, 中文不提示
        if (!bChinese && translateText.length() > DICT_TRANSLATE_EN_MAX_CHARACTER_COUNT) {
            // Only non-Chinese text is limited; the message is written into the loading row by
            // TranslateCancel.
            dtwl.TranslateCancel("选中内容太多，请查看百度翻译。");
        } else {
            if (dictProvider == null) {
                DictWrapper.translateWord(text, dtwl);
            } else {
                dictProvider.translateWord(text, dtwl);
            }
        }
        // Requests a non-zoom placement pass, so the panel grows toward its new height once
        // content changes.
        relayoutWindow();
    }

    /**
     * Re-places the panel using the stored parent size, a 5dp gap from the selected line and a
     * 10dp right margin, without the pop animation.
     */
    private void relayoutWindow() {
        int wxhMarginV = Util.dipToPixel(PluginRely.getAppContext(), 10);
        Util.dipToPixel(PluginRely.getAppContext(), 60);
        int textViewLineIntvalPadding = Util.dipToPixel(PluginRely.getAppContext(), 5);
        positionPanel(selectionPoints, parentWidth, parentHeight, position, textViewLineIntvalPadding, wxhMarginV, false);
    }

    /**
     * Swaps the selector for the swatch row and animates it in. Copy, error and any visible
     * dictionary and baike views slide in from four swatch widths to the left over 400 ms. The
     * swatches appear one after another as that slide progresses.
     */
    private void playColorExpandAnimation() {
        colorSelectorView.setVisibility(View.GONE);
        colorLayout.setVisibility(View.VISIBLE);
        orangeView.setVisibility(View.VISIBLE);
        greenView.setVisibility(View.INVISIBLE);
        blueView.setVisibility(View.INVISIBLE);
        purpleView.setVisibility(View.INVISIBLE);
        setupScrollShadows();

        DecelerateInterpolator interpolator = new DecelerateInterpolator();  //速度控制器

        // One swatch slot in px: its diameter plus its left margin, read from dimension resources.
        float singleColorWidth = APP.getResources().getDimensionPixelSize(R.dimen.highlight_color_diameter)
                + APP.getResources().getDimensionPixelSize(R.dimen.highlight_color_margin_left);

        // One flag per swatch, so each colour animation starts only once.
        boolean[] started = new boolean[]{false, false, false, false};
        final ObjectAnimator orangeAnim = ObjectAnimator.ofFloat(orangeView, "alpha", 0f, 1f);
        orangeAnim.setInterpolator(interpolator);
        orangeAnim.setDuration(100);

        final ObjectAnimator greenAnim = ObjectAnimator.ofFloat(greenView, "translationX", -singleColorWidth, 0);
        greenAnim.setInterpolator(interpolator);
        greenAnim.setDuration(100);

        final ObjectAnimator blueAnim = ObjectAnimator.ofFloat(blueView, "translationX", -singleColorWidth, 0);
        blueAnim.setInterpolator(interpolator);
        blueAnim.setDuration(100);

        final ObjectAnimator purpleAnim = ObjectAnimator.ofFloat(purpleView, "translationX", -singleColorWidth, 0);
        purpleAnim.setInterpolator(interpolator);
        purpleAnim.setDuration(100);

        ObjectAnimator copyAnim = ObjectAnimator.ofFloat(copyView, "translationX", -singleColorWidth * 4, 0);
        ObjectAnimator errorAnim = ObjectAnimator.ofFloat(errorView, "translationX", -singleColorWidth * 4, 0);

        AnimatorSet animatorSet = new AnimatorSet();
        // The set's 400 ms applies to every animation inside it; the swatch animations are outside
        // the set and keep their own 100 ms.
        animatorSet.setDuration(400);
        animatorSet.setInterpolator(interpolator);
        AnimatorSet.Builder builder = animatorSet.play(copyAnim);
        if (dictContainer.getVisibility() == View.VISIBLE) {
            ObjectAnimator dictAnim = ObjectAnimator.ofFloat(dictContainer, "translationX", -singleColorWidth * 4, 0);
            builder.with(dictAnim);
        }
        if (baikeView.getVisibility() == View.VISIBLE) {
            ObjectAnimator knowledgeAnim = ObjectAnimator.ofFloat(baikeView, "translationX", -singleColorWidth * 4, 0);
            builder.with(knowledgeAnim);
        }
        builder.with(errorAnim);
        copyAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The fraction is the interpolated progress of the copy slide. The else-if chain
                // starts at most one swatch per frame: orange on the first frame, then green past
                // 0.25, blue past 0.5 and purple past 0.75.
                float percent = animation.getAnimatedFraction();
                if (!started[0]) {
                    started[0] = true;
                    orangeAnim.start();
                    orangeView.setVisibility(View.VISIBLE);
                } else if (!started[1] && percent > 0.25f) {
                    started[1] = true;
                    greenAnim.start();
                    greenView.setVisibility(View.VISIBLE);
                } else if (!started[2] && percent > 0.5f) {
                    started[2] = true;
                    blueAnim.start();
                    blueView.setVisibility(View.VISIBLE);
                } else if (!started[3] && percent > 0.75f) {
                    started[3] = true;
                    purpleAnim.start();
                    purpleView.setVisibility(View.VISIBLE);
                }
            }
        });
        animatorSet.start();
    }

    /**
     * First-run hint. After layout, if the icon row is wider than its scroll view, it slides left
     * by the overflow and back over one second while touches are blocked. guideHighlight is stored
     * only on completion, so a row that fits leaves the hint pending for a later window.
     */
    private void playGuideAnimation() {
        guideAnimating = false;
        if (!SPHelperTemp.getInstance().getBoolean("guideHighlight", false)) {
            lineClearView.post(new Runnable() {
                @Override
                public void run() {
                    LinearLayout iconView = (LinearLayout) lineClearView.getParent();
                    HorizontalScrollView scrollView = (HorizontalScrollView) iconView.getParent();
                    // Overflow in px; for example, a 1500 px row inside a 1080 px view gives 420.
                    float delta = iconView.getWidth() - scrollView.getWidth();
                    if (delta > 0) {
                        Animator animator = ObjectAnimator.ofFloat(iconView, "translationX", 0, -delta, 0);
                        animator.setDuration(1000);
                        animator.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                guideAnimating = false;
                                SPHelperTemp.getInstance().setBoolean("guideHighlight", true);
                            }
                        });
                        animator.start();
                        guideAnimating = true;
                    }
                }
            });
        }
    }

    /**
     * Keeps the icon row's edge shadows in sync. During a drag the left shadow appears once the
     * row is scrolled past x 0. After layout, both shadows hide when the row cannot scroll right;
     * otherwise only the right one shows. It is called again whenever visible content changes.
     */
    private void setupScrollShadows() {
        iconScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    int x = v.getScrollX();
                    if (x < 1) {
                        leftShadowView.setVisibility(View.INVISIBLE);
                    } else {
                        leftShadowView.setVisibility(View.VISIBLE);
                    }
                }
                // Returning false lets the scroll view still handle the drag itself.
                return false;
            }
        });
        lineClearView.post(new Runnable() {
            @Override
            public void run() {
                if (iconScrollView.canScrollHorizontally(1)) {
                    leftShadowView.setVisibility(View.INVISIBLE);
                    rightShadowView.setVisibility(View.VISIBLE);
                } else {
                    leftShadowView.setVisibility(View.GONE);
                    rightShadowView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * errorView is null until build, so the check allows this call before the views exist.
     */
    public void hideError() {
        if (errorView != null) {
            errorView.setVisibility(View.GONE);
        }
    }

    /**
     * The coordinates come from getLocationInWindow, so they are relative to the window holding
     * the search row.
     */
    public int[] getNoteLocationOnScreen() {
        int[] location = new int[2];
        dictSearchView.getLocationInWindow(location);
        return location;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 引导动画期间拦截窗口内的触摸
        if (guideAnimating && contains(event.getX(), event.getY())) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While the hint runs, every event is intercepted, so no child button receives it;
        // onTouchEvent then consumes those inside the menu.
        if (guideAnimating) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Checks the newer plugin first. Installed with its meta file gives INSTALLED, demoted to
     * UPDATE when the stored version is below the newest and both a download task and an update
     * exist. Without it, the older plugin gives INSTALLED_OLD when the newer version is ahead of
     * the stored one, else INSTALLED. layoutReady is true only when neither plugin is found.
     */
    private void initDictStatus() {
        mInstallDictStatus = DICT_STATUS_UNINSTALL;
        Dict2Plugin dict2Plugin = (Dict2Plugin) PluginFactory.createPlugin("plugin_dict2");
        if (dict2Plugin != null && dict2Plugin.isInstall(0, false)
                && FILE.isExist(PluginUtil.getPlugDir("plugin_dict2") + "plugin.meta")) {
            mInstallDictStatus = DICT_STATUS_INSTALLED;
            float localVersion = SPHelperTemp.getInstance().getFloat("plugin_dict2_version", 0.0F);
            double newestVersion = PluginUtil.getPluginNewestVersion("plugin_dict2");
            if (localVersion < newestVersion) {
                String downloadPath = FileDownloadConfig.getDownloadFullPath("plugin_dict2");
                if (FileDownloadManager.getInstance().getTask(downloadPath) != null && dict2Plugin.hasUpdate(newestVersion)) {
                    mInstallDictStatus = DICT_STATUS_UPDATE;
                }
            }
        }
        if (mInstallDictStatus == DICT_STATUS_UNINSTALL) {
            DictPlugin dictPlugin = (DictPlugin) PluginFactory.createPlugin("plugin_dict");
            if (dictPlugin != null && FILE.isExist(PluginUtil.getPlugDir("plugin_dict") + "plugin.meta")
                    && dictPlugin.isInstall(0, false)) {
                if (SPHelperTemp.getInstance().getFloat("plugin_dict2_version", 0.0F)
                        < PluginUtil.getPluginNewestVersion("plugin_dict2")) {
                    mInstallDictStatus = DICT_STATUS_INSTALLED_OLD;
                } else {
                    mInstallDictStatus = DICT_STATUS_INSTALLED;
                }
            }
        }
        if (DICT_STATUS_UNINSTALL == mInstallDictStatus) {
            layoutReady = true;
        } else {
            layoutReady = false;
        }
    }

    /**
     * Menu ids forwarded by menuClickListener; each forwarded tap carries exactly one of these
     * values.
     */
    public interface OnHighlightClickListener {
        public static final int MENU_ID_PAN = 0;
        public static final int MENU_ID_COLOR_ORGANGE = 1;
        public static final int MENU_ID_COLOR_GREEN = 2;
        public static final int MENU_ID_COLOR_BLUE = 3;
        public static final int MENU_ID_COLOR_PURPLE = 4;
        public static final int MENU_ID_RUBBER = 5;
        public static final int MENU_ID_NOTE = 6;
        public static final int MENU_ID_COPY = 7;
        public static final int MENU_ID_ERROR = 8;
        public static final int MENU_ID_SHARE = 9;
        public static final int MENU_ID_DICT = 10;
        public static final int MENU_ID_COLOR_LINE = 11;
        public static final int MENU_ID_KNOWLEDGE = 12;
        public static final int MENU_ID_TRANSLATE = 13;

        public void onClick(int menuId);
    }

    /**
     * Callbacks for one lookup of word. As an inner class, it writes the window's dictLayout,
     * loading flag and layoutReady directly. Each outcome ends with layoutReady true and a layout
     * request or relayout, which lets a pending positionPanel pass run.
     */
    public class DictTranslateWordListener implements TranslateWordListener {
        private String word;
        /**
         * Set in showSupportBy to the attribution text shown under the results.
         */
        private String supportBy;
        /**
         * True when no plugin provider answers. In that case addCCMeanViews leaves the example
         * words out of the meanings.
         */
        private boolean isCiBa;

        public DictTranslateWordListener(String word) {
            this.word = word;
        }

        public void setSupportBy(String supportBy) {
            this.supportBy = supportBy;
        }

        public void setIsCiBa(boolean isCiBa) {
            this.isCiBa = isCiBa;
        }

        /**
         * The result is rendered 100 ms later on the application handler, through
         * showTranslateResult.
         */
        @Override
        public void TranslateOk(final DictParaphrasisInfo dpi) {
            //将稍后执行的内容放到UI线程
            IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showTranslateResult(dpi);
                }
            }, 100);
        }

        /**
         * With a non-empty error, the loading row is reused: it shows a retry prompt when the
         * network is down, otherwise the message with attribution, and the panel is shown. With
         * null or empty, the loading row is just removed. Either way layout is requested, so
         * positionPanel's listener fires.
         */
        public void TranslateCancel(String error) {
            if (!StringUtil.isEmpty(error)) {
                translateLoading = false;
                View dictView = dictLayout.findViewById(R.id.id_dict_translate_loading);
                if (dictView != null) {
                    TextView tv = (TextView) dictView.findViewById(R.id.dict_content);
                    dictView.findViewById(R.id.dict_lang).setVisibility(View.GONE);
                    boolean bHttp = NetworkUtil2.isNetworkUnavailable();
                    if (bHttp) {
                        // Retry re-runs translateWithPrefix(false), which sends the text without
                        // the suffix.
                        tv.setText("网络不可用，点击重试");
                        tv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                translateWithPrefix(false);
                            }
                        });
                    } else {
                        tv.setText(error);
                        showSupportBy();
                    }
                }
                showDictPanel();
            } else {
                hideLoadingView();
            }
            layoutReady = true;
            dictContainer.requestLayout();  //手动调用，引起布局更新
        }

        /**
         * A view built by the provider is appended below any existing rows; a null view only
         * unblocks the pending layout pass.
         */
        @Override
        public void TranslateOk(View dictView) {
            hideLoadingView();
            if (dictView == null) {
                layoutReady = true;
                dictContainer.requestLayout();  //手动调用，引起布局更新
                return;
            }
            BEvent.event("auto_exp", 1);
            dictLayout.addView(dictView);
            showDictPanel();
            showSupportBy();
            layoutReady = true;
        }

        /**
         * Turns the loading row into a no-result or retry message, shows the panel and unblocks
         * layout.
         */
        @Override
        public void TranslateError() {
            showTranslateError();
            showDictPanel();
            layoutReady = true;
            dictContainer.requestLayout();  //手动调用，引起布局更新
            BEvent.event("auto_exp", 0);
        }

        /**
         * Titles the panel with the looked-up word and shows the result area. baikeView is hidden
         * when baiduView's label contains 百科 and shown otherwise. The icon row shadows are then
         * rechecked.
         */
        private void showDictPanel() {
            if (dictTitleView != null) {
                dictTitleView.setText(word);
            }

            if (dictScrollView != null) {
                dictScrollView.setVisibility(View.VISIBLE);

                if (dictTitleView != null) {
                    dictTitleView.setVisibility(View.VISIBLE);

                    if (baikeView != null) {
                        if (baiduView.getText().toString().contains("百科")) {
                            baikeView.setVisibility(View.GONE);
                        } else {
                            baikeView.setVisibility(View.VISIBLE);
                        }
                        setupScrollShadows();
                    }
                }
            }
        }

        private void showSupportBy() {
            // The attribution line is hidden while loading or when Device reports net type -1.
            // Otherwise it becomes visible after 100 ms if not already visible.
            if (translateLoading || Device.getNetType() == -1) {
                dictTextView.setVisibility(View.INVISIBLE);
            } else {
                if (dictTextView.getVisibility() != View.VISIBLE) {
                    IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dictTextView.setVisibility(View.VISIBLE);
                        }
                    }, 100);
                }
                String depiTranslateSpeechBy = dictProvider == null ?
                        PluginRely.getAppContext().getString(R.string.high_line_dict_by) :
                        dictProvider.translateSupportBy();
                setSupportBy(depiTranslateSpeechBy);
                dictTextView.setText(depiTranslateSpeechBy);
                // A Chinese selection translated without the suffix keeps the attribution line
                // plain, with no click action.
                if (isChineseText && fromSelection && !showTranslatePrefix) {
                    dictTextView.setOnClickListener(null);
                    return;
                }

                // Otherwise the line gets a 12dp arrow icon and a show event is logged, and
                // tapping it opens a web translation page for the word.
                Drawable searchExpandIcon = getResources().getDrawable(R.drawable.icon_dict_click);
                searchExpandIcon.setBounds(0, 0, Util.dipToPixel2(12), Util.dipToPixel2(12));
                dictTextView.setCompoundDrawables(null, null, searchExpandIcon, null);
                EventMapData eventMapData = new EventMapData();
                eventMapData.page_type = "reading";
                eventMapData.page_key = pageKey;
                eventMapData.page_name = pageName;
                eventMapData.cli_res_type = "expose";
                eventMapData.station_uid = "S156739830027977";
                ExposeBlock block = new ExposeBlock();
                block.id = "";
                block.name = "查看百度翻译";
                block.type = "window";
                block.pos = "";
                block.res = new ArrayList<BlockRes>();
                BlockRes res = new BlockRes();
                res.id = "";
                res.name = "查看百度翻译";
                res.type = "translate";
                res.pos = "";
                block.res.add(res);
                eventMapData.blocks = new ArrayList<>();
                eventMapData.blocks.add(block);
                Util.showEvent(eventMapData, false);
                dictTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openBaiduTranslate();
                    }

                    // Chinese text goes zh to en and anything else en to zh. The word is
                    // URL-encoded as UTF-8, and the raw word remains if encoding throws. The page
                    // opens through OnlineNavigator with hideRightIcon true, then a click event is
                    // logged.
                    private void openBaiduTranslate() {
                        String fromLang = WindowReadHighlight.this.isChineseText ? "zh" : "en";
                        String toLang = WindowReadHighlight.this.isChineseText ? "en" : "zh";
                        String word = DictTranslateWordListener.this.word;
                        try {
                            word = URLEncoder.encode(DictTranslateWordListener.this.word, "utf-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        String url = "https://fanyi.baidu.com/#" + fromLang + "/" + toLang + "/" + word;
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("hideRightIcon", true);
                        OnlineNavigator.startOnlineUrlWithBundle(PluginRely.getCurrActivity(), url, false, bundle);
                        Util.overridePendingTransition(PluginRely.getCurrActivity(), R.anim.options_panel_enter, 0);
                        EventMapData eventMapData = new EventMapData();
                        eventMapData.page_type = "reading";
                        eventMapData.page_key = pageKey;
                        eventMapData.page_name = pageName;
                        eventMapData.cli_res_type = "btn";
                        eventMapData.cli_res_name = "查看百度翻译";
                        eventMapData.cli_res_pos = "window";
                        eventMapData.block_name = "划线主题弹窗";
                        eventMapData.station_uid = "S15673971225040";
                        Util.clickEvent(eventMapData, false);
                    }
                });
            }
        }

        /**
         * One loading row is reused per window and given the loading id, so the other handlers can
         * find it. removeAllViews clears earlier results before the row is added.
         */
        private void showLoadingView() {
            if (dictLayout == null) {
                return;
            }
            if (dictItemView == null) {
                dictItemView = View.inflate(PluginRely.getAppContext(), R.layout.read_highlight_dict_item, null);
                LinearLayout.LayoutParams llLP = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                dictItemView.setLayoutParams(llLP);
            }
            translateLoading = true;
            dictItemView.setId(R.id.id_dict_translate_loading);
            dictItemView.findViewById(R.id.dict_top_divider).setVisibility(View.GONE);
            dictItemView.findViewById(R.id.dict_pron).setVisibility(View.GONE);
            TextView tv = (TextView) dictItemView.findViewById(R.id.dict_content);
            dictItemView.findViewById(R.id.dict_lang).setVisibility(View.GONE);
            tv.setText("加载中…"); //loading...
            dictLayout.removeAllViews();
            dictLayout.addView(dictItemView);
            dictTextView.setVisibility(View.INVISIBLE);
        }

        /**
         * Removes only the loading row and leaves any result rows in place.
         */
        private void hideLoadingView() {
            translateLoading = false;
            View dictView = dictLayout.findViewById(R.id.id_dict_translate_loading);
            if (dictView != null) {
                dictLayout.removeView(dictView);
            }
            LOG.D("dict_debug", "hideTranslatingView mLayoutDict Height= " + dictLayout.getHeight());
        }

        /**
         * Keeps the loading row but rewrites its text. Without a network the text becomes a retry
         * action; otherwise it is a plain no-meaning message with its click cleared.
         */
        private void showTranslateError() {
            translateLoading = false;
            View dictView = dictLayout.findViewById(R.id.id_dict_translate_loading);
            if (dictView != null) {
                dictView.findViewById(R.id.dict_lang).setVisibility(View.GONE);
                TextView tv = (TextView) dictView.findViewById(R.id.dict_content);
                boolean bHttp = NetworkUtil2.isNetworkUnavailable();
                if (bHttp) {
                    tv.setText("网络不可用，点击重试");
                    tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            translateWithPrefix(false);
                        }
                    });
                } else {
                    tv.setText("暂无释义。");
                    tv.setOnClickListener(null);
                }
            }
        }

        /**
         * Builds result rows from dpi. The mCCInfos entries come first, or the single mCCInfo when
         * it has spells. Then each mYbsInfos entry adds a row of pronunciations and word forms
         * plus grouped meanings. A null dpi only removes loading and requests layout.
         */
        private void showTranslateResult(DictParaphrasisInfo dpi) {   //CiBa DictUtil
            hideLoadingView();
            if (dpi == null) {
                layoutReady = true;
                dictContainer.requestLayout();  //手动调用，引起布局更新
                return;
            }
            BEvent.event("auto_exp", 1);
            // Clears the loading row and any earlier results before rebuilding.
            dictLayout.removeAllViews();
            if (dpi.mCCInfos != null) {
                for (int i = 0; i < dpi.mCCInfos.length; i++) {
                    if (dpi.mCCInfos[i] == null) {
                        continue;
                    }
                    // Rows after the first entry get a top divider.
                    addCCMeanViews(dpi.mCCInfos[i], i > 0);
                }
            } else if (dpi.mCCInfo != null && dpi.mCCInfo.mSpells != null) {
                addCCMeanViews(dpi.mCCInfo, false);
            }
            if (dpi.mYbsInfos != null) {
                // When mCCInfo has spells, a tiled 1 px line with 5dp vertical and 12dp side
                // margins separates that group from the mYbsInfos rows.
                if (dpi.mCCInfo != null && dpi.mCCInfo.mSpells != null) {
                    //加分割线Divider line
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dict_h_line);
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
                    bitmapDrawable.setTileModeX(Shader.TileMode.REPEAT);
                    LinearLayout.LayoutParams bitmapParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
                    bitmapDrawable.setDither(true);
                    {
                        bitmapParams.topMargin = Util.dipToPixel(getContext(), 5);
                        bitmapParams.bottomMargin = Util.dipToPixel(getContext(), 5);
                        bitmapParams.leftMargin = Util.dipToPixel(getContext(), 12);
                        bitmapParams.rightMargin = Util.dipToPixel(getContext(), 12);
                    }

                    View bitmapView = new View(getContext());
                    bitmapView.setBackgroundDrawable(bitmapDrawable);
                    bitmapView.setLayoutParams(bitmapParams);
                    dictLayout.addView(bitmapView, bitmapParams);
                }

                int i = 0;
                for (DictParaphrasisInfo.DictYbsInfo ybsInfo : dpi.mYbsInfos) {
                    View dictView = View.inflate(getContext(), R.layout.read_highlight_dict_item, null);
                    TextView tvPron = (TextView) dictView.findViewById(R.id.dict_pron);
                    View topDivText = dictView.findViewById(R.id.dict_top_divider);
                    String pron = "";
                    String trans = "";
                    // For example, mDjFy x and mKkFy y give UK：[x] US：[y]; any word forms follow
                    // on a new line.
                    if (!TextUtils.isEmpty(ybsInfo.mDjFy)) {
                        pron += "UK：[" + ybsInfo.mDjFy + "] ";
                    }
                    if (!TextUtils.isEmpty(ybsInfo.mKkFy)) {
                        pron += "US：[" + ybsInfo.mKkFy + "]";
                    }
                    if (!TextUtils.isEmpty(ybsInfo.mCoFy)) {
                        pron += "[" + ybsInfo.mCoFy + "]";
                    }
                    if (dpi.mBxInfo != null) {
                        if (!TextUtils.isEmpty(dpi.mBxInfo.mPast) || !TextUtils.isEmpty(dpi.mBxInfo.mIng) || !TextUtils.isEmpty(dpi.mBxInfo.mDone) || !TextUtils.isEmpty(dpi.mBxInfo.mThird) || !TextUtils.isEmpty(dpi.mBxInfo.mPl)) {
                            pron += "\n";
                        }

                        if (!TextUtils.isEmpty(dpi.mBxInfo.mPast)) {
                            pron += "过去式：" + dpi.mBxInfo.mPast;
                        }
                        if (!TextUtils.isEmpty(dpi.mBxInfo.mIng)) {
                            pron += "进行时：" + dpi.mBxInfo.mIng;
                        }
                        if (!TextUtils.isEmpty(dpi.mBxInfo.mDone)) {
                            pron += "过去分词：" + dpi.mBxInfo.mDone;
                        }
                        if (!TextUtils.isEmpty(dpi.mBxInfo.mThird)) {
                            pron += "第三人称：" + dpi.mBxInfo.mThird;
                        }
                        if (!TextUtils.isEmpty(dpi.mBxInfo.mPl)) {
                            pron += "复数：" + dpi.mBxInfo.mPl;
                        }
                    }

                    if (TextUtils.isEmpty(pron)) {
                        tvPron.setVisibility(View.GONE);
                    } else {
                        tvPron.setText(pron);
                        // Counts only rows with pronunciation text, so the divider shows from the
                        // second such row on.
                        if (i++ > 0) {
                            topDivText.setVisibility(View.VISIBLE);
                        } else {
                            topDivText.setVisibility(View.GONE);
                        }
                    }

                    if (ybsInfo.mCxsInfo != null) {
                        // Each part-of-speech block after the first starts on a new line, and its
                        // meanings are joined with ；. For example, mCx n. with mJxs a and b gives
                        // n., a new line, then a；b.
                        for (int k = 0; k < ybsInfo.mCxsInfo.length; k++) {
                            DictParaphrasisInfo.DictCxsInfo cxInfo = ybsInfo.mCxsInfo[k];
                            if (k != 0) {
                                trans += "\n";
                            }
                            if (!TextUtils.isEmpty(cxInfo.mCx)) {
                                trans += cxInfo.mCx + "\n";
                            }
                            for (int n = 0; n < cxInfo.mJxs.length; n++) {
                                trans += cxInfo.mJxs[n];
                                if (n < cxInfo.mJxs.length - 1) {
                                    trans += "；";
                                }
                            }
                        }
                        TextView tvTrans = (TextView) dictView.findViewById(R.id.dict_content);
                        dictView.findViewById(R.id.dict_lang).setVisibility(View.VISIBLE);
                        tvTrans.setText(trans);
                    }
                    // Rows with neither pronunciation nor meanings are dropped.
                    if (!TextUtils.isEmpty(pron) || !TextUtils.isEmpty(trans)) {
                        dictLayout.addView(dictView);
                    }
                }
            }
            showDictPanel();
            showSupportBy();
            layoutReady = true;
            relayoutWindow();
        }

        /**
         * Adds one row per spelling of ccMeanInfo: the spelling in brackets, a top divider when
         * bDivider is set, then meanings one per line. When isCiBa is false, each meaning is
         * followed by its example. Labelled source, antonym, synonym, usage and example lines come
         * last.
         */
        private void addCCMeanViews(DictParaphrasisInfo.CCMeanInfo ccMeanInfo, boolean bDivider) {
            if (ccMeanInfo.mSpells == null) {
                return;
            }

            for (int i = 0; i < ccMeanInfo.mSpells.length; i++) {
                DictParaphrasisInfo.CCSpell cc = ccMeanInfo.mSpells[i];
                View dictView = View.inflate(getContext(), R.layout.read_highlight_dict_item, null);
                View divView = dictView.findViewById(R.id.dict_top_divider);
                TextView tvPron = (TextView) dictView.findViewById(R.id.dict_pron);
                if (ccMeanInfo == null || TextUtils.isEmpty(cc.mSpell)) {
                    tvPron.setVisibility(View.GONE);
                    divView.setVisibility(View.GONE);
                } else {
                    String m = "[" + cc.mSpell + "] ";
                    tvPron.setText(m);
                    if (bDivider) {
                        divView.setVisibility(View.VISIBLE);
                    } else {
                        divView.setVisibility(View.GONE);
                    }
                }

                String trans = "";
                if (cc.mMeans != null && cc.mMeans.length > 0) {
                    for (int j = 0; j < cc.mMeans.length; j++) {
                        String m = cc.mMeans[j];
                        if (!TextUtils.isEmpty(m)) {
                            if (j != 0) {
                                trans += "\n";
                            }
                            trans += m;

                            // The example is taken from mWords at the same index as the meaning.
                            if (!isCiBa) {
                                String word = cc.mWords[j];
                                if (!TextUtils.isEmpty(word)) {
                                    trans += "\n";
                                    trans += "例句：";
                                    trans += word;
                                }
                            }
                        }
                    }
                }

                if (!TextUtils.isEmpty(cc.mPhrase)) {
                    trans += "\n";
                    trans += "出自：";
                    trans += cc.mPhrase;
                }
                if (!TextUtils.isEmpty(cc.mAntonym)) {
                    trans += "\n";
                    trans += "反义词：";
                    trans += cc.mAntonym;
                }
                if (!TextUtils.isEmpty(cc.mSynonym)) {
                    trans += "\n";
                    trans += "同义词：";
                    trans += cc.mSynonym;
                }
                if (!TextUtils.isEmpty(cc.mUsage)) {
                    trans += "\n";
                    trans += "用法：";
                    trans += cc.mUsage;
                }

                if (!TextUtils.isEmpty(cc.mSentences)) {
                    trans += "\n";
                    trans += "例句：";
                    trans += cc.mSentences;
                }
                TextView tvTrans = (TextView) dictView.findViewById(R.id.dict_content);
                dictView.findViewById(R.id.dict_lang).setVisibility(View.VISIBLE);
                // Empty meaning text hides the text view, but the row is still added to
                // dictLayout.
                if (TextUtils.isEmpty(trans)) {
                    tvTrans.setVisibility(View.GONE);
                } else {
                    tvTrans.setText(trans);
                }
                dictLayout.addView(dictView);
            }
        }
    }
}
