/*
 * Holds the server endpoint strings and the helpers that decorate them. appendURLParam adds the
 * user and device parameters plus an MD5 signature over the query, and appendURLParamNoSign adds
 * them without the signature. replaceUrlParam sets one parameter, toConversion strips per-request
 * parameters to make a cache key, and isIreaderHost compares a URL's host with the server's. The
 * endpoint strings are computed once when the class loads, so the server setting and the base
 * fields are read only at that time.
 */
package com.torbedor.iReader.app;

import android.net.Uri;
import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.tools.MD5;

/**
 * 服务端接口地址. 所有地址都建在一个服务器地址上: 系统属性 ireader.server 指定,
 * 未指定时为本机 (http://localhost:8080), 运行与测试不会访问外网.
 */
public class URL {

    /** 服务器地址 (协议+主机+端口), 在本类加载前用系统属性 ireader.server 设置 */
    public static final String SERVER_HOST = System.getProperty("ireader.server", "http://localhost:8080");

    /**
     * All five bases equal SERVER_HOST. They are not final and can be reassigned, but the endpoint
     * strings below copied the value during class initialisation, so a later change to a base does
     * not reach them.
     */
    public static String URL_BASE_PHP = SERVER_HOST;
    public static String URL_UC_BASE = SERVER_HOST;
    public static String URL_UC_HTTPS_BASE = SERVER_HOST;
    public static String URL_BASE_CPS = SERVER_HOST;
    public static String URL_SHARE_BASE = SERVER_HOST;

    /**
     * Every endpoint is base + /api/<name>, sometimes with a fixed query such as ?ca=<name>. Since
     * such a string already holds a ?, getAppendURLParams joins the common parameters with &, so
     * BARCODE_URL becomes ...?ca=barcode_url&usr=....
     */
    public static String BARCODE_URL = URL_BASE_PHP + "/api/barcode_url?ca=barcode_url";
    public static String EYES_PROTECT_INTRODUCTION_URL = URL_BASE_PHP + "/api/eyes_protect_introduction_url";
    public static String PUSH_CID_BIND_URL = URL_BASE_PHP + "/api/push_cid_bind_url";
    public static String URL_ACCOUNT_AUTH = URL_BASE_PHP + "/api/account_auth?ca=account_auth";
    public static String URL_ACCOUNT_AUTHCODE_LOGIN = URL_BASE_PHP + "/api/account_authcode_login";
    public static String URL_ACCOUNT_AUTHOPEN_CODE = URL_BASE_PHP + "/api/account_authopen_code";
    public static String URL_ACCOUNT_AUTHOPEN_TOKEN = URL_BASE_PHP + "/api/account_authopen_token";
    public static String URL_ACCOUNT_AUTH_CODE = URL_BASE_PHP + "/api/account_auth_code";
    public static String URL_ACCOUNT_PASSWORD_REST = URL_BASE_PHP + "/api/account_password_rest";
    public static String URL_ACCOUNT_PCODE_GET = URL_BASE_PHP + "/api/account_pcode_get";
    public static String URL_ACCOUNT_PHONENUM_LOGIN = URL_BASE_PHP + "/api/account_phonenum_login";
    public static String URL_ACCOUNT_PLATFORM_LOGIN = URL_BASE_PHP + "/api/account_platform_login";
    public static String URL_ACCOUNT_PWD_CHANGE_PWD = URL_BASE_PHP + "/api/account_pwd_change_pwd";
    public static String URL_ACCOUNT_PWD_CHANGE_SID = URL_BASE_PHP + "/api/account_pwd_change_sid";
    public static String URL_ACCOUNT_PWD_LOGIN = URL_BASE_PHP + "/api/account_pwd_login";
    public static String URL_ACCOUNT_QR_LOGIN = URL_BASE_PHP + "/api/account_qr_login";
    public static String URL_ACCOUNT_REGIST = URL_BASE_PHP + "/api/account_regist";
    public static String URL_ACCOUNT_SMS_LOGIN = URL_BASE_PHP + "/api/account_sms_login";
    public static String URL_ACCOUNT_TASK_REPORT = URL_BASE_PHP + "/api/account_task_report";
    public static String URL_ACCOUNT_USER_INFO = URL_BASE_PHP + "/api/account_user_info";
    public static String URL_ACCOUNT_ZYEID = URL_BASE_PHP + "/api/account_zyeid";
    public static String URL_AD_USER_AND_BOOK = URL_BASE_PHP + "/api/ad_user_and_book";
    public static String URL_AGREEMENT = URL_BASE_PHP + "/api/agreement";
    public static String URL_APKREPORT_DOWNLOAD_INFO = URL_BASE_PHP + "/api/apkreport_download_info";
    /**
     * Ends in ?, so the caller's own query can follow directly. With nothing added,
     * getAppendURLParams puts its parameters right after it with no extra separator:
     * ...auto_payment?usr=....
     */
    public static String URL_AUTO_PAYMENT = URL_BASE_PHP + "/api/auto_payment?";
    public static String URL_AUTO_REGISTER = URL_BASE_PHP + "/api/auto_register";
    public static String URL_AVATAR_FRAME = URL_BASE_PHP + "/api/avatar_frame";
    public static String URL_AVATAR_FRAME_INDEX = URL_BASE_PHP + "/api/avatar_frame_index";
    public static String URL_BACKUP = URL_BASE_PHP + "/api/backup";
    public static String URL_BASE_CHAP_DOWNLOAD = URL_BASE_PHP + "/api/base_chap_download?ca=base_chap_download";
    public static String URL_BEHAVIOR_UPLOAD = URL_BASE_PHP + "/api/behavior_upload";
    public static String URL_BKSHELF_RECOMMEND_STATE = URL_BASE_PHP + "/api/bkshelf_recommend_state";
    public static String URL_BOOKLIST_ADD_BOOKLIST_TO_COLLECT = URL_BASE_PHP + "/api/booklist_add_booklist_to_collect";
    public static String URL_BOOKLIST_CHANNEL = URL_BASE_PHP + "/api/booklist_channel";
    public static String URL_BOOKLIST_CHANNEL_MORE = URL_BASE_PHP + "/api/booklist_channel_more";
    public static String URL_BOOKLIST_COLLECT_LIST = URL_BASE_PHP + "/api/booklist_collect_list";
    public static String URL_BOOKLIST_DELETE_BOOK = URL_BASE_PHP + "/api/booklist_delete_book";
    public static String URL_BOOKLIST_DELETE_COLLECT = URL_BASE_PHP + "/api/booklist_delete_collect";
    public static String URL_BOOKLIST_DELETE_MY = URL_BASE_PHP + "/api/booklist_delete_my";
    public static String URL_BOOKLIST_DETAIL_PHP = URL_BASE_PHP + "/api/booklist_detail_php?";
    public static String URL_BOOKLIST_DO_LIKE = URL_BASE_PHP + "/api/booklist_do_like";
    /**
     * The three ISBN endpoints end in ?id=, so the caller appends the id value. With 123 appended,
     * getAppendURLParams gives ...?id=123&usr=...; if nothing is appended, id stays empty.
     */
    public static String URL_BOOKLIST_ISBN_BOOK0 = URL_BASE_PHP + "/api/booklist_isbn_book0?id=";
    public static String URL_BOOKLIST_ISBN_BOOK1 = URL_BASE_PHP + "/api/booklist_isbn_book1?id=";
    public static String URL_BOOKLIST_ISBN_BOOK2 = URL_BASE_PHP + "/api/booklist_isbn_book2?id=";
    public static String URL_BOOKLIST_MANY_BOOK_SHARE = URL_BASE_PHP + "/api/booklist_many_book_share?id=";
    public static String URL_BOOKLIST_MY_LIST = URL_BASE_PHP + "/api/booklist_my_list";
    public static String URL_BOOKLIST_REMOVE_BOOKLIST_TO_COLLECT = URL_BASE_PHP + "/api/booklist_remove_booklist_to_collect";
    public static String URL_BOOKLIST_REPLENISH2_DETELE = URL_BASE_PHP + "/api/booklist_replenish2_detele";
    public static String URL_BOOKLIST_REPLENISH2_DOLIKE = URL_BASE_PHP + "/api/booklist_replenish2_dolike";
    public static String URL_BOOKLIST_REPLENISH2_MORE = URL_BASE_PHP + "/api/booklist_replenish2_more";
    public static String URL_BOOKLIST_REPLENISH_MORE = URL_BASE_PHP + "/api/booklist_replenish_more";
    public static String URL_BOOKLIST_SEARCH_TAG = URL_BASE_PHP + "/api/booklist_search_tag";
    public static String URL_BOOKLIST_SHARE = URL_BASE_PHP + "/api/booklist_share?id=";
    public static String URL_BOOKLIST_TAG_MORE = URL_BASE_PHP + "/api/booklist_tag_more";
    public static String URL_BOOKLIST_UPDATE_INFO = URL_BASE_PHP + "/api/booklist_update_info";
    public static String URL_BOOKSHELF_DIGEST_READTIME = URL_BASE_PHP + "/api/bookshelf_digest_readtime";
    /**
     * The bookshelf download, download_book and upload endpoints end in ?id= as well. The appended
     * id becomes the first query value, and the common parameters follow after &.
     */
    public static String URL_BOOKSHELF_DOWNLOAD = URL_BASE_PHP + "/api/bookshelf_download?id=";
    public static String URL_BOOKSHELF_DOWNLOAD_BOOK = URL_BASE_PHP + "/api/bookshelf_download_book?id=";
    public static String URL_BOOKSHELF_REC_DIGEST_NEW = URL_BASE_PHP + "/api/bookshelf_rec_digest_new";
    public static String URL_BOOKSHELF_UPLOAD = URL_BASE_PHP + "/api/bookshelf_upload?id=";
    public static String URL_BOOK_BBS = URL_BASE_PHP + "/api/book_bbs?id=";
    public static String URL_BOOK_DETAIL = URL_BASE_PHP + "/api/book_detail";
    public static String URL_BOOK_EXTRA_INFO = URL_BASE_PHP + "/api/book_extra_info?id=";
    public static String URL_BOOK_FREETIME = URL_BASE_PHP + "/api/book_freetime";
    public static String URL_BOOK_ONLINE_DETAIL = URL_BASE_PHP + "/api/book_online_detail?id=";
    public static String URL_BOOK_ONLINE_DETAIL0 = URL_BASE_PHP + "/api/book_online_detail0?id=";
    public static String URL_BOOK_ONLINE_DETAIL1 = URL_BASE_PHP + "/api/book_online_detail1?id=";
    public static String URL_BOOK_ONLINE_DETAIL2 = URL_BASE_PHP + "/api/book_online_detail2?id=";
    public static String URL_BOOK_ONLINE_DETAIL3 = URL_BASE_PHP + "/api/book_online_detail3?id=";
    public static String URL_BOOK_REPORT = URL_BASE_PHP + "/api/book_report";
    public static String URL_BOOK_REWARD = URL_BASE_PHP + "/api/book_reward?id=";
    public static String URL_BOTTOM_AD = URL_BASE_PHP + "/api/bottom_ad";
    public static String URL_BUTTONINFO = URL_BASE_PHP + "/api/buttoninfo";
    public static String URL_CARTOON_ASSET = URL_BASE_PHP + "/api/cartoon_asset?";
    public static String URL_CARTOON_BATCH = URL_BASE_PHP + "/api/cartoon_batch?ca=cartoon_batch";
    public static String URL_CARTOON_CHAPLIST_UPDATE = URL_BASE_PHP + "/api/cartoon_chaplist_update?ca=cartoon_chaplist_update";
    public static String URL_CARTOON_DANMU = URL_BASE_PHP + "/api/cartoon_danmu?ca=cartoon_danmu";
    public static String URL_CARTOON_DANMU_COUNT = URL_BASE_PHP + "/api/cartoon_danmu_count?ca=cartoon_danmu_count";
    public static String URL_CARTOON_DANMU_PUBLISH = URL_BASE_PHP + "/api/cartoon_danmu_publish?ca=cartoon_danmu_publish";
    public static String URL_CHANGE_UPDATE_NOTIFY = URL_BASE_PHP + "/api/change_update_notify?ca=change_update_notify";
    public static String URL_CHANNEL_CARTOON = URL_BASE_PHP + "/api/channel_cartoon?ca=channel_cartoon";
    public static String URL_CHANNEL_NAV = URL_BASE_PHP + "/api/channel_nav";
    public static String URL_CHAPTER_UPDATE = URL_BASE_PHP + "/api/chapter_update";
    public static String URL_CHAP_ADVERTISE = URL_BASE_PHP + "/api/chap_advertise";
    public static String URL_CHAP_FEE = URL_BASE_PHP + "/api/chap_fee?id=";
    public static String URL_CHAP_FEE_PREVIEW = URL_BASE_PHP + "/api/chap_fee_preview?id=";
    public static String URL_CHAP_GIFT = URL_BASE_PHP + "/api/chap_gift?ca=chap_gift";
    public static String URL_CHAP_LIST_NEW = URL_BASE_PHP + "/api/chap_list_new?ca=chap_list_new";
    public static String URL_CHAP_PAGE_ADVERTISE = URL_BASE_PHP + "/api/chap_page_advertise";
    /**
     * Ends in ? like auto_payment, so the caller's query follows directly. The cloud album list
     * and delete endpoints, proterties and welfare_msg end the same way.
     */
    public static String URL_CHAP_VOTE = URL_BASE_PHP + "/api/chap_vote?";
    public static String URL_CHECK_USER_FEE = URL_BASE_PHP + "/api/check_user_fee?id=";
    public static String URL_CIRCLE_RECENT_COUNT = URL_BASE_PHP + "/api/circle_recent_count?ca=circle_recent_count";
    public static String URL_CLIENT_PLUGIN = URL_BASE_PHP + "/api/client_plugin";
    public static String URL_CLOUDBOOKLIST = URL_BASE_PHP + "/api/cloudbooklist";
    public static String URL_CLOUDBOOKLIST_ALL = URL_BASE_PHP + "/api/cloudbooklist_all";
    public static String URL_CLOUDBOOK_DETAIL = URL_BASE_PHP + "/api/cloudbook_detail";
    public static String URL_CLOUD_ALBUM_LIST_ALL = URL_BASE_PHP + "/api/cloud_album_list_all?";
    public static String URL_CLOUD_DEL = URL_BASE_PHP + "/api/cloud_del";
    public static String URL_CLOUD_DELBOOK = URL_BASE_PHP + "/api/cloud_delbook";
    public static String URL_CLOUD_DELRESERVE = URL_BASE_PHP + "/api/cloud_delreserve";
    public static String URL_CLOUD_DEL_ALBUM = URL_BASE_PHP + "/api/cloud_del_album?";
    public static String URL_CLOUD_MY_NOTEBOOK = URL_BASE_PHP + "/api/cloud_my_notebook?ca=cloud_my_notebook";
    public static String URL_CLOUD_NOTEBOOK = URL_BASE_PHP + "/api/cloud_notebook";
    public static String URL_CLOUD_NOTEBOOK_DEL = URL_BASE_PHP + "/api/cloud_notebook_del";
    public static String URL_CLOUD_RESERVE = URL_BASE_PHP + "/api/cloud_reserve";
    public static String URL_COMMENT_DETAIL = URL_BASE_PHP + "/api/comment_detail";
    public static String URL_COMMENT_DETAIL_REPLY = URL_BASE_PHP + "/api/comment_detail_reply";
    public static String URL_COMMENT_DO_DETELE = URL_BASE_PHP + "/api/comment_do_detele";
    public static String URL_COMMENT_DO_LIKE = URL_BASE_PHP + "/api/comment_do_like";
    public static String URL_COMMENT_LIST = URL_BASE_PHP + "/api/comment_list";
    public static String URL_COMMENT_SUBMIT_REPLY = URL_BASE_PHP + "/api/comment_submit_reply";
    /**
     * Cover, ebk3 key, emot, voice cover and the other ?id= endpoints take the id text appended
     * directly after the equals sign.
     */
    public static String URL_COVER_DOWNLOAD = URL_BASE_PHP + "/api/cover_download?id=";
    public static String URL_CPS_BOOK_RECOMEND = URL_BASE_PHP + "/api/cps_book_recomend";
    public static String URL_CREATE_SUPPOSITIONAL_BOOKLIST = URL_BASE_PHP + "/api/create_suppositional_booklist";
    public static String URL_DOWN_NOTEBOOK_FILE = URL_BASE_PHP + "/api/down_notebook_file?id=";
    public static String URL_DRM_CHAP_TOKEN_DOWNLOAD = URL_BASE_PHP + "/api/drm_chap_token_download";
    public static String URL_DRM_FREE_CHAP_TOKEN_DOWNLOAD = URL_BASE_PHP + "/api/drm_free_chap_token_download";
    public static String URL_DRM_FREE_PACK_TOKEN_DOWNLOAD = URL_BASE_PHP + "/api/drm_free_pack_token_download";
    public static String URL_DRM_FREE_TOKEN_CARTOON_DOWNLOAD = URL_BASE_PHP + "/api/drm_free_token_cartoon_download";
    public static String URL_DRM_FREE_TOKEN_DOWNLOAD = URL_BASE_PHP + "/api/drm_free_token_download";
    public static String URL_DRM_MARKET_CHAP_TOKEN_DOWNLOAD = URL_BASE_PHP + "/api/drm_market_chap_token_download";
    public static String URL_DRM_MARKET_PACK_TOKEN_DOWNLOAD = URL_BASE_PHP + "/api/drm_market_pack_token_download";
    public static String URL_DRM_MARKET_TOKEN_CARTOON_DOWNLOAD = URL_BASE_PHP + "/api/drm_market_token_cartoon_download";
    public static String URL_DRM_MARKET_TOKEN_DOWNLOAD = URL_BASE_PHP + "/api/drm_market_token_download";
    public static String URL_DRM_PACK_TOKEN_DOWNLOAD = URL_BASE_PHP + "/api/drm_pack_token_download";
    public static String URL_DRM_TIMESTAMP = URL_BASE_PHP + "/api/drm_timestamp";
    public static String URL_DRM_TOKEN_CARTOON_DOWNLOAD = URL_BASE_PHP + "/api/drm_token_cartoon_download";
    public static String URL_DRM_TOKEN_DOWNLOAD = URL_BASE_PHP + "/api/drm_token_download";
    public static String URL_EBK3_KEY_DOWNLOAD = URL_BASE_PHP + "/api/ebk3_key_download?id=";
    public static String URL_EDITOR_EMOT = URL_BASE_PHP + "/api/editor_emot?ca=editor_emot";
    public static String URL_EDITOR_EMOT_ASSET = URL_BASE_PHP + "/api/editor_emot_asset?id=";
    public static String URL_EDITOR_EMOT_IMG = URL_BASE_PHP + "/api/editor_emot_img?id=";
    public static String URL_EDITOR_EMOT_ORDER = URL_BASE_PHP + "/api/editor_emot_order";
    public static String URL_EDITOR_IMG_UPLOAD = URL_BASE_PHP + "/api/editor_img_upload?id=";
    public static String URL_EDITOR_REPLY = URL_BASE_PHP + "/api/editor_reply";
    public static String URL_EDITOR_TOPIC_AUTH = URL_BASE_PHP + "/api/editor_topic_auth";
    public static String URL_EPUB_HEADER_DOWNLOAD = URL_BASE_PHP + "/api/epub_header_download?id=";
    public static String URL_EPUB_PUB_RES_DOWNLOAD = URL_BASE_PHP + "/api/epub_pub_res_download?ca=epub_pub_res_download";
    public static String URL_EPUB_ZIP_DOWNLOAD = URL_BASE_PHP + "/api/epub_zip_download?id=";
    public static String URL_EXIST_ASSET_BOOK = URL_BASE_PHP + "/api/exist_asset_book?ca=exist_asset_book";
    public static String URL_EXP_DOWN = URL_BASE_PHP + "/api/exp_down";
    public static String URL_EXP_UPLOAD = URL_BASE_PHP + "/api/exp_upload";
    public static String URL_FILE_DOWNLOAD_LIST = URL_BASE_PHP + "/api/file_download_list?type=";
    public static String URL_FIND_ERROR = URL_BASE_PHP + "/api/find_error";
    public static String URL_FREE_GET = URL_BASE_PHP + "/api/free_get?ca=free_get";
    public static String URL_FREE_MODE_SIGN_JUMP_DEFAULT = URL_BASE_PHP + "/api/free_mode_sign_jump_default";
    public static String URL_FREE_SET = URL_BASE_PHP + "/api/free_set?ca=free_set";
    public static String URL_FREE_SHELF_REC_BOOK = URL_BASE_PHP + "/api/free_shelf_rec_book";
    public static String URL_GET_BOOK_CLASSFY_V721 = URL_BASE_PHP + "/api/get_book_classfy_v721?id=";
    public static String URL_GET_BOOK_INFO = URL_BASE_PHP + "/api/get_book_info?id=";
    public static String URL_GET_CHAP_VOTE_COUNT = URL_BASE_PHP + "/api/get_chap_vote_count?ca=get_chap_vote_count";
    public static String URL_GET_DOWN_ONE_BOOK_INFO = URL_BASE_PHP + "/api/get_down_one_book_info?id=";
    public static String URL_GET_MSG_NUM_NEW = URL_BASE_PHP + "/api/get_msg_num_new";
    public static String URL_GET_SEARCH_KEYS = URL_BASE_PHP + "/api/get_search_keys";
    public static String URL_GET_UPDATE_NOTIFY = URL_BASE_PHP + "/api/get_update_notify?ca=get_update_notify";
    public static String URL_GLOBAL_DIALOG = URL_BASE_PHP + "/api/global_dialog";
    public static String URL_HEADER_DOWNLOAD = URL_BASE_PHP + "/api/header_download?id=";
    public static String URL_HELPER_CENTER = URL_BASE_PHP + "/api/helper_center";
    public static String URL_IDEA_LIST_PARAGRAPH_V720 = URL_BASE_PHP + "/api/idea_list_paragraph_v720";
    public static String URL_IDEA_LIST_PERCENT = URL_BASE_PHP + "/api/idea_list_percent";
    /**
     * Three %s slots meant for String.format, filled in order bookId, chapterId, groupId. Any
     * other % in the string would also be read as a format specifier.
     */
    public static String URL_IDEA_NOTE_LIST = URL_BASE_PHP + "/api/idea_note_list?bookId=%s&chapterId=%s&groupId=%s";
    public static String URL_IDEA_NUM_PARAGRAPH = URL_BASE_PHP + "/api/idea_num_paragraph";
    public static String URL_IDEA_NUM_PERCENT = URL_BASE_PHP + "/api/idea_num_percent";
    /**
     * Four slots in order ideaId, cycleId, bookId, unique. The owner detail endpoint below takes
     * bookId then unique.
     */
    public static String URL_IDEA_OTHER_DETAIL = URL_BASE_PHP + "/api/idea_other_detail?ideaId=%s&cycleId=%s&bookId=%s&unique=%s";
    public static String URL_IDEA_OWNER_DETAIL = URL_BASE_PHP + "/api/idea_owner_detail?bookId=%s&unique=%s";
    public static String URL_INIT_MSG_TASK = URL_BASE_PHP + "/api/init_msg_task";
    public static String URL_LOG_AGENT = URL_BASE_PHP + "/api/log_agent";
    public static String URL_MAGAZINE_BOOK_RECOMEND = URL_BASE_PHP + "/api/magazine_book_recomend";
    public static String URL_MARKET = URL_BASE_PHP + "/api/market";
    /**
     * Uses bid= rather than id= for the appended book id.
     */
    public static String URL_MORE_BOOK = URL_BASE_PHP + "/api/more_book?bid=";
    public static String URL_MORE_BOOK_NEW = URL_BASE_PHP + "/api/more_book_new?ca=more_book_new";
    public static String URL_MY_FEEDBACK = URL_BASE_PHP + "/api/my_feedback";
    public static String URL_MY_FINDBOOK = URL_BASE_PHP + "/api/my_findbook";
    public static String URL_NAVI_BOOKBROWSER_2_ONLINE = "";
    public static String URL_NOCKET_TOKEN = URL_BASE_PHP + "/api/nocket_token";
    public static String URL_NOTIFY_PUSH_CLICK = URL_BASE_PHP + "/api/notify_push_click";
    public static String URL_OLD_USER = URL_BASE_PHP + "/api/old_user";
    public static String URL_ONLINE_ACCOUNT = URL_BASE_PHP + "/api/online_account?ca=online_account";
    public static String URL_ONLINE_CATEGORY = URL_BASE_PHP + "/api/online_category?ca=online_category";
    public static String URL_ONLINE_HOMEPAGE = URL_BASE_PHP + "/api/online_homepage";
    public static String URL_ONLINE_SHOP_ENTRANCE = URL_BASE_PHP + "/api/online_shop_entrance?id=";
    public static String URL_ONLINE_SPECIAL_BOOK = URL_BASE_PHP + "/api/online_special_book?ca=online_special_book";
    public static String URL_PACKORDER = URL_BASE_PHP + "/api/packorder?ca=packorder";
    public static String URL_PAGE_INDEX = URL_BASE_PHP + "/api/page_index";
    public static String URL_PRAISE_IDEA = URL_BASE_PHP + "/api/praise_idea";
    public static String URL_PRIVACY = URL_BASE_PHP + "/api/privacy";
    public static String URL_PROTERTIES = URL_BASE_PHP + "/api/proterties?";
    public static String URL_READ_BOOK = URL_BASE_PHP + "/api/read_book";
    public static String URL_READ_SECRET = URL_BASE_PHP + "/api/read_secret?ca=read_secret";
    public static String URL_REALTIME_BEHAVIOR_UPLOAD = URL_BASE_PHP + "/api/realtime_behavior_upload";
    public static String URL_REALTIME_BEHAVIOR_UPLOAD_USER_CENTER = URL_BASE_PHP + "/api/realtime_behavior_upload_user_center";
    public static String URL_REC_BOOK = URL_BASE_PHP + "/api/rec_book";
    public static String URL_REC_BOOK_DESC = URL_BASE_PHP + "/api/rec_book_desc";
    public static String URL_REC_VIDEO_AND_IMAGE = URL_BASE_PHP + "/api/rec_video_and_image";
    public static String URL_RELATION = URL_BASE_PHP + "/api/relation?ca=relation";
    public static String URL_RESTORE = URL_BASE_PHP + "/api/restore";
    public static String URL_SATISFATION = URL_BASE_PHP + "/api/satisfation";
    public static String URL_SAVE_USER_CHANNEL_NAV = URL_BASE_PHP + "/api/save_user_channel_nav";
    public static String URL_SERVICE_NOTICE = URL_BASE_PHP + "/api/service_notice?ca=service_notice";
    public static String URL_SHARE_BOOK_INFO = URL_BASE_PHP + "/api/share_book_info";
    public static String URL_SHARE_CLUB_DETAIL = URL_BASE_PHP + "/api/share_club_detail?id=";
    public static String URL_SHARE_NOTE_CHECK = URL_BASE_PHP + "/api/share_note_check";
    public static String URL_SIGN_DATA = URL_BASE_PHP + "/api/sign_data";
    public static String URL_SIGN_JUMP_DEFAULT = URL_BASE_PHP + "/api/sign_jump_default";
    public static String URL_SVIP = URL_BASE_PHP + "/api/svip";
    public static String URL_SYS_INIT = URL_BASE_PHP + "/api/sys_init";
    /**
     * One %s slot for the itask_id value, filled with String.format.
     */
    public static String URL_TASK_REWARDED = URL_BASE_PHP + "/api/task_rewarded?itask_id=%s";
    /**
     * Ends in type=, so the caller appends the type value.
     */
    public static String URL_THEME = URL_BASE_PHP + "/api/theme?type=";
    public static String URL_UNBIND_PAGE = URL_BASE_PHP + "/api/unbind_page";
    public static String URL_UPLOAD_BOOK_CLASSFY_V6700 = URL_BASE_PHP + "/api/upload_book_classfy_v6700";
    public static String URL_UPLOAD_EXPERIENCE_READ = URL_BASE_PHP + "/api/upload_experience_read";
    public static String URL_USER_GIFT = URL_BASE_PHP + "/api/user_gift";
    public static String URL_USER_INFO = URL_BASE_PHP + "/api/user_info";
    public static String URL_USER_INFOR = URL_BASE_PHP + "/api/user_infor";
    public static String URL_UUID_YUNBA = URL_BASE_PHP + "/api/uuid_yunba";
    public static String URL_VERSION = URL_BASE_PHP + "/api/version";
    public static String URL_VOICE_ALBUM_INFO = URL_BASE_PHP + "/api/voice_album_info";
    public static String URL_VOICE_ASSET = URL_BASE_PHP + "/api/voice_asset";
    public static String URL_VOICE_BATCH_FEE = URL_BASE_PHP + "/api/voice_batch_fee";
    public static String URL_VOICE_CHAPTER_LIST = URL_BASE_PHP + "/api/voice_chapter_list";
    public static String URL_VOICE_COVER = URL_BASE_PHP + "/api/voice_cover?id=";
    public static String URL_VOICE_READ_EBK3 = URL_BASE_PHP + "/api/voice_read_ebk3?ca=voice_read_ebk3";
    public static String URL_WEIXIN_SHARE = URL_BASE_PHP + "/api/weixin_share?ca=weixin_share";
    public static String URL_WELFARE_MSG = URL_BASE_PHP + "/api/welfare_msg?";
    public static String URL_WELFARE_MSG_READ = URL_BASE_PHP + "/api/welfare_msg_read";
    public static String URL_WONDERFUL_NOTES = URL_BASE_PHP + "/api/wonderful_notes?ca=wonderful_notes";

    /**
     * Returns the bare version endpoint, without common parameters or signature.
     */
    public static String getUpdateURl() {
        return URL_VERSION;
    }

    /** 加上设备/用户公共参数与签名; 已签名的 url (下载在几处各加一次) 原样返回 */
    public static String appendURLParam(String url) {
        // Already signed URLs, and null or empty ones, come back unchanged. The pattern needs ? or
        // & right before zysign=, so ...?zysign=ab and ...&zysign=ab count as signed but
        // ...?xzysign=ab does not. A second call therefore never stacks another signature.
        if (TextUtils.isEmpty(url) || url.matches(".*[?&]zysign=.*")) return url;
        String withParams = appendURLParamNoSign(url);
        // appendURLParamNoSign always leaves a ? in its result, so indexOf finds it and the hash
        // covers the whole query, the endpoint's own parameters included. For H/api/x?id=5 it
        // hashes id=5&usr=..., and the result is appended as &zysign=<hash>.
        return withParams + "&zysign=" + MD5.getMD5(withParams.substring(withParams.indexOf('?') + 1));
    }

    /** 加上设备/用户公共参数 */
    public static String appendURLParamNoSign(String url) {
        // Null stays null. Any other url gets the parameters, so one without a ? ends up with
        // ?usr=....
        if (url == null) return null;
        return url + getAppendURLParams(url, false);
    }

    /** 要拼到 url 后面的公共参数串 (以 ? 或 & 开头), sign 为 true 时带签名 */
    public static String getAppendURLParams(String url, boolean sign) {
        // The usr value comes from Account.getInstance().getUserName(), followed by the device
        // part from DeviceInfor.getURL. Both are read on every call, so a change of user shows in
        // the next URL built.
        String params = "usr=" + Account.getInstance().getUserName() + "&" + DeviceInfor.getURL(APP.getAppContext());
        if (sign) {
            // This signature covers only the common parameter string, not the endpoint's own
            // query, unlike the one appendURLParam adds.
            params += "&zysign=" + MD5.getMD5(params);
        }
        // A null url or one without ? gets ?, a url ending in ? or & gets nothing, and any other
        // url with ? gets &. So x gives x?usr=..., x?a=1 gives x?a=1&usr=..., and x?a=1& gives
        // x?a=1&usr=....
        return (url != null && url.contains("?") ? (url.endsWith("?") || url.endsWith("&") ? "" : "&") : "?") + params;
    }

    /** 替换或添加 url 中的一个参数 */
    public static String replaceUrlParam(String url, String key, String value) {
        // A null or empty url or key returns the url unchanged, with nothing added.
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(key)) return url;
        // Rewrites every key=... that follows ? or &, keeping that separator; the old value ends
        // at the next & or #. replaceUrlParam("a?x=1&y=2", "x", "9") gives a?x=9&y=2.
        String replaced = url.replaceAll("([?&])" + key + "=[^&#]*", "$1" + key + "=" + value);
        // The second test catches a key already set to the same value, where the replacement
        // leaves the string equal. So a?x=9 with x and 9 is returned as is instead of getting a
        // duplicate x=9.
        if (!replaced.equals(url) || url.matches(".*[?&]" + key + "=.*")) return replaced;
        // The key is absent, so it is appended: a becomes a?x=9 and a?y=1 becomes a?y=1&x=9.
        return url + (url.contains("?") ? "&" : "?") + key + "=" + value;
    }

    /** 去掉每次请求都会变化的参数 (网络类型, 签名), 用作缓存的键 */
    public static String toConversion(String url) {
        if (url == null) return null;
        // Each p21 or zysign parameter is removed together with the & before it.
        // x?a=1&p21=3&zysign=f gives x?a=1, so two requests that differ only in these values map
        // to the same cache key.
        return url.replaceAll("[&]?(p21|zysign)=[^&#]*", "");
    }

    public static boolean isHttpHttps(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /** 是否指向本应用的服务器 */
    public static boolean isIreaderHost(String url) {
        if (!isHttpHttps(url)) return false;
        String host = Uri.parse(url).getHost();
        // Only the hosts are compared, so a URL with the server's host but another scheme, port or
        // path still matches. A URL whose host does not parse gives false.
        return host != null && host.equals(Uri.parse(SERVER_HOST).getHost());
    }
}
