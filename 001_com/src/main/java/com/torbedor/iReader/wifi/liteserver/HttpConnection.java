/*
 * Holds the per-request state that LiteServer builds for one client socket: the socket, its
 * streams, the char reader that has already consumed the request head, and the parsed request
 * headers. Handlers read those headers through getContentType, getContentLength and
 * getAcceptEncoding. Replies go out through getOutputStream or the ResponseWriter bound to this
 * connection at construction. The setters must run before any header getter, because those getters
 * call getHeaders() directly.
 */
package com.torbedor.iReader.wifi.liteserver;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.wifi.http.ResponseWriter;
import app.wifi.transfer.InputStreamCharReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class HttpConnection implements Connection2 {
	private Socket socket;
	private RequestParams params;
	private HttpHeaders headers;
	private HttpHeaders requestHeaders;
	private InputStream inputStream;
	private OutputStream outputStream;
	private InputStreamCharReader reader;
	public HttpConnection(){
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}
	public Socket getSocket() {
		return socket;
	}

	public void setSocket(Socket socket) {
		this.socket = socket;
	}

	protected RequestParams getParams() {
		return params;
	}

	protected void setParams(RequestParams params) {
		this.params = params;
	}

	public HttpHeaders getHeaders() {
		return headers;
	}

	protected void setHeaders(HttpHeaders headers) {
		this.headers = headers;
	}

	protected HttpHeaders getRequestHeaders() {
		return requestHeaders;
	}

	protected void setRequestHeaders(HttpHeaders requestHeaders) {
		this.requestHeaders = requestHeaders;
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	public OutputStream getOutputStream() {
		return outputStream;
	}

	public void setOutputStream(OutputStream outputStream) {
		this.outputStream = outputStream;
	}

	/**
	 * A missing, unconnected or closed socket counts as disconnected, and so does one with either
	 * direction shut down; isClosed delegates here.
	 */
	public boolean isDisconnected() {
		if (socket == null) {
			return true;
		}
		if (!socket.isConnected()) {
			return true;
		}
		if (socket.isClosed()) {
			return true;
		}
		if (socket.isInputShutdown()) {
			return true;
		}
		if (socket.isOutputShutdown()) {
			return true;
		}
		return false;
	}

	/**
	 * Closes input, output and socket in that order. An IOException from one close is printed and
	 * skips the closes after it.
	 */
	public void close() {
		try {
			if (inputStream != null)
				inputStream.close();
			if (outputStream != null)
				outputStream.close();
			if (socket != null)
				socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	@Override
	public boolean isClosed(){
		return isDisconnected();
	}
	public void setReader(InputStreamCharReader reader) {
		this.reader = reader;
	}

	public InputStreamCharReader getReader() {
		return reader;
	}
	
	public String getContentType(){
		return getHeaders().getHeader("Content-Type");
	}
	/**
	 * A missing or non-numeric Content-Length yields 0, as does an unset header map, for example
	 * on a request without a body.
	 */
	public int getContentLength(){
		try{
			return Integer.parseInt(getHeaders().getHeader("Content-Length"));
		}catch(Exception e){
			return 0;
		}
		
	}
	public String getAcceptEncoding(){
		return getHeaders().getHeader("Accept-Encoding");
	}
	/**
	 * This is created during construction and bound to this connection before any setter runs.
	 */
	private ResponseWriter responder = new ResponseWriter(this);
	public ResponseWriter getResponder() {
		return responder;
	}
	
	
}
