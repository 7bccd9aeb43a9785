package ads;

import org.json.JSONObject;

/** How a slot competes with others: priority, weight and whether its daily show count is limited. */
public class Decision {
    static final String KEY_PRIORITY = "priority";
    static final String KEY_WEIGHT = "weight";
    static final String KEY_LIMIT = "limit";
    private int priority;
    private int weight;
    private boolean countLimited;

    private Decision() {
    }

    static Decision parse(JSONObject json) {
        if (json == null) {
            return null;
        }
        Decision d = new Decision();
        d.priority = json.optInt(KEY_PRIORITY);
        d.weight = json.optInt(KEY_WEIGHT);
        d.countLimited = json.optInt(KEY_LIMIT) != 0;
        return d;
    }

    public int getPriority() {
        return priority;
    }

    public int getWeight() {
        return weight;
    }

    public boolean isCountLimited() {
        return countLimited;
    }
}
