/*
 * Reacts to screen-off and user-present broadcasts. On screen-off, it opens LockScreenActivity as
 * a new task when VoicePlayer reports a status other than 0 or 4, and records that in SPHelper. On
 * user-present, it re-broadcasts "notify_user_present", but only when the keyguard is secure.
 */
package com.torbedor.iReader.BroadcastReceiver;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.activity.LockScreenActivity;
import com.torbedor.iReader.voice.media.VoicePlayer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class ScreenActionReceiver extends BroadcastReceiver {

    public ScreenActionReceiver() {

    }

    @Override
    public void onReceive(Context mContext, Intent intent) {
        if (intent == null || mContext == null)
            return;
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            showLockScreenIfPlaying(mContext);
        } else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
            notifyUserPresent(mContext);
        }
    }

    private void notifyUserPresent(Context context) {
        if (!isKeyguardSecure(context)) {
            return;
        }
        LOG.I("tag", "action_user_present");
        context.sendBroadcast(new Intent("notify_user_present"));
    }

    private void showLockScreenIfPlaying(Context context) {
        int playStatus = VoicePlayer.getInstance().getPlayStatus();
        if (playStatus != 4 && playStatus != 0) {
            Intent intent = new Intent(context, LockScreenActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an activity;
            // excluding it from recents keeps the lock screen out of the task list.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            context.startActivity(intent);
            // The flag is set only when the lock screen is actually started.
            SPHelper.getInstance().setBoolean("sp_screen_lock_when_voice_playing", true);
        }
    }

    /**
     * On API 16 and up, KeyguardManager answers, and the default true stands if the service is
     * unavailable. Older versions call LockPatternUtils.isSecure through reflection, and any
     * reflection failure also returns true, so an unknown state counts as secure.
     */
    private boolean isKeyguardSecure(Context mContext) {
        boolean secured = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            KeyguardManager manager = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
            if (manager != null) {
                secured = manager.isKeyguardSecure();
            }

        } else {
            try {
                Class<?> lockPatternUtilsCls = Class.forName("com.android.internal.widget.LockPatternUtils");
                Constructor<?> devicePolicyManagerClass = lockPatternUtilsCls.getConstructor(Context.class);
                devicePolicyManagerClass.setAccessible(true);
                Object devicePolicyManager = devicePolicyManagerClass.newInstance(mContext);

                Method isGex = lockPatternUtilsCls.getMethod("isSecure");
                secured = (Boolean) isGex.invoke(devicePolicyManager);
            } catch (Exception e) {
                e.printStackTrace();
                return true;
            }
        }
        return secured;
    }

}
