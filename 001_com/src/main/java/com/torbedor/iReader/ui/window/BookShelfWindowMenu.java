/*
 * Builds the bookshelf's pop-up menu inside the base window and animates it in and out. build
 * inflates the panel, gives the root and the three item rows integer tags and attaches one shared
 * click listener to all of them. That listener closes the menu and hands the clicked view to the
 * BottomClickListener. The animating flag stops an enter or close animation from starting while
 * one is running. On close, if a button view was set and the close did not come from an item tap,
 * that button slides back up into place after a short delay.
 */
package com.torbedor.iReader.ui.window;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.View.box.NightShadowLinearLayout;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

import app.callback.BottomClickListener;

import app.ui.anim.AnimationHelper;

public class BookShelfWindowMenu extends com.torbedor.iReader.ui.window.WindowBase
{
    /**
     * 单个菜单项高度
     */
    public static final int MENU_ITEM_HEIGHT = Util.dipToPixel(APP.getAppContext(), 55);
    /**
     * 菜单展现区域
     */
    private ViewGroup menuRoot;
    /**
     * May be null; clicks then only close the menu.
     */
    private BottomClickListener bottomClickListener;
    /**
     * 菜单容器
     **/
    private NightShadowLinearLayout menuLayout;

    /**
     * 菜单按扭
     **/
    private TextView cloudItem, wifiItem, localItem;
    /**
     * 标题
     **/
    private TextView menuTitleText;
    /**
     * Cleared when an item is tapped and set back to true when the enter animation ends; while it
     * is false, onCloseAnimation skips the button slide.
     */
    private boolean menuEnabled = true;
    /**
     * Button slid back into place when the menu closes; if it is null, that step is skipped.
     */
    private View menuIpenView;
    /**
     * Set by both animations; only the enter animation's end listener sets it back to false.
     */
    private boolean animating = false;

    public BookShelfWindowMenu(Context context)
    {
        super(context);
        if (Boolean.FALSE)
        {
            System.out.println(Predicate.class);
        }
    }

    public BookShelfWindowMenu(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        if (Boolean.FALSE)
        {
            System.out.println(Predicate.class);
        }
    }

    public BookShelfWindowMenu(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        if (Boolean.FALSE)
        {
            System.out.println(Predicate.class);
        }
    }

    /**
     * 设置按扭视图
     *
     * @param menuIpenView
     */
    public void setMenuIpenIv(View menuIpenView)
    {
        // Must be set before the menu closes, because onCloseAnimation reads it at that moment.
        this.menuIpenView = menuIpenView;
    }

    /**
     * 创建视图
     **/
    @SuppressLint("InflateParams")
    @Override
    public void build(int shadowHeight)
    {
        // The base build runs first, so the base window exists before addTitleBar is called at the
        // end.
        super.build(shadowHeight);
        enableAnimation();
        menuLayout = (NightShadowLinearLayout) LayoutInflater.from(APP.getAppContext()).inflate(
                R.layout.bookshelf_menu, null);
        // The same dimension is passed for both axes, so the x and y corner radii are equal.
        menuLayout.setRxRy(APP.getAppContext().getResources().getDimensionPixelSize(R.dimen.bookshelf_menu_radius),
                APP.getAppContext().getResources().getDimensionPixelSize(R.dimen.bookshelf_menu_radius));
        // 页面
        LinearLayout lay = menuLayout;
        // The root shares the item listener, so a tap on it also closes the menu and reaches the
        // callback, with tag -100 to tell it apart from the items tagged 8, 9 and 10.
        menuLayout.setTag(-100);
        menuLayout.setOnClickListener(itemClickListener);
        // 菜单面板
        menuRoot = (ViewGroup) lay.findViewById(R.id.menu_root);
        // WiFi
        wifiItem = (TextView) menuLayout.findViewById(R.id.bookshelf_menu_wifi);
        wifiItem.setTag(8);
        wifiItem.setOnClickListener(itemClickListener);
        // 本地书
        localItem = (TextView) menuLayout.findViewById(R.id.bookshelf_menu_local);
        localItem.setTag(9);
        localItem.setOnClickListener(itemClickListener);
        // 云书籍
        cloudItem = (TextView) menuLayout.findViewById(R.id.bookshelf_menu_cloud);
        cloudItem.setTag(10);
        cloudItem.setOnClickListener(itemClickListener);
        // 2000 is a fixed pixel height. An 80 dp top margin at density 2
        // comes to 160 px.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2000);
        params.topMargin = Util.dipToPixel2(getContext(), 80);
        // The inflated panel is added through addTitleBar with the full-width params built above.
        addTitleBar(lay, params);
    }

    public void setIBottomClickListener(BottomClickListener bottomClickListener)
    {
        this.bottomClickListener = bottomClickListener;
    }

    /**
     * One listener for the root and all three items; the receiver can tell them apart by the
     * view's tag.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener()
    {
        {
            if (Boolean.FALSE)
            {
                System.out.println(Predicate.class);
            }
        }

        @Override
        public void onClick(View v)
        {
            // 点击菜单项关闭时不再播放按扭动画
            menuEnabled = false;
            close();
            if (bottomClickListener != null)
            {
                bottomClickListener.onBottomClick(v);
            }
        }
    };

    /**
     * 进入特效
     **/
    @Override
    public void onEnterAnimation()
    {
        // A call made while an animation runs returns at once and does not restart it.
        if (animating)
        {
            return;
        }
        animating = true;
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.dialog_bookshelf_add_enter);
        anim.setAnimationListener(new Animation.AnimationListener()
        {
            {
                if (Boolean.FALSE)
                {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                animating = false;
                menuEnabled = true;
            }
        });
        menuRoot.startAnimation(anim);
        // The title bar fades in over 1500 ms, separately from the panel animation; only the panel
        // animation's end resets the flags.
        AnimationHelper.startAlpha(mTitleBarLayout, 0, 1f, 1500, false, null);
    }

    @Override
    public void onCloseAnimation()
    {
        if (animating)
        {
            return;
        }
        animating = true;
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.dialog_bookshelf_add_exit);
        menuRoot.startAnimation(anim);
        AnimationHelper.startAlpha(mTitleBarLayout, 1f, 0, 1500, false, null);
        // The slide runs only when the menu closes some way other than an item tap, because the
        // item listener clears menuEnabled before calling close().
        if (menuIpenView != null && menuEnabled)
        {
            // The slide starts 250 ms after the close animation begins.
            postDelayed(new Runnable()
            {
                {
                    if (Boolean.FALSE)
                    {
                        System.out.println(Predicate.class);
                    }
                }

                @Override
                public void run()
                {
                    // The button starts 60 dp below its laid-out spot and moves up to it over 250
                    // ms; the anticipate-overshoot interpolator first pulls back, then passes the
                    // target slightly before settling.
                    TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, Util.dipToPixel(
                            APP.getAppContext(), 60), 0);
                    translateAnimation.setDuration(250);
                    translateAnimation.setInterpolator(new AnticipateOvershootInterpolator());
                    translateAnimation.setAnimationListener(new Animation.AnimationListener()
                    {
                        {
                            if (Boolean.FALSE)
                            {
                                System.out.println(Predicate.class);
                            }
                        }

                        @Override
                        public void onAnimationStart(Animation animation)
                        {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation)
                        {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation)
                        {
                            // The button is made visible when the slide ends, not when it starts.
                            menuIpenView.setVisibility(View.VISIBLE);
                        }
                    });
                    menuIpenView.startAnimation(translateAnimation);
                }
            }, 250);
        }

    }
}
