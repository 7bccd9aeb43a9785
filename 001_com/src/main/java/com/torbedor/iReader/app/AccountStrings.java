/*
 * Holds fixed Chinese texts for loading, chapter-pack downloads, orders, login, and backup or
 * restore, as public constants that other code reads directly. None of them changes at runtime,
 * and several share identical text under different names.
 */
package com.torbedor.iReader.app;

/**
 * 下载, 订购, 登录, 备份的提示文字
 */
public class AccountStrings {

    public static final String LOADING_TEXT = "正在加载…";
    public static final String LOADING_TIP = "正在加载…";
    public static final String PACK_FEE_LOADING_TEXT = "正在获取章节包信息…";
    public static final String PROGRESS_MESSAGE = "正在处理，请稍候…";
    public static final String PROGRESS_TITLE = "正在下载…";
    public static final String ORDER_PROCESSING_TIP = "正在处理订单…";
    public static final String progressMessage = "正在下载章节包…";
    /**
     * Appended after whatever name the caller supplies, so the leading space keeps that name apart
     * from the completion text.
     */
    public static final String toastSuffix = " 下载完成";
    /**
     * Also a suffix with a leading space, joined to the caller's name to confirm it was added.
     */
    public static final String addShelfSuffix = " 已加入书架";
    public static final String chargingSuccessToast = "购买成功";
    public static final String LOGIN_SUCCESS_TIP = "登录成功";
    public static final String LOGIN_FAIL_TIP = "登录失败";
    public static final String BACKUP_SUCCESS = "备份成功";
    public static final String BACKUP_FAILED = "备份失败";
    public static final String BACKUP_RUNNING = "正在备份，请稍候";
    public static final String BACKUP_PACK_FAILED = "备份打包失败";
    public static final String BACKUP_PROGRESS = "正在备份…";
    public static final String RESTORE_SUCCESS = "恢复成功";
    public static final String RESTORE_FAILED = "恢复失败";
    public static final String RESTORE_RUNNING = "正在恢复，请稍候";
    public static final String RESTORE_PROGRESS = "正在恢复…";
    public static final String TIP_DOWNLOADING = "正在下载";
    /**
     * Same text and leading space as toastSuffix, so either can be used to build a
     * download-complete message.
     */
    public static final String TIP_DOWNLOAD_SUCCESS_SUFFIX = " 下载完成";
    public static final String TIP_LOADING = "正在加载…";
    public static final String TIP_NET_ERROR = "网络错误，请稍后重试";
    public static final String TIP_GET_INFO_FAILED = "获取信息失败";
    public static final String TIP_PACK_DOWNLOAD_FAILED = "章节包下载失败";
}
