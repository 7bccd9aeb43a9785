/*
 * Plain holder for the message center's unread total and its like, comment and forward counts;
 * each count starts at 0 after the no-argument constructor and changes only through its own
 * setter.
 */
package com.torbedor.iReader.message.data;

/**
 * 描述：消息中心初始化信息
 */
public class MessageCount {

    /**
     * 未读消息数
     */
    private int unreadCount;

    /**
     * Like count, read and written through the getter and setter below with no range check.
     */
    private int likeCount;

    private int commentCount;

    private int forwardCount;

    public MessageCount() {
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public int getForwardCount() {
        return forwardCount;
    }

    public void setForwardCount(int forwardCount) {
        this.forwardCount = forwardCount;
    }
}
