/*
 * Sends the preference page's show and skip events through BEvent, each with a one-entry map that
 * carries the entry position under "pos".
 */
package com.vellelor.iReader.ui.activity.SelectBook.preference;

import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;

/**
 * 偏好页的统计: 展示与跳过, pos 为进入位置
 */
public class PrefTracker {

    public static void trackShow(String pos) {
        track("loading_preference_show", pos);
    }

    public static void trackSkip(String pos) {
        track("loading_preference_skip", pos);
    }

    private static void track(String eventId, String pos) {
        ArrayMap<String, String> param = new ArrayMap<String, String>();
        param.put("pos", pos);
        BEvent.event(eventId, param);
    }
}
