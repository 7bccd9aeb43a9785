/*
 * A full-screen overlay window built on AbsWindow. It stacks a half-transparent black backdrop
 * behind a centred layout that holds a picture and an exit button, and it consumes every touch so
 * nothing underneath reacts. Clicks on the picture or the exit button go to
 * OnPayCloseViewClickListener. They are dropped when no listener is set or when Util.inQuickClick
 * reports a rapid repeat. The enter and close animations share the animating flag, so a second
 * animation is refused while one is running. setImageResource only works after build, since
 * picView is bound there.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.MultiShapeView;

import util.ImageLoader;

/**
 * 付费退出页面
 */
public class WindowPayCloseBackConfirm extends AbsWindow implements View.OnClickListener {
    /**
     * Set when either animation starts. The enter animation's own listener clears it at the end;
     * the close animation instead hands its end event to mAnimationListener.
     */
    public boolean animating;
    public RelativeLayout rootLayout;

    public MultiShapeView picView;
    /**
     * Every constructor keeps the context because build() inflates the dialog layout with this
     * field.
     */
    public WindowPayCloseBackConfirm(Context context)
    {
        super(context);
        this.context = context;
    }

    public WindowPayCloseBackConfirm(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
    }

    public WindowPayCloseBackConfirm(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    public OnPayCloseViewClickListener payCloseViewClickListener;

    public Context context;

    public interface OnPayCloseViewClickListener
    {
        void onPicClick();
        void onExitClick();
    }

    public void setOnPayCloseViewClickListener(OnPayCloseViewClickListener l)
    {
        payCloseViewClickListener = l;
    }

    /**
     * Requires rootLayout to be inflated already, so it is only safe to call from build(), after
     * the inflate.
     */
    private void bindViews() {
        picView = rootLayout.findViewById(R.id.id_pay_close_confirm_with_default);
        ImageView exitButton = rootLayout.findViewById(R.id.dialog_pay_close_btn);
        picView.setOnClickListener(this);
        exitButton.setOnClickListener(this);
    }

    /**
     * The backdrop is added first so it sits beneath rootLayout. 0x80000000 is ARGB black at alpha
     * 0x80, about half transparent.
     */
    @Override
    public void build(int flag) {
        super.build(flag);
        View rootView = new View(getContext());
        rootView.setBackgroundColor(0x80000000);
        rootView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));//fill parent
        addRoot(rootView);

        rootLayout = (RelativeLayout) View.inflate(context,R.layout.dialog_pay_close_confirm,null);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        rootLayout.setLayoutParams(layoutParams);
        addRoot(rootLayout);
        bindViews();
        // Returning true consumes every touch on this window, so taps on the backdrop never reach
        // the views behind it.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    /**
     * Hit test against rootLayout: x must lie strictly between its left edge and its width, and y
     * strictly between its top and top plus height. Points on the edges count as outside.
     */
    @Override
    public boolean contains(float x, float y) {
        int winLeft = rootLayout.getLeft();
        int winTop = rootLayout.getTop();
        int winHeight = rootLayout.getHeight();
        if (x > winLeft && x < rootLayout.getWidth() && y > winTop && y < winTop + winHeight) {
            return true;
        }
        return false;
    }

    /**
     * The listener is checked before the quick-click guard, so with no listener set, clicks never
     * reach Util.inQuickClick.
     */
    @Override
    public void onClick(View view) {
        if(payCloseViewClickListener==null)
            return;
        if(Util.inQuickClick())
            return;
        if(view.getId()==R.id.dialog_pay_close_btn)
        {
            if(payCloseViewClickListener!=null)
                payCloseViewClickListener.onExitClick();

        }
        else if(view.getId() ==R.id.id_pay_close_confirm_with_default)
        {
            if(payCloseViewClickListener!=null)
                payCloseViewClickListener.onPicClick();
        }
    }

    /**
     * Plays the exit animation for 200ms on rootLayout only, leaving the backdrop unanimated. It
     * is skipped while another animation runs or if the resource fails to load.
     */
    public void onCloseAnimation() {
        if (animating)
            return;

        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.options_panel_exit);
        if (animation != null) {
            animating = true;
            animation.setDuration(200);
            animation.setAnimationListener(mAnimationListener);
            rootLayout.startAnimation(animation);
        }
    }

    /**
     * Mirrors onCloseAnimation, but clears animating itself when the animation ends, so a close
     * animation can start afterwards.
     */
    public void onEnterAnimation() {
        if (animating)
            return;

        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.options_panel_enter);
        if (animation != null) {
            animating = true;
            animation.setDuration(200);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animating = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            rootLayout.startAnimation(animation);
        }
    }

    /**
     * Does nothing before build() has bound picView or when the url is null or empty; otherwise
     * ImageLoader fetches the image into picView.
     */
    public void setImageResource(String url)
    {
        if(picView==null)
            return;
        if(TextUtils.isEmpty(url))
            return;
        ImageLoader.loadImage(picView,url,null);
    }
}
