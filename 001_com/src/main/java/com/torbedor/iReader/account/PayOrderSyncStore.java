/*
 * Keeps a local log of reading sessions and turns it into an upload payload for one user.
 * appendRecord adds one JSON line per session to the file at ReadStatConfig.statFilePath;
 * buildUploadPayload reads the lines back, merges those with the same book name into one entry,
 * and wraps them with the user name and an order id read from SPHelperTemp. Neither method removes
 * the file.
 */
package com.torbedor.iReader.account;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.RandomAccessFile;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PayOrderSyncStore {

	public String userName;
	public String orderId;

	public PayOrderSyncStore(String username) {
		userName = username;
		SPHelperTemp sp = SPHelperTemp.getInstance();
		// Empty when the preference is unset; buildUploadPayload reads it again before building
		// the payload.
		orderId = sp.getString("Exp_Syn_Date_OrderId", "");
	}

	public void appendRecord(String bookName, String bookId, String format, String subType, long startTime, long endTime) {
		ExperienceReqReadBook stat = new ExperienceReqReadBook(bookId, bookName, format, subType);
		stat.addReadAction(startTime, endTime);
		JSONObject jsonObject = stat.obj2Json();
		if (jsonObject == null) {
			return;
		}
		String logStr = jsonObject.toString();
		if (TextUtils.isEmpty(logStr)) {
			return;
		}
		try {
			// Each record ends in CRLF so readLine in buildUploadPayload returns one record per
			// line.
			logStr += "\r\n";

			File file = new File(ReadStatConfig.statFilePath);
			if (!file.exists()) {
				file.createNewFile();
			}
			RandomAccessFile ras = new RandomAccessFile(ReadStatConfig.statFilePath, "rw");
			// Seeking to the current length makes each write an append.
			ras.seek(file.length());
			ras.write(logStr.getBytes("UTF-8"));
			ras.close();
		} catch (Exception e) {
		}
	}

	public String buildUploadPayload() {
		String result = "";
		try {
			File file = new File(ReadStatConfig.statFilePath);
			if (file.exists()) {

				FileReader fileReader = new FileReader(file);
				BufferedReader reader = new BufferedReader(fileReader);
				String line;
				// LinkedHashMap keeps books in the order their first record appears.
				Map<String, ExperienceReqReadBook> map = new LinkedHashMap<String, ExperienceReqReadBook>();
				// Reading stops at end of file or at the first empty line; lines that fail to
				// parse or that json2Obj rejects are skipped.
				while (!TextUtils.isEmpty((line = reader.readLine()))) {
					ExperienceReqReadBook stat = new ExperienceReqReadBook();
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(line);
					} catch (JSONException e) {
						continue;
					}
					boolean bCorrect = stat.json2Obj(jsonObject);
					if (!bCorrect) {
						continue;
					}
					// Records for one book merge into the first one seen: actions accumulate and
					// the end flag becomes "1" once any record has "1", e.g. A with flag 0, A with
					// flag 1, then A with flag 0 give one entry with three actions and flag "1".
					if (map.containsKey(stat.mBookName)) {
						ExperienceReqReadBook existStat = map.get(stat.mBookName);
						if (stat.mEndFlag.equals("1")) {
							existStat.mEndFlag = stat.mEndFlag;
						}
						existStat.addReadActions(stat.mActions);
					} else {
						map.put(stat.mBookName, stat);
					}
				}
				reader.close();

				SPHelperTemp sp = SPHelperTemp.getInstance();
				orderId = sp.getString("Exp_Syn_Date_OrderId", "");

				int dataSize = (map == null ? 0 : map.size());
				// Without records or without a user name the result stays "", as it also does
				// after any exception.
				if (dataSize != 0 && !TextUtils.isEmpty(userName)) {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("orderId", orderId);
					jsonObject.put("userName", userName);
					JSONArray jsonArray = new JSONArray();
					for (Map.Entry<String, ExperienceReqReadBook> entry : map.entrySet()) {
						jsonArray.put(entry.getValue().obj2Json());
					}
					jsonObject.put("uploadItems", jsonArray);
					result = jsonObject.toString();
				}
			}

		} catch (Throwable e) {
		}
		return result;
	}
}
