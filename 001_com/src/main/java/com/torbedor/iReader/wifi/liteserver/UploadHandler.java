/*
 * Takes a multipart file upload by parsing the raw stream by hand. It reads header lines until the
 * blank line after a Content-Type line, then takes the file name from the second
 * Content-Disposition line. It derives the file size from Content-Length minus the bytes already
 * read minus a fixed closing form field and boundary, and streams that many bytes into a .tmp
 * file. Only when exactly that many bytes arrive is the file renamed, the main thread notified and
 * 200 returned; otherwise the reply is 500 and the .tmp file remains.
 */
package com.torbedor.iReader.wifi.liteserver;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import app.wifi.transfer.InputStreamCharReader;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

/**
 * Request:
 * 采用http multipart参数
 * 
 * Return:
 * 处理结果以HTTP Code 返回(200:成功 500:失败)
 * 
 */
public class UploadHandler implements RequestHandler {

	private Handler mainHandler = new Handler(Looper.getMainLooper());

	public UploadHandler() {
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	@Override
	public boolean canHandle(String request) {
		if(request.contains("?action=addBook"))
			return true;
		return false;
	}

	@Override
	public void handle(String request, HttpConnection connection) throws Exception {
		// Despite its name, this holds the request's Content-Length. The header name is matched
		// without regard to case, and the last such header wins.
		int boundaryLen = 0;
		for (Map.Entry<String, String> m :
				connection.getHeaders().getEntries()) {
			if(m.getKey().equalsIgnoreCase("Content-Length")){
				boundaryLen = Integer.parseInt(m.getValue());
			}
		}


		ArrayList<String> tmp = new ArrayList<String>();
		InputStreamCharReader reader = connection.getReader();
		int len = 0;
		// Records whether the previous char was CR, so that only a CRLF pair ends a line.
		boolean r_o =  false;
		int a0;
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		String lastTmp = "";
		boolean isBreak = false;
		// 逐行读取 multipart 头部,直到 Content-Type 之后的空行
		while ((a0 = reader.read()) != -1) {
			// len counts every char read, CR and LF included. The size calculation below subtracts
			// it as the number of body bytes already consumed.
			len++;
			byteArrayOutputStream.write((byte) a0);
			if (a0 == '\r') {
				r_o = true;
				continue;
			}


			if (a0 == '\n') {
				if (r_o) {
					byte[] tmp2 = byteArrayOutputStream.toByteArray();
					byteArrayOutputStream = new ByteArrayOutputStream();

					String tmp3 = new String(tmp2);
					// Cuts the trailing CRLF from the finished line.
					tmp3  = tmp3.substring(0,tmp3.length()-2);
					// A blank line ends the header scan only when the line before it began with
					// Content-Type. The blank line after a plain form field's headers is therefore
					// passed over, and the scan goes on into the file part.
					if (TextUtils.isEmpty(tmp3)) {
						if (!TextUtils.isEmpty(lastTmp) && lastTmp.startsWith("Content-Type")) {
							isBreak = true;
						}
					} else {
						LOG.E("wilmaTest", "tmp2:" + tmp3);
						// Non-blank lines are kept in order, so tmp.get(0) is the first boundary
						// line and is reused below to size the trailer.
						tmp.add(tmp3);
					}
					LOG.E("wilmaTest", "lastTmp:" + tmp3);
					lastTmp = tmp3;
					r_o = false;
				}else{
					r_o = false;
				}
			} else
				r_o = false;


			if(isBreak)
				break;
		}



		// The first Content-Disposition is skipped and the second one is used as the file part's
		// header.
		boolean isFirstDisposition = true;
		String disposition = "";
		for (int i=0;i<tmp.size();i++){
			String s = tmp.get(i);
			if(s.startsWith("Content-Disposition")){
				if(!isFirstDisposition){
					disposition = tmp.get(i);
					break;
				}
				isFirstDisposition = false;
			}
		}

		// Takes the text between filename=" and the last char of the line, which is treated as the
		// closing quote. For instance, form-data; name="f"; filename="a.txt" gives a.txt.
		String fileNameSimple = disposition.substring(disposition.indexOf("filename=\"")+"filename=\"".length(),disposition.length()-1);
		String fileName = Util.getLegalFileName(fileNameSimple);
		LOG.E("wilmaTest", "upload fileName:" + fileName);

		String filePath = PATH.getBookDir() + fileName;
		byte [] bytes = new byte[10*1024];
		// 文件内容长度 = 总长度 - 已读头部 - 结尾表单字段和边界
		int temp = boundaryLen -
				len -
				(tmp.get(0) + "\r\n" +
						"Content-Disposition: form-data; name=\"Upload\"\r\n" +
						"\r\n" +
						"Submit Query" +
						tmp.get(0) + "--").getBytes().length -
				"\r\n".getBytes().length;

		// Example: with Content-Length 20000, 200 header chars read and a 40-char boundary, the
		// trailer is 40+2+47+2+12+40+2 = 145 bytes, plus 2 for the final CRLF, so temp = 19653.
		// The first read asks for at most 10 KB.
		int needLen = 10*1024 > temp ? temp:10*1024;
		// Any leftover .tmp file from an earlier attempt is removed first.
		File f = new File(filePath + ".tmp");
		if(f.exists())
			f.delete();
		BufferedInputStream is  = new BufferedInputStream(connection.getInputStream());
		OutputStream fos = new FileOutputStream(filePath + ".tmp");

		int fileLen = 0;
		int hasReadLen = 0;
		// No read asks for more than temp - hasReadLen bytes, so the multipart trailer is never
		// written into the file.
		while((fileLen = is.read(bytes,0,needLen)) != -1){
			hasReadLen += fileLen;
			fos.write(bytes,0,fileLen);

			if(hasReadLen >= temp){
				break;
			}else if((temp - hasReadLen) > bytes.length){
				needLen = 10*1024;
			}else{
				needLen = temp - hasReadLen;
			}
		}

		try {
			fos.flush();
			fos.close();
		} catch(Exception e) {
			LOG.e(e);
		}

		String resp = "";
		// If the stream ends before temp bytes arrive, this check fails and the 500 branch runs.
		if(hasReadLen == temp){
			// The file is renamed before the notification, so listeners always receive the final
			// path.
			FILE.rename(filePath + ".tmp", filePath);
			notifyUploadSuccess(filePath, fileName);
			LOG.E("wilmaTest","upload success");
			resp = resp + "HTTP/1.1 200 OK" + "\r\n";
			resp = resp + "Accept-Ranges:none" + "\r\n";
			resp = resp + "Connection:close" + "\r\n";
			resp = resp + "Content-Type:application/json" + "\r\n";
			resp = resp + "Server: liteserver 1.0" + "\r\n";
			resp = resp + "Accept-Ranges:none" + "\r\n";
			String res = "";
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("code",0);
				jsonObject.put("msg","upload success");
				res = jsonObject.toString();
			}catch (Exception e){
			}
			// Content-Length counts the JSON bytes in the platform default charset, the same
			// charset used when the response is written.
			resp = resp + "Content-Length:" + res.getBytes().length + "\r\n";
			resp = resp + "\r\n";
			resp = resp+res;
		} else{
			LOG.E("wilmaTest","upload failed");
			resp = resp + "HTTP/1.1 500 error" + "\r\n";
			resp = resp + "Accept-Ranges:none" + "\r\n";
			resp = resp + "Connection:close" + "\r\n";
			resp = resp + "Server: liteserver 1.0" + "\r\n";
			resp = resp + "Content-Type:application/json" + "\r\n";
			resp = resp + "Accept-Ranges:none" + "\r\n";
			String res = "";
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("code",1);
				jsonObject.put("msg","length error");
				res = jsonObject.toString();
			}catch (Exception e){
			}
			resp = resp + "Content-Length:" + res.getBytes().length + "\r\n";
			resp = resp + "\r\n";
			resp = resp+res;
		}


		try {
			LOG.E("wilmaTest", "response:" + resp);
			// Headers and body go out in one write from the same string.
			connection.getOutputStream().write(resp.getBytes());
		} catch(Exception e) {
			LOG.e(e);
		}
	}

	/**
	 * Posts to the main looper, so the analytics event and the ACTION_WIFI_RECEIVE_FILE broadcast
	 * both run on the UI thread. The broadcast carries the saved file's full path in "file" and
	 * its cleaned name in "fileName".
	 */
	private void notifyUploadSuccess(final String filePath, final String fileName) {
		mainHandler.post(new Runnable() {
			{
				if (Boolean.FALSE) {
					System.out.println(Predicate.class);
				}
			}

			@Override
			public void run() {
				EventMapData data = new EventMapData();
				data.page_type = "transfer_wifi";
				data.page_name = "wifi传书";
				data.cli_res_type = "send_success";
				ArrayMap<String,String > map = new ArrayMap<>();
				map.put("source","0");
				data.ext = map;
				Util.clickEvent(data);

				Intent intent = new Intent("ACTION_WIFI_RECEIVE_FILE");
				intent.putExtra("file", filePath);
				intent.putExtra("fileName", fileName);
				ActionManager.sendBroadcast(intent);
			}
		});
	}

}
