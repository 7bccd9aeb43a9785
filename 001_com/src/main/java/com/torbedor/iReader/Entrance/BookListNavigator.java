/*
 * Static helpers that open the book list screens: the online page, the detail editor and the
 * extended detail list. Each one puts the book list id and related values into Intent extras,
 * starts the target activity and then applies the same left push animation. Two of them start for
 * a result with fixed request codes, which the calling activity has to match in its result handler
 * to recognise the returning screen.
 */
package com.torbedor.iReader.Entrance;

import android.app.Activity;
import android.content.Intent;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.online.ui.booklist.detail.ActivityDetailEdit;
import com.torbedor.iReader.online.ui.booklist.detail.ActivityDetailReplenishMore;
import com.torbedor.iReader.tools.Util;

public class BookListNavigator {
	
	public BookListNavigator() {
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}
	
	/**
	 * Started without a result, so nothing comes back to the caller's result handler; use
	 * startOnlineForResult when the caller needs to react on return.
	 */
	public static void startOnline(Activity activity, String bookListId) {
		Intent intent = new Intent(activity, ActivityOnline.class);
		intent.putExtra("bookListId", bookListId);
		activity.startActivity(intent);
		Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
	}
	
	public static void startOnlineForResult(Activity activity, String bookListId) {
		Intent intent = new Intent(activity, ActivityOnline.class);
		intent.putExtra("bookListId", bookListId);
		activity.startActivityForResult(intent, 4353);
		Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
	}
	
	public static void startDetailEdit(Activity activity, String bookListId, String bookListName)
	{
		Intent intent = new Intent(activity, ActivityDetailEdit.class);
		intent.putExtra("bookListId", bookListId);
		intent.putExtra("bookListName", bookListName);
		activity.startActivityForResult(intent, 4354);
		Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
	}
	
	/**
	 * canAdd travels as a String under "canAdd", and count goes under "totalCount", so the target
	 * screen must read them with those keys and types.
	 */
	public static void startDetailReplenishMore(Activity activity, int count, String bookListId, String bookListName, String canAdd)
	{
		Intent intent = new Intent(activity, ActivityDetailReplenishMore.class);
		intent.putExtra("totalCount", count);
		intent.putExtra("bookListId", bookListId);
		intent.putExtra("bookListName", bookListName);
		intent.putExtra("canAdd", canAdd);
		activity.startActivity(intent);
		Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
	}

}
