/*
 * Represents a cloud notebook record as a CloudItem. Fastjson annotations map its private fields
 * to JSON keys, and plain getters and setters expose them. The CloudItem methods delegate to these
 * fields, so the book id is the notepad id, the book name is the notebook name and the time is the
 * update time. The file path and download URL are built from the id, name and url when asked for,
 * and pinyin is computed from the name and kept in mPinYin.
 */
package com.torbedor.iReader.cloud3.vo;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.android.internal.util.Predicate;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.handwrite.NotePageBitmapUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CloudNotebookBean extends CloudItem implements Serializable {
    /**
     * Public cache fields without JSON annotations; a non-empty mFilePath overrides the computed
     * note page path.
     */
    public String mPinYin;
    public String mFilePath;
    /**
     * Each JSON key matches its field name.
     */
    @JSONField(name = "usr")
    private String usr;
    @JSONField(name = "notepadId")
    private String notepadId;
    @JSONField(name = "name")
    private String name;
    @JSONField(name = "picture")
    private String picture;
    @JSONField(name = "url")
    private String url;
    @JSONField(name = "fileSize")
    private long fileSize;
    @JSONField(name = "updateTime")
    private long updateTime;
    @JSONField(name = "p2")
    private String p2;
    @JSONField(name = "p3")
    private String p3;
    @JSONField(name = "phoneType")
    private String phoneType;
    @JSONField(name = "delTime")
    private String delTime;
    @JSONField(name = "changeFileSize")
    private String changeFileSize;
    @JSONField(name = "version")
    private int version;
    @JSONField(name = "downToken")
    private String downToken;
    //下载状态
    public int mDownStatus = 0;

    public CloudNotebookBean() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public void setUsr(String usr) {
        this.usr = usr;
    }

    public String getUsr() {
        return usr;
    }

    public void setNotepadId(String notepadId) {
        this.notepadId = notepadId;
    }

    public String getNotepadId() {
        return notepadId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getPicture() {
        return picture;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    /**
     * The update time is read as milliseconds since the epoch and formatted as year-month-day in
     * the default time zone, after the label text.
     */
    public String getUpdateTimeString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("更新时间：");
        buffer.append(new SimpleDateFormat("yyyy-MM-dd").format(new Date(getUpdateTime())));
        return buffer.toString();
    }

    public void setP2(String p2) {
        this.p2 = p2;
    }

    public String getP2() {
        return p2;
    }

    public void setP3(String p3) {
        this.p3 = p3;
    }

    public String getP3() {
        return p3;
    }

    public void setPhoneType(String phoneType) {
        this.phoneType = phoneType;
    }

    public String getPhoneType() {
        return phoneType;
    }

    public void setDelTime(String delTime) {
        this.delTime = delTime;
    }

    public String getDelTime() {
        return delTime;
    }

    public void setChangeFileSize(String changeFileSize) {
        this.changeFileSize = changeFileSize;
    }

    public String getChangeFileSize() {
        return changeFileSize;
    }

    public void setDownToken(String downToken) {
        this.downToken = downToken;
    }

    public String getDownToken() {
        return downToken;
    }


    @Override
    public String getBookName() {
        return getName();
    }

    @Override
    public String getBookId() {
        return getNotepadId();
    }

    @Override
    public String getFilePath() {
        // The fallback path is computed on each call and not stored, unlike CloudBook, so it
        // follows later changes to the id or name.
        if (TextUtils.isEmpty(mFilePath)) {
            return NotePageBitmapUtils.getNotePagePath(getNotepadId(), getName());
        }
        return mFilePath;
    }

    public void setFilePath(String path) {
        mFilePath = path;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * Prefixes the url field with the URL.URL_DOWN_NOTEBOOK_FILE constant.
     */
    public String getDownloadURL() {
        return URL.URL_DOWN_NOTEBOOK_FILE + getUrl();
    }

    /**
     * Marked serialize=false so fastjson does not write this computed value as a property; getTime
     * is marked the same way.
     */
    @JSONField(serialize = false)
    @Override
    public String getPinYin() {
        if (TextUtils.isEmpty(mPinYin)) {
            mPinYin = core.getPinYinStr(name);
        }
        // A null or empty conversion result becomes an empty string, so callers never get null;
        // because an empty value is retried, the conversion runs again on the next call.
        if (TextUtils.isEmpty(mPinYin)) {
            mPinYin = "";
        }
        return mPinYin;
    }

    @JSONField(serialize = false)
    @Override
    public long getTime() {
        return getUpdateTime();
    }
}
