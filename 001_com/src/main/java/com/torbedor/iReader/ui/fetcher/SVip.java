/*
 * Serializable holder of four int flags that fastjson maps from keys of the same names; VipBean
 * nests one under its svip key.
 */
package com.torbedor.iReader.ui.fetcher;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class SVip implements Serializable {

    @JSONField(name = "isComicBook")
    public int isComicBook;
    @JSONField(name = "isVipBook")
    public int isVipBook;
    @JSONField(name = "isVipUser")
    public int isVipUser;
    @JSONField(name = "vBuy")
    public int vBuy;
}
