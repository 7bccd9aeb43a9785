/*
 * Converts between JSON text and Java objects with fastjson, and turns Base64 response text back
 * into plain text. fromJson reports failure by throwing JSONException, while parseObject and
 * parseList log the error and return null. Callers pick a method by how they want failure
 * reported.
 */
package com.torbedor.iReader.tools;

import android.util.Base64;

import com.alibaba.fastjson.JSON;

import org.json.JSONException;

import java.util.List;

/**
 * JSON 与对象互转 (fastjson)
 */
public class JsonUtil {

    public static String toJson(Object object) {
        return JSON.toJSONString(object);
    }

    /**
     * 文本不是该类型的 JSON (空文本、文件不存在时读到的 null 也在内) 时抛出 JSONException,
     * 调用方 (PluginRely.jsonToObject 等) 据此走它们的回退分支
     */
    public static <T> T fromJson(String json, Class<T> clazz) throws JSONException {
        T value;
        try {
            value = JSON.parseObject(json, clazz);
        } catch (Exception e) {
            // Any parser error is rewrapped as an org.json JSONException. String.valueOf turns a
            // null message into the text null.
            throw new JSONException(String.valueOf(e.getMessage()));
        }
        // For null or empty text, fastjson returns null instead of throwing, so this check turns
        // that case into the same exception.
        if (value == null) throw new JSONException("no " + clazz.getSimpleName() + " in: " + json);
        return value;
    }

    public static <T> T parseObject(String json, Class<T> clazz) {
        try {
            return json == null ? null : JSON.parseObject(json, clazz);
        } catch (Exception e) {
            LOG.e(e);
            return null;
        }
    }

    /** A JSON array, or the "body" array of an answer such as {"code":0,"msg":"success","body":[...]} */
    public static <T> List<T> parseList(String json, Class<T> clazz) {
        try {
            // A leading brace marks a wrapper object: only its body array is converted, and a
            // missing body gives null.
            if (json != null && json.trim().startsWith("{")) {
                com.alibaba.fastjson.JSONArray body = JSON.parseObject(json).getJSONArray("body");
                return body == null ? null : body.toJavaList(clazz);
            }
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
        // Text that starts with a brace or bracket is treated as JSON and returned trimmed.
        if (trimmed.startsWith("{") || trimmed.startsWith("[")) return trimmed;
        try {
            return new String(Base64.decode(trimmed, Base64.DEFAULT), "UTF-8");
        } catch (Exception e) {
            // If decoding fails, the original untrimmed text comes back.
            return text;
        }
    }
}
