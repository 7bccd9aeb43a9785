/*
 * Holds one plugin's description, parsed from a JSON string into public fields and written back to
 * JSON by toString. The constructor turns missing string keys into empty strings and keeps only
 * non-empty package names and non-null file entries. It accepts the entry map either as a JSON
 * object or as an array of key/value pairs. getEnterClassName resolves an entry key against that
 * map, with mainClass as the fallback, and getVersion reads the version string as a number.
 * PluginManager2 builds these from the plugin list file and filters them on getPackageNames.
 */
package com.torbedor.iReader.hotfix;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Plug_Manifest implements Serializable {

    /**
     * JSON keys shared by the constructor and toString, so changing one changes both the accepted
     * input and the written output.
     */
    public static final String PLUG_NAME = "name";
    public static final String PLUG_CFG_NAME = "cfgName";
    public static final String PLUG_MIN_VERSION = "minVersion";
    public static final String PLUG_MAX_VERSION = "maxVersion";
    public static final String PLUG_VERSION = "version";
    public static final String PLUG_MAINCLASS = "mainClass";
    public static final String PLUG_OTHER_INFO = "otherInfo";
    public static final String PLUG_PACKAGE_NAMES = "packageNames";
    public static final String PLUG_FILE_LIST = "fileList";
    public static final String PLUG_FILE_NAME = "fileName";
    public static final String PLUG_FILE_MD5 = "fileMD5";
    public static final String PLUG_ENTER_LIST = "enterlist";
    public static final String PLUG_DEPENDENCIES = "dependencies";

    public String name = "";
    public String cfgName = "";
    public String minVersion = "";
    public String maxVersion = "";
    public String version = "";//1.2；1.3
    public String mainClass = "";
    public String otherInfo = "";
    public ArrayList<String> packageNames = new ArrayList<String>();
    public ArrayList<FileInfo> fileList = new ArrayList<FileInfo>();
    public HashMap<String, Double> mDependencies = null;
    /**
     * Stays null when the JSON has no usable enterlist; getEnterClassName relies on that null to
     * fall back to mainClass.
     */
    public ArrayMap<String, String> mEnterList;

    /**
     * Leaves every field at its default: empty strings, empty lists and null maps.
     */
    public Plug_Manifest() {
    }

    /**
     * Only JSONException is caught, so malformed input leaves the fields that were parsed before
     * the error and defaults for the rest.
     */
    public Plug_Manifest(final String metaData) {
        try {
            JSONObject dataJson = JSON.parseObject(metaData);
            this.name = dataJson.getString(PLUG_NAME);
            // getString returns null for an absent key; each such field is reset to "" so callers
            // can use it without null checks.
            this.name = this.name == null ? "" : this.name;
            this.cfgName = dataJson.getString(PLUG_CFG_NAME);
            this.cfgName = this.cfgName == null ? "" : this.cfgName;
            this.minVersion = dataJson.getString(PLUG_MIN_VERSION);
            this.minVersion = this.minVersion == null ? "" : this.minVersion;
            this.maxVersion = dataJson.getString(PLUG_MAX_VERSION);
            this.maxVersion = this.maxVersion == null ? "" : this.maxVersion;
            this.version = dataJson.getString(PLUG_VERSION);
            this.version = this.version == null ? "" : this.version;
            this.mainClass = dataJson.getString(PLUG_MAINCLASS);
            this.mainClass = this.mainClass == null ? "" : this.mainClass;
            this.otherInfo = dataJson.getString(PLUG_OTHER_INFO);
            this.otherInfo = this.otherInfo == null ? "" : this.otherInfo;
            JSONArray jsonArray = null;
            // A packageNames value of any other type, such as a plain string, is ignored rather
            // than failing the parse.
            Object temp = dataJson.get(PLUG_PACKAGE_NAMES);
            if (temp instanceof JSONArray) {
                jsonArray = (JSONArray) temp;
            }
            if (jsonArray != null) {
                int len = jsonArray.size();
                for (int i = 0; i < len; ++i) {
                    String t = jsonArray.getString(i);
                    // Null and empty names are dropped, so ["a", "", null] yields a list holding
                    // just "a".
                    if (!TextUtils.isEmpty(t)) {
                        packageNames.add(t);
                    }
                }
            }

            JSONArray fileArray = null;
            temp = dataJson.get(PLUG_FILE_LIST);
            if (temp instanceof JSONArray) {
                fileArray = (JSONArray) temp;
            }
            if (fileArray != null) {
                int len = fileArray.size();
                for (int i = 0; i < len; ++i) {
                    FileInfo info = new FileInfo();
                    // Null entries are skipped. fileName and fileMD5 become null when their keys
                    // are missing, because getString overwrites the "" defaults.
                    if (fileArray.getJSONObject(i) == null)
                        continue;
                    info.fileName = fileArray.getJSONObject(i).getString(PLUG_FILE_NAME);
                    info.fileMD5 = fileArray.getJSONObject(i).getString(PLUG_FILE_MD5);
                    fileList.add(info);
                }
            }

            // First form: enterlist as an object mapping keys to class names. Any exception here
            // is swallowed, keeping entries already added and letting the array form below be
            // tried.
            try {
                JSONObject enterDic = dataJson.getJSONObject(PLUG_ENTER_LIST);
                if (enterDic != null) {
                    mEnterList = new ArrayMap<>();
                    for (Map.Entry<String, Object> entry : enterDic.entrySet()) {
                        mEnterList.put(entry.getKey(), (String) entry.getValue());
                    }
                }
            } catch (Exception e) {
            }

            // Second form, used only when the object form produced nothing: an array of {"key":
            // ..., "value": ...} objects, e.g. [{"key":"read","value":"a.B"}] maps "read" to
            // "a.B".
            if (mEnterList == null || mEnterList.size() == 0) {
                JSONArray enterArray = null;
                temp = dataJson.get(PLUG_ENTER_LIST);
                if (temp instanceof JSONArray) {
                    enterArray = (JSONArray) temp;
                }
                if (enterArray != null) {
                    int len = enterArray.size();
                    mEnterList = new ArrayMap<>();
                    for (int i = 0; i < len; ++i) {
                        JSONObject enter = enterArray.getJSONObject(i);
                        String enterKey = enter.getString("key");
                        String enterValue = enter.getString("value");
                        mEnterList.put(enterKey, enterValue);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A non-empty key returns the mapped class, or null when the key is absent; mainClass comes
     * back only for an empty key or when no entry map was parsed. E.g. with enterlist
     * {"read":"a.B"}, "read" gives "a.B", "x" gives null and "" gives mainClass.
     */
    public String getEnterClassName(String key) {
        if (!TextUtils.isEmpty(key) && mEnterList != null) {
            return mEnterList.get(key);
        }
        return mainClass;
    }

    @Override
    public String toString() {
        // Writes enterlist in the object form and omits empty lists and maps, producing JSON the
        // constructor accepts; mDependencies is not written.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(PLUG_NAME, this.name);
            jsonObject.put(PLUG_CFG_NAME, this.cfgName);
            jsonObject.put(PLUG_MIN_VERSION, this.minVersion);
            jsonObject.put(PLUG_MAX_VERSION, this.maxVersion);
            jsonObject.put(PLUG_VERSION, this.version);
            jsonObject.put(PLUG_MAINCLASS, this.mainClass);
            jsonObject.put(PLUG_OTHER_INFO, this.otherInfo);
            if (packageNames != null && packageNames.size() > 0) {
                JSONArray pArray = new JSONArray();
                pArray.addAll(packageNames);
                jsonObject.put(PLUG_PACKAGE_NAMES, pArray);
            }
            if (fileList != null && fileList.size() > 0) {
                JSONArray fileArrays = new JSONArray();
                for (FileInfo fileInfo : fileList) {
                    JSONObject object = new JSONObject();
                    object.put(PLUG_FILE_NAME, fileInfo.fileName);
                    object.put(PLUG_FILE_MD5, fileInfo.fileMD5);
                    fileArrays.add(object);
                }
                jsonObject.put(PLUG_FILE_LIST, fileArrays);
            }

            if (mEnterList != null && mEnterList.size() > 0) {
                JSONObject enterJson = new JSONObject();
                for (String key : mEnterList.keySet()) {
                    enterJson.put(key, mEnterList.get(key));
                }
                jsonObject.put(PLUG_ENTER_LIST, enterJson);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    public ArrayList<String> getPackageNames() {
        return packageNames;
    }

    /**
     * Returns 0.0 for an empty or non-numeric version, so "1.3" gives 1.3 while "" or "1.3.1"
     * gives 0.0.
     */
    public Double getVersion() {
        Double v = 0.0;
        if (!TextUtils.isEmpty(version)) {
            try {
                v = Double.valueOf(version);
            } catch (Throwable e) {
            }
        }
        return v;
    }

    /**
     * 描述插件中各文件的名字与MD5
     */
    public static class FileInfo {
        /**
         * Values come straight from a fileList element; the constructor replaces these defaults
         * with null when the element lacks the key.
         */
        public String fileName = "";
        public String fileMD5 = "";
    }
}
