/*
 * Serializable model of one push message. It holds identity, text, expiry, action, allowed
 * network, icon, payload, badge flag and display style, plus int constants naming message types,
 * actions and network modes. The style lives in an embedded PushStyle that setStyle fills from
 * JSON.
 */
package com.torbedor.iReader.thirdplatform.push;

import java.io.Serializable;

import org.json.JSONObject;

public class PushItem implements Serializable {
	/**
	 * Kept fixed so previously serialized instances still deserialize; changing it makes them
	 * unreadable.
	 */
	private static final long serialVersionUID = 6884880080924702285L;
	/**************************** 消息类型 ****************************/
	public static final int TYPE_TOASE = 0x01;
	/**
	 * TYPE_TOASE and TYPE_FORCE_TEST share the values 1 and 2 with TYPE_UPLOAD_HTTP_LOG and
	 * TYPE_MSG_CENTER below, so a stored number alone does not say which name it came from.
	 */
	public static final int TYPE_FORCE_TEST = 0x02;
	/**
	 * 上传日志
	 */
	public static final int TYPE_UPLOAD_HTTP_LOG = 0x01;
	/**
	 * 消息中心
	 */
	public static final int TYPE_MSG_CENTER = 0x02;
	/**
	 * 以通知的方式发送给客户端，上线以前不清理
	 */
	public static final int TYPE_NEW_MSG_CENTER = 0x03;
	/**
	 * 破零积分
	 */
	public static final int TYPE_BREAK_PAY = 0x04;
	/**
	 * 更新提醒
	 */
	public static final int TYPE_UPDATE_NOTIFY = 0x06;

	/**************************** 动作类型 ****************************/
	/**
	 * 应用内打开外链页面
	 */
	public static final int ACTION_LINK_WITHIN = 0x02;
	/**
	 * 唤醒启动图 ，不允许拦截
	 */
	public static final int ACTION_START_SHELF = 0x03;
	/**
	 * 下载更新apk
	 */
	public static final int ACTION_APP_DOWNLOAD = 0x04;
	/**
	 * 打开应用页面
	 */
	public static final int ACTION_APP_PAGE = 0x05;
	/**
	 * 唤醒安全模式 ，在前面不显示
	 */
	public static final int ACTION_SAFE_MODE = 0x06;
	/**
	 * 打开阅读渠道帐号
	 */
	public static final int ACTION_APM_CHANNAL = 0x09;
	/**
	 * 单本书，自动下载进书架
	 */
	public static final int ACTION_ADD_BOOK_SHELF = 99;

	/**
	 * 直接以浏览器形式打开外部H5页面
	 */
	public static final int ACTION_LINK_OUTSIDE = 0x01;

	/**
	 * 下拉刷新
	 */
	public static final int ACTION_REFRESH_PULL = 0x07;

	/**
	 * 推消息给服务器，成功之后，在回调传消息给客户端
	 */
	public static final int ACTION_MSG_CHANNEL = 0x08;

	/**************************** 支持的网络环境 ****************************/
	/**
	 * WiFi 下显示
	 */
	public static final int NET_WIFI = 0x01;
	/**
	 * 流量环境下
	 */
	public static final int NET_NOT_WIFI = 0x02;
	/**
	 * 全部网络均显示
	 */
	public static final int NET_ALL = 0x03;

	public String mPushID;
	/**
	 * 标题
	 */
	public String mPushTitle;
	/**
	 * 通知内容
	 */
	public String mPushContent;
	/**
	 * 失效时间
	 */
	public String mPushInvaidTime;
	/**
	 * 动作类型
	 */
	public String mPushAction;
	/**
	 * 支持的网络环境
	 */
	public int mPushNet;
	/**
	 * 图标地址
	 */
	public String mPushIconURL;
	/**
	 * 传递的数据
	 */
	public String mPushData;
	/*
	 *是否显示红点
	 **/
	public boolean mShowBadge;

	/**
	 * Created with the object and holding style "4" by default, so setStyle needs no null check
	 * unless this public field is replaced.
	 */
	public PushStyle mPushStyleData = new PushStyle();

	public String mPushExtralStr;

	public PushItem() {

	}

	/**
	 * Fields not passed in keep their defaults: mPushNet is 0, which matches none of the NET_
	 * constants, and mShowBadge is false. The action is stored as text, so comparing it with the
	 * int ACTION_ constants needs a parse.
	 */
	public PushItem(String tId, String title, String content, String action) {
		mPushID = tId;
		mPushTitle = title;
		mPushContent = content;
		mPushAction = action;
	}
	
	public void setStyle(String style, JSONObject json){
		mPushStyleData.onParser(style, json);
	}
	
	/**
	 * PushStyle does not override toString, so the style prints as its class name and hash rather
	 * than its fields.
	 */
	@Override
	public String toString() {
		return "PushItem{" +
				"mPushID='" + mPushID + '\'' +
				", mPushTitle='" + mPushTitle + '\'' +
				", mPushContent='" + mPushContent + '\'' +
				", mPushInvaidTime='" + mPushInvaidTime + '\'' +
				", mPushAction='" + mPushAction + '\'' +
				", mPushNet=" + mPushNet +
				", mPushIconURL='" + mPushIconURL + '\'' +
				", mPushData='" + mPushData + '\'' +
				", mShowBadge=" + mShowBadge +
				", mPushStyleData=" + mPushStyleData +
				", mPushExtralStr='" + mPushExtralStr + '\'' +
				'}';
	}
}
