/*
 * Shows the auto-scroll speed panel: slower and faster buttons, a start/stop toggle, the current
 * speed text and a page-type label. Each tap moves currentSpeed by one within the range set by
 * init, and a long press repeats the step every 100 ms while the button stays pressed. Speed
 * changes reach ListenerAutoScroll through a handler message delayed 100 ms whose arg1 carries the
 * direction. init and setAutoScrollListener must come before build, which reads both.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.DisplayUtil;

/**
 * 自动滚屏设置
 */
public class WindowAutoScroll extends WindowBase {

    /**
     * Set by init; after any onAjust call, currentSpeed lies within minSpeed..maxSpeed.
     */
    private int maxSpeed, minSpeed, currentSpeed;
    private View decelerateView, accelerateView, scrollStateView;
    private TextView speedText, pageTypeText;
    private ListenerAutoScroll scrollListener;
    private View.OnClickListener autoScrollListener;

    private static final int SCROLL_MSG = 2;
    public static final int SCROLL_MIN_SPPEED = 1;
    public static final int SCROLL_MAX_SPPEED = 100;

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The toggle always passes true to changeScrollStatus.
            if (v == scrollStateView) {
                if (scrollListener != null) {
                    scrollListener.changeScrollStatus(true);
                }
            } else if (v == decelerateView) {    //减速
                // A step that was clamped at a bound returns true, so no message is sent. For
                // example, at 100 with max 100, tapping faster sends nothing, while a step from 99
                // to 100 does send one.
                if (!onAjust(-1)) {
                    sendSpeedMessage(false);
                }
            } else if (v == accelerateView) {    //加速
                if (!onAjust(1)) {
                    sendSpeedMessage(true);
                }
            }
        }
    };

    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(final View v) {
            if (v == decelerateView) {
                repeatAdjustSpeed(v, -1);
            } else if (v == accelerateView) {
                repeatAdjustSpeed(v, 1);
            }
            // Returning true consumes the long press, so no click follows when the finger lifts.
            return true;
        }
    };

    private Handler scrollHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SCROLL_MSG:
                    if (scrollListener != null) {
                        // currentSpeed is read at delivery, so it includes every step taken during
                        // the 100 ms delay.
                        scrollListener.changeSpeed(currentSpeed, msg.arg1);
                    }
                    break;
            }
        }
    };

    public WindowAutoScroll(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public WindowAutoScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WindowAutoScroll(Context context) {
        super(context);
    }

    public void init(int max, int min, int currentSpeedStatus) {
        maxSpeed = max;
        minSpeed = min;
        currentSpeed = currentSpeedStatus;
    }

    @Override
    public void build(int length) {
        super.build(length);
        enableAnimation();
        ViewGroup view = (ViewGroup) mInflater.inflate(R.layout.pop_auto_scroll, null);
        // Side padding comes from screen padding indexes 0 and 2, used as left and right.
        view.setPadding(DisplayUtil.getScreenPadding()[0], 0, DisplayUtil.getScreenPadding()[2], 0);
        decelerateView = view.findViewById(R.id.tv_decelerate);
        accelerateView = view.findViewById(R.id.tv_accelerate);
        decelerateView.setOnClickListener(clickListener);
        accelerateView.setOnClickListener(clickListener);
        decelerateView.setOnLongClickListener(longClickListener);
        accelerateView.setOnLongClickListener(longClickListener);
        scrollStateView = view.findViewById(R.id.run_scroll_state);
        scrollStateView.setOnClickListener(clickListener);
        speedText = (TextView) view.findViewById(R.id.run_scroll_size);
        speedText.setText(APP.getString(R.string.tip_scroll_speed) + " " + currentSpeed);
        pageTypeText = (TextView) view.findViewById(R.id.menu_auto_scroll_page_type_id);
        pageTypeText.setText(Html.fromHtml(APP.getString(R.string.menu_auto_scroll_page_type1)));
        // autoScrollListener is attached here once, so a later setAutoScrollListener call does not
        // reach this label.
        pageTypeText.setOnClickListener(autoScrollListener);
        addButtom(view);
    }

    /**
     * Adds one step in the given direction and clamps the result to minSpeed..maxSpeed. Returns
     * true only when clamping happened; the speed text is updated in every case.
     */
    protected boolean onAjust(int direction) {
        int mStep = 1;
        boolean state = true;

        int value = mStep * direction + currentSpeed;
        if (value > maxSpeed) {
            value = maxSpeed;
        } else if (value < minSpeed) {
            value = minSpeed;
        } else {
            state = false;
        }

        currentSpeed = value;
        speedText.setText(APP.getString(R.string.tip_scroll_speed) + " " + currentSpeed);
        return state;
    }

    /**
     * 1 selects the first page-type text and 0 the second; other values leave the label as it is.
     */
    public void setAotoScrollText(int state) {
        if (state == 1) {
            pageTypeText.setText(Html.fromHtml(APP.getString(R.string.menu_auto_scroll_page_type1)));
        } else if (state == 0) {
            pageTypeText.setText(Html.fromHtml(APP.getString(R.string.menu_auto_scroll_page_type2)));

        }


    }

    public void setAutoScrollListener(View.OnClickListener listener) {
        this.autoScrollListener = listener;
    }

    /**
     * Steps once, then posts itself again 100 ms later while the view is pressed. After release it
     * sends one message with the direction, even if the last steps were clamped.
     */
    private void repeatAdjustSpeed(final View v, final int direction) {
        onAjust(direction);
        if (v.isPressed()) {
            scrollHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    repeatAdjustSpeed(v, direction);
                }
            }, 100);
        } else {
            sendSpeedMessage(direction > 0);
        }
    }

    /**
     * arg1 is 1 for faster and -1 for slower.
     */
    private void sendSpeedMessage(boolean direction) {
        Message msg = scrollHandler.obtainMessage();
        msg.what = SCROLL_MSG;
        msg.arg1 = direction ? 1 : -1;
        scrollHandler.sendMessageDelayed(msg, 100);
    }

    public void setListenerAutoScroll(ListenerAutoScroll listener) {
        this.scrollListener = listener;
    }

}
