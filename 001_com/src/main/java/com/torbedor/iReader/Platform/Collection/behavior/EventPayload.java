/*
 * Holds one behavior event's category, page id, sequence number and time, and serialises them,
 * together with a resource name and the current account's user name, into a compact JSON string.
 */
package com.torbedor.iReader.Platform.Collection.behavior;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.account.Account;
import com.torbedor.net.NetConfig;

import org.json.JSONObject;

public class EventPayload {
    protected String category;
    protected String pageId;
    protected int sequence;
    protected long timestamp;

    public EventPayload(String category, String pageId) {
        this.category = category;
        this.pageId = pageId;
        // The time is fixed when the object is built and shifted by NetConfig.serverTimeOffset. Later
        // buildJson calls reuse it.
        timestamp = System.currentTimeMillis() + NetConfig.serverTimeOffset;
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * Writes single-letter keys: s for resource, sn for sequence, a for category, p for page id
     * and d for the construction-time timestamp. u holds the user name read at call time. sequence
     * stays 0 unless something assigns it, and any exception yields an empty string instead of
     * propagating.
     */
    public String buildJson(String resource) {
        try {
            JSONObject event = new JSONObject();
            event.put("s", resource);
            event.put("sn", sequence);
            event.put("a", category);
            event.put("p", pageId);
            event.put("d", timestamp);
            event.put("u", Account.getInstance().getUserName());
            return event.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
