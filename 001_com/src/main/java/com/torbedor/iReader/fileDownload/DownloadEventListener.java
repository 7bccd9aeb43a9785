/*
 * Single callback; the listener reads the fields by name from the JSON object.
 */
package com.torbedor.iReader.fileDownload;

import org.json.JSONObject;

/**
 * Told of book download broadcasts as JSON: "status" and, for progress, "data".
 */
public interface DownloadEventListener {
    void onEvent(JSONObject event);
}
