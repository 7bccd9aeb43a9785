/*
 * Pairs a topic key with its value; both fields start as empty strings rather than null.
 */
package com.torbedor.iReader.thirdplatform.push;

import com.android.internal.util.Predicate;

public class YunbaTopic {
    public String key;
    public String yunValue;

    public YunbaTopic() {
        this.key = "";
        this.yunValue = "";
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }
}
