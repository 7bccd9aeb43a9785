/*
 * A plain settings holder read by LiteServer: getPort is used at bind time and getTimeout for each
 * accepted socket.
 */
package com.torbedor.iReader.wifi.liteserver;

import com.android.internal.util.Predicate;

public class ServerConfig {
	/**
	 * Defaults to 0 unless set, and binding to port 0 lets the system pick a free port.
	 */
	private int port;
	private int backlog;
	private int timeout = 15000;//ms。默认15秒
	private int bufferSize;// 未使用。

	public ServerConfig() {
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getBacklog() {
		return backlog;
	}

	public void setBacklog(int backlog) {
		this.backlog = backlog;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}
}
