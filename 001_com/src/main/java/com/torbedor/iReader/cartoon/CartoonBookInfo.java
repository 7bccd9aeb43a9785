/*
 * Parses one purchase or download response string into public fields. Fee details come from
 * Data.Charging, book id and type from Data.bookCatalog, and book name, chapter id and fee unit
 * from Data.DownloadInfo. The optional tplInfo object becomes a nested CartoonPurchaseInfo with
 * its button list. Parsing happens once, in the constructor. On a missing required key or
 * malformed JSON the error is logged: fields assigned before that point keep their values and the
 * rest stay at their defaults.
 */
package com.torbedor.iReader.cartoon;

import android.text.TextUtils;

import com.torbedor.iReader.tools.LOG;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CartoonBookInfo {
	public String bookName;
	public long bookId;
	/** 书籍类型 */
	public int bookType;
	
	public int feeType;
	/** 折扣信息 */
	public String discountInfo;
	public double price;
	public int feeUnit;

	public String chapterName;
	public int chapterId;
	public String orderUrl;
	/**
	 * Starts as true and keeps that value when the response carries no IsBatch key.
	 */
	public boolean isBatch = true;

	/**
	 * Holds the whole parsed response. It is set before any nested lookup, so it is non-null even
	 * when a later required key is missing.
	 */
	public JSONObject json;
	
	public CartoonPurchaseInfo purchaseInfo;

	public CartoonBookInfo(String jsonString) {
		parse(jsonString);
	}

	private void parse(String jsonString) {
		// A null or empty string leaves every field at its default, with json and purchaseInfo
		// null.
		if (TextUtils.isEmpty(jsonString)) {
			return;
		}
		try {
			json = new JSONObject(jsonString);
			JSONObject data = json.getJSONObject("Data");
			JSONObject charging = data.getJSONObject("Charging");
			JSONObject downloadInfo = data.getJSONObject("DownloadInfo");
			JSONObject catalog = data.getJSONObject("bookCatalog");
			// 章节计费信息
			feeType = charging.getInt("FeeType");
			discountInfo = charging.getString("DiscountInfo");
			price = charging.getDouble("Price");
			orderUrl = charging.getString("OrderUrl");

			// 图书基础信息
			bookType = catalog.getInt("bookType");
			bookId = catalog.getLong("bookId");
			bookName = downloadInfo.getString("BookName");
			chapterId = downloadInfo.getInt("ChapterId");
			feeUnit = downloadInfo.getInt("FeeUnit");

			// Presence is tested on the raw response text. When the key appears nowhere,
			// chapterName stays null instead of getString throwing.
			if (jsonString.contains("ChapterName")) {
				chapterName = downloadInfo.getString("ChapterName");
			}
			if (jsonString.contains("IsBatch")) {
				isBatch = data.getBoolean("IsBatch");
			}
			
			// tplInfo is optional: when it is absent, optJSONObject yields null, and so does
			// purchaseInfo.
			purchaseInfo = CartoonPurchaseInfo.parse(data.optJSONObject("tplInfo"));
		} catch (Exception e) {
			LOG.e(e);
		}

	}
	
	/**
	 * 购买相关信息
	 */
	public static class CartoonPurchaseInfo {
		public String price;
		
		public String amount;
		
		public boolean isVisitor;
		
		public List<PurchaseButton> buttons;

		/**
		 * Returns null for null input. All reads use opt getters, so a missing key gives an empty
		 * string or false instead of throwing. buttons stays null when there is no "button" array.
		 */
		public static CartoonPurchaseInfo parse(JSONObject jsonObject) {
			if (jsonObject == null) {
				return null;
			}
			CartoonPurchaseInfo purchaseInfo = new CartoonPurchaseInfo();
			purchaseInfo.price = jsonObject.optString("price");
			purchaseInfo.amount = jsonObject.optString("amount");
			purchaseInfo.isVisitor = jsonObject.optBoolean("isVistor");
			JSONArray buttons = jsonObject.optJSONArray("button");
			if (buttons != null) {
				List<PurchaseButton> purchaseButtons = new ArrayList<PurchaseButton>(buttons.length());
				for (int i = 0; i < buttons.length(); i++) {
					// The parameter is reused to hold each array element in turn. Buttons are
					// appended in array order.
					jsonObject = buttons.optJSONObject(i);
					PurchaseButton button = new PurchaseButton();
					button.type = jsonObject.optString("type");
					button.name = jsonObject.optString("name");
					button.desc = jsonObject.optString("desc");
					button.url = jsonObject.optString("url");
					button.isLight = jsonObject.optBoolean("isLight");
					button.style = jsonObject.optString("style");
					purchaseButtons.add(button);
				}
				purchaseInfo.buttons = purchaseButtons;
			}
			return purchaseInfo;
		}
		
		public static class PurchaseButton {
			/**
			 * 支付类型
			 */
			public String type;
			/**
			 * 支付按钮文案
			 */
			public String name;
			/**
			 * 按钮描述
			 */
			public String desc;
			/**
			 * 支付Url
			 */
			public String url;
			
			public boolean isLight;
			
			public String style;
		}
	}
}
