/*
 * Answers a book-list request by walking the book directory and its subfolders, returning the name
 * and size of each non-hidden file whose extension is in ExtensionFilter.documentTypes. The walk
 * adds into the field books. If no file matches, books stays null and handle answers code -1 with
 * a "no books found" message.
 */
package com.torbedor.iReader.wifi.action;

import com.alibaba.fastjson.annotation.JSONField;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.wifi.liteserver.ActionResponse;
import com.torbedor.iReader.wifi.liteserver.HttpConnection;

import app.browser.ExtensionFilter;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

public class GetBookList extends AbsAction {
	
	public static class WifiBook implements Serializable{
		@JSONField(name = "bookName")
		public String bookName;
		
		@JSONField(name = "md5")
		public String md5;
		
		@JSONField(name = "bookSize")
		public long bookSize;
	}
	
	/**
	 * Shared by every recursive call of collectBooks; handle resets it first so that a reused
	 * instance does not repeat earlier results.
	 */
	ArrayList<WifiBook> books;
	@Override
	public ActionResponse handle(String requestUri, HttpConnection connection) {
		ActionResponse response = new ActionResponse();
		
		File bookDir = new File(PATH.getBookDir());
		books = null;
		ArrayList<WifiBook> bookList = collectBooks(bookDir);
		if (bookList == null || bookList.size() == 0) {
			response.code = -1;
			response.body = null;
			response.msg = "未找到书籍";
			return response;
		}
		
		response.code = code;
		response.body = bookList;
		response.msg = msg;
		return response;
	}
	
	private ArrayList<WifiBook> collectBooks(File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					// The return value is not needed, because the nested call adds into books
					// directly.
					collectBooks(files[i]);
				} else {
					if (!files[i].isHidden()) {
						String bookName = files[i].getName();
						String fileType = FILE.getExt(bookName);
						for (int j = 0; j < ExtensionFilter.documentTypes.length; j++) {
							if (fileType.equalsIgnoreCase(ExtensionFilter.documentTypes[j])) {
								WifiBook book = new WifiBook();
								book.bookName = bookName;
								book.bookSize = files[i].length();
								if (books == null) {
									books = new ArrayList<GetBookList.WifiBook>();
								}
								books.add(book);
								// Stops at the first matching extension, so each file is added
								// once.
								break;
							}
						}
					}
				}
			}
		}
		return books;
	}

}
