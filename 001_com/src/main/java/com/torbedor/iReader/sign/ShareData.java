/*
 * Serializable holder of share parameters as public string fields; ShareInfo carries one as its
 * payload alongside an action string.
 */
package com.torbedor.iReader.sign;

import com.android.internal.util.Predicate;

import java.io.Serializable;

public class ShareData implements Serializable {
    public String type;
    public String shareType;
    public String pos;
    public String title;
    public String summary;
    public String picUrl;
    public String url;

    public ShareData() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }
}
