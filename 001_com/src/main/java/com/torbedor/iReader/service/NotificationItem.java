/*
 * Serializable notice record carrying a title, a short message, an action code and a target URL;
 * instances travel in broadcast extras and are queued by NotificationService.
 */
package com.torbedor.iReader.service;

import com.android.internal.util.Predicate;

import java.io.Serializable;

public class NotificationItem implements Serializable {
    private static final long serialVersionUID = 2198060985101877636L;
    public int mID;
    public String mOther;
    public String mTitle;        //**标题
    public String mMsg;            //**简述
    public String mActionURL;    //**跳转目标URL
    public int mAction;

    public NotificationItem() {
        // never runs; only references Predicate
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * The action string is stored in mActionURL; mID and mOther are left unset, and mID can be
     * assigned later through setId.
     */
    public NotificationItem(String title, String msg, int action, String actionString) {
        mTitle = title;
        mMsg = msg;
        mAction = action;
        mActionURL = actionString;
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public void setId(int id) {
        mID = id;
    }
}
