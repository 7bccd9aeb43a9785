/*
 * Serves static files from the app's assets to lite server clients. LiteServer passes each URI to
 * canHandle, which accepts anything without an action= or doAction= parameter. handle then drops
 * the query and maps the file name's extension to a folder under wifi/. It loads the whole asset
 * with readAll and writes a complete HTTP/1.1 200 response to the connection's output stream.
 */
package com.torbedor.iReader.wifi.liteserver;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * 返回assets下的静态文件
 */
public class AssetRequestHandler implements RequestHandler {

	public AssetRequestHandler() {
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	@Override
	public boolean canHandle(String uri) {
		// This is a plain substring test, so "/a.js?v=1" is accepted but "/?action=list" is left
		// to other handlers.
		if (uri.contains("action=") == false && uri.contains("doAction=") == false) {
			return true;
		}
		return false;
	}

	@Override
	public void handle(String uri, HttpConnection connection) throws Exception {
		try {
			int hasIndex = uri.indexOf("?");
			LOG.E("wifiTest", "index:" + hasIndex);
			// For "/book.css?v=2" the '?' is at index 9, which leaves "/book.css"; a '?' at index
			// 0 is kept.
			if (hasIndex > 0) {
				uri = uri.substring(0, hasIndex);
			}
			LOG.E("wifiTest", "indexhander uriSub:" + uri);
			InputStream in;
			OutputStream os = connection.getOutputStream();
			String resourceName = "";
			// Root requests serve index.html. Otherwise the name is the text after the last '/',
			// so "/i/logo.png" gives "logo.png", and a trailing '/' gives an empty name and no
			// response.
			if (uri.endsWith(":10123") || uri.endsWith(":10123/") || uri.equals("/")) {
				resourceName = "index.html";
			} else {
				resourceName = uri.substring(uri.lastIndexOf("/") + 1);
			}
			if (TextUtils.isEmpty(resourceName)) {
				return;
			}
			String assetPath = "";
			// The extension picks the folder; any other extension leaves assetPath empty.
			if (resourceName.endsWith(".css")) {
				assetPath = "wifi/css/" + resourceName;
			} else if (resourceName.endsWith(".js") || resourceName.endsWith(".swf")) {
				assetPath = "wifi/js/" + resourceName;
			} else if (resourceName.endsWith(".html")) {
				assetPath = "wifi/" + resourceName;
			} else if (resourceName.endsWith(".png") || resourceName.endsWith(".jpg")) {
				assetPath = "wifi/i/" + resourceName;
			}
			Context ctx = APP.getAppContext();
			AssetManager mgr = ctx.getAssets();
			in = mgr.open(assetPath);
			// The asset is buffered whole so that Content-Length is known before the headers are
			// written.
			byte[] bytes = AssetRequestHandler.readAll(in);
			in.close();
			PrintStream ps = new PrintStream(os);
			ps.print("HTTP/1.1 200 OK\r\n");
			ps.print("Accept-Ranges:none\r\n");
			ps.print("Connection:close\r\n");
			ps.print("Content-Length:" + bytes.length + "\r\n");

			if (resourceName.endsWith(".css")) {
				ps.print("Content-Type:text/css\r\n");
			} else if (resourceName.endsWith(".js")) {
				ps.print("Content-Type:text/javascript\r\n");
			} else if (resourceName.endsWith(".html")) {
				ps.print("Content-Type:text/html\r\n");
			} else if (resourceName.endsWith(".png") || resourceName.endsWith(".jpg")) {
				ps.print("Content-Type:image/png\r\n");
			} else if (resourceName.endsWith(".swf")) {
				ps.print("Content-Type:application/x-shockwave-flash\r\n");
			} else {
				ps.print("Content-Type:text/plain\r\n");
			}
			ps.print("Server:liteserver\r\n");
			ps.print("\r\n");
			ps.write(bytes);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Copies the stream in 1024-byte chunks until read returns 0 or -1; the caller closes the
	 * stream.
	 */
	public static byte[] readAll(InputStream in) throws IOException {
		byte[] buffer = new byte[1024];
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		for (;;) {
			int num = in.read(buffer);
			if (num <= 0) {
				break;
			}
			baos.write(buffer, 0, num);
		}
		return baos.toByteArray();
	}
}
