/*
 * Plain holder for a pushed book's metadata and download status, with a helper that derives the
 * local file path.
 */
package com.torbedor.iReader.thirdplatform.push;

import android.text.TextUtils;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;

public class PushBookInfo {
	public String bookUrl;
	public String bookName;
	public String bookAuthor;
	public String bookMd5;
	public int downloadProgress; //下载进度  --1:错误；0：未下载； 100：完成; 1-100
	public int downloadState;//静默下载状态 --0:未下载;1:正在下载;2:暂停下载;3:下载完成默认为0:未下载
	public int bookType;//图书格式
	public int bookSize;//图书大小
	public String coverUrl;//图书封面
	public int bookId;
	public String fileName;
	public String updateInfo;
	public int resourceType;
	public String genreName;
	public int genreId;
	public int orderId;
	
	/**
	 * Takes the extension from bookUrl, falling back to "ebk3" when there is none, and joins it to
	 * the sanitized book name under the book directory. For example, if FILE.getExt yields "epub"
	 * and bookName is "X", the result is the book dir plus "X.epub".
	 */
	public String getLocalPath(){
		String ext = FILE.getExt(bookUrl);
		if(TextUtils.isEmpty(ext)){
			ext = "ebk3";
		}
		return PATH.getBookDir() + Util.getLegalFileName(bookName) + "." + ext;
	}
}
