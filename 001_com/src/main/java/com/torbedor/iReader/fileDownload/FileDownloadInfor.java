/*
 * Holds the metadata for one downloadable file together with the DOWNLOAD_INFO that tracks where
 * it is saved and how far it has got, and converts the entry to and from JSON. The shorter
 * constructors fill defaults and chain to the full one, which builds the DOWNLOAD_INFO and records
 * the creation time. toJSONObject nests toPropertyJson under "Base" and the extras under "Ext".
 * toBaseStr writes only the descriptive fields, and toBaseProperty rebuilds a stopped entry from
 * them. switchValue refreshes the metadata in place and leaves the download state alone, and
 * equals compares entries by file name only.
 */
package com.torbedor.iReader.fileDownload;

import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.tools.FILE;

import java.io.Serializable;

import org.json.JSONObject;

/** 文件下载，下载列表，特殊格式存储文件 */
public class FileDownloadInfor implements Serializable {

	/**
	 * Values for mType. They are written under the "Type" key, which toBaseProperty requires when
	 * reading an entry back.
	 */
	public static final int PROPERTY_TYPE_FONT = 1;
	public static final int PROPERTY_TYPE_SKIN = 2;
	public static final int PROPERTY_TYPE_APK = 6;
	public static final int PROPERTY_TYPE_PLUGIN_WEB = 8;
	public static final int PROPERTY_TYPE_FONT_EN = 7;
	public static final int PROPERTY_TYPE_BOOKSHELF_BOOK = 9;
	public static final int PROPERTY_TYPE_COMP = 17; // 组件下载
	public static final int PROPERTY_TYPE_OTHER = 4096;
	
	/**
	 * Top-level keys of toJSONObject: "Base" holds the property object and "Ext" holds the extras
	 * object.
	 */
	public static final String J_BASE = "Base";
	public static final String J_EXT = "Ext";
	
	public static final String J_DOWNLOAD_FILETYPE = "Type";
	public static final String J_DOWNLOAD_ICON_URL = "IconUrl";
	public static final String J_DOWNLOAD_SHOW_STATUS = "ShowStatus";
	public static final String J_DOWNLOAD_SHOWSIZE = "ShowSize";
	public static final String J_DOWNLOAD_URL = "Url";
	public static final String J_DOWNLOAD_ISRANGE = "isRange";
	public static final String J_DOWNLOAD_APPLYVER = "ApplyVersion";
	public static final String J_DOWNLOAD_CRC = "CRC";
	public static final String J_DOWNLOAD_INTRO = "Introduce";
	public static final String J_DOWNLOAD_VER = "Version";
	public static final String J_DOWNLOAD_SHOWNAME = "Name";
	public static final String J_DOWNLOAD_FILENAME = "FileName";
	public static final String J_DOWNLOAD_FILESIZE = "FileSize";
	public static final String J_DOWNLOAD_DOWNLOADSTATUS = "DownloadStatus";
	public static final String J_PREVIEW_IMG = "PreviewImg";
	public static final String J_CATEGORY = "Category";
	
	/** 是否默认自动下载 */
	public boolean mAutoDownload;
	/** 下载开始时间 */
	public long mStartDownloadTime;
	/**
	 * Built once in the full constructor. switchValue never replaces it, so the saved path, status
	 * and sizes survive a metadata refresh.
	 */
	public DOWNLOAD_INFO mDownload_INFO;
	public DownloadExtras mFileInforExt;
	public int mType;
	public String mDownloadURL;
	public String mIConURL;
	public String mFileName;
	public String mShowSize;
	public String mIntroduce;
	public String mApplyVer;
	public String mCRC;
	/**
	 * Written as a JSON number, and read back with optDouble, which defaults to 0.
	 */
	public double mVersion;
	public String mShowName;
	public boolean isRange; // 是否断点下载
	/**
	 * The full constructor sets this to true. It is serialized as 1 or 0, and any stored value
	 * other than 1 reads back as false.
	 */
	public boolean mShowStatus;
	public String mCategory;
	public String mPreviewImg;
	
	/**
	 * Uses page 0, empty applyVer, crc and introduce, and no extras. category and previewImg end
	 * up null through the middle constructor.
	 */
	public FileDownloadInfor(int type, String fileFullPath, String downloadURL, String IConURL, String fileName, String showSize, double version, String showName, boolean isRange) {
		this(type, fileFullPath, 0, downloadURL, IConURL, fileName, showSize, "", "", "", version, showName, isRange, null);
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}
	
	/**
	 * Passes null for category and previewImg.
	 */
	public FileDownloadInfor(int type, String fileFullPath, int page, String downloadURL, String IConURL, String fileName, String showSize,String applyVer, String crc,
			String introduce, double version, String showName, boolean isRange, 
			DownloadExtras fileInforExt) {
		this(type, fileFullPath, page, downloadURL, IConURL, fileName, showSize, applyVer, crc,
				introduce, version, showName, isRange, fileInforExt, null, null);
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}
	
	public FileDownloadInfor(int type, String fileFullPath, int page, String downloadURL, String IConURL, String fileName, String showSize,String applyVer, String crc,
			String introduce, double version, String showName, boolean isRange, 
			DownloadExtras fileInforExt, String category, String previewImg) {
		mType = type;
		mDownloadURL = downloadURL;
		mIConURL = IConURL;
		mFileName = fileName;
		mShowSize = showSize;
		mApplyVer = applyVer;
		mCRC = crc;
		mIntroduce = introduce;
		mVersion = version;
		mShowName = showName;
		this.isRange = isRange;
		mShowStatus = true;
		mFileInforExt = fileInforExt;
		mCategory = category;
		mPreviewImg = previewImg;
		// A null or empty path falls back to FileDownloadConfig's location for fileName. For
		// example, path "" with fileName "a.ttf" uses getDownloadFullPath("a.ttf").
		String fileFullPathName = (fileFullPath == null || fileFullPath.equals("")) ? FileDownloadConfig.getDownloadFullPath(fileName)
				: fileFullPath;
		mDownload_INFO = new DOWNLOAD_INFO(fileFullPathName, downloadURL, page, isRange, true);
		// Set when the object is created. switchValue does not copy it, so it keeps this entry's
		// own time.
		mStartDownloadTime = System.currentTimeMillis();
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	/**
	 * Returns "" instead of null when there is no DOWNLOAD_INFO.
	 */
	public String getFilePath() {
		return mDownload_INFO == null ? "" : mDownload_INFO.filePathName;
	}
	
	/**
	 * A null argument is ignored. mType, mDownload_INFO and mStartDownloadTime are not copied, so
	 * an existing entry keeps its file location and progress while taking new URL, version and
	 * display fields.
	 */
	public void switchValue(FileDownloadInfor info) {
		if (info == null)
			return;
		mAutoDownload = info.mAutoDownload;
		this.isRange = info.isRange;
		mDownloadURL = info.mDownloadURL;
		mApplyVer = info.mApplyVer;
		mCRC = info.mCRC;
		mIConURL = info.mIConURL;
		mIntroduce = info.mIntroduce;
		mShowName = info.mShowName;
		mShowSize = info.mShowSize;
		mFileInforExt = info.mFileInforExt;
		mFileName = info.mFileName;
		mVersion = info.mVersion;
		mShowStatus = info.mShowStatus;
		mCategory = info.mCategory;
		mPreviewImg = info.mPreviewImg;
	}
	
	/**
	 * Any exception, or a null base object, makes the whole result null rather than a partial
	 * object. Missing extras become an empty "Ext" object.
	 */
	protected JSONObject toJSONObject()
	{
		try 
		{
			JSONObject jsonObj = new JSONObject();
			
			JSONObject jsonBase = toPropertyJson();
			
			if(jsonBase == null)
				return null;
			
			jsonObj.put(J_BASE, jsonBase);
			JSONObject jsonExt = mFileInforExt == null ? new JSONObject() : mFileInforExt.toJson();
			jsonObj.put(J_EXT, jsonExt);
			return jsonObj;
		} catch (Exception e) {
			
		}
		
		return null;
	}
	
	/**
	 * Writes the same fields as toBaseStr, plus the file name, the URL and the status and total
	 * size read from mDownload_INFO. An exception from any put, including a null mDownload_INFO,
	 * is caught and yields null.
	 */
	protected JSONObject toPropertyJson()
	{
		try 
		{
			JSONObject jsonBase = new JSONObject();
			jsonBase.put(J_DOWNLOAD_FILETYPE, mType); 
			jsonBase.put(J_DOWNLOAD_ICON_URL, mIConURL); 
			jsonBase.put(J_DOWNLOAD_SHOW_STATUS, mShowStatus?1:0); 
			jsonBase.put(J_DOWNLOAD_SHOWSIZE, mShowSize); 
			jsonBase.put(J_DOWNLOAD_APPLYVER, mApplyVer); 
			jsonBase.put(J_DOWNLOAD_CRC, mCRC); 
			jsonBase.put(J_DOWNLOAD_INTRO, mIntroduce); 
			jsonBase.put(J_DOWNLOAD_VER, mVersion);
			jsonBase.put(J_DOWNLOAD_SHOWNAME, mShowName); 
			// Written as a JSON boolean, while show status is written as an int. toBaseProperty
			// reads each with the matching optBoolean or optInt.
			jsonBase.put(J_DOWNLOAD_ISRANGE, isRange);
			jsonBase.put(J_CATEGORY, mCategory);
			jsonBase.put(J_PREVIEW_IMG, mPreviewImg);
			
			jsonBase.put(J_DOWNLOAD_FILENAME, mFileName); 
			jsonBase.put(J_DOWNLOAD_DOWNLOADSTATUS, mDownload_INFO.downloadStatus);
			jsonBase.put(J_DOWNLOAD_FILESIZE, mDownload_INFO.fileTotalSize);
			jsonBase.put(J_DOWNLOAD_URL, mDownloadURL);
			
			return jsonBase;
		} catch (Exception e) {
			
		}
		
		return null;
	}
	
	/**
	 * Produces a JSON string without file name, URL, status or size. Returns "" if anything
	 * throws.
	 */
	protected String toBaseStr()
	{
		try 
		{
			JSONObject jsonBase = new JSONObject();
			jsonBase.put(J_DOWNLOAD_FILETYPE, mType); 
			jsonBase.put(J_DOWNLOAD_ICON_URL, mIConURL); 
			jsonBase.put(J_DOWNLOAD_SHOW_STATUS, mShowStatus?1:0); 
			jsonBase.put(J_DOWNLOAD_SHOWSIZE, mShowSize); 
			jsonBase.put(J_DOWNLOAD_APPLYVER, mApplyVer); 
			jsonBase.put(J_DOWNLOAD_CRC, mCRC); 
			jsonBase.put(J_DOWNLOAD_INTRO, mIntroduce); 
			jsonBase.put(J_DOWNLOAD_VER, mVersion);
			jsonBase.put(J_DOWNLOAD_SHOWNAME, mShowName); 
			jsonBase.put(J_DOWNLOAD_ISRANGE, isRange);
			jsonBase.put(J_CATEGORY, mCategory);
			jsonBase.put(J_PREVIEW_IMG, mPreviewImg);

			return jsonBase.toString();
		} catch (Exception e) {
			
		}
		
		return "";
	}
	
	/**
	 * Only "Type" is mandatory: getInt throws when it is missing, and the caught exception yields
	 * null. The other keys fall back to defaults: show status 1, version 0, isRange true, and
	 * category from the app's string resource. URL and file name are passed as empty, so the
	 * download path comes from FileDownloadConfig.
	 */
	protected static FileDownloadInfor toBaseProperty(JSONObject jsonBase)
	{
		try{
			int type = jsonBase.getInt(J_DOWNLOAD_FILETYPE);
			
			String iconUrl = jsonBase.optString(J_DOWNLOAD_ICON_URL, ""); 
			boolean showStatus = jsonBase.optInt(J_DOWNLOAD_SHOW_STATUS, 1) == 1; 
			String showSize = jsonBase.optString(J_DOWNLOAD_SHOWSIZE, "");
			String applyVer = jsonBase.optString(J_DOWNLOAD_APPLYVER, ""); 
			String crc = jsonBase.optString(J_DOWNLOAD_CRC, ""); 
			String introduce = jsonBase.optString(J_DOWNLOAD_INTRO, ""); 
			double version = jsonBase.optDouble(J_DOWNLOAD_VER, 0);
			String showName = jsonBase.optString(J_DOWNLOAD_SHOWNAME, ""); 
			boolean isRange = jsonBase.optBoolean(J_DOWNLOAD_ISRANGE, true);
			String category = jsonBase.optString(J_CATEGORY, APP.getString(R.string.theme_default_category));
			String previewImg = jsonBase.optString(J_PREVIEW_IMG, "");
			FileDownloadInfor fileInfor = new FileDownloadInfor(type, "", 0, "", iconUrl, "", showSize,applyVer, crc,
					introduce, version, showName, isRange, 
					null, category, previewImg);
			// Reloaded entries always start stopped, whatever status was saved. The stored
			// DownloadStatus and FileSize keys are not read.
			fileInfor.mDownload_INFO.downloadStatus = Download.STATUS_STOP;
			// Replaces the true that the constructor set with the stored value.
			fileInfor.mShowStatus = showStatus;
			return fileInfor;
		}catch(Exception e){
			
		}
		
		return null;
	}
	
	public boolean isCRC() {
		String str = FileDownloadConfig.getDownloadFullPath(mFileName);

		if (FILE.isExist(str)) {
			if (!TextUtils.isEmpty(mCRC) && !mCRC.equals("0")) {
				// 暂不校验CRC
			}
		}

		return true;
	}

	/**
	 * Equality rests only on mFileName. Two entries with different URLs but the same file name are
	 * equal. An entry whose file name is null or empty is never equal to anything, not even
	 * itself.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof FileDownloadInfor) {
			FileDownloadInfor target = (FileDownloadInfor) o;
			if(TextUtils.isEmpty(target.mFileName))
				return false;
			return target.mFileName.equals(this.mFileName);
		}
		
		return false;
	}
	
	private static final long serialVersionUID = -4090033680016780124L;
}
