/*
 * Turns MEDIA_BUTTON and AUDIO_BECOMING_NOISY broadcasts into the app's own media broadcasts. Next
 * and previous keys are forwarded at once. Play, pause and headset-hook releases are counted in
 * the static pressCount; the first press schedules a KeyPressTimerTask one second later on the
 * shared Timer. That task maps the count (1, 2, 3 or more) to message 1, 2 or 3 on the static
 * PlaybackHandler, which sends the play, next or previous broadcast.
 */
package com.torbedor.iReader.read.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import com.torbedor.iReader.app.APP;

import java.util.Timer;
import java.util.TimerTask;

public class MediaButtonReceiver extends BroadcastReceiver {
    /**
     * Shared between onReceive and the Timer thread; reaching 1 is what schedules the single
     * pending task for a burst of presses.
     */
    public static int pressCount;
    public static Timer timer = new Timer();
    public static PlaybackHandler handler = new PlaybackHandler();
    /**
     * Time of the previous press in the fallback path for a missing key event.
     */
    public static long lastMediaKeyTime = 0L;

    public static int getPressCount() {
        return pressCount;
    }

    public static int setPressCount(int pressCount) {
        MediaButtonReceiver.pressCount = pressCount;
        return pressCount;
    }

    public static PlaybackHandler getHandler() {
        return handler;
    }

    public static class PlaybackHandler extends Handler {
        public PlaybackHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            try {
                if (msg.what == 1) {
                    // Messages 1, 2 and 3 map to play, next and previous; any other code is
                    // ignored.
                    APP.getAppContext().sendBroadcast(new Intent("com.torbedor.iReader.mediabutton.playmedia"));
                } else if (msg.what == 2) {
                    APP.getAppContext().sendBroadcast(new Intent("com.torbedor.iReader.mediabutton.nextmedia"));
                } else if (msg.what == 3) {
                    APP.getAppContext().sendBroadcast(new Intent("com.torbedor.iReader.mediabutton.prevmedia"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public class KeyPressTimerTask extends TimerTask {
        @Override
        public void run() {
            try {
                if (MediaButtonReceiver.getPressCount() == 1) {
                    MediaButtonReceiver.getHandler().sendEmptyMessage(1);
                } else if (MediaButtonReceiver.getPressCount() == 2) {
                    MediaButtonReceiver.getHandler().sendEmptyMessage(2);
                } else if (MediaButtonReceiver.getPressCount() >= 3) {
                    MediaButtonReceiver.getHandler().sendEmptyMessage(3);
                }

                // Resetting to 0 lets the next press start a new window. Example: three presses
                // within a second give count 3, which sends previous; four presses do the same.
                setPressCount(0);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("android.intent.action.MEDIA_BUTTON".equals(action)) {
            KeyEvent keyEvent = null;
            try {
                // A failed read leaves keyEvent null and falls into the fallback below.
                keyEvent = (KeyEvent) intent.getParcelableExtra("android.intent.extra.KEY_EVENT");
            } catch (Exception e) {
                e.printStackTrace();
            }

            //getParcelableExtra为空时（SDK > 30）
            if (keyEvent == null) {
                // Only above API 30 is the fallback used; on older versions a missing key event is
                // dropped.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                    long timestamp = System.currentTimeMillis();
                    //快速短按操作
                    if (timestamp - lastMediaKeyTime < 1000) {
                        //双击操作
                        APP.getAppContext().sendBroadcast(new Intent("com.torbedor.iReader.mediabutton.playmedia"));
                    }
                    // The time is updated on every press, so each gap is measured from the
                    // previous press. Example: presses at 0, 600 and 1500 ms send play twice,
                    // since the gaps are 600 and 900.
                    lastMediaKeyTime = timestamp;
                }
                return;
            }

            // Each press is counted once, on release.
            if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                int keyCode = keyEvent.getKeyCode();
                // Next and previous bypass the counting window.
                switch (keyCode) {
                    case KeyEvent.KEYCODE_UNKNOWN:
                    default:
                        break;
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        APP.getAppContext().sendBroadcast(new Intent("com.torbedor.iReader.mediabutton.nextmedia"));
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        APP.getAppContext().sendBroadcast(new Intent("com.torbedor.iReader.mediabutton.prevmedia"));
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                        // Later presses within the one-second window only raise the count.
                        ++pressCount;
                        if (pressCount == 1) {
                            KeyPressTimerTask task = new KeyPressTimerTask();
                            timer.schedule(task, 1000L);
                        }
                }
            }
        } else if ("android.media.AUDIO_BECOMING_NOISY".equals(action)) {
            // Sent when audio output is about to become noisy, such as when headphones are
            // unplugged.
            APP.getAppContext().sendBroadcast(new Intent("com.torbedor.iReader.mediabutton.unpluged"));
        }

    }
}
