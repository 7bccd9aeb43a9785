/*
 * Shows a banner that slides in from above, with a title, a count line and a "知道了" button. show
 * animates topMargin over 500 ms from -height up to 40 dp, then posts dismiss 3 s after the slide
 * ends; dismiss animates it over 250 ms back to -height. The showing flag makes repeated show or
 * dismiss calls return early, and tapping the button or swiping up by more than SWIPE_THRESHOLD
 * pixels dismisses early. Both animations cast the layout params to FrameLayout.LayoutParams, so
 * the view must sit inside a FrameLayout.
 */
package com.torbedor.iReader.coolcontent;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;

import theme.ColorUtil;

public class CoolContentAlertView extends RelativeLayout {

  /**
   * Compared with the raw difference between two getY values, so the unit is pixels, not dp.
   */
  public final static int SWIPE_THRESHOLD = 50;

  public float touchStartY;

  public TextView titleText;

  public TextView confirmText;

  public TextView countText;

  public boolean showing;


  public CoolContentAlertView(Context context) {
    this(context, null);
  }

  public CoolContentAlertView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public CoolContentAlertView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initView(context);
  }

  private void initView(final Context context) {
    setId(R.id.id_read_page_top_center_layout);
    int padding = Util.dipToPixel2(16);
    setPadding(padding, 0, padding, 0);
    setBackgroundColor(context.getResources().getColor(R.color.color_F2FFFFFF));

    LinearLayout leftLayout = new LinearLayout(context);
    leftLayout.setId(R.id.id_read_page_top_center_layout_left);
    leftLayout.setOrientation(LinearLayout.VERTICAL);
    titleText = new TextView(context);
    titleText.setText("高能预警");
    titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
    titleText.setTextColor(context.getResources().getColor(R.color.color_59222222));
    Drawable drawable = getResources().getDrawable(R.drawable.icon_hot);
    // setCompoundDrawables draws with the drawable's own bounds, so they are set here to a 16 dp
    // square.
    drawable.setBounds(0, 0, Util.dipToPixel2(16), Util.dipToPixel2(16));
    titleText.setCompoundDrawables(drawable, null, null, null);
    titleText.setCompoundDrawablePadding(Util.dipToPixel2(5));
    leftLayout.addView(titleText);
    countText = new TextView(context);
    // The count starts at 4 until setCount replaces it.
    countText.setText(String.format(getResources().getString(R.string.read_hot_chapter_alert_content), 4));
    countText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
    countText.setTextColor(context.getResources().getColor(R.color.color_A6222222));
    countText.setPadding(0, Util.dipToPixel2(8), 0, 0);
    leftLayout.addView(countText);
    LayoutParams leftLayoutParams = new LayoutParams(
        LayoutParams.WRAP_CONTENT,
        LayoutParams.WRAP_CONTENT);
    leftLayoutParams.addRule(ALIGN_PARENT_LEFT);
    leftLayoutParams.addRule(CENTER_VERTICAL);
    addView(leftLayout, leftLayoutParams);

    confirmText = new TextView(context);
    confirmText.setText("知道了");
    confirmText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
    confirmText.setTextColor(context.getResources().getColor(R.color.color_59222222));
    LayoutParams confirmTextLayoutParams = new LayoutParams(
        LayoutParams.WRAP_CONTENT,
        LayoutParams.WRAP_CONTENT);
    confirmTextLayoutParams.addRule(ALIGN_PARENT_RIGHT);
    confirmTextLayoutParams.addRule(CENTER_VERTICAL);
    addView(confirmText, confirmTextLayoutParams);
    confirmText.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        dismiss();
      }
    });

    // The listener returns true for every event, so the banner consumes all the touches it gets,
    // including ones that do not dismiss it.
    setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        switch (action) {
          case MotionEvent.ACTION_DOWN:
            touchStartY = event.getY();
            break;
          case MotionEvent.ACTION_MOVE:
            float touchEndY = event.getY();
            // Moving up lowers y: e.g. a down at y=120 followed by a move to y=60 gives 60 > 50
            // and dismisses.
            if (touchStartY - touchEndY > SWIPE_THRESHOLD) {
              dismiss();
            }
            break;
        }
        return true;
      }
    });
  }

  /**
   * When true, the banner uses the theme background at 95% and the day font colour from the read
   * config; when false, it uses fixed resource colours with lower text alpha.
   */
  public void applyTheme(boolean dayOrNight) {
    if (dayOrNight) {
      int bgColor = ColorUtil.getBgColor();
      int fontColor = ConfigMgr.getInstance().getReadConfig().mRead_Theme.dayFontColor;
      setBackgroundColor(ColorUtil.applyAlpha(bgColor, 0.95f));
      titleText.setTextColor(ColorUtil.applyAlpha(fontColor, 0.65f));
      confirmText.setTextColor(ColorUtil.applyAlpha(fontColor, 0.65f));
      countText.setTextColor(ColorUtil.applyAlpha(fontColor, 1f));
    } else {
      setBackgroundColor(ColorUtil.applyAlpha(getResources().getColor(R.color.color_F2FFFFFF), 0.95f));
      int fontColor = getResources().getColor(R.color.font_black222);
      titleText.setTextColor(ColorUtil.applyAlpha(fontColor, 0.35f));
      confirmText.setTextColor(ColorUtil.applyAlpha(fontColor, 0.35f));
      countText.setTextColor(ColorUtil.applyAlpha(fontColor, 0.65f));
    }
  }

  public void dismiss() {
    // Nothing happens when the banner is not showing.
    if (!showing) {
      return;
    }

    ValueAnimator valueAnimator = ValueAnimator.ofFloat(0f, 1f);
    valueAnimator.setDuration(250);
    // The height is read once at the start; if the view has not been laid out yet it is 0 and the
    // slide moves only by the 40 dp part.
    final int height = getHeight();
    final int paddingTop = Util.dipToPixel2(40);
    valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        float scale = (float) animation.getAnimatedValue();
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
        // topMargin runs from 40 dp at scale 0 to -height at scale 1; e.g. with paddingTop 120 px
        // and height 300 px, scale 0.5 gives 60 - 150 = -90.
        layoutParams.topMargin =
            (int) (paddingTop * (1 - scale)) - (int) (height * scale);
        setLayoutParams(layoutParams);
      }
    });
    valueAnimator.addListener(new Animator.AnimatorListener() {
      @Override
      public void onAnimationStart(Animator animation) {

      }

      @Override
      public void onAnimationEnd(Animator animation) {
        // showing is cleared only once the slide-out ends or is cancelled, not when dismiss is
        // called.
        showing = false;
      }

      @Override
      public void onAnimationCancel(Animator animation) {
        showing = false;
      }

      @Override
      public void onAnimationRepeat(Animator animation) {

      }
    });
    valueAnimator.start();
  }

  public void setCount(int count) {
    if (countText != null) {
      countText.setText(String.format(getResources().getString(R.string.read_hot_chapter_alert_content), count));
    }
  }

  public void show() {
    if (showing) {
      return;
    }
    // The flag is set before animating, so a second show call during the slide returns at once.
    showing = true;

    ValueAnimator valueAnimator = ValueAnimator.ofFloat(0f, 1f);
    valueAnimator.setDuration(500);
    final int height = getHeight();
    final int paddingTop = Util.dipToPixel2(40);
    valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        float scale = (float) animation.getAnimatedValue();
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
        layoutParams.topMargin =
            (int) (paddingTop * scale) - (int) (height * (1 - scale));
        setLayoutParams(layoutParams);
      }
    });
    valueAnimator.addListener(new Animator.AnimatorListener() {
      @Override
      public void onAnimationStart(Animator animation) {

      }

      @Override
      public void onAnimationEnd(Animator animation) {
        // This is the automatic close, 3 s after the slide-in finishes; if the banner is no longer
        // showing by then, dismiss returns at once.
        postDelayed(new Runnable() {
          @Override
          public void run() {
            dismiss();
          }
        }, 3000);
      }

      @Override
      public void onAnimationCancel(Animator animation) {

      }

      @Override
      public void onAnimationRepeat(Animator animation) {

      }
    });
    valueAnimator.start();
    // The animation only changes topMargin, and dismiss never changes visibility, so after the
    // slide-out the view stays visible above the top edge.
    setVisibility(VISIBLE);
  }
}
