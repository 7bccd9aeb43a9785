/*
 * Holds one book's link to related books; id starts at -1. isExpired compares how long ago time
 * was against RelationManager.EXPIRE_MILLIS, so time must be in milliseconds. isValid needs at
 * least one non-zero related id, and isRelationByChapter tests relationBookType for 1.
 */
package com.torbedor.iReader.voice.entity;

import app.relation.RelationManager;

/**
 * 听读互通: 一本书与其关联的有声书/图书 (按 bookId 与关联类型存库, 2 小时过期)
 */
public class Relation {
    public long id = -1L;
    public long time;
    public int bookId;
    /** 关联的普通书 id */
    public int relationBookId;
    /** 关联的精品书 id */
    public int relationFineBookId;
    /** 关联方式, 1 为按章节对应 */
    public int relationBookType;
    /** 请求时的关联类型 (RelationManager.TYPE_*) */
    public int relationType;
    public String relationListener;

    public boolean isExpired() {
        return System.currentTimeMillis() - time > RelationManager.EXPIRE_MILLIS;
    }

    public boolean isValid() {
        return relationBookId != 0 || relationFineBookId != 0;
    }

    public boolean isRelationByChapter() {
        return relationBookType == 1;
    }
}
