/*
 * Checks the intent's action and, on the channel's own action, hands off to MsgChannelManager.
 */
package com.torbedor.iReader.Platform.msg.channel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives the channel's alarm (MsgChannel.MSG_ACTION): checks for messages and sets the next alarm. */
public class BroadcastReceiverRate extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Guards against a null intent or any other action, which are ignored.
        if (intent != null && MsgChannel.MSG_ACTION.equals(intent.getAction())) {
            // All the work is in MsgChannelManager; this receiver keeps no state.
            MsgChannelManager.getInstance().restartAlarm();
        }
    }
}
