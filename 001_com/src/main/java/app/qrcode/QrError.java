/*
 * Holds the user prompt, filled by QrHelper.parseError only when non-empty.
 */
package app.qrcode;

/**
 * 扫码后服务端返回的错误 (QRError): 给用户看的提示
 */
public class QrError {
    public String message;
}
