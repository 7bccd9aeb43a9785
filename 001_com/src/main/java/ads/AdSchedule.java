/*
 * Parses the timing rules of an ad slot: lifecycle date ranges, daily time windows and a daily
 * show limit. AdSlot2 checks the windows and ranges to decide eligibility, and AdSelector compares
 * getDayTimes with the show count kept by ShowCounter.
 */
package ads;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdSchedule {

    static final String KEY_DAILY = "daily";
    static final String KEY_LIFECYCLE = "lifecycle";
    static final String KEY_DAYTIMES = "daytimes";
    private List<TimeWindow> timeWindows = new ArrayList<TimeWindow>();
    private List<DateRange> lifecycles = new ArrayList<DateRange>();
    private int dayTimes;

    private AdSchedule() {
    }

    /**
     * The lifecycle, daily and daytimes keys are all required, and a missing one, or an array
     * entry that is not an object, makes the whole schedule null. Entries that parse to null are
     * skipped, but if either list ends up empty the schedule is rejected, so a returned schedule
     * always has at least one range and one window.
     */
    static AdSchedule parse(JSONObject json) {
        if (json == null) {
            return null;
        }

        AdSchedule schedule = new AdSchedule();
        try {
            JSONArray lc = json.getJSONArray(KEY_LIFECYCLE);
            JSONArray daily = json.getJSONArray(KEY_DAILY);
            List<DateRange> lifecycles = new ArrayList<DateRange>();
            for (int i = 0; i < lc.length(); i++) {
                JSONObject l = lc.getJSONObject(i);
                if (l == null) {
                    continue;
                }
                DateRange aLc = DateRange.parse(l);
                if (aLc != null) {
                    lifecycles.add(aLc);
                }
            }

            List<TimeWindow> dailyList = new ArrayList<TimeWindow>();
            for (int i = 0; i < daily.length(); i++) {
                JSONObject d = daily.getJSONObject(i);
                if (d == null) {
                    continue;
                }
                TimeWindow rd = TimeWindow.parse(d);
                if (rd != null) {
                    dailyList.add(rd);
                }
            }

            if (lifecycles.isEmpty() || dailyList.isEmpty()) {
                return null;
            }

            schedule.timeWindows = dailyList;
            schedule.lifecycles = lifecycles;
            // AdSelector treats a dayTimes of 0 as no daily limit.
            schedule.dayTimes = json.getInt(KEY_DAYTIMES);
            return schedule;
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }

    public List<TimeWindow> getTimeWindows() {
        return timeWindows;
    }

    public List<DateRange> getLifecycles() {
        return lifecycles;
    }

    public int getDayTimes() {
        return dayTimes;
    }
}
