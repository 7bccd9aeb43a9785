/*
 * Serializable data holder for one global popup: image and jump targets, tracking URLs, an active
 * time window and a show-frequency type, with several fields mapped by fastjson names. It also
 * records, per string key, whether the popup has been exposed.
 */
package com.torbedor.iReader.globalDialog.bean;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.HashMap;

public class GlobalDialogBean implements Serializable {

    /**
     * Only internetType has an initializer, so it defaults to 1 when the data leaves it out, while
     * id defaults to 0.
     */
    public int id, internetType = 1;
    public String picUrl,jumpUrl,pageLocation,clickUrl,miaozhenClickUrl,miaozhenExposeUrl,actId, deepLink;
    @JSONField(name = "reportUrl")
    public String reportUrl;

    @JSONField(name = "startTime")
    public long startTime;
    @JSONField(name = "endTime")
    public long endTime;
    public int showType; //类型：1 - 每天弹一次; 2 - 每人弹一次

    public static final int SHOW_TYPE_PER_DAY = 1 ;
    public static final int SHOW_TYPE_PER_PERSON = 2 ;

    /**
     * In-memory exposure record; a key never marked reads as not exposed, and nothing here ever
     * clears a key once set.
     */
    private HashMap<String, Boolean> exposeFragment = new HashMap<>();

    public boolean isExposed(String key){
        Boolean itemMap = exposeFragment.get(key);
        if(itemMap == null){
            return false;
        }
        return itemMap;
    }

    public void setExposed(String key){
        exposeFragment.put(key, true);
    }


}
