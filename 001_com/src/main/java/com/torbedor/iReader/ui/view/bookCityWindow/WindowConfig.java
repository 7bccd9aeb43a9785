/*
 * Holds one window's settings as plain public fields, which parse fills from json. The field
 * initializers are the values kept when the json leaves a key out.
 */
package com.torbedor.iReader.ui.view.bookCityWindow;

import com.torbedor.iReader.tools.LOG;

import org.json.JSONObject;

/**
 * A floating window as a page or the server describes it in json: what it shows (url or html), its
 * title, its height in thirds of the screen (size, 3 = whole screen) and how its mask behaves.
 */
public class WindowConfig {
    public String url = "";
    public String html = "";
    public String title = "";
    public int size = 2;
    public boolean isClose = true;
    public boolean mask = true;
    public boolean maskClose;
    public boolean maskTransparent;

    /**
     * Each key is read with the current field as its fallback, so absent keys keep what the object
     * already held, and a second json can be laid over the first. A string that is not a json
     * object throws in the JSONObject constructor before any field is touched, so nothing changes
     * and the error is only logged.
     */
    public void parse(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            url = obj.optString("url", url);
            html = obj.optString("html", html);
            title = obj.optString("title", title);
            size = obj.optInt("size", size);
            isClose = obj.optBoolean("isClose", isClose);
            mask = obj.optBoolean("mask", mask);
            maskClose = obj.optBoolean("maskClose", maskClose);
            maskTransparent = obj.optBoolean("maskTransparent", maskTransparent);
        } catch (Exception e) {
            LOG.e(e);
        }
    }
}
