/*
 * Holds a dynamically loaded charging template parsed by fastjson: balance and price as strings,
 * an array of FeeButton actions, and one FeeButton for an ad.
 */
package com.torbedor.iReader.core.serializedEpub.bean;

import com.alibaba.fastjson.annotation.JSONField;

/***
 * 动态加载计费
 */
public class FeePreInfo {
    @JSONField(name = "amount")
    public String mAmount;               // 用户馀额
    @JSONField(name = "price")
    public String mPrice;                 // 当前章购买价格
    @JSONField(name = "button")
    public FeeButton[] mFeeButtons;    // 动作按钮事件
    @JSONField(name = "adInfo")
    public FeeButton mAdInfo;          // 广告按钮
    public boolean mAutoBuySwitch = true;        //自动购买开关状态
}
