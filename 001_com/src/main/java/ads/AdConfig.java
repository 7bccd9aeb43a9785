/*
 * Models one ad entry from a server response: an id, platform settings, a creative resource and
 * the placement slots it may fill. AdSelector hands each JSON object to parse, which returns null
 * unless every required part is present. It later calls selectSlot with a position id to find a
 * slot that can be shown now, which checks the platform and resource first and then scans slots in
 * their parsed order.
 */
package ads;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdConfig {

    static final String KEY_ADID = "adid";
    static final String KEY_PLATFORM = "platform";
    static final String KEY_PLACEMENT = "placement";
    static final String KEY_RESOURCE = "resource";

    private String adId;
    private PlatformInfo platform;
    private AdResource resource;
    private List<AdSlot2> slots = new ArrayList<AdSlot2>();

    private AdConfig() {
    }

    public String getAdId() {
        return adId;
    }

    public AdResource getResource() {
        return resource;
    }

    public PlatformInfo getPlatform() {
        return platform;
    }

    public List<AdSlot2> getSlots() {
        return slots;
    }

    /**
     * Returns null when any of adid, placement, platform or resource is missing or has the wrong
     * type, when the platform or resource parses to null, or when the placement array is empty.
     * Slots that fail to parse are dropped, so a config with zero usable slots is still returned.
     */
    static AdConfig parse(JSONObject json) {
        if (json == null) {
            return null;
        }
        String adId;
        JSONArray placements;
        PlatformInfo platform;
        AdResource resource;
        try {
            adId = json.getString(KEY_ADID);
            placements = json.getJSONArray(KEY_PLACEMENT);
            JSONObject p = json.getJSONObject(KEY_PLATFORM);
            JSONArray r = json.getJSONArray(KEY_RESOURCE);
            platform = PlatformInfo.parse(p);
            resource = AdResource.parse(r);
            if (platform == null || resource == null) {
                return null;
            }
            if (placements == null || placements.length() <= 0) {
                return null;
            }
        } catch (Throwable e) {
            return null;
        }
        AdConfig info = new AdConfig();

        // An exception in this block keeps the slots added so far and still returns the config.
        try {
            info.adId = adId;
            info.platform = platform;
            info.resource = resource;

            for (int i = 0; i < placements.length(); i++) {
                AdSlot2 placement = AdSlot2.parse(placements.getJSONObject(i));
                if (placement != null) {
                    info.slots.add(placement);
                }
            }
        } catch (Throwable e) {
        }
        return info;
    }

    /**
     * posId is compared with the slot's decimal string form, so "7" matches pos_id 7 but "07" does
     * not.
     */
    public AdSlot2 selectSlot(String posId) {
        if (TextUtils.isEmpty(posId)) {
            return null;
        }
        if (platform == null) {
            return null;
        }
        if (!platform.isSupportedAccessType()) {
            return null;
        }
        if (resource != null && !resource.isValid()) {
            return null;
        }
        // The first slot in list order that matches wins, and later matches are never considered.
        for (int i = 0; i < slots.size(); i++) {
            AdSlot2 slot = slots.get(i);
            if (slot == null) {
                continue;
            }
            // A limited show time also requires the slot's action to support it
            if (posId.equals(slot.getPosId()) && slot.isEligible()
                    && (platform.isUnlimited() || slot.getAction().supportsShowTime())) {
                return slot;
            }
        }
        return null;
    }

    public boolean isValid() {
        return platform != null && platform.isSupportedAccessType()
                && resource != null && !resource.isValid();
    }
}
