/*
 * Stand-in for the ACCS push channel service (Taobao/Alibaba push SDK), an outside SDK that no registry serves.
 * Push is not available here: the service binds to nothing and stops as soon as it is started.
 */
package com.taobao.accs;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ChannelService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
