/*
 * A cloud list item identified by an integer id and carrying a name, cover, author, player and
 * flags. The CloudItem getters are derived from id and name and marked serialize=false, so
 * fastjson skips them. The pinyin forms of the name are computed on first use and cached. Equality
 * and hash rest on id alone.
 */
package com.torbedor.iReader.cloud3.vo;

import com.alibaba.fastjson.annotation.JSONField;
import com.android.internal.util.Predicate;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.bookshelf.search.SearchLocalBookUtil;

import java.io.Serializable;

public class EvtaRen extends CloudItem implements Serializable {

    public String cover;
    public String name;
    public int id;
    public String player;
    public String author;
    public int type;
    public int flagAsset;
    public int flagDel;
    public long downloadTime;
    private String pinYInAll;
    public String pinYin;

    public EvtaRen() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @JSONField(serialize = false)
    @Override
    public String getBookId() {
        return String.valueOf(id);
    }

    @JSONField(serialize = false)
    @Override
    public String getBookName() {
        return name;
    }

    @JSONField(serialize = false)
    @Override
    public String getPinYin() {
        // A null or empty pinyin is recomputed from the name on each call until a non-empty result
        // is stored.
        if (pinYin == null || pinYin.equals("")) {
            pinYin = core.getPinYinStr(getBookName());
        }
        return pinYin;
    }

    @JSONField(serialize = false)
    public String getPinYinALL() {
        // Lookup failures are swallowed, so the result can stay null.
        try {
            if (pinYInAll == null || pinYInAll.equals("")) {
                pinYInAll = SearchLocalBookUtil.getPinYin(getBookName());
            }
        } catch (Exception e) {

        }
        return pinYInAll;
    }

    public void setPinYinAll(String pinYInAll) {
        this.pinYInAll = pinYInAll;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EvtaRen album = (EvtaRen) o;

        return id == album.id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
