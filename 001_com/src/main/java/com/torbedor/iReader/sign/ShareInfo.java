/*
 * Serializable pairing of an action string with a ShareData payload, both public and null until
 * assigned.
 */
package com.torbedor.iReader.sign;

import com.android.internal.util.Predicate;

import java.io.Serializable;

public class ShareInfo implements Serializable {
    public String Action;
    public ShareData Data;

    public ShareInfo() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }
}
