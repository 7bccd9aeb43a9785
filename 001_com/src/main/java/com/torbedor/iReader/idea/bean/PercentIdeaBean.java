/*
 * Local idea placed by a percent value plus chapter data, convertible to and from a flat
 * JSONObject. getJSONObject and parsreJSON share the same keys, so one reads back what the other
 * writes. Fields outside those keys, such as id, bookId and floor, are lost.
 */
package com.torbedor.iReader.idea.bean;

import com.android.internal.util.Predicate;

import org.json.JSONObject;

/**
 * 按照百分比进行的标注
 *
 */
public class PercentIdeaBean extends LocalIdeaBean {


    public double percent;

    public int chapterId;

    public String chapterName;

    public int noteType;

    public PercentIdeaBean() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * @return JSON 转换后的对象
     */
    @Override
    public JSONObject getJSONObject() {
        JSONObject object = new JSONObject();
        try {
            object.put("remark", remark);
            object.put("positionstart", positionS);
            object.put("positionend", positionE);
            object.put("summary", summary);
            object.put("chaptername", chapterName);
            object.put("uniquecheck", unique);
            object.put("marktime", style);
            object.put("chapterId", chapterId);
            object.put("scale", percent);
            object.put("notesType", noteType);
        } catch (Exception e) {
            // Any put failure, such as a NaN or infinite percent rejected by JSONObject, makes the
            // method return null instead of a partial object.
            object = null;
        }
        return object;
    }

    public static PercentIdeaBean parsreJSON(JSONObject object) throws Exception {

        PercentIdeaBean bean = new PercentIdeaBean();
        bean.remark = object.optString("remark");
        bean.summary = object.optString("summary");
        bean.chapterName = object.optString("chaptername");
        bean.unique = object.optString("uniquecheck");
        bean.style = object.optLong("marktime");
        bean.chapterId = object.optInt("chapterId");
        // Unlike the opt reads, a missing scale key or non-numeric text throws here. The value
        // also passes through float, so 0.1 comes back as about 0.10000000149.
        bean.percent = Float.parseFloat(object.getString("scale"));
        bean.noteType = object.optInt("notesType");
        bean.positionS = object.optString("positionstart");
        bean.positionE = object.optString("positionend");
        return bean;
    }


    @Override
    public double getGroupId() {
        // Scales the fraction to a percent; for example, 0.25 gives 25.0.
        return percent * 100;
    }

    @Override
    public int getUIType() {
        return 3;
    }


    @Override
    public boolean isPercent() {
        return true;
    }

    @Override
    public int getChapterId() {
        return chapterId;
    }

    @Override
    public boolean isPrivate() {
        // Only a noteType of 1 counts as private; 0 or any other value is public.
        return noteType == 1;
    }

    @Override
    public int getIdeaType() {
        return 3;
    }


}
