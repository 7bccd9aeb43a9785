/*
 * Serializable holder that fastjson maps from the same four int flag keys as SVip, plus a nested
 * SVip read from the svip key.
 */
package com.torbedor.iReader.ui.fetcher;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class VipBean implements Serializable {

    @JSONField(name = "isComicBook")
    public int isComicBook;
    @JSONField(name = "isVipBook")
    public int isVipBook;
    @JSONField(name = "isVipUser")
    public int isVipUser;
    @JSONField(name = "vBuy")
    public int vBuy;
    @JSONField(name = "svip")
    public SVip svip;
}
