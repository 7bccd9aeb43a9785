/*
 * Opens the book list comment screens: the comment list and a single comment's detail. Each helper
 * copies the book list id, name and canAdd flag, plus the comment id for the detail screen, into
 * Intent extras, starts the activity and applies the left push animation. The list always returns
 * a result under a fixed code, the detail screen either under a caller-chosen code or with no
 * result.
 */
package com.torbedor.iReader.Entrance;

import android.app.Activity;
import android.content.Intent;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.online.ui.booklist.Comment.ActivityComment;
import com.torbedor.iReader.online.ui.booklist.Comment.ActivityCommentDetail;
import com.torbedor.iReader.tools.Util;

public class CommentNavigator {
	
	public CommentNavigator() {
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}
	
	public static void startCommentList(Activity activity, String bookListId, String bookListName, String canAdd) {
		Intent intent = new Intent(activity, ActivityComment.class);
		intent.putExtra("bookListId", bookListId);
		intent.putExtra("bookListName", bookListName);
		intent.putExtra("canAdd", canAdd);
		// The result reaches the caller's handler under request code 4355.
		activity.startActivityForResult(intent, 4355);
		Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
	}
	
	/**
	 * requestCode is chosen by the caller, so several detail screens opened from one activity can
	 * be told apart when they return.
	 */
	public static void startCommentDetailForResult(Activity activity, String bookListId, String commentId, String bookListName, String canAdd, int requestCode)
	{
		Intent intent = new Intent(activity, ActivityCommentDetail.class);
		intent.putExtra("bookListId", bookListId);
		intent.putExtra("commentId", commentId);
		intent.putExtra("bookListName", bookListName);
		intent.putExtra("canAdd", canAdd);
		activity.startActivityForResult(intent, requestCode);
		Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
	}
	
	/**
	 * isShowTitle is passed as a String under "isShowTitle"; this variant returns no result to the
	 * caller.
	 */
	public static void startCommentDetail(Activity activity, String bookListId, String commentId, String bookListName, String isShowTitle, String canAdd){
		Intent intent = new Intent(activity, ActivityCommentDetail.class);
		intent.putExtra("bookListId", bookListId);
		intent.putExtra("commentId", commentId);
		intent.putExtra("canAdd", canAdd);
		intent.putExtra("bookListName", bookListName);
		intent.putExtra("isShowTitle", isShowTitle);
		activity.startActivity(intent);
		Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
	}
}
