/*
 * Seeds the ad manager's preferences with four tasks and their stored next times, runs the task
 * trigger, and starts the AdService it asks for. Fired tasks are read back as broadcasts whose
 * action begins with "t.", sorted so firing order does not matter. A second start command must
 * fire nothing new, and the stored times are checked afterwards.
 */
package com.torbedor.iReader.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The ad service's task trigger fires each registered task whose time has come and books its next time. */
@RunWith(RobolectricTestRunner.class)
public class AdServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void dueTasksFireOnceAndNewOnesWaitAtLeastAnHour() throws Exception {
        long now = System.currentTimeMillis();
        SharedPreferences sp = app.getSharedPreferences(AdManager.SHAREPREFERENCES_NAME, 0);
        // t.due is past its time, t.wait is 30 minutes off, t.back is 5 hours off with a 60-minute
        // interval, t.new has no stored time, and t.gone has a time but no task.
        sp.edit().putString("ScheduleTaskInfo", "{\"tasks\":[" + task("t.due", 60) + "," + task("t.wait", 120) + ","
                + task("t.new", 30) + "," + task("t.back", 60) + "]}")
                .putString("ScheduleTaskTime", "{\"times\":[" + time("t.due", now - 1000) + "," + time("t.wait", now + 1800000)
                        + "," + time("t.back", now + 5 * 3600000L) + "," + time("t.gone", now - 1000) + "]}")
                .commit();

        AdManager.taskTrigger(app);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(AdService.class.getName(), start.getComponent().getClassName());
        AdService service = Robolectric.buildService(AdService.class, start).create().startCommand(0, 1).get();
        // Only t.due and t.back fire, t.back though its time lies 5 hours ahead; t.wait, t.new and
        // t.gone do not.
        assertEquals(java.util.Arrays.asList("t.back", "t.due"), fired());

        // A second command, start id 2, must fire nothing again, since the fired tasks were booked
        // new times.
        service.onStartCommand(start, 0, 2);
        assertEquals(2, fired().size());

        JSONArray times = new JSONObject(sp.getString("ScheduleTaskTime", "")).getJSONArray("times");
        // Four entries for four tasks; where t.new's entry is found, its time must be at least an
        // hour (3600000 ms) from now.
        assertEquals(4, times.length());
        for (int i = 0; i < times.length(); i++) {
            JSONObject t = times.getJSONObject(i);
            if (t.getString("name").equals("t.new")) {
                assertTrue(t.getLong("timestamp") >= now + 3600000L);
            }
        }
    }

    /**
     * Collects the "t." actions from every broadcast the app has sent so far, sorted.
     */
    private List<String> fired() {
        List<String> out = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (i.getAction() != null && i.getAction().startsWith("t.")) {
                out.add(i.getAction());
            }
        }
        java.util.Collections.sort(out);
        return out;
    }

    /**
     * Built by concatenation with no escaping, so names must not contain quotes.
     */
    private static String task(String name, int minutes) {
        return "{\"name\":\"" + name + "\",\"interval\":" + minutes + "}";
    }

    private static String time(String name, long at) {
        return "{\"name\":\"" + name + "\",\"timestamp\":" + at + "}";
    }
}
