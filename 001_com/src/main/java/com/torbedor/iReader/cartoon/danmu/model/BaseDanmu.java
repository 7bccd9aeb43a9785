/*
 * Plain public-field holder for one danmu item, with string ids for its book, chapter and page.
 */
package com.torbedor.iReader.cartoon.danmu.model;

/**
 * 一条漫画弹幕的数据 (服务端下发): 所在书/章节/页, 弹道, 类型, 内容与发送者
 */
public class BaseDanmu {
    public String bookId;
    public String chapterId;
    /** 页码 */
    public String bookPage;
    /** 弹道序号 */
    public int arc;
    /** 1 作者, 2 带头像的用户, 3 普通带背景 */
    public int type;
    /** 内容 (HTML, 可含表情) */
    public String content;
    public String avatar;
    public String userNick;
}
