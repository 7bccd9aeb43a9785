/*
 * Subclasses build the JSON body, and toLogLine turns it into the text written to the log.
 * EventQueue sets sn before the event is written.
 */
package com.torbedor.iReader.Platform.Collection.behavior.repair;

import org.json.JSONObject;

/** One event queued by EventQueue: its type, its number in the session, and its log line. */
public abstract class BaseEvent {

    protected String type;
    /** Number in the session, set by EventQueue (0 for the session event itself). */
    int sn;

    public BaseEvent(String type) {
        this.type = type;
    }

    /**
     * May return null; toLogLine then yields an empty line instead of the text "null".
     */
    abstract JSONObject buildJson();

    /** The line EventQueue writes to the log file. */
    String toLogLine() {
        JSONObject json = buildJson();
        return json == null ? "" : json.toString();
    }
}
