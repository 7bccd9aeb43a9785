/*
 * Reminds the reader to take a rest. onCreate loads the layout, switches the button, checkbox, cup
 * image and background to night art when the read config is in night mode, reads the book name and
 * id from the intent and reports an exposure event. Tapping the yes button reports a click event
 * and finishes the activity; if the checkbox is ticked, it first sets the rest-remind time to 0
 * through ConfigChanger. Volume keys are swallowed while the reminder is shown.
 */
package com.torbedor.iReader.read.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.Platform.Collection.behavior.BookEventReporter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.LOG;

public class Activity_RestMinder extends Activity {

    boolean timerStarted = false;
    public static final int REMIND_DURATION_MS = 5000; // 提示五秒
    public static final int DEFAULT_INTERVAL = 100;
    /**
     * Once started, counts REMIND_DURATION_MS down in steps of DEFAULT_INTERVAL / 2. That is 5000
     * / 50 = 100 passes, each sleeping 50 ms and then posting message 452 with arg1 1. It then
     * sleeps 300 ms more and posts 453, which makes uiHandler finish the activity.
     */
    Thread countdownThread = new Thread() {
        {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }

        @Override
        public void run() {
            int i = REMIND_DURATION_MS;
            while (i > 0) {
                try {
                    Thread.currentThread();
                    Thread.sleep(DEFAULT_INTERVAL / 2);
                    Message msg = new Message();
                    msg.what = 452;
                    msg.arg1 = 1;
                    uiHandler.sendMessage(msg);
                    i = i - DEFAULT_INTERVAL / 2;
                } catch (InterruptedException e) {
                    LOG.e(e);
                }
            }

            try {
                Thread.currentThread();
                Thread.sleep(300);
            } catch (InterruptedException e) {
                LOG.e(e);
            }
            uiHandler.sendEmptyMessage(453);
        }
    };

    Handler uiHandler = new Handler() {
        {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message 452 changes nothing; only 453 finishes the activity.
            switch (msg.what) {
                case 452:
                    break;
                case 453:
                    finish();
            }
        }
    };
    private ImageView yesButton;
    private CheckBox noRemindCheckBox;
    private String bookName;
    private int bookId;

    public Activity_RestMinder() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.read_restminder);
        noRemindCheckBox = (CheckBox)findViewById(R.id.restminder_no_id);
        yesButton = (ImageView)findViewById(R.id.yes_btn_id);
        yesButton.setOnClickListener(new View.OnClickListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void onClick(View v) {
                // The checkbox is read at tap time. When it is ticked, the remind time is set to 0
                // before the event is reported with flag "1"; otherwise the flag is "2".
                if (noRemindCheckBox.isChecked()) {
                    new ConfigChanger().restMindTimeTo(0);
                }
                BookEventReporter.clickKnowEvent(bookName, bookId + "", noRemindCheckBox.isChecked() ? "1" : "2");
                finish();

            }
        });

        if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
            yesButton.setImageResource(R.drawable.remind_night_switch_0);
            noRemindCheckBox.setBackgroundResource(R.drawable.switch_remain_night_selector);
            ((ImageView)findViewById(R.id.rest_cup))
                    .setImageResource(R.drawable.restreminder_cup_night);
            findViewById(R.id.bg_remain).setBackgroundColor(
                    APP.getResources().getColor(R.color.color_read_tip_night));
        }

        // These are read after the click listener is set, which works because the listener only
        // uses them when tapped. A missing bid gives 0, which is sent as the string "0".
        bookName = getIntent().getStringExtra("bname");
        bookId = getIntent().getIntExtra("bid", 0);

        BookEventReporter.showRestReminderExpose(bookName, bookId + "");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Both volume keys are consumed on down and on up, so they neither change the volume
            // nor reach other handlers while the reminder is shown.
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // 音量锁定
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!timerStarted) {
        }
    }

}
