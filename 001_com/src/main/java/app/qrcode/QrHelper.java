/*
 * Classifies scanned codes and parses the server's reply objects. The format checks split
 * one-dimensional barcodes from QR codes. The text checks sort a payload into the app server, the
 * Wi-Fi transfer port, or another http(s) URL. The parse methods turn a reply's JSON into
 * BookItem2 lists, a QrLink or a QrError, and give null or an empty list when the key data is
 * absent.
 */
package app.qrcode;

import android.net.Uri;

import com.google.zxing.BarcodeFormat;
import com.torbedor.iReader.app.URL;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 扫码结果的分类 (条形码/二维码, 本应用服务器、Wi-Fi 传书 (端口 10123)、其他网址) 与服务端回应的解析
 */
public class QrHelper {

    private static final int WIFI_SEND_PORT = 10123;

    /** 一维码 (书的 ISBN 条形码等) */
    public static boolean isLinearFormat(BarcodeFormat format) {
        return format == BarcodeFormat.EAN_13 || format == BarcodeFormat.EAN_8
                || format == BarcodeFormat.UPC_A || format == BarcodeFormat.UPC_E
                || format == BarcodeFormat.CODE_39 || format == BarcodeFormat.CODE_93
                || format == BarcodeFormat.CODE_128 || format == BarcodeFormat.ITF
                || format == BarcodeFormat.CODABAR;
    }

    public static boolean isQrFormat(BarcodeFormat format) {
        return format == BarcodeFormat.QR_CODE;
    }

    /** 指向本应用服务器的网址 */
    public static boolean isAppServerUrl(String text) {
        return URL.isIreaderHost(text);
    }

    /** 电脑端 Wi-Fi 传书页面的网址 (端口 10123) */
    public static boolean isPort10123Url(String text) {
        // The http(s) check comes first. getPort() returns -1 when the URL names no explicit port,
        // so such a URL never matches.
        return isHttpUrl(text) && Uri.parse(text).getPort() == WIFI_SEND_PORT;
    }

    public static boolean isHttpUrl(String text) {
        return URL.isHttpHttps(text);
    }

    /** QRDownload 的书单: Data 中的 Books 数组, 或 Data 本身即一本书 */
    public static ArrayList<BookItem2> parseBooks(JSONObject data) {
        ArrayList<BookItem2> books = new ArrayList<>();
        JSONArray array = data.optJSONArray("Books");
        if (array == null) {
            // When Books is absent or not an array, data is wrapped as a one-element array and
            // treated as a single book.
            array = new JSONArray().put(data);
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.optJSONObject(i);
            // Non-object entries and objects without BookId are skipped, so the list can come back
            // empty.
            if (obj == null || !obj.has("BookId")) {
                continue;
            }
            BookItem2 book = new BookItem2();
            // The raw object is kept alongside the copied fields. Missing numbers default to 0 and
            // missing strings to empty.
            book.data = obj;
            book.bookId = obj.optInt("BookId", 0);
            book.fileName = obj.optString("FileName", "");
            // Name falls back to FileName when it is absent.
            book.name = obj.optString("Name", book.fileName);
            book.downloadUrl = obj.optString("DownloadURL", "");
            book.downloadType = obj.optInt("Type", 0);
            book.encryptType = obj.optInt("EncryptType", 0);
            book.resourceName = obj.optString("ResourceName", "");
            book.resourceId = obj.optInt("ResourceId", 0);
            book.resourceType = obj.optInt("ResourceType", 0);
            book.resourceVersion = obj.optInt("ResourceVersion", 0);
            books.add(book);
        }
        return books;
    }

    /** QRLink: 没有网址时为 null */
    public static QrLink parseLink(JSONObject data) {
        String url = data.optString("Url", "");
        // An absent Url and an empty one both give null.
        if (url.length() == 0) {
            return null;
        }
        QrLink link = new QrLink();
        link.url = url;
        link.openType = data.optString("OpenType", "");
        return link;
    }

    /** QRError: 没有提示时为 null */
    public static QrError parseError(JSONObject data) {
        String message = data.optString("Msg", "");
        if (message.length() == 0) {
            return null;
        }
        QrError error = new QrError();
        error.message = message;
        return error;
    }
}
