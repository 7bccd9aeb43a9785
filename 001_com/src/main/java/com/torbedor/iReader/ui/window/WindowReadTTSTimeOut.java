/*
 * A pop-up offering four preset reading-timer lengths and an off choice. build inflates the layout
 * and gives all five entries one shared click listener. A tap is turned into minutes, or -1 for
 * off, passed to the ListenerTTSTimeout, and the window closes. If no listener was set through
 * setListener, taps are ignored and the window stays open.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.ui.extension.view.listener.ListenerTTSTimeout;

public class WindowReadTTSTimeOut extends WindowBase {
    private ListenerTTSTimeout timeoutListener;
    private int timeoutMinutes;
    private TextView timeout15Text;
    private TextView timeout30Text;
    private TextView timeout60Text;
    private TextView timeout90Text;
    private TextView timeoutOffText;

    public WindowReadTTSTimeOut(Context context) {
        super(context);
    }

    public void init(int minutes) {
        timeoutMinutes = minutes;
    }

    @Override
    public void build(int pos) {
        super.build(pos);
        enableAnimation();
        ViewGroup buttom = (ViewGroup) mInflater.inflate(R.layout.pop_read_tts_timeout, null);


        // Value fields 1 to 5 map in order to 15, 30, 60 and 90 minutes and off.
        timeout15Text = (TextView) buttom.findViewById(R.id.tts_timeout_value1);
        timeout30Text = (TextView) buttom.findViewById(R.id.tts_timeout_value2);
        timeout60Text = (TextView) buttom.findViewById(R.id.tts_timeout_value3);
        timeout90Text = (TextView) buttom.findViewById(R.id.tts_timeout_value4);
        timeoutOffText = (TextView) buttom.findViewById(R.id.tts_timeout_value5);
        timeout15Text.setOnClickListener(optionClickListener);
        timeout30Text.setOnClickListener(optionClickListener);
        timeout60Text.setOnClickListener(optionClickListener);
        timeout90Text.setOnClickListener(optionClickListener);
        timeoutOffText.setOnClickListener(optionClickListener);
        addButtom(buttom);
    }

    /**
     * 0 is the "not recognised" value: a view matching none of the five entries sends nothing and
     * leaves the window open.
     */
    private View.OnClickListener optionClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v != null && timeoutListener != null) {
                int timeout = 0;
                if (v.equals(timeout15Text)) {
                    timeout = 15;
                } else if (v.equals(timeout30Text)) {
                    timeout = 30;
                } else if (v.equals(timeout60Text)) {
                    timeout = 60;
                } else if (v.equals(timeout90Text)) {
                    timeout = 90;
                } else if (v.equals(timeoutOffText)) {
                    // Off is sent as -1, not 0, so it passes the check below.
                    timeout = -1;
                }
                if (timeout != 0) {
                    timeoutListener.onChangeTTSTimeout(timeout);
                    close();
                }
            }
        }
    };

    public void setListener(ListenerTTSTimeout listener) {
        timeoutListener = listener;
    }
}
