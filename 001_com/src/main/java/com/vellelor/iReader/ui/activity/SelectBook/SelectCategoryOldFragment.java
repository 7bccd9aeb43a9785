/*
 * Shows a category-preference screen with boy, girl and publish cards, records the one the user
 * taps, and reports it both to the hosting activity's handler and to a listener. onCreateView
 * inflates the layout and calls initViews, which finds the card containers and then runs initData
 * to bind text, backgrounds and click handling and to load the stored category list. Each tap goes
 * through onClick into selectCategory, which updates selectedCategory, marks the matching entry in
 * the loaded list, saves that list and posts a handler message. Pressing the select button plays a
 * fade-out on the scroll view, and the listener gets selectedCategory when the fade-out ends. The
 * skip card posts the same message kind with every category bit set.
 */
package com.vellelor.iReader.ui.activity.SelectBook;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;

import com.torbedor.net.OnHttpEventListener;

import o2.BookCategory;
import o2.CategoryRepository;
import o2.CategoryRequestBuilder;
import o2.StatisticsHelper;

public class SelectCategoryOldFragment extends Fragment implements View.OnClickListener
{
    public static final long ANIMATION_DURATION = 300;
    /**
     * Category codes are distinct powers of two, so they can be OR-ed into one mask; all five
     * together give 1|2|4|8|16 = 31, the value the skip path sends.
     */
    public static final int CATEGORY_BOY = 1;
    public static final int CATEGORY_GIRL = 2;
    public static final int CATEGORY_PUBLISH = 4;
    public static final int CATEGORY_CARTOON = 8;
    public static final int CATEGORY_MEDIA = 16;
    public ViewGroup boyContainer;
    public ViewGroup girlContainer;
    public ViewGroup publishContainer;
    public View skipLayout;
    public Button selectButton;

    public ScrollView scrollView;
    public LinearLayout contentLayout;

    public ArrayList<BookCategory> categories;

    public String boyTitle, girlTitle, publishTitle, cartoonTitle, mediaTitle;
    public String boyContent, girlContent, publishContent, cartoonContent, mediaContent;

    public OnCategorySelectedListener listener;

    /**
     * Holds the last tapped category code, 0 while nothing is chosen; onClick enables the select
     * button only while it is above 0.
     */
    public int selectedCategory;
    /**
     * Set in initData on API 16 and up; the default listener in animateView reads it to put the
     * animated view on a hardware layer for the duration of the animation.
     */
    public boolean hardwareLayerEnabled = false;

    /**
     * The content layout is inflated without a parent and put in place of whatever the scroll view
     * held. initData must run after the containers and button are found, because it binds and
     * attaches click handling to them.
     */
    @SuppressLint("InflateParams") private void initViews(View view, LayoutInflater inflater)
    {
        scrollView = (ScrollView) view.findViewById(R.id.select_category_scroll);
        contentLayout = (LinearLayout) inflater.inflate(R.layout.fragment_splash_girl_old_layout, null);
        scrollView.removeAllViews();
        scrollView.addView(contentLayout);

        boyContainer = (ViewGroup) contentLayout.findViewById(R.id.layout_category_boy);
        girlContainer = (ViewGroup) contentLayout.findViewById(R.id.layout_category_girl);
        publishContainer = (ViewGroup) contentLayout.findViewById(R.id.layout_category_publish);

        skipLayout = contentLayout.findViewById(R.id.layout_category_skip);
        selectButton = (Button) view.findViewById(R.id.btn_select);

        initData();

        // With a transparent status bar the root view is padded down by the status bar height, so
        // the content starts below the status bar rather than under it.
        if (((ActivityBase) getActivity()).isTransparentStatusBarAble()) {
            view.setPadding(0, getStatusBarHeight(getContext()), 0, 0);
        } else {
            view.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * A null group is ignored. Only codes 1, 2 and 4 set a background drawable; any other code
     * leaves the background as laid out, and a missing background view is skipped.
     */
    private void bindCategoryItem(ViewGroup group, String title, String content, int code)
    {
        if (group == null)
        {
            return;
        }

        TextView titleTextView = (TextView) group.findViewById(R.id.splash_category_title);
        TextView contentTextView = (TextView) group.findViewById(R.id.splash_category_content);
        View bg = group.findViewById(R.id.item_splash_bg);

        titleTextView.setText(title);
        contentTextView.setText(content);

        switch (code)
        {
            case CATEGORY_BOY:
                if (bg != null)
                {
                    bg.setBackgroundResource(R.drawable.ic_preference_man);
                }
                break;
            case CATEGORY_GIRL:
                if (bg != null)
                {
                    bg.setBackgroundResource(R.drawable.ic_preference_woman);
                }
                break;
            case CATEGORY_PUBLISH:
                if (bg != null)
                {
                    bg.setBackgroundResource(R.drawable.ic_preference_publish);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Posts to the activity's handler the same message kind that selectCategory sends, but with
     * the full mask 31 instead of a built category value.
     */
    private void sendSkipMessage()
    {
        Message msg = Message.obtain();
        msg.what = 920020;

        // all category bits set
        msg.obj = 31;

        ((ActivityBase) getActivity()).getHandler().sendMessage(msg);
    }

    private void initData()
    {
        Resources res = getResources();
        this.boyTitle = res.getString(R.string.splash_category_text_boy);
        this.girlTitle = res.getString(R.string.splash_category_text_girl);
        this.publishTitle = res.getString(R.string.splash_category_text_publish);
        this.cartoonTitle = res.getString(R.string.splash_category_text_cartoon);
        this.mediaTitle = res.getString(R.string.splash_category_text_media);


        this.boyContent = res.getString(R.string.splash_category_text_content_boy);
        this.girlContent = res.getString(R.string.splash_category_text_content_girl);
        this.publishContent = res.getString(R.string.splash_category_text_content_publish);
        this.cartoonContent = res.getString(R.string.splash_category_text_content_cartoon);
        this.mediaContent = res.getString(R.string.splash_category_text_content_media);

        // Reset to 0 so the select button starts disabled until a card is tapped.
        this.selectedCategory = 0x0;

        bindCategoryItem(this.boyContainer, boyTitle, boyContent, CATEGORY_BOY);
        bindCategoryItem(this.girlContainer, girlTitle, girlContent, CATEGORY_GIRL);
        bindCategoryItem(this.publishContainer, publishTitle, publishContent, CATEGORY_PUBLISH);

        this.selectButton.setEnabled(selectedCategory > 0);

        // 设置点击事件
        this.selectButton.setOnClickListener(this);
        this.boyContainer.setOnClickListener(this);
        this.girlContainer.setOnClickListener(this);
        this.publishContainer.setOnClickListener(this);
        this.skipLayout.setOnClickListener(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            hardwareLayerEnabled = true;
        }

        // selectCategory walks this list on every card tap, so taps rely on initData having run
        // first.
        categories = CategoryRepository.loadCategories();
    }

    /**
     * A code of 0 or less, as the skip card passes with -1, sends the skip message and tracks the
     * click with the default label, leaving selectedCategory unchanged. Any positive code becomes
     * selectedCategory, marks only list entries whose id equals it as selected, saves the list
     * with a listener that ignores the reply, and posts the built request.
     */
    public void selectCategory(View v, int code)
    {
        String showText = "随便看看";
        if (code <= 0)
        {
            // 直接跳过这个页面
            sendSkipMessage();

            StatisticsHelper.trackClick(String.valueOf(1), showText);
            return;
        }

        selectedCategory = code;

        CategoryRequestBuilder builder = new CategoryRequestBuilder();
        builder.reset();
        builder.addCategory(code);

        // 更新分类
        for (int i = 0; i < categories.size(); i++)
        {
            if (categories.get(i).getCategoryId() == code)
            {
                categories.get(i).setSelected(true);
            }
            else
            {
                categories.get(i).setSelected(false);
            }
        }

        CategoryRepository.saveCategories(categories, new OnHttpEventListener()
        {
            @Override
            public void onHttpEvent(int arg0, Object arg1)
            {
            }
        });
        Message msg = Message.obtain();
        msg.what = 920020;

        msg.obj = builder.build();

        ((ActivityBase) getActivity()).getHandler().sendMessage(msg);


        // The tracked label follows the code: 1, 2 and 4 get their own text, 31 keeps the default
        // label, and any other code is tracked with an empty label.
        switch (code)
        {
            case CATEGORY_BOY:
                showText = "男生";
                break;
            case CATEGORY_GIRL:
                showText = "女生";
                break;
            case CATEGORY_PUBLISH:
                showText = "出版";
                break;
            case 31:
                break;
            default:
                showText = "";
                break;
        }
        StatisticsHelper.trackClick(String.valueOf(1), showText);
    }

    public int getSelectedCategory()
    {
        return this.selectedCategory;
    }

    /**
     * Clears the lowest set bit on each pass, so the loop runs once per set bit; for 5 (binary
     * 101) it goes 5 to 4 to 0 and returns 2. Zero or negative input returns 0.
     */
    private int countSetBits(int n)
    {
        int count = 0;
        while (n > 0)
        {
            n &= (n - 1);
            count++;
        }
        return count;
    }

    /**
     * Reads the platform dimension resource named status_bar_height; if the lookup yields no id, 0
     * is returned and no padding is added.
     */
    public int getStatusBarHeight(Context context)
    {
        int statusBarHeight = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0)
        {
            statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }

    public void setListener(OnCategorySelectedListener listener)
    {
        this.listener = listener;
    }

    /**
     * Fades the scroll view from fully opaque to transparent over 300 ms with all translate values
     * at 0, so it does not move. Because a listener is passed, the hardware-layer toggling in
     * animateView is not installed here. The listener call waits for the end and is skipped once
     * the fragment has no activity.
     */
    private void playExitAnimation()
    {

        // 添加跳转动画
        LinearInterpolator interpolator = new LinearInterpolator();
        final View animationView = scrollView;
        animateView(animationView, ANIMATION_DURATION, 0, 0, 0.5f, 0.5f, 0, 0, 0, 0, 1, 0, interpolator,
                new Animation.AnimationListener()
                {

                    @Override
                    public void onAnimationStart(Animation arg0)
                    {
                    }

                    @Override
                    public void onAnimationRepeat(Animation arg0)
                    {
                    }

                    @Override
                    public void onAnimationEnd(Animation arg0)
                    {
                        if (listener != null && getActivity() != null)
                        {
                            listener.onCategorySelected(selectedCategory);
                        }
                    }
                });
    }

    /**
     * Brings the view from half to full opacity over 222 ms.
     */
    public void fadeIn(View v)
    {
        AlphaAnimation alpha = new AlphaAnimation(0.5f, 1f);
        alpha.setDuration(222);
        v.startAnimation(alpha);
    }


    /**
     * AnimationSet(true) makes both child animations share the given interpolator. Translate
     * values are fractions: the starting X is scaled by the parent's width, the other three by the
     * view's own size. With no listener passed, a default one enables a hardware layer at start
     * and removes it at end when hardwareLayerEnabled is set.
     */
    public void animateView(final View view, final long duration, final float fromXDelta, final float toXDelta,
                            final float xPivotValue, final float yPivotValue, final float fromXValue, final float toXValue, final float fromYValue,
                            final float toYValue, final float alphaFrom, final float alphaTo, final Interpolator interpolator,
                            final Animation.AnimationListener animationListener)
    {
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setInterpolator(interpolator);
        AlphaAnimation alpha = new AlphaAnimation(alphaFrom, alphaTo);
        TranslateAnimation translate = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, fromXValue,
                TranslateAnimation.RELATIVE_TO_SELF, toXValue, TranslateAnimation.RELATIVE_TO_SELF, fromYValue, TranslateAnimation.RELATIVE_TO_SELF,
                toYValue);
        alpha.setDuration(duration);
        translate.setDuration(duration);
        animationSet.addAnimation(alpha);
        animationSet.addAnimation(translate);
        if (animationListener != null)
        {
            animationSet.setAnimationListener(animationListener);
        }
        else
        {
            animationSet.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation paramAnimation)
                {
                    if (hardwareLayerEnabled)
                    {
                        view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation paramAnimation)
                {
                }

                @Override
                public void onAnimationEnd(Animation paramAnimation)
                {
                    if (hardwareLayerEnabled)
                    {
                        view.setLayerType(View.LAYER_TYPE_NONE, null);
                    }
                }
            });
        }

        view.startAnimation(animationSet);
    }

    @Override
    public void onClick(View v)
    {
        // Taps that Util.inQuickClick reports as too close together are dropped before any state
        // changes.
        if (Util.inQuickClick())
        {
            return;
        }

        switch (v.getId())
        {
            case R.id.layout_category_boy:
                selectCategory(boyContainer, CATEGORY_BOY);
                break;
            case R.id.layout_category_girl:
                selectCategory(girlContainer, CATEGORY_GIRL);
                break;
            case R.id.layout_category_publish:
                selectCategory(publishContainer, CATEGORY_PUBLISH);
                break;
            case R.id.layout_category_skip:
                // -1 sends selectCategory down its skip path instead of recording a choice.
                selectCategory(skipLayout, -1);
                break;
            case R.id.btn_select:
                if (Util.inQuickClick())
                {
                    return;
                }
                // 添加跳转动画
                playExitAnimation();
                break;
            default:
                break;
        }

        // Recomputed after every handled tap, so tapping the girl card sets selectedCategory to 2
        // and enables the button.
        this.selectButton.setEnabled(selectedCategory > 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View splashView = inflater.inflate(R.layout.splash_fragment_select_old_category, container, false);
        initViews(splashView, inflater);
        // Records one screen-show event each time the view is created.
        StatisticsHelper.trackShow(String.valueOf(1));
        return splashView;
    }

    /**
     * Receives the value of selectedCategory when the exit animation finishes.
     */
    public interface OnCategorySelectedListener
    {
        void onCategorySelected(int category);
    }
}
