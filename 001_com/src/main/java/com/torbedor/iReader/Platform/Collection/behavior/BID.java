/*
 * Two enums whose values are used in behaviour events.
 */
package com.torbedor.iReader.Platform.Collection.behavior;

/** Names used in behaviour events. */
public class BID {

    /** Why read-aloud (TTS) stopped; notRecord: a stop that is not reported. */
    public enum TTSStopBy {
        notRecord, reachEnd, fee, timeout, statusbar, menu, dlg, back, audioFoucs
    }

    /** Where a menu was opened; the ordinal is sent as the event's "pos". */
    public enum MenuPosition {
        /**
         * Because the ordinal is sent, new positions belong after this one, so that existing
         * positions keep their numbers.
         */
        bookview_top_menu
    }
}
