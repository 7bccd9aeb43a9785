/*
 * Plain data holder for a free-mode server response. fromJson builds it from the full response and
 * fromFreeAdJson from a free-ad payload. mode holds the server status as 0, 1 or 2, matching
 * FreeConstant's user codes, and the mode checks compare against it. The vip fields come from a
 * nested object and hold the ad flag, the expiry and the two URLs that FreeDataRepository
 * persists.
 */
package com.torbedor.iReader.free;

import org.json.JSONObject;

public class FreeInfo {

	public boolean showDialog = false;
	public int retainInterval;
	/**
	 * Seconds allowed between recommend dialogs, read from configure.interval; it is kept apart
	 * from the top-level interval field.
	 */
	public int expireInterval;
	public int interval;
	public int mode;
	public int remaining;
	public int vipType;
	public int vipExpire;

	public String moreUrl;
	public String mineUrl;
	public String popBackground;
	public String questionnaireUrl;
	public String vipExpireDate;
	/**
	 * These two are filled from the vip object's url and halfScreenUrl keys, while moreUrl and
	 * mineUrl come from the top level.
	 */
	public String moreUrlValue;
	public String mineUrlValue;

	private static final int MODE_FREEABLE_CONST = 0;
	private static final int MODE_FREE_CONST = 1;
	private static final int MODE_FEE_CONST = 2;

	public boolean isExpired(int second) {
		// For example, with a last show at 1000 s and an expireInterval of 3600, this is true once
		// the current epoch second exceeds 4600. It uses the system clock, not core's time stamp.
		return (System.currentTimeMillis() / 1000) - second > expireInterval;
	}

	public boolean isFreeMode() {
		return mode == MODE_FREE_CONST;
	}

	public boolean isFreeAbleMode() {
		return mode == MODE_FREEABLE_CONST;
	}

	public boolean isShowDialog() {
		return showDialog;
	}

	public boolean isFreeAdShown() {
		// True for free or freeable status when no remaining time is left; fee status never
		// counts.
		return (mode == MODE_FREE_CONST
				|| mode == MODE_FREEABLE_CONST) && remaining <= 0;
	}

	public String getUrl() {
		return moreUrl;
	}

	public void setUrl(String url) {
		moreUrl = url;
	}

	public String getMineUrl() {
		return mineUrl;
	}

	public void setMineUrl(String url) {
		mineUrl = url;
	}

	public String getQuestionnaireUrl() {
		return questionnaireUrl;
	}

	public void setQuestionnaireUrl(String questionnaireUrl) {
		this.questionnaireUrl = questionnaireUrl;
	}

	public int getModeValue() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setShowDialog(int showDialog) {
		// Any value other than 1 gives false.
		this.showDialog = showDialog == 1;
	}

	public void setExpireInterval(int expireInterval) {
		this.expireInterval = expireInterval;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	public int getInterval() {
		return interval;
	}

	public int getRemainingTime() {
		return remaining;
	}

	public void setRetainInterval(int retainInterval) {
		this.retainInterval = retainInterval;
	}

	public void setPopBackground(String popBackground) {
		this.popBackground = popBackground;
	}

	public void setRemaining(int remaining) {
		this.remaining = remaining;
	}

	private void setMineUrlValue(String mineUrlValue) {
		this.mineUrlValue = mineUrlValue;
	}

	private void setMoreUrlValue(String moreUrlValue) {
		this.moreUrlValue = moreUrlValue;
	}

	public void setVipExpireDate(String vipExpireDate) {
		this.vipExpireDate = vipExpireDate;
	}

	public void setVipExpire(int vipExpire) {
		this.vipExpire = vipExpire;
	}

	public void setVipType(int vipType) {
		this.vipType = vipType;
	}

	public static FreeInfo fromJson(JSONObject jsonObject) {
		FreeInfo freeInfo = new FreeInfo();
		if (jsonObject != null) {
			// optInt returns 0 for a missing or non-numeric key, so a response without "status"
			// yields mode 0, the freeable code.
			int status = jsonObject.optInt("status");
			int remainingTime = jsonObject.optInt("remainingTime");
			int isShowDialog = jsonObject.optInt("isShowDialog");
			int interval = jsonObject.optInt("interval");
			// optString returns a non-null string even when the key is missing.
			String moreUrl = jsonObject.optString("moreUrl");
			String mineUrl = jsonObject.optString("mineUrl");
			String questionnaireUrl = jsonObject.optString("questionnaireUrl");
			JSONObject configure = jsonObject
					.optJSONObject("configure");
			// Without a configure object expireInterval stays 0, so isExpired is true as soon as
			// any time has passed since the given second.
			if (configure != null) {
				int expireInterval = configure.optInt("interval");
				freeInfo.setExpireInterval(expireInterval);
			}
			parseVipInfo(freeInfo, jsonObject, "vipInfo");
			String popBackground = jsonObject.optString("popBackground");
			int retainInterval = jsonObject.optInt("retainInterval");

			freeInfo.setPopBackground(popBackground);
			freeInfo.setRetainInterval(retainInterval);
			freeInfo.setInterval(interval);
			freeInfo.setMode(status);
			freeInfo.setRemaining(remainingTime);
			freeInfo.setShowDialog(isShowDialog);
			freeInfo.setUrl(moreUrl);
			freeInfo.setMineUrl(mineUrl);
			freeInfo.setQuestionnaireUrl(questionnaireUrl);
		}

		return freeInfo;
	}

	private static void parseVipInfo(FreeInfo freeInfo, JSONObject jsonObject ,String vipKey){
		JSONObject vipInfo = jsonObject
				.optJSONObject(vipKey);
		// A missing vip object leaves vipType and vipExpire at 0 and the two value URLs null.
		if (vipInfo != null) {
			freeInfo.setVipType(vipInfo
					.optInt("vipType"));
			freeInfo.setVipExpire(vipInfo.optInt("vipExpire"));
			freeInfo.setVipExpireDate(vipInfo
					.optString("expireDate"));
			freeInfo.setMoreUrlValue(vipInfo.optString("url"));
			freeInfo.setMineUrlValue(vipInfo.optString("halfScreenUrl"));
		}
	}

	public static FreeInfo fromFreeAdJson(JSONObject jsonObject) {
		FreeInfo freeInfo = new FreeInfo();
		if (jsonObject != null) {
			// Only vip data is read, under "freeAdInfo"; mode stays 0 and every other field keeps
			// its default.
			parseVipInfo(freeInfo, jsonObject, "freeAdInfo");
		}
		return freeInfo;
	}
}
