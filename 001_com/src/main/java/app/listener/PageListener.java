/*
 * Callback contract that reports when a numbered page starts and when it ends.
 */
package app.listener;

/**
 * 页面监听
 */

public interface PageListener {
	void onPageStart(int page);
	void onPageEnd(int page);

}
