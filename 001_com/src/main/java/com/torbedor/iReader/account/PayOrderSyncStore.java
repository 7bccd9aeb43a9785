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
import org.json.JSONObject;

public final class PayOrderSyncStore {

	public String userName;
	public String orderId;

	public PayOrderSyncStore(String username) {
		userName = username;
		SPHelperTemp sp = SPHelperTemp.getInstance();
		orderId = sp.getString("Exp_Syn_Date_OrderId", "");
	}

	/**
	 * Appends this one record as a single JSON line terminated by CRLF. Any I/O failure is
	 * swallowed, so the record is silently lost.
	 */
	public void appendRecord(String bookName, String bookId, String format, String subType, long startTime, long endTime) {
		OrderSyncItem stat = new OrderSyncItem(bookId, bookName, format, subType);
		stat.addAction(startTime, endTime);
		JSONObject jsonObject = stat.toJson();
		if (jsonObject == null) {
			return;
		}
		String logStr = jsonObject.toString();
		if (TextUtils.isEmpty(logStr)) {
			return;
		}
		try {
			logStr += "\r\n";

			File file = new File(ReadStatConfig.statFilePath);
			if (!file.exists()) {
				file.createNewFile();
			}
			RandomAccessFile ras = new RandomAccessFile(ReadStatConfig.statFilePath, "rw");
			// Seeking to the current length makes the write append and keeps the earlier lines,
			// because "rw" mode alone would overwrite from offset 0.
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
				Map<String, OrderSyncItem> map = new LinkedHashMap<String, OrderSyncItem>();
				// Reading stops at end of file or at the first empty line, so any lines after a
				// blank line are never uploaded.
				while (!TextUtils.isEmpty((line = reader.readLine()))) {
					OrderSyncItem stat = new OrderSyncItem();
					JSONObject jsonObject = new JSONObject(line);
					boolean bCorrect = stat.parseJson(jsonObject);
					if (!bCorrect) {
						continue;
					}
					// Records are merged by book name, in first-seen order. Once any record has
					// endFlag "1", the merged item keeps it.
					if (map.containsKey(stat.bookName)) {
						OrderSyncItem existStat = map.get(stat.bookName);
						if (stat.endFlag.equals("1")) {
							existStat.endFlag = stat.endFlag;
						}
						existStat.addActions(stat.actions);
					} else {
						map.put(stat.bookName, stat);
					}
				}
				reader.close();

				SPHelperTemp sp = SPHelperTemp.getInstance();
				// Re-read here so the payload uses the current stored order id rather than the one
				// read at construction.
				orderId = sp.getString("Exp_Syn_Date_OrderId", "");

				int dataSize = (map == null ? 0 : map.size());
				// Returns "" when no record parsed or the user name is empty.
				if (dataSize != 0 && !TextUtils.isEmpty(userName)) {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("orderId", orderId);
					jsonObject.put("userName", userName);
					JSONArray jsonArray = new JSONArray();
					for (Map.Entry<String, OrderSyncItem> entry : map.entrySet()) {
						jsonArray.put(entry.getValue().toJson());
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
