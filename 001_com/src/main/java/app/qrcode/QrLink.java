/*
 * Filled by QrHelper.parseLink, where url is non-empty and openType may be empty.
 */
package app.qrcode;

/**
 * 扫码后服务端返回的链接 (QRLink): 地址与打开方式 ("inside" 在应用内打开, 其他用外部浏览器)
 */
public class QrLink {
    public String url;
    public String openType;
}
