/*
 * Bookshelf entry mapped with fastjson: only type and title (under the key "name") are written
 * out, while sortOrder, pinyin, localFlag and progress are kept for runtime use only.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.torbedor.iReader.bookshelf.search.SearchLocalBookUtil;

//我的书架条目
public class ShelfItemBean {
    @JSONField(name = "type")
    public int type;//书籍类型
    @JSONField(name = "name")
    public String title;//书籍名称

    /**
     * serialize = false keeps these fields out of JSON output.
     */
    @JSONField(serialize = false)
    public int sortOrder;
    @JSONField(serialize = false)
    public String pinyin;
    @JSONField(serialize = false)
    public int localFlag;
    @JSONField(serialize = false)
    public int progress = 0;

    // Lazily computes and caches the pinyin of the title
    public String getPinyin() {
        // An empty result is not cached as a value, so it is recomputed on every call.
        if (TextUtils.isEmpty(pinyin)) {
            pinyin = SearchLocalBookUtil.getPinYin(title);
        }
        return pinyin;
    }
}
