package app.webbridge;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.Entrance.OnlineNavigator;
import com.torbedor.iReader.fileDownload.DownloadExtras;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.fileDownload.apk.ApkAutoDownloadHelper;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * WebView下载桥接辅助类
 * 用于从URI、JSON、Bundle中解析APK下载信息并启动下载
 */
public class DownloadHelper {

	/**
	 * 将文件名转换为完整的下载路径
	 * @param fileName 文件名
	 * @return 完整的下载路径
	 */
	public static final String toDownloadPath(String fileName) {
		// Only the last path segment is kept, e.g. "a/b/c.apk" becomes "c.apk"; "." and ".."
		// become "" so the result cannot point at the directory or its parent. Null goes through
		// unchanged.
		if (fileName != null) {
			fileName = new File(fileName).getName();
			if (fileName.equals("..") || fileName.equals(".")) {
				fileName = "";
			}
		}
		return FileDownloadConfig.getDownloadFullPath(fileName);
	}

	/**
	 * 从URI解析下载信息并启动下载
	 * URI参数：id、type、appurl、appname、filename、packagename、softicon、versionCode
	 * 
	 * @param context Activity上下文
	 * @param uri 包含下载参数的URI字符串
	 */
	public static final void startDownloadFromUri(Activity context, String uri) {
		if (StringUtil.isEmpty(uri)) {
			return;
		}
		try {
			// 从URI中解析必要的参数
			Uri androidUri = Uri.parse(uri);
			String id = androidUri.getQueryParameter("id");
			String type = androidUri.getQueryParameter("type");
			String appurl = androidUri.getQueryParameter("appurl");
			String appname = androidUri.getQueryParameter("appname");
			String filename = androidUri.getQueryParameter("filename");
			String packagename = androidUri.getQueryParameter("packagename");
			String icon = androidUri.getQueryParameter("softicon");
			String versionCode = androidUri.getQueryParameter("versionCode");

			// A missing type makes parseInt throw NumberFormatException, which the catch below
			// turns into a silent return.
			int t = Integer.parseInt(type);
			if (t == 1) {
				// type=1表示跳转应用市场
				String path = URL.URL_MARKET;
				OnlineNavigator.startWebPage(context, path, true);
				return;
			}
			
			// Both appurl and filename are needed before anything is downloaded.
			if (TextUtils.isEmpty(appurl) || TextUtils.isEmpty(filename)) {
				return;
			}
			
			// 获取完整的下载路径
			String filePath = toDownloadPath(filename);
			// 创建下载信息对象
			FileDownloadInfor f = new FileDownloadInfor(
					6, filePath,
					appurl, icon, filename, "", -1.0, appname, true);
			
			// 构建应用上报URL
			appurl = WebActionDispatcher.buildApkReportUrl(id);
			
			// 设置下载扩展信息
			DownloadExtras obj = new DownloadExtras();
			// A missing versionCode becomes -1; a non-numeric one throws and silently aborts the
			// download.
			int version = StringUtil.isEmpty(versionCode) ? -1 : Integer
					.parseInt(versionCode);
			// appurl was already given to FileDownloadInfor as the download address above and has
			// been reassigned to the report URL, so the extras get the report URL. The last flag
			// is true only for type 2.
			obj.fillFields(appurl, packagename, "", version, false, true,
					t == 2);
			obj.put("appId", id);
			f.mFileInforExt = obj;
			
			// 启动下载
			ApkAutoDownloadHelper.download(context, f);
		} catch (NullPointerException e) {
			// 忽略空指针异常
		} catch (NumberFormatException e) {
			// 忽略数字格式异常
		}
	}

	/**
	 * 从JSONObject解析下载信息
	 * @param s JSON格式的下载参数
	 * @return FileDownloadInfor 下载信息对象，解析失败返回null
	 */
	public static final FileDownloadInfor parseDownloadInfo(JSONObject s) {
		// downloadurl and filename_apk are required and make getString throw, returning null; the
		// other keys are optional, versioncode defaulting to 0 and the rest to "". A null object
		// also lands in the catch.
		try {
			// 从JSON中解析下载所需的各种参数
			String downloadUrl = s.getString("downloadurl");
			String fileName = s.getString("filename_apk");
			String softName = s.optString("softname");
			String packageName = s.optString("packagename");
			int versionCode = s.optInt("versioncode");
			String softIcon = s.optString("softicon");
			String softSize = s.optString("size");
			String introduce = s.optString("introduce");
			String actionPath = s.optString("callback_url");// 上报路径
			String version = s.optString("version");
			
			// 设置下载扩展信息
			DownloadExtras downloadExtras = new DownloadExtras();
			// The report path comes from callback_url instead of an app id.
			downloadExtras.fillFields(actionPath, packageName, version, versionCode, false, true, true);
			
			// 创建下载信息对象
			String filePath = toDownloadPath(fileName);
			FileDownloadInfor downloadInfor = new FileDownloadInfor(
					6, filePath, 0,
					downloadUrl, softIcon, fileName, softSize, "", "",
					introduce, versionCode, softName, true, downloadExtras);
			
			return downloadInfor;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * 从JSON解析APK下载信息
	 * @param s JSON对象
	 * @param url 下载URL
	 * @return FileDownloadInfor 下载信息对象
	 */
	public static final FileDownloadInfor parseApkDownloadInfo(JSONObject s, String url) {
		// Every key is optional, so this normally returns an object; only a null object, via
		// NullPointerException, yields null. The download address is the url argument, not a JSON
		// field.
		try {
			String apkName = s.optString("ApkName", "");
			String appName = s.optString("ShowName", "");
			String iconUrl = s.optString("IconUrl", "");
			String apkSize = s.optString("ApkSize", "");
			int versionCode = s.optInt("versioncode");
			String packageName = s.optString("ApkPackageName", "");
			String isInstall = s.optString("IsInstall", "1");
			String is2Manager = s.optString("Is2Manager", "");
			String id = s.optString("id", "");
			String version = s.optString("version");
			
			String filePath = toDownloadPath(apkName);
			String appurl = WebActionDispatcher.buildApkReportUrl(id);
			DownloadExtras ext = new DownloadExtras();
			// Install defaults to true because IsInstall defaults to "1"; the manager flag needs
			// Is2Manager exactly "1".
			ext.fillFields(appurl, packageName, version, versionCode, false,
					isInstall.equals("1"), is2Manager.equals("1"));
			ext.put("appId", id);
			FileDownloadInfor downloadInfor = new FileDownloadInfor(
					6, filePath, 0,
					url, iconUrl, apkName, apkSize, "", "", "", versionCode,
					appName, true, ext);
			return downloadInfor;
		} catch (NullPointerException e) {
			return null;
		}
	}

	/**
	 * 从Bundle构建下载信息对象
	 * @param bundle 包含下载参数的Bundle
	 * @return FileDownloadInfor 下载信息
	 */
	public static final FileDownloadInfor buildDownloadInfo(Bundle bundle) {
		if (bundle == null) {
			return null;
		}

		FileDownloadInfor f = null;
		try {
			// 从Bundle中提取下载参数
			String url = bundle.getString("URL");
			String fileName = bundle.getString("FileName");
			String packageName = bundle.getString("PackageName");
			String showName = bundle.getString("ShowName");
			String iconUrl = bundle.getString("IconURL");
			String apkSize = bundle.getString("ApkSize");
			String id = bundle.getString("Id");
			
			// URL and FileName must both be non-blank, otherwise null is returned before any
			// object is built.
			if (StringUtil.isBlank(url) || StringUtil.isBlank(fileName)) {
				return null;
			}
			
			// 构建下载文件路径
			String filePath = toDownloadPath(fileName);
			
			// 构建应用上报URL
			String appurl = WebActionDispatcher.buildApkReportUrl(id);
			
			// 设置下载扩展信息
			DownloadExtras obj = new DownloadExtras();
			// Bundle downloads carry no version, so the extras get "" and 0.
			obj.fillFields(appurl, packageName, "", 0, false, true, true);
			obj.put("appId", id);
			
			// 创建下载信息对象
			f = new FileDownloadInfor(6, 
					filePath, url, iconUrl, fileName, apkSize, 0.0, showName, true);
			f.mFileInforExt = obj;
		} catch (NullPointerException e) {
			// 忽略空指针异常
		}
		return f;
	}

	/**
	 * 从JSON字符串解析下载信息
	 * @param json JSON字符串
	 * @return FileDownloadInfor 下载信息对象
	 */
	public static final FileDownloadInfor parseDownloadJson(String json) {
		if (StringUtil.isEmpty(json)) {
			return null;
		}
		FileDownloadInfor f = null;
		DownloadExtras obj = null;
		try {
			// Malformed JSON is logged and yields null; missing keys read as "" through optString.
			JSONObject downloadJson = new JSONObject(json);
			String url = downloadJson.optString("url");
			String fileName = downloadJson.optString("file");
			String packageName = downloadJson.optString("pk");
			String showName = downloadJson.optString("name");
			String iconUrl = downloadJson.optString("icon");
			String apkSize = downloadJson.optString("size");
			String id = downloadJson.optString("appid");
			
			// Both url and file must be present; the isBlank pair below applies StringUtil's own
			// test to the same two values.
			if(TextUtils.isEmpty(url) || TextUtils.isEmpty(fileName)){
				return null;
			}
			
			if(StringUtil.isBlank(url) || StringUtil.isBlank(fileName)){
				return null;
			}
			
			String filePath = toDownloadPath(fileName);
			String appurl = WebActionDispatcher.buildApkReportUrl(id);
			obj = new DownloadExtras();
			obj.fillFields(appurl, packageName, "", 0, false, true, true);
			obj.put("appId", id);
			
			f = new FileDownloadInfor(6,
					filePath, url, iconUrl, fileName, apkSize, 0.0, showName, true);
			f.mFileInforExt = obj;
		} catch (JSONException e) {
			LOG.e(e);
		} catch (NullPointerException e) {
			// 忽略空指针异常
		}
		return f;
	}
	
	/**
	 * 从JSON字符串中提取URL字段
	 * @param string JSON字符串
	 * @return URL字符串，如果解析失败返回空字符串
	 */
	public static String extractUrl(String string) {
	    // Returns "" for empty input, unparseable JSON or a missing url key, so callers never
	    // receive null.
	    if (TextUtils.isEmpty(string)) {
	        return "";
	    }
	    try {
	        JSONObject json = new JSONObject(string);
	        return json.optString("url", "");
	    } catch (JSONException e) {
	        LOG.e(e);
	    } catch (Exception e) {
	        LOG.e(e);
	    }
	    return "";
	}
}
