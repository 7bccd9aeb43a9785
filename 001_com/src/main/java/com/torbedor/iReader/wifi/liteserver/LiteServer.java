/*
 * A small blocking HTTP server. start launches a named thread that binds a ServerSocket to the
 * configured port and accepts clients, and each client is served on a cached thread pool.
 * handleClient reads the request head, parses the request line and headers into an HttpConnection,
 * and passes the URI to the registered handlers in the order they were added. Accepted sockets are
 * tracked so that stop can close them along with the listening socket.
 */
package com.torbedor.iReader.wifi.liteserver;

import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.tools.LOG;
import app.wifi.transfer.InputStreamCharReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class LiteServer {
	private ServerConfig config;
	private List<RequestHandler> handlers;
	/**
	 * Nothing removes entries from this list; stop walks it to close every socket that is still
	 * open.
	 */
	private ArrayList<Socket> clientSockets;
	private boolean running;
	private ServerSocket serverSocket;
	private ExecutorService executor = Executors.newCachedThreadPool();

	public LiteServer(ServerConfig config) {
		this.config = config;
		handlers = new ArrayList<RequestHandler>();
		clientSockets = new ArrayList<Socket>();
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	public void setConfig(ServerConfig config) {
		this.config = config;
	}

	public void addHandler(RequestHandler handler) {
		handlers.add(handler);
	}

	public void clearHandlers() {
		handlers.clear();
	}

	/**
	 * Returns at once. Binding happens on the new thread, so a bind failure is only printed there.
	 */
	public void start() {
		running = true;
		Thread thread = new Thread(new Runnable() {
			{
				if (Boolean.FALSE) {
					System.out.println(Predicate.class);
				}
			}

			@Override
			public void run() {
				acceptLoop();
			}
		});
		thread.setName("thread.ireadersendbook.serverlite");
		thread.start();
	}

	protected void acceptLoop() {
		try {
			SocketAddress socketAddress = new InetSocketAddress(config.getPort());
			serverSocket = new ServerSocket();
			serverSocket.bind(socketAddress);
			while (running) {
				Socket socket = serverSocket.accept();
				clientSockets.add(socket);//用于在停止时关闭现有连接
				// Blocking reads on this client fail once it stays silent longer than the
				// configured timeout, which is 15000 ms by default.
				socket.setSoTimeout(config.getTimeout());
				executor.submit(new Runnable() {
					{
						if (Boolean.FALSE) {
							System.out.println(Predicate.class);
						}
					}

					@Override
					public void run() {
						handleClient(socket);
					}
				});
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	private void handleClient(Socket socket) {
		HttpConnection connection = new HttpConnection();
		try {
			InputStream in = socket.getInputStream();
			InputStreamCharReader reader = new InputStreamCharReader(in);
			ArrayList<String> lines = new ArrayList<String>();
			int c;
			int[] buffer = new int[1];
			StringBuilder stringBuilder = null;
			boolean isHeaderParsed = false;
			// Reads the head one character at a time and collects each CRLF-terminated line
			// without its CRLF. The first empty line ends the head, and any body stays unread in
			// reader for the handlers.
			while ((c = reader.read()) != -1) {
				buffer[0] = c;
				String singleChar = new String(buffer, 0, 1);
				if (stringBuilder == null) {
					stringBuilder = new StringBuilder();
				}
				stringBuilder.append(singleChar);
				if (c == '\n') {
					String line = stringBuilder.toString();
					int lineLen = line.length();
					// A line ending in a bare "\n" keeps growing into the next line, because
					// stringBuilder is reset only after a CRLF.
					if (lineLen >= 2 && line.substring(lineLen - 2).equals("\r\n")) {// 是否是头部的行
						stringBuilder = null;
						int index = lineLen - 2;
						if (index < 0) {
							index = 0;
						}
						line = line.substring(0, index);
						if (TextUtils.isEmpty(line)) {// 头部解析完成
							isHeaderParsed = true;
						} else {
							lines.add(line);
						}
					}
				}
				if (isHeaderParsed) {
					break;
				}
			}
			// A client that closes before sending any header line gets no reply.
			if (lines.size() == 0) {
				return;
			}
			HttpHeaders headers = new HttpHeaders();
			connection.setSocket(socket);
			connection.setOutputStream(socket.getOutputStream());
			connection.setInputStream(socket.getInputStream());
			connection.setReader(reader);
			connection.setHeaders(headers);
			// The request line "GET /app.js HTTP/1.1" gives the uri "/app.js".
			String uri = lines.get(0).split(" ")[1];
			for (int i = 1; i < lines.size(); i++) {
				// Only lines with exactly one ':' are kept, so a value containing a colon, such as
				// host:port, is skipped. The value is cut from the original line after the name
				// and then trimmed.
				String[] kv = lines.get(i).split(":");
				if (kv.length != 2) {
					continue;
				}
				String name = kv[0];
				String value = lines.get(i).substring(name.length() + 1);
				headers.setHeader(name, value.trim());
			}
			// Every handler whose canHandle matches runs on the same connection; a match does not
			// stop the search.
			for (RequestHandler h : handlers) {
				if (h.canHandle(uri)) {
					h.handle(uri, connection);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			String headContent = "";
			headContent += "HTTP/1.1 500 error\r\n";
			headContent += "Server: listserver 1.0\r\n";
			headContent += "Connection:close\r\n";
			headContent += "Accept-Ranges:none\r\n";
			headContent += "Content-Type:application/json\r\n";
			String bodyContent = "";
			try {
				JSONObject jo = new JSONObject();
				jo.put("code", 2);
				jo.put("msg", "Unknown error");
				bodyContent = jo.toString();
			} catch (Exception xa) {
			    LOG.E("log", xa.getMessage());
			}
			// Content-Length counts encoded bytes, not characters.
			headContent += "Content-Length:" + bodyContent.getBytes().length + "\r\n";
			headContent += "\r\n";
			String rspContent = headContent + bodyContent;
			OutputStream os = connection.getOutputStream();
			try {
				os.write(rspContent.getBytes());
				os.flush();
			} catch (IOException e) {
			    LOG.E("log", e.getMessage());
			}
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		} finally {
			// Every path, including the early return, waits five seconds before closing the
			// socket, and the worker thread is held for that whole time.
			try {
				Thread.sleep(5000);
				socket.close();
			} catch (IOException e) {
			    LOG.E("log", e.getMessage());
			} catch (InterruptedException e1) {
				LOG.E("log", e1.getMessage());
			}
		}
	}

	private void closeClients() {
		for (int i = 0; i < clientSockets.size(); i++) {
			Socket socket = clientSockets.get(i);
			try {
				if (!socket.isClosed()) {
					socket.close();
				}
			} catch (Exception e) {
				LOG.E("log", e.getMessage());
			}
		}
	}

	/**
	 * 停止服务器。关闭所有活动的等待和正在读写数据中的客户端连接。但线程池要等到线程都运行完成或异常时，才进行回收。
	 */
	public void stop() throws Exception {
		if (running == false) {
			return;
		}
		// Clients are closed first, then the server socket, which also breaks acceptLoop out of
		// accept; a second call to stop returns early.
		running = false;
		closeClients();
		if (serverSocket == null)
			return;
		if (serverSocket.isClosed() == false) {
			serverSocket.close();
		}
		serverSocket = null;
		executor.shutdown();
	}
}
