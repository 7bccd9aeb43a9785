package com.torbedor.iReader.ui.window;

/**
 * Action codes passed as v to onMenuBar; every code must be distinct.
 */
public interface ListenerMenuBar
{
	/**
	 * 01 to 07 are octal literals, but with digits below 8 they equal 1 to 7. The codes 13, 23 to
	 * 32, 40 and 41 are not used here.
	 */
	public static int MENU_BAR_BACK = 01;// Activity返回
	public static int MENU_BAR_SEARCH = 02;// 搜索
	public static int MENU_BAR_MARK = 03;// 书签
	public static int MENU_BAR_MORE = 04;// 更多
	public static int MENU_BAR_EYES = 05;// 护眼
	public static int MENU_BAR_PACKAGE = 06;// 整本
	public static int MENU_LONG_BAR_EYES = 07;// 带标题护眼
	public static int MENU_BAR_BBS = 8;// 讨论区
	public static int MENU_BAR_TTS = 9;// 听书
	public static int MENU_BAR_HISTORY = 10;// 搜索历史
	public static int MENU_BAR_INMERSIVE = 11;// 沉浸式
	public static int MENU_BAR_REWARD = 12;// 打赏
	public static int MENU_BAR_CLOSE_IDEA = 14;// 关闭段评
	public static int MENU_BAR_OPEN_IDEA = 15;// 打开段评
	public static int MENU_BAR_DEL_MARK = 16;// 删除书签
	public static int MENU_BAR_READ_DETAIL = 17;// 详情阅读
	public static int MENU_BAR_ADD_BOOKSHELF = 18;// 加入书架
	public static int MENU_BAR_NIGHT = 19;// 日夜间
	public static int MENU_BAR_IDEA = 20;// 想法
	public static int MENU_BAR_NOTIFY = 21;// 离线说明
	public static int MENU_BAR_REPORT = 22;// 违规
	public static int CARTOON_MENU_BAR_BACK = 33;// cartoon_Activity返回
	public static int CARTOON_MENU_BAR_DOWNLOAD = 34;// 下载
	public static int CARTOON_MENU_BAR_BBS = 35;// 吐槽
	public static int CARTOON_MENU_BAR_MORE = 36;// 排版
	public static int PDF2_MENU_BAR_REFLOW = 37;// 版式
	public static int MENU_BAR_GIFT = 38; // 礼包
	public static int MENU_BAR_FRR_AD = 39; // 广告
	public static int MENU_BAR_KNOWLEDGE = 42; // 知识
	public static int MENU_BAR_BOOKDETAIL= 43; // 图书详情
	public static int MENU_BAR_DRIFT_BOTTLE = 44; // 漂流瓶
	/**
	 * Besides the action code, receives the chapter id, offset and order.
	 */
	public void onMenuBar(int v, int chapID, int offset, int order);
}
