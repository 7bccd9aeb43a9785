/*
 * Adds avatar, avatar frame, reply count and like count to BaseComment.
 */
package com.torbedor.iReader.online.ui.booklist.Comment;

public class BookListComment extends BaseComment {
	public String avatarUserId;
	public String avatarFrame;

	public int replyCount;
	public int likeCount;
}
