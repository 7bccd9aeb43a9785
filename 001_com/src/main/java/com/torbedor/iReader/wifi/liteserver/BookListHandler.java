/*
 * Lists the files in the book directory whose extensions are in ExtensionFilter.documentTypes. It
 * replies with a JSON array of {name, size} objects in a single 200 response that closes the
 * connection.
 */
package com.torbedor.iReader.wifi.liteserver;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import app.browser.ExtensionFilter;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Return:
 * 书籍目录下支持格式的书籍列表(JSON 数组: name, size)
 * 
 */
public class BookListHandler implements RequestHandler{

	public BookListHandler() {
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	@Override
	public boolean canHandle(String request) {

		// The query must contain "?action=getBooksList" exactly; the match is case-sensitive.
		if(request.contains("?action=getBooksList"))
		{
			return true;
		}
		return false;
	}

	@Override
	public void handle(String request, HttpConnection connection) throws Exception {
		File file = new File(PATH.getBookDir());
		String [] fileTmps = file.list();
		ArrayList<String> fileList = new ArrayList<String>();
		String[] fileType = ExtensionFilter.documentTypes;

		for (int i = 0; i < fileTmps.length; i++)
		{
			LOG.E("wilmaTest","fileTmps[i]:"+fileTmps[i]);
			// The path is built by plain concatenation, so the book directory string has to end
			// with a separator.
			File tmp = new File(PATH.getBookDir() + fileTmps[i]);
			// Subdirectories and hidden files are skipped.
			if(tmp.isFile() && !tmp.isHidden())
			{
				String ext = FILE.getExt(fileTmps[i]);
				LOG.E("wilmaTest","fileType:"+fileTmps[i]);
				boolean supported = false;
				for(int j=0;j<fileType.length;j++)
				{
					// Extensions are compared without regard to case, so "TXT" matches "txt".
					if(ext.equalsIgnoreCase(fileType[j])){
						supported=true;
						break;
					}
				}
				if(supported){
					fileList.add(fileTmps[i]);
				}
			}
		}

		byte[] json = null;

		// With no matching files, json stays null. The reply is then still 200, with
		// Content-Length 0 and no body, rather than an empty array.
		if (fileList != null && fileList.size() > 0){
			JSONArray jsonArray  = new JSONArray();
			for (int i=0;i< fileList.size();i++){
				String bookname = fileList.get(i);
				LOG.E("wilmaTest","bookname:" + bookname);
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("name",bookname);
					// If a put throws, the object is still added with whatever fields were set
					// before the error.
					jsonObject.put("size", FILE.getSize(PATH.getBookDir()+fileList.get(i)));
				}catch (JSONException e) {
					LOG.E("log",e.getMessage());
				}
				jsonArray.put(jsonObject);
			}
			LOG.E("wilmaTest","booklist json:" + jsonArray.toString());
			try {
				// The body is encoded as UTF-8, and the length of that byte array is what goes
				// into Content-Length.
				json = jsonArray.toString().getBytes("utf-8");
			}catch (UnsupportedEncodingException e){
				LOG.E("log",e.getMessage());
			}
		}

		PrintStream ps = new PrintStream(connection.getOutputStream());
		ps.print("HTTP/1.1 200 OK" + "\r\n");
		ps.print("Accept-Ranges:none" + "\r\n");
		ps.print("Connection:close" + "\r\n");
		ps.print("Content-Length:" + ((json == null)?0:json.length) +"\r\n");
		ps.print("Content-Type:application/json"+"\r\n");
		ps.print("Server:liteserver"+"\r\n");
		ps.print("\r\n");
		if(json!=null)
		{
			try {
				ps.write(json);
			}catch (IOException e){
				LOG.E("log",e.getMessage());
			}
		}
	}
}
