/*
 * Builds a page container: a toolbar on top and a NestedScrollWebView below it, placed in a
 * vertical LinearLayout that is drawn over a FrameLayout for extra views. setupViews creates the
 * views, and it creates the toolbar only when drawLeftIcon is true. Clicks on the toolbar's
 * navigation icon and menu go to the CoverViewOperationListener as EVENT_BACK_CLICK or
 * EVENT_MENU_CLICK, with null data. The view draws a shadow strip under a visible toolbar, using
 * bounds set in onLayout. It also listens to its own web view and copies page titles into the
 * toolbar.
 */
package com.torbedor.iReader.online.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.ui.view.NestedScrollWebView;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.view.widget.titlebar.ImageMenu;

import app.relation.PlayEntryUtils;

/**
 * 联网覆盖层
 */
public class OnlineCoverView extends FrameLayout implements OnWebViewEventListener {

    public final static int EVENT_BACK_CLICK = 1;
    public final static int EVENT_MENU_CLICK = 2;

    public final static int FLAG_BIT_4 = 4;
    public final static int FLAG_BIT_8 = 8;
    public final static int FLAG_BIT_16 = 16;
    public final static int FLAG_BIT_32 = 32;

    private Context context;

    /**
     * 头部为Toolbar，可添加view
     */
    private ZYToolbar toolbar;
    /**
     * 最近阅读控件
     */
    private PlayTrendsView trendsView;
    /**
     * 下部内容为WebView
     */
    private ProgressWebView webView;

    /**
     * 下部内容也提供一个FrameLayout，可添加View
     */
    private FrameLayout coverFrame;
    private NestedScrollWebView nestedWebView;
    private ImageMenu imageMenu;

    /**
     * Views inflated from XML always get a toolbar with a back arrow and a nested-scroll web view.
     */
    public OnlineCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init(true, true);
    }

    public OnlineCoverView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init(true, true);
    }

    public OnlineCoverView(Context context, boolean drawLeftIcon) {
        super(context);
        this.context = context;
        init(drawLeftIcon, true);
    }

    /**
     * backToDownMoreBook is passed to setupViews as its third argument, so it becomes the
     * nested-scroll flag for both web views.
     */
    public OnlineCoverView(Context context, boolean drawLeftIcon, boolean drawCloseIcon, boolean backToDownMoreBook) {
        super(context);
        this.context = context;
        setupViews(drawLeftIcon, drawCloseIcon, backToDownMoreBook);
    }

    private boolean noNavigationIcon = false;
    /**
     * @param noNavigationIcon true 不显示返回图标
     */
    public OnlineCoverView(Context context, boolean drawLeftIcon, boolean drawCloseIcon, boolean noNavigationIcon, boolean backToDownMoreBook) {
        super(context);
        this.context = context;
        // Set before setupViews because initToolbar reads it when it picks the navigation icon.
        this.noNavigationIcon = noNavigationIcon;
        setupViews(drawLeftIcon, drawCloseIcon, backToDownMoreBook);
    }

    private LinearLayout contentLayout;

    private void initToolbar(boolean drawLeftIcon, boolean drawCloseIcon) {
        if (drawLeftIcon) {
            // toolbar
            toolbar = new ZYToolbar(getContext());
            // noNavigationIcon takes priority over drawCloseIcon; when it is false, drawCloseIcon
            // picks the close icon over the back arrow.
            if (noNavigationIcon) {
                toolbar.setNavigationIcon(null);
            } else {
                toolbar.setNavigationIcon(drawCloseIcon ? R.drawable.off : R.drawable.titlebar_navi_back_icon);
            }
            toolbar.setBackgroundColor(getResources().getColor(R.color.theme_bottom_bar_light));
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    getResources().getDimensionPixelOffset(R.dimen.general_titlebar_height));

            toolbar.setLayoutParams(lp);
            toolbar.inflateMenu(R.menu.menu_online_coverview);
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (operationListener != null) {
                        operationListener.onOperation(OnlineCoverView.this, EVENT_MENU_CLICK, null);
                    }
                    return false;
                }
            });
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    if (operationListener != null) {
                        operationListener.onOperation(OnlineCoverView.this, EVENT_MENU_CLICK, null);
                    }
                    return false;
                }
            });

            // The recent-reading view goes into the toolbar's custom area; removePlayTrends can
            // take it out later.
            trendsView = new PlayTrendsView(getContext());
            trendsView.setDefaultPadding();
            toolbar.addCustomView(trendsView);
            toolbar.setNavigationOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (operationListener != null)
                        operationListener.onOperation(OnlineCoverView.this, EVENT_BACK_CLICK, null);
                }
            });

            // Index 0 puts the toolbar above the web view, which setupViews adds afterwards;
            // contentLayout must already exist at this point.
            contentLayout.addView(toolbar, 0);
            // The shadow drawable and height are loaded only when a toolbar exists, so without a
            // toolbar onLayout and dispatchDraw skip the shadow.
            shadowDrawable = ThemeManager.getInstance().getDrawable(R.drawable.cloud_slid_bar_layer);
            shadowHeight = ThemeManager.getInstance().getDimensionPixelSize(R.dimen.theme_shadow_up_height);
        }
    }

    /**
     * 初始化
     */
    public void init(boolean drawLeftIcon, boolean nestedScrollWebView) {
        setupViews(drawLeftIcon, false, nestedScrollWebView);
    }

    /**
     * @param drawLeftIcon          为true时创建头部Toolbar，左上角图标默认为返回箭头
     * @param drawCloseIcon         为true时左上角的图标为×号
     * @param nestedScrollWebView   为true时需要web页支持沉浸式组件的NestedScrollView
     */
    public void setupViews(boolean drawLeftIcon, boolean drawCloseIcon, boolean nestedScrollWebView) {

        coverFrame = new FrameLayout(context);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        coverFrame.setLayoutParams(lp);
        // The nested-scroll flag is kept as the frame's tag so getCoverWebView can build its later
        // web view with the same setting.
        coverFrame.setTag(nestedScrollWebView);
        // coverFrame is added first and contentLayout last, so the toolbar and main web view are
        // drawn over anything placed in coverFrame.
        addView(coverFrame);

        // 包含头部 toolbar 和下部 webView 视图
        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        // toolbar
        initToolbar(drawLeftIcon, drawCloseIcon);

        {
            webView = new NestedScrollWebView(context, nestedScrollWebView);
            webView.setBackgroundColor(Color.WHITE);
            webView.setWebListener(this);
            LayoutParams plWeb = new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            webView.setLayoutParams(plWeb);
            contentLayout.addView(webView);
        }

        addView(contentLayout);
    }

    private Drawable shadowDrawable;
    private int shadowHeight;

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        // The shadow is drawn after the children so it lies over the top edge of the web view; it
        // needs a toolbar that is visible and titleShadowVisible set to true.
        if ( toolbar != null && toolbar.getVisibility() == VISIBLE && titleShadowVisible)
            if (shadowDrawable != null)
                shadowDrawable.draw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (toolbar != null && shadowDrawable != null) {
            // The strip spans the full width and starts at the toolbar's bottom edge; for a 48px
            // toolbar with shadowHeight 6, it covers y 48 to 54.
            shadowDrawable.setBounds(0, toolbar.getMeasuredHeight(), getMeasuredWidth(), toolbar.getMeasuredHeight() + shadowHeight);
        }
    }

    public void setBackIconVisiable(int visiable) {
        // Changes only the visible flag of the navigation drawable, and only when an icon is set.
        if(toolbar.getNavigationIcon()!=null){
            toolbar.getNavigationIcon().setVisible(visiable == View.VISIBLE, true);
        }
    }


    private int homeIconState = View.VISIBLE;
    private MenuItem homeMenuItem;
    public void updateHomeMenuItem() {
        if(toolbar.getNavigationIcon() !=null){
            toolbar.getNavigationIcon().setVisible(true,true);
        }
        homeMenuItem= toolbar.getMenu().findItem(R.id.menu_online_coverview_home_id);
        // The item is shown only for exactly View.VISIBLE; INVISIBLE and GONE both hide it.
        homeMenuItem.setVisible(homeIconState == View.VISIBLE);
    }

    public void setHomeIconVisiable(int visiable) {
        // The state is stored so updateHomeMenuItem can apply it later if the menu item has not
        // been looked up yet.
        homeIconState = visiable;
        if(homeMenuItem !=null){
            homeMenuItem.setVisible(homeIconState == View.VISIBLE);
        }

    }

    //关闭最近阅读
    public void removePlayTrends() {
        // Stops the animation, hides the view and detaches it from PlayEntryUtils and the toolbar;
        // the field is then nulled, so later calls do nothing and getPlayTrendsView returns null.
        if(trendsView!=null) {
            trendsView.endAnim();
            trendsView.setVisibility(GONE);
            PlayEntryUtils.removeView(trendsView);
            toolbar.removeView(trendsView);
            trendsView = null;
        }
    }

    /*** @return webView*/
    public ProgressWebView getWebView() {
        return webView;
    }
    public NestedScrollWebView getCoverWebView(){
        // Created on first call and then reused, so repeated calls add only one web view to
        // coverFrame.
        if(nestedWebView==null){

            // The tag read here was set in setupViews, so this web view uses the same
            // nested-scroll setting as the main one.
            nestedWebView = new NestedScrollWebView(context,(boolean)coverFrame.getTag());
            nestedWebView.setBackgroundColor(Color.WHITE);
            LayoutParams plWeb = new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            nestedWebView.setLayoutParams(plWeb);
            coverFrame.addView(nestedWebView);
        }
        return nestedWebView;
    }

    public void setCoverViewOperationListener(CoverViewOperationListener listener) {
        this.operationListener = listener;
    }

    public void setLoadUrlProcesser(ProgressWebView.LoadUrlProcesser request) {
        webView.setLoadUrlProcesser(request);
    }

    public void setShouldShowProgressBar(boolean value) {
        webView.setShouldShowProgressBar(value);
    }

    /**
     * webView loadUrl
     *
     * @param url
     */
    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    public void setWebViewCacheMode(int mode) {
        webView.setCacheMode(mode);
    }

    @Override
    public void onWebViewEvent(CustomWebView view, int event, Object data) {
        // 事件4携带页面标题
        if (event == 4) {
            String title = (String) data;
            // The title is used only when a toolbar exists, the title is non-empty and it does not
            // contain "reader.example"; otherwise the current title stays.
            if (toolbar != null && !TextUtils.isEmpty(title) && !title.contains("reader.example")) {
                toolbar.setTitle(title);
            }
        }
    }

    /**
     * 返回头部Toolbar，可添加自定义view
     */
    public ZYToolbar getToolbar() {
        return toolbar;
    }

    public PlayTrendsView getPlayTrendsView() {
        return trendsView;
    }

    /**
     * 设置头部阴影，默认显示
     *
     * @param visible
     */
    public void setTitleShadowVisible(boolean visible) {
        this.titleShadowVisible = visible;
        // Invalidating forces a redraw so dispatchDraw applies the new flag.
        this.invalidate();
    }

    private boolean titleShadowVisible = true;
    private CoverViewOperationListener operationListener;

    /**
     * Called with EVENT_BACK_CLICK for navigation-icon clicks and with EVENT_MENU_CLICK for menu
     * clicks; data is null in both calls made here.
     */
    public interface CoverViewOperationListener {
        /**
         * @param view
         * @param event EVENT_BACK_CLICK
         * @param data
         */
        void onOperation(OnlineCoverView view, int event, Object data);
    }
}
