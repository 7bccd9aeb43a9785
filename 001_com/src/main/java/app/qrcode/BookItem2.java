package app.qrcode;

import org.json.JSONObject;

/**
 * 扫码后服务端返回的一本待下载的书 (QRDownload); data 为这本书的原始 JSON, 交给订单分发时原样带上
 */
public class BookItem2 {
    public JSONObject data;
    public int bookId;
    public String name;
    public String fileName;
    public String downloadUrl;
    public int downloadType;
    public int encryptType;
    public String resourceName;
    public int resourceId;
    public int resourceType;
    public int resourceVersion;
}
