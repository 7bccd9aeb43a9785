/*
 * Single-method interface; building the object may throw JSONException to the caller.
 */
package com.torbedor.iReader.idea.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Something that writes itself as a JSON object, e.g. for an upload.
 */
public interface JsonConvertible {
    JSONObject getJSONObject() throws JSONException;
}
