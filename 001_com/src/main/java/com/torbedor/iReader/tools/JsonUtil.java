package com.torbedor.iReader.tools;

import android.util.Base64;

import com.alibaba.fastjson.JSON;

import java.util.List;

/**
 * JSON 与对象互转 (fastjson)
 */
public class JsonUtil {

    public static String toJson(Object object) {
        return JSON.toJSONString(object);
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        try {
            return json == null ? null : JSON.parseObject(json, clazz);
        } catch (Exception e) {
            LOG.e(e);
            return null;
        }
    }

    public static <T> T parseObject(String json, Class<T> clazz) {
        return fromJson(json, clazz);
    }

    public static <T> List<T> parseList(String json, Class<T> clazz) {
        try {
            return json == null ? null : JSON.parseArray(json, clazz);
        } catch (Exception e) {
            LOG.e(e);
            return null;
        }
    }

    public static <T> List<T> fromJsonArray(String json, Class<T> clazz) {
        return parseList(json, clazz);
    }

    /** 响应文本: 是 JSON 时原样返回, 否则按 Base64 解成 UTF-8 文本 */
    public static String decode(String text) {
        if (text == null) return null;
        String trimmed = text.trim();
        if (trimmed.startsWith("{") || trimmed.startsWith("[")) return trimmed;
        try {
            return new String(Base64.decode(trimmed, Base64.DEFAULT), "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }
}
