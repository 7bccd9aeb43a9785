/*
 * Holds one calendar card with its text, date parts, optional book and share info.
 */
package com.torbedor.iReader.sign;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.tools.StringUtil;

import java.io.Serializable;

import org.json.JSONObject;

public class CalendarBean implements Serializable {
    
    public String image;
    public String title;
    public String desc;
    public String textColor;
    public String yearMonth;
    public String day;
    public String calendar;
    public String type;
    public ShareInfo shareData;
    public Book book;
    
    public boolean isLoadError;

    /**
     * Reads "body" as a JSON string, and lets fastjson map its "data" onto this class only when
     * "code" is 0 and data is non-empty. A missing body, or any other parse failure, returns null.
     */
    public static CalendarBean parseCalendarBean(String json){
        try {
            JSONObject jsonObject = new JSONObject(json);
            int code = jsonObject.optInt("code");
            JSONObject body = new JSONObject(jsonObject.optString("body"));
            if (code == 0) {
                String data = body.optString("data");
                if (!StringUtil.isEmpty(data)) {
                    return JSON.parseObject(data, CalendarBean.class);
                }
            } 
        } catch (Exception e) {}
        return null;
    }
}
