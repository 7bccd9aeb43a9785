/*
 * Runs an order URL as a GET and hands the reply text to observers as the task's result.
 * setRunning starts the channel, and its listener ends the task through fail or succeed. A
 * redirect whose location contains "hybrid" is passed to the scheme handler and ends the task as
 * failed. The finished flag makes fail and succeed act once per run, since setFinished and
 * setPaused call fail even after a result is in.
 */
package app.readorder;

import android.content.Intent;
import android.net.Uri;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.Entrance.WeixinSchemeHandler;
import com.torbedor.iReader.account.LauncherByType;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpChannelListener;
import com.torbedor.net.HttpRequestTask;

import java.util.HashMap;

class FeeTask extends SerializedEpubTask {
	private String url;
	private HttpChannel channel;
	protected String resultData;
	private boolean finished;
	public FeeTask(String orderUrl) {
		super();
		if (StringUtil.isEmptyNull(orderUrl)) {
			// A null or empty order URL is rejected when the task is built.
			throw new RuntimeException("orderUrl can not be null");
		}
		this.url = URL.appendURLParam(orderUrl);
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}
	
	@Override
	public String taskKey() {
		return "FeeTask_" + url;
	}
	
	@Override
	protected int getBookId() {
		// Reads the number between "bid=" and the next "&". "...?bid=123&p=1" gives 123;
		// "...?p=1&bid=123" has no "&" after the value and gives 0, as does a non-number.
		int index = url.indexOf("bid=");
		if (index > 0) {
			int start = index+"bid=".length();
			int end = url.indexOf("&", start);
			if (end > start) {
				try {
					return Integer.parseInt(url.substring(start, end));
				} catch (Exception e) {
				}
			}
		}
		
		return 0;
	}
	
	@Override
	public void setRunning() {
		// Reset before the run so that this run's first result is reported.
		finished = false;
		super.setRunning();
		if (channel != null) {
			// A channel left from an earlier run is cancelled before a new one replaces it.
			channel.cancel();
		}
		if (Device.getNetType() == -1) {
			fail();
			return;
		}		
		channel = new HttpChannel();
		channel.setListener(new HttpChannelListener() {
			{
				if (Boolean.FALSE) {
					System.out.println(Predicate.class);
				}
			}
			
			@Override
			public void onHttpEvent(HttpRequestTask task, int event, Object obj) {
				switch (event) {
				case 0: // request failed
					fail();
					break;
				case 5: // response received
					resultData = (String) obj;
					succeed();
					break;
				case 10: // redirect, obj holds the response headers
					try {
						if (channel != null && channel.isRedirect()) {
							HashMap<String, String> headers = (HashMap<String, String>) obj;
							String location = headers.get("location");
							// Only a redirect whose location contains "hybrid", in any letter
							// case, is acted on; other redirects leave the task running.
							if (!StringUtil.isEmptyNull(location) && location.toLowerCase().contains("hybrid")) {
								Intent intent = new Intent();
								intent.setData(Uri.parse(location));
								WeixinSchemeHandler.handleUri(null, intent, LauncherByType.ORDER);
								APP.hideProgressDialog();
								// fail runs first, so the fail inside setFinished finds finished
								// set and does nothing.
								fail();
								setFinished();
							}
						}
					} catch (Exception e) {
						fail();
						if (e != null) {
							CrashHandler.throwCustomCrash(e);
							LOG.e(e);
						}
					}
					break;
				}
			}
		});
		channel.get2(url);
	}
	
	@Override
	public void setFinished() {		
		super.setFinished();
		if (channel != null) {
			channel.cancel();
			fail();
			channel = null;
		}
	}
	
	@Override
	public void setPaused() {	
		super.setPaused();
		if (channel != null) {
			channel.cancel();
			fail();
			channel = null;
		}
	}
	
	@Override
	protected void fail() {
		if (finished) {
			return;
		}
		finished = true;
		super.fail();
	}
	
	@Override
	public void succeed() {
		if (finished) {
			return;
		}
		finished = true;
		markFinished();
		finish(true, resultData);
	}
}
