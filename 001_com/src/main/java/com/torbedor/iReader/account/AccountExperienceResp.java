/*
 * Loads a reading-statistics snapshot from the file at ReadStatConfig.statBackupPath into public
 * fields, which callers read once init() returns. init() reads the whole file as UTF-8 text and
 * takes its "res" object. It copies the scalar values as strings and rebuilds the two lists from
 * the book-type and timeline arrays. Any read or parse failure is swallowed, so fields assigned
 * before the failure keep their new values and later ones keep whatever they held before.
 */
package com.torbedor.iReader.account;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AccountExperienceResp implements Serializable
{
	private static final long serialVersionUID = 6967006992395585860L;

	public String mReadNum;

	public String mReadCompleteName;

	public String mDayNum;

	public String mSecondNum;

	public String mUserName;

	public String mBeatRate;

	public String mFirstReadTime;

	public ArrayList<ExperienceRespBookType> mBookTypes;

	public ArrayList<ExperienceRespTimeLine> mTimeLines;
	/**
	 * Synchronized so that two loads on the same instance cannot interleave their field writes. A
	 * missing or zero-length file leaves every field untouched.
	 */
	public synchronized void init()
	{
		File file = new File(ReadStatConfig.statBackupPath);
		if (file.exists() && file.length() > 0)
		{
			try
			{
				FileInputStream fis = new FileInputStream(file);
				String content = null;
				byte[] buffer = new byte[1024];
				int i = 0;
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				// Copies the file in 1024-byte chunks until read stops returning a positive count.
				// The whole file is buffered before decoding, so a multibyte UTF-8 character split
				// across two chunks still decodes correctly.
				while ((i = fis.read(buffer, 0, 1024)) > 0)
				{
					os.write(buffer, 0, i);
				}
				if (os.size() > 0)
					content = new String(os.toByteArray(), "UTF-8");
				fis.close();
				if (TextUtils.isEmpty(content))
					return;
				JSONObject jsonObject = new JSONObject(content);
				// Every statistic sits under "res". If that object is absent, getJSONObject throws
				// and the catch leaves all fields as they were.
				jsonObject = jsonObject.getJSONObject("res");
				// The "" defaults mean a missing key yields an empty string rather than null for
				// every scalar assigned on this path.
				mUserName = jsonObject.optString(ResKeys.USER_NAME, "");
				mReadNum = jsonObject.optString(ResKeys.READ_NUM, "");
				mReadCompleteName = jsonObject.optString(ResKeys.READ_COMPLETE_NUM, "");
				mDayNum = jsonObject.optString(ResKeys.DAY_NUM, "");
				mSecondNum = jsonObject.optString(ResKeys.SECOND_NUM, "");
				mBeatRate = jsonObject.optString(ResKeys.BEAT_RATE, "");
				mFirstReadTime = jsonObject.optString(ResKeys.FIRST_READ_TIME, "");
				JSONArray jsonBookType = jsonObject.getJSONArray(ResKeys.BOOK_TYPE_STAT);
				int dataCount = 0;
				if (jsonBookType != null)
				{
					dataCount = jsonBookType.length();
				}
				// The list is replaced rather than appended to, so repeated init() calls do not
				// accumulate entries. An element that is not a JSON object makes the cast throw
				// and ends the load.
				mBookTypes = new ArrayList<ExperienceRespBookType>();
				JSONObject itemJsonObj = null;
				for (i = 0; i < dataCount; i++)
				{
					itemJsonObj = (JSONObject) jsonBookType.get(i);
					// The count defaults to "0", so {"typeName":"EPUB"} becomes a type named EPUB
					// with count "0".
					ExperienceRespBookType book = new ExperienceRespBookType(itemJsonObj.optString(ResKeys.TYPE_NAME, ""), itemJsonObj.optString(ResKeys.BOOK_COUNT, "0"));
					mBookTypes.add(book);
				}
				JSONArray jsonTimeLine = jsonObject.getJSONArray(ResKeys.TIME_LINE);
				dataCount = 0;
				if (jsonTimeLine != null)
				{
					dataCount = jsonTimeLine.length();
				}
				mTimeLines = new ArrayList<ExperienceRespTimeLine>();
				for (i = 0; i < dataCount; i++)
				{
					itemJsonObj = (JSONObject) jsonTimeLine.get(i);
					ExperienceRespTimeLine line = new ExperienceRespTimeLine(itemJsonObj.optString(ResKeys.HOURS, ""), itemJsonObj.optString(ResKeys.HOUR_COUNT, "0"));
					mTimeLines.add(line);
				}
			} catch (Exception e)
			{
			}
		}
	}

	/**
	 * HOUR_COUNT and BOOK_COUNT share "count" because each is read from the elements of a
	 * different array.
	 */
	class ResKeys
	{
		static final String READ_NUM = "readNum";
		static final String READ_COMPLETE_NUM = "readCompleteNum";
		static final String DAY_NUM = "dayNum";
		static final String SECOND_NUM = "secondNum";
		static final String USER_NAME = "userName";
		static final String BEAT_RATE = "beatRate";
		static final String FIRST_READ_TIME = "firstReadTime";
		static final String BOOK_TYPE_STAT = "bookTypeStat";
		static final String TIME_LINE = "timeline";
		static final String HOURS = "hours";
		static final String HOUR_COUNT = "count";
		static final String TYPE_NAME = "typeName";
		static final String BOOK_COUNT = "count";
	}
}
