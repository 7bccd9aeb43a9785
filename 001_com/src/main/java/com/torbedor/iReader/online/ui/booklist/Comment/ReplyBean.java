/*
 * Reply to a comment, extending BaseComment with a like count, lists of nested replies and
 * sub-replies, and a second content string.
 */
package com.torbedor.iReader.online.ui.booklist.Comment;

import java.util.ArrayList;

/**
 * 评论的回复
 */
public class ReplyBean extends BaseComment {
    public int likeCount;
    public ArrayList<ReplyBean> replies = new ArrayList<>();
    public ArrayList<ReplyBean> subReplies = new ArrayList<>();
    public String content2;
}
