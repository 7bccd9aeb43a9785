/*
 * Service started through intents from AdManager. Each start initialises the ScheduleTask and
 * then, depending on the intent action, either checks and triggers due tasks or changes one task's
 * interval. It offers no binding and is not restarted by the system after being killed.
 */
package com.torbedor.iReader.ad;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Runs the scheduled tasks (ScheduleTask) that AdManager asks for. */
public class AdService extends Service {
    private final ScheduleTask scheduleTask = new ScheduleTask();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        // init runs on every start command, before either action, so the task always works on
        // initialised state.
        scheduleTask.init(this);
        if (AdManager.ACTION_TASKTRIGGER.equals(action)) {
            scheduleTask.checkAndTrigger(this);
        } else if (AdManager.ACTION_UPDATETASKTIME.equals(action)) {
            // A missing "interval" extra arrives as 0.
            scheduleTask.updateInterval(this, intent.getStringExtra("name"), intent.getIntExtra("interval", 0));
        }
        // START_NOT_STICKY means the system does not recreate the service with a null intent after
        // killing it, so the null check above covers only unusual starts.
        return START_NOT_STICKY;
    }
}
