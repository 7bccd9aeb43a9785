/*
 * Holds shared constants, string keys and small int values for idea parameters, with no state or
 * logic.
 */
package com.torbedor.iReader.idea;

public class IdeaParamKeys
{
	public static final int INVALID_VALUE = -9999;
	/**
	 * This has the same value as FETCH_FLAG_OFF (0).
	 */
	public static final int TYPE_NONE = 0;
	
	public static final String QUERY_TYPE_KEY = "queryType";
	public static final int QUERY_TYPE_FIRST = 1;
	public static final int QUERY_TYPE_SECOND = 2;
	
	public static final String FETCH_DATA_KEY = "fetchData";
	public static final int FETCH_FLAG_ON = 1;
	public static final int FETCH_FLAG_OFF = 0;
	
	/**
	 * This is the same string as CHAPTER_ID_KEY, so the two work interchangeably as map keys.
	 */
	public static final String CHAPTER_ID_ALT_KEY = "chapterId";
	
	public static final String NICK_NAME_KEY = "nick_name";
	/**
	 * This differs from USR_KEY ("usr"); the two name different keys.
	 */
	public static final String USER_KEY = "user";
	public static final String CONTENT_KEY = "content";
	
	public static final String AVATAR_KEY = "avatar";
	/**
	 * This differs from UNIQUECHECK_KEY ("uniquecheck"), so the two do not match the same key.
	 */
	public static final String UNIQUE_CHECK_KEY = "uniq_check";
	public static final String FLOOR_KEY = "floor";
	public static final String LIKED_KEY = "liked";
	public static final String LIKE_NUM_KEY = "like_num";
	public static final String IS_AUTHOR_KEY = "is_author";
	public static final String USER_INFO_KEY = "user_info";
	public static final String AVATAR_FRAME_KEY = "avatarFrame";
	public static final String IS_VIP_KEY = "is_vip";
	public static final String LEVEL_KEY = "level";
	public static final String USER_VIP_STATUS_KEY = "userVipStatus";
	public static final String ICON_KEY = "icon";
	
	public static final String DATA_KEY = "data";
	public static final String UUIDS_KEY = "uuids";
	
	public static final String CDN_KEY = "cdn";
	public static final String CHAPTER_COUNTS_KEY = "chapter_counts";
	public static final String ACCESS_TYPE_KEY = "access_type";
	
	public static final String CODE_KEY = "code";
	public static final String MSG_KEY = "msg";
	public static final String BODY_KEY = "body";
	
	/**
	 * These keys use run-together lowercase spellings such as positionstart, unlike the
	 * underscored keys above, so literals must match them exactly.
	 */
	public static final String CHAPTER_ID_KEY = "chapterId";
	public static final String POSITION_START_KEY = "positionstart";
	public static final String POSITION_END_KEY = "positionend";
	public static final String CHAPTER_NAME_KEY = "chaptername";
	public static final String NOTES_TYPE_KEY = "notesType";
	public static final String SCALE_KEY = "scale";
	public static final String UNIQUECHECK_KEY = "uniquecheck";
	public static final String SUMMARY_KEY = "summary";
	public static final String REMARK_KEY = "remark";
	public static final String TOPIC_ID_KEY = "topic_id";
	public static final String CIRCLE_ID_KEY = "circle_id";
	/**
	 * These reuse the values 1 and 2 of QUERY_TYPE_FIRST and QUERY_TYPE_SECOND, so a value alone
	 * does not show which set it came from.
	 */
	public static final int STATE_FIRST = 1;
	public static final int STATE_SECOND = 2;
	public static final String MARK_TIME_KEY = "marktime";
	
	//书籍
	public static final String BOOK_ID_KEY = "bookId";
	public static final String START_CHAPTER_ID_KEY = "startChapterId";
	
	//通用
	public static final String SIZE_KEY = "size";
	public static final String PAGE_KEY = "page";
	public static final String VALUE_KEY = "value";
	public static final String STEP_KEY = "step";
	public static final String USR_KEY = "usr";
}
