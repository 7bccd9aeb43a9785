/*
 * Represents one placement of an ad: the position it serves, its decision settings, its action and
 * its schedule. AdConfig picks slots through isEligible, AdSelector reads the decision and the
 * schedule, and compareTo orders slots by decision priority.
 */
package ads;

import ad.util.DeviceUtils;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class AdSlot2 implements Comparable {
    private AdSlot2() {
    }

    static final String KEY_DECISION = "decision";
    static final String KEY_ACTION = "action";
    static final String KEY_SCHEDULE = "schedul";
    static final String KEY_POS_ID = "pos_id";

    private AdAction action;
    private Decision decision;
    private AdSchedule schedule;
    private int posId;

    /**
     * posId is stored as an int, so the string is its decimal form without leading zeros.
     */
    public String getPosId() {
        return String.valueOf(posId);
    }

    public Decision getDecision() {
        return decision;
    }

    public AdAction getAction() {
        return action;
    }

    public AdSchedule getSchedule() {
        return schedule;
    }

    /**
     * pos_id, action, the schedule key and decision are all required; the slot is rejected when
     * the schedule or decision parses to null, but the parsed action is stored without a check.
     */
    static AdSlot2 parse(JSONObject json) {
        if(json == null) {
            return null;
        }

        try {
            int posId = json.getInt(KEY_POS_ID);
            JSONObject action = json.getJSONObject(KEY_ACTION);
            JSONObject schedule = json.getJSONObject(KEY_SCHEDULE);
            JSONObject decision = json.getJSONObject(KEY_DECISION);
            AdSchedule ads = AdSchedule.parse(schedule);
            Decision d = Decision.parse(decision);
            AdAction a = AdAction.parse(action);
            if(ads == null || d == null) {
                return null;
            }
            AdSlot2 p = new AdSlot2();
            p.posId = posId;
            p.decision = d;
            p.action = a;
            p.schedule = ads;
            return p;
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Eligible only when a decision exists, the current time falls in one of the daily windows,
     * and it also falls in one of the lifecycle ranges.
     */
    public boolean isEligible() {
        if (decision == null) {
            return false;
        }
        if(!isScheduleActive()) {
            return false;
        }

        List<DateRange> lifecycles = schedule.getLifecycles();
        for (DateRange l: lifecycles) {
            if(l == null) {
                continue;
            }
            if (l.isInRange()) {
                return true;
            }
        }
        return false;
    }

    public boolean isScheduleActive() {
        List<TimeWindow> daily = schedule.getTimeWindows();
        if(daily.size() == 0) {
            return true;
        }

        Date curDate = new Date(DeviceUtils.getCurrentTimeMillis());
        for (TimeWindow t: daily) {
            if(t.contains(curDate)) {
                return true;
            }
        }
        return false;
    }

    public boolean isDecisionAvailable() {
        return decision.isCountLimited();
    }

    @Override
    public int compareTo(Object another) {
        AdSlot2 other = (AdSlot2)another;
        return comparePriority(other);
    }

    /**
     * Returns 0 for the same object and otherwise the priority difference, so a lower priority
     * sorts first.
     */
    public int comparePriority(AdSlot2 other) {
        return equals(other) ? 0 : decision.getPriority() - other.decision.getPriority();
    }
}
