/*
 * Holds one sign-in state: whether today is signed, the button fields, and tips with a parallel
 * list of display names at the same indexes. getTipShowList rebuilds the names whenever the two
 * lengths differ, and addTip and removeTip edit both lists together. At most five tips are kept:
 * addTip overwrites the last and parks the displaced tip in mOldTip, and removeTip puts it back
 * once there is room. An empty list gets a placeholder tip with an empty id, which the next addTip
 * clears.
 */
package com.torbedor.iReader.sign;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.tools.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 签到-数据bean类
 */
public class SignData implements Serializable {

    public String userId; //用户id

    public boolean is_signed = false; // 当天是否已签到
    /**
     * 20 * 60 = 1200 is only the starting value; SignManager.parseSignData overwrites it, with 0
     * when the reply has no cacheTime.
     */
    public int cacheTime = 20 * 60; // 缓存时间
    public boolean isDefault;
    public String buttonIconUrl;
    public String buttonText;
    public String buttonUrl;
    public String buttonDesc;
    public List<SignTip> tipList;

    /**
     * Display names aligned with tipList; a tip with an empty name shows the signed or not-signed
     * default text.
     */
    private List<String> tipShowList;
    public String tipListStr;
    public String btnListStr;
    // 当天日期
    public String formatDate;
    public long current_ts;
    private SignTip mOldTip;//当所要添加的tip数量超过5个时，把tipList的最后一个存起来

    public SignData() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    public String toString() {
        return "SignData{" +
                "is_signed=" + is_signed +
                ", userId='" + userId + '\'' +
                ", isDefault=" + isDefault +
                ", buttonIconUrl='" + buttonIconUrl + '\'' +
                ", buttonText='" + buttonText + '\'' +
                ", buttonUrl='" + buttonUrl + '\'' +
                ", tipList=" + tipList +
                ", tipShowList=" + tipShowList +
                ", tipListStr='" + tipListStr + '\'' +
                ", btnListStr='" + btnListStr + '\'' +
                '}';
    }

    /**
     * Lazily creates both lists. An empty tipList gets one placeholder tip with an empty id, its
     * text chosen by is_signed and its url by the free mode. Null tips are skipped in the rebuild,
     * so they keep the lengths unequal and the names are rebuilt on every call.
     */
    public List<String> getTipShowList() {

        if (tipShowList == null) {
            tipShowList = new ArrayList<>();
        }

        if (tipList == null) {
            tipList = new ArrayList<>();
        }

        if (tipShowList.size() != tipList.size() || tipList.size() == 0) {
            if (tipList.size() == 0) {
                tipList.add(new SignTip("", is_signed ? APP.getString(R.string.sign_tip) : APP.getString(R.string.not_sing_tip),
                        FreeControl.getInstance().isCurrentFreeMode() ? URL.URL_FREE_MODE_SIGN_JUMP_DEFAULT : URL.URL_SIGN_JUMP_DEFAULT));
            }
            tipShowList.clear();
            for (SignTip tip : tipList) {
                if (tip != null) {
                    if (StringUtil.isEmpty(tip.name)) {
                        tipShowList.add(is_signed ? APP.getString(R.string.sign_tip) : APP.getString(R.string.not_sing_tip));
                    } else {
                        tipShowList.add(tip.name);
                    }
                }
            }
        }
        return tipShowList;
    }

    public void addTip(SignTip tip, int position) {

        if (position < 0) {
            return;
        }

        if (tipList == null) {
            tipList = new ArrayList<>();
        }

        if (tipShowList == null) {
            tipShowList = new ArrayList<>();
        }


        //如果之前有空安装的tip
        if (tipList.size() > 0) {
            // Any tip with a null or empty id, such as the placeholder, clears both lists, so the
            // placeholder never sits beside real tips.
            boolean needClear = false;
            for (SignTip temp : tipList) {
                if(TextUtils.isEmpty(temp.tipId)){
                    needClear = true;
                }
            }
            if(needClear){
                tipList.clear();
                tipShowList.clear();
            }
        }

        // At most 5 tips are kept. The last slot is overwritten, and the displaced tip is
        // remembered unless it has the same id. getTipShowList first rebuilds tipShowList when
        // its length differs from tipList's.
        if (tipList.size() >= 5) {
            // Example: with tips A to E, adding F gives A, B, C, D, F and stores E in mOldTip;
            // only one displaced tip is held, so a later replacement overwrites it.
            SignTip oldTip = tipList.set(tipList.size() - 1, tip);
            if (oldTip != null && !TextUtils.equals(oldTip.tipId, tip.tipId)) {
                mOldTip = oldTip;//需要保存起来，卸载掉安装的tip，且tipList的数量不满5个时，需要把这个oldtip加入tipList中
            }
            // getTipShowList runs first so the names are aligned before the last one is replaced.
            getTipShowList().set(tipShowList.size() - 1, tip.name);

        } else {
            tipList.add(tip);
            tipShowList.add(tip.name);
        }
    }

    /**
     * Example, after the addTip case: removing F leaves A, B, C, D, so the stored E is appended
     * and mOldTip cleared, giving A to E again.
     */
    public void removeTip(SignTip tip) {


        if (tip == null || tipList == null || tipList.size() == 0) {

            return;
        }

        // Aligns tipShowList with tipList so the index removed below matches in both.
        getTipShowList();

        // 从后往前查找要删除的tip
        int removePos = -1;

        // Scans from the end and removes only the last tip whose id matches.
        for (int i = tipList.size() - 1; i >= 0; i--) {
            SignTip temp = tipList.get(i);
            if (TextUtils.equals(temp.tipId, tip.tipId)) {
                removePos = i;
                tipList.remove(i);
                break;
            }
        }

        if (removePos >= 0 && tipShowList.size() > removePos) {
            tipShowList.remove(removePos);
        }

        //tiplist 空了之后补默认tip
        if (tipList.size() == 0) {
            SignTip defaultTip = new SignTip("", APP.getString(is_signed ? R.string.sign_tip : R.string.not_sing_tip),
                    FreeControl.getInstance().isCurrentFreeMode() ? URL.URL_FREE_MODE_SIGN_JUMP_DEFAULT : URL.URL_SIGN_JUMP_DEFAULT);
            tipList.add(defaultTip);
            tipShowList.add(defaultTip.name);
        } else if (tipList.size() < 5 && mOldTip!= null) {
            //tipList不满5个时，把之前被替换掉的tip补回来
            tipList.add(mOldTip);
            tipShowList.add(mOldTip.name);
            mOldTip = null;
        }
    }

    /**
     * 获取奖励tip（类型1001）
     */
    public SignTip getRewardTip() {
        if (tipList == null || tipList.size() == 0) {
            return null;
        }
        SignTip rewardTip = null;

        for (SignTip tip : tipList) {
            if (tip.type == 1001) {
                rewardTip = tip;
                break;
            }
        }
        return rewardTip;
    }


    /**
     * 删除奖励tip（类型1001）
     */
    public void removeRewardTip() {
        // Removes only the first type-1001 tip, and only from tipList; the next getTipShowList
        // call sees unequal lengths and rebuilds the names.
        if (tipList == null || tipList.size() == 0) {
            return;
        }

        for (int i = 0; i < tipList.size(); i++) {
            SignTip tip = tipList.get(i);
            if (tip.type == 1001) {
                tipList.remove(i);
                break;
            }
        }
    }

    /**
     * Returns -2 both when there are no tips and when none has type 1001.
     */
    public int getRewardTipIndex() {
        int index = -2;
        if (tipList == null || tipList.size() == 0) {
            return index;
        }
        for (int i = 0; i < tipList.size(); i++) {
            SignTip tip = tipList.get(i);
            if (tip.type == 1001) {
                index = i;
                break;
            }
        }
        return index;
    }


    public static class SignTip {

        @JSONField(name = "id")
        public String tipId;
        @JSONField(name = "name")
        public String name;
        @JSONField(name = "url")
        public String url;
        @JSONField(name = "type")
        public int type; //Tip类型，1001是奖励tip
        @JSONField(name = "remainCount")
        public int remainCount; //Tip类型是1001时该字段才是有效的，大于0才保留

        public SignTip(String tipId, String name, String url) {
            this.tipId = tipId;
            this.name = name;
            this.url = url;
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }

        /**
         * Leaves tipId null, which addTip treats like an empty id and clears.
         */
        public SignTip(String name, String url) {
            this.name = name;
            this.url = url;
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }
    }
}
