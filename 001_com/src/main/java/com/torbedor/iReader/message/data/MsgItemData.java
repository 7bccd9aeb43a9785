/*
 * Holds one message-centre row as mutable fields with getters and setters. The optional nested
 * MsgExt carries book, avatar and author details. The row reports its style string as the style
 * name that the holder base class uses to pick how it is displayed. A UI selection flag sits
 * beside the server fields.
 */
package com.torbedor.iReader.message.data;

import java.io.Serializable;
import java.util.List;

/**
 * One row of the message centre: a message or a message group, shown by the holder of its style.
 */
public class MsgItemData extends BaseHolderBean {

    private String id;
    private String title;
    private String content;
    private String icon;
    private String url;
    private String source;
    /**
     * Stored as an int, not a boolean; the shown code passes it through unchanged and gives its
     * values no meaning.
     */
    private int isRead;
    private String publishTime;
    private String type;
    private String style;
    /**
     * May be null when a message has no ext object; every reader of getExt must check before
     * reading its fields.
     */
    private MsgExt ext;
    /**
     * The format strings are kept apart from title and content; nothing here builds one from the
     * other.
     */
    private String titleFormat;
    private String contentFormat;
    /**
     * A plain field with no link to isRead; setting it changes nothing else in the row.
     */
    private boolean selected;

    /**
     * The "ext" object of a message: book, avatars, author and subscription fields.
     */
    public static class MsgExt implements Serializable {
        /**
         * Public fields with no accessors; MsgExt is Serializable, so it can be passed or stored
         * on its own, apart from the row.
         */
        public String bookId;
        public String bookName;
        public List<String> avatarList;
        public String avatar;
        public String picUrl;
        public String suffix;
        public String prefix;
        public String source;
        public String nick;
        public String authorName;
        public String bannerUrl;
        public boolean isAuthor;
    }

    /**
     * Returns the same field as getStyle, so setStyle also changes the style name that the row
     * reports for choosing its holder.
     */
    @Override
    public String getStyleName() {
        return style;
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public String getIcon() { return icon; }
    public void setIcon(String icon) { this.icon = icon; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public void setSource(String source) { this.source = source; }
    public int getIsRead() { return isRead; }
    public void setIsRead(int isRead) { this.isRead = isRead; }
    public String getPublishTime() { return publishTime; }
    public void setPublishTime(String publishTime) { this.publishTime = publishTime; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getStyle() { return style; }
    public void setStyle(String style) { this.style = style; }
    public MsgExt getExt() { return ext; }
    public void setExt(MsgExt ext) { this.ext = ext; }
    public String getTitleFormat() { return titleFormat; }
    public void setTitleFormat(String titleFormat) { this.titleFormat = titleFormat; }
    public String getContentFormat() { return contentFormat; }
    public void setContentFormat(String contentFormat) { this.contentFormat = contentFormat; }
    public boolean isSelected() { return selected; }
    public void setSelected(boolean selected) { this.selected = selected; }
}
