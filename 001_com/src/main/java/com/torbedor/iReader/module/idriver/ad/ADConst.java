/*
 * Defines the static constants that ad code shares: placement identifiers, error codes each
 * followed by a message string, keys for values passed between modules, and command names. Each
 * *_STR string is the display text for the integer code declared just above it. Placement
 * identifiers mix upper-case and lower-case spellings, so each must be used exactly as written
 * here.
 */
package com.torbedor.iReader.module.idriver.ad;

import com.android.internal.util.Predicate;

public class ADConst {

	/**
	 * 阅读页
	 */
	public static final String POS_CHAPTER_START = "READ_CPT_TOP";
	/**
	 * Chapter-end placement, used alongside POS_CHAPTER_START for the two ends of a chapter.
	 */
	public static final String POS_CHAPTER_END = "READ_CPT_END";

	/**
	 * 文字链
	 */
	public static final String POS_PAGE_WORD_LINK = "READ_TEXT";
	
	/**
	 * 段落
	 */
	public static final String POS_PARAGRAPHS = "READ_CPT_TEXT";
	
	
	/**
	 * Unlike the other placements, POS_ALL's value is the same as its own name.
	 */
	public static final String POS_ALL="POS_ALL";

	/**
	 * 插屏广告
	 */
	public static final String POS_READ_BOTTOM = "READ_END";
	
	/**
	 * 开屏广告位置标识符
	 */
	public static final String POS_SPLASH="SCREEN";
	public static final String POS_PAGES="PAGES";

	/** 
	 * 封装平台标识
	 */
	public static final String POS_PAGE_TOP="INSERTCONTENT_TOP";
	/**
	 * Bottom counterpart of POS_PAGE_TOP; the two values differ only in their suffix.
	 */
	public static final String POS_PAGE_BOTTOM="INSERTCONTENT_BOTTOM";	
	
	/**
	 * POS_SIGN_PAGE - 签到广告位
	 */
	public static final String POS_SIGN_PAGE = "video_sign";

	/**
	 * POS_BOOK_SHELF - 书架广告位
	 */
	public static final String POS_BOOK_SHELF = "video_bookshelf";

	/**
	 * POS_BOOK_PAGE - 书籍内容广告位
	 */
	public static final String POS_BOOK_PAGE = "video_book";

	/**
	 * 章节结尾
	 */
	public static final String POS_BOOK_CHAP_END = "VIDEO_CHAPTEREND";

	/**
	 * 章节结尾无广告
	 */
	public static final String POS_BOOK_CHAP_END_FREE = "VIDEO_CHAPTEREND_FREE";

	/**
	 * 退出弹窗广告
	 */
	public static final String POS_VIDEO_EXIT_WINDOW = "VIDEO_EXITWINDOW";

	/**
	 * 本地书章节结尾
	 */
	public static final String POS_LOCAL_BOOK_CHAP_END = "LOCALBOOK_CHAPTEREND";
	
	/**
	 * 广告来自vivo
	 */
	public static final String AD_SOURCE_VIVO = "VIVO";
	
	//--------------------广告请求错误码-----------------------------
	/**
	 * 请求成功，但是没有填充广告
	 */
	public static final int API_NO_FILL = 100;
	/**
	 * Codes 100 and 101 mark a request that succeeded but gave no usable ad; the 200 to 209 codes
	 * below cover network, resource, render and display-condition failures.
	 */
	public static final String API_NO_FILL_STR = "请求成功，但没有广告填充";
	
	/**
	 * 请求成功，但是json数据解析异常
	 */
	public static final int API_JSON_ERR = 101;
	public static final String API_JSON_ERR_STR = "请求成功，但是数据解析异常";
	
	/**
	 * 网络错误
	 */
	public static final int API_NET_ERR = 200;
	public static final String API_NET_ERR_STR = "网络错误";
	
	/**
	 * 资源错误包括，资源下载失败，资源添加失败
	 */
	public static final int API_ERROR = 202;
	public static final String API_ERROR_STR = "资源错误";
	
	/**
	 * 请求成功，但超时时间已到，不符合显示条件
	 */
	public static final int API_TIMEOUT = 201;
	/**
	 * API_TIMEOUT is 201 although it is declared after 202; the codes 200 to 209 are each assigned
	 * exactly once.
	 */
	public static final String API_TIMEOUT_STR = "请求成功，但超时时间已到，不符合显示条件";
	
	/**
	 * 广告资源加载超时
	 */
	public static final int AD_ERROR_RESOURCES_LOAD_TIMEOUT = 207;
	public static final String AD_ERROR_RESOURCES_LOAD_TIMEOUT_STR = "资源加载超时";
	
	/**
	 * 广告资源缺失
	 */
	public static final int AD_ERROR_LOST_RESOURCES = 203;
	public static final String AD_ERROR_LOST_RESOURCES_STR = "资源缺失";
	
	/**
	 * 原生模板广告渲染失败
	 */
	public static final int AD_ERROR_RENDER_FAIL = 204;
	public static final String AD_ERROR_RENDER_FAIL_STR = "原生模板广告渲染失败";
	
	/**
	 * 原生模板广告渲染失败
	 */
	public static final int AD_ERROR_NO_NATIVE_EXPRES = 205;
	/**
	 * AD_ERROR_NO_NATIVE_EXPRES has the same message text as AD_ERROR_RENDER_FAIL, so only the
	 * integer codes 204 and 205 tell the two apart.
	 */
	public static final String AD_ERROR_NO_NATIVE_EXPRES_STR = "原生模板广告渲染失败";
			
	/**
	 * 未知错误
	 */
	public static final int AD_ERROR_UNKNOWN = 206;
	public static final String AD_ERROR_UNKNOWN_STR = "未知错误";
	
	/**
	 * 不支持格式的广告
	 */
	public static final int AD_ERROR_UNSUPPORTED_AD = 208;
	public static final String AD_ERROR_UNSUPPORTED_AD_STR = "不支持此类型广告";
	
	/**
	 * 无广告，不符合显示条件
	 */
	public static final int AD_ERROR_NO_AD = 209;
	/**
	 * 209 is the highest code defined here; a new code must not reuse any value from 100, 101 or
	 * 200 to 209.
	 */
	public static final String AD_ERROR_NO_AD_STR = "无广告";
	
	// 传参使用的key
	public static final String COMMAND = "transact_command";
	/**
	 * Parameter key strings mix snake_case, camelCase and prefixed forms, so each key must be
	 * copied from its constant rather than derived from the constant's name.
	 */
	public static final String PARAM_BOOK_ID = "book_id";
	public static final String PARAM_BOOK_NAME = "book_name";
	public static final String PARAM_CHAPTER_NAME = "chapter_name";
	public static final String PARAM_CHAPTER_INDEX = "chapter_index";
	public static final String PARAM_IS_NAVIGATION_SUCCESS = "isNavigationSuccess";
	public static final String PARAM_IS_OPEN_BOOK = "is_open_book";
	public static final String PARAM_HAS_PREV_CHAP = "hasPrevChap";
	public static final String PARAM_FONT_COLOR = "fontColor";
	public static final String PARAM_PAGE_PERCENT_IN_CHAPTER = "pageMinPercentInChapter";
	public static final String PARAM_CLICK_RANDOM = "param_click_random";
	public static final String PARAM_AD_RECT = "ad_rect";
	public static final String PARAM_POSITION = "param_position";
	public static final String PARAM_ACTION = "param_action";
	public static final String PARAM_AD_CAN_CLICK = "param_ad_can_click";
	public static final String PARAM_AD_NOT_CLICK = "param_ad_not_click";
	public static final String PARAM_IS_TOKENEXPIRETIME = "is_tokenExpireTime";
	/**
	 * 是否是整本图书，即使是分本书，也看作整本
	 */
	public static final String PARAM_IS_FINEBOOK = "is_finebook";
	/**
	 * Key for the current chapter index, with a value separate from PARAM_CHAPTER_INDEX, so both
	 * can be carried in the same parameter set.
	 */
	public static final String PARAM_CURR_CHAPTER_INDEX = "curr_chapter_index";
	/** 用户点击的是上一章 还是下一章 */
	public static final String PARAM_IS_NEXT_FLIP = "is_next_flip";
	/** 是否已经打过 章节结尾广告*/
	public static final String PARAM_IS_LOAD_AD = "param_is_load_ad";
	/** 夜间模式 */
	public static final String PARAM_ENABLE_NIGHT = "enableNight";
	/** 当前页面是否是章节的最后一页*/
	public static final String PARAM_IS_CHAPTER_LAST_PAGE = "is_chapter_last_page";
	/** 段落广告使用*/
	public static final String PARAM_PAGE_INDEX = "page_index";
	public static final String PARAM_POS_FOR_SO = "pos_for_so";
	/** 段落广告*/
	public static final String PARAM_IS_SHOW_AD = "param_is_show_ad";

	//------Html 消息中使用---------
	/**
	 * html返回内容
	 */
	public static final String PARAM_HTML = "PARAM_HTML";
	/**
	 * 请求广告等待时间
	 */
	public static final String PARAM_SKIP_TIME = "PARAM_SKIP_TIME";

	/** 章节结尾广告是否已经展示*/
	public static final String PARAM_CHAP_END_ISSHOWN = "param_chap_end_isshown";

	//--------传参取命令---------
	/**
	 * 更新当前页数
	 */
	public static final String COMMAND_NOTIFY_INDEX= "notify_index";
	/**
	 * 关闭广告
	 */
	public static final String COMMAND_CLOSE_AD= "close_ad";
	/**
	 * 点击广告
	 */
	public static final String COMMAND_CLICK_AD = "click_ad";
	/**
	 *夜间模式发生改变 
	 */
	public static final String COMMAND_ON_THEME_CHANGE = "on_theme_change";
	/**
	 * 是否已经加载广告
	 */
	public static final String COMMAND_IS_LOAD_AD = "is_load_ad";
	
	/**
	 * 是否正在展示广告
	 */
	public static final String COMMAND_IS_SHOW_AD = "is_show_ad";

	/**
	 * 初始化广告图片
	 */
	public static final String COMMAND_INIT_AD_IMGS = "init_ad_imgs";

	/**
	 * 章节结尾广告是否已经展示
	 */
	public static final String COMMAND_CHAP_END_ISSHOWN = "chap_end_isshown";

	/**
	 * 段落广告点击次数
	 */
	public static final String COMMAND_GET_CLICK_RANDOM = "command_get_click_random";

	/**
	 * Command name with no description; its value differs from the key PARAM_AD_RECT.
	 */
	public static final String COMMAND_GET_CLOSE_AD_RECT = "get_close_ad_rect";

	/**
	 * The command value get_html differs from the key PARAM_HTML, so the two cannot be swapped.
	 */
	public static final String COMMAND_GET_HTML = "get_html";

	/**
	 * 广告关闭按钮倒计时\跳过按钮
	 */
	public static final String CUSTOM_VIEW_SKIP = "custom_view_skip";

	/**
	 * Every member is static, so the class is used without an instance; the Boolean.FALSE guard
	 * means the Predicate print never executes.
	 */
	public ADConst() {
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

}
