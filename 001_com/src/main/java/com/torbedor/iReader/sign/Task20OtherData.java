/*
 * Serializable holder for extra task data; fastjson maps listenBookId by its annotated name and
 * the other fields by their own names.
 */
package com.torbedor.iReader.sign;

import com.alibaba.fastjson.annotation.JSONField;
import com.android.internal.util.Predicate;

import java.io.Serializable;

public class Task20OtherData implements Serializable {

    @JSONField(name = "listenBookId")
    public int listenBookId;

    public String id;
    public String category;
    public String des;
    public String encStr;
    public String author;

    public Task20OtherData() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }
}
