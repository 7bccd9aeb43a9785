/*
 * Constant texts for download completion, QR-code login and key or chapter download failures;
 * DOWNLOAD_TOAST_SUFFIX begins with a space so it can follow a name.
 */
package com.torbedor.iReader.app;

/**
 * 下载与扫码登录的提示文字
 */
public class AppStrings {

    public static final String DOWNLOAD_TOAST_SUFFIX = " 下载完成";
    public static final String account_qr_login_success = "扫码登录成功";
    public static final String keyDownloading = "正在下载密钥";
    public static final String keyDownloadProgress = "正在下载密钥…";
    public static final String keyDownloadFailed = "密钥下载失败";
    public static final String chapDownloadFailed = "章节下载失败";
}
