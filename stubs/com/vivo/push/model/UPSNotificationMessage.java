/*
 * Stand-in for the vivo push SDK's notification message (com.vivo.push.model.UPSNotificationMessage),
 * an outside SDK that no registry serves: a clicked notification's extra parameters.
 */
package com.vivo.push.model;

import java.util.HashMap;
import java.util.Map;

public class UPSNotificationMessage {
    private Map<String, String> params = new HashMap<>();

    public Map<String, String> getParams() {
        return params;
    }
}
