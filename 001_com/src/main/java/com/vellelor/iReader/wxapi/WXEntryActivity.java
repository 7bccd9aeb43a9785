/*
 * Receives callbacks from the WeChat Open SDK. Both lifecycle entry points hand the current intent
 * to the shared API object from WxApiHolder, which dispatches it to onReq or onResp. Responses to
 * outgoing shares update the Share singleton, show a toast and close the activity, unless
 * WxResponseFilter claims them first. Requests from WeChat open WelcomeActivity. For a shared
 * file, the code first checks that the target name stays inside the source folder, then renames
 * the received file to that name and passes it to WelcomeActivity as a file Uri.
 */
package com.vellelor.iReader.wxapi;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.vellelor.iReader.ui.activity.WelcomeActivity;
import com.vellelor.iReaderFree.R;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.thirdAuthor.WxResponseFilter;
import com.torbedor.iReader.thirdAuthor.WxApiHolder;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.io.IOException;

/**
 * 
 * 微信回调分享组件
 */
public class WXEntryActivity extends ActivityBase implements IWXAPIEventHandler
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		WxApiHolder.getWXApi(getApplicationContext()).handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Replaces the stored intent so that getIntent() below hands the new delivery to the SDK,
		// not the intent that created the activity.
		setIntent(intent);
		WxApiHolder.getWXApi(getApplicationContext()).handleIntent(getIntent(), this);
	}

	/**
	 * 微信发送请求到第三方应用时，会回调到该方法
	 */
	@Override
	public void onReq(BaseReq req)
	{
		// Only these two request types are handled; any other type passes through the switch with
		// no action.
		switch (req.getType())
		{
			case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX:
				openWelcomeActivity();
				break;
			case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:// 微信传来的文件
				handleShowMessage((ShowMessageFromWX.Req) req);
				break;
		}
	}

	/**
	 * 第三方应用发送到微信的请求处理后的响应结果，会回调到该方法
	 */
	@Override
	public void onResp(BaseResp resp)
	{
		do
		{
			// When the filter reports the response as handled, break leaves the do-while(false)
			// block. That skips the share bookkeeping and the toast but still reaches finish().
			if (WxResponseFilter.handleResponse(resp))
			{
				break;
			}
			String result;
			switch (resp.errCode)
			{
				case BaseResp.ErrCode.ERR_OK:
					result = APP.getString(R.string.share_success);
					Share.getInstance().onShareWxSuccess();
					break;
				case BaseResp.ErrCode.ERR_USER_CANCEL:
					result = APP.getString(R.string.user_cancel);
					break;
				// Auth denial gets the same failure text as every unlisted code.
				case BaseResp.ErrCode.ERR_AUTH_DENIED:
					result = APP.getString(R.string.share_fail);
					break;
				default:
					result = APP.getString(R.string.share_fail);
					break;
			}
			// Stores the raw SDK code, not the chosen message, and does so before recycle() is
			// called on the same singleton.
			Share.getInstance().setSharedStatus(resp.errCode);
			Share.getInstance().recycle();
			APP.showToast(result);
		} while (false);
		finish();
	}

	private void openWelcomeActivity()
	{
		startActivity(new Intent(this, WelcomeActivity.class));
		finish();
	}

	private void handleShowMessage(ShowMessageFromWX.Req sfrom)
	{
		try
		{
			// A media object of any other type throws ClassCastException here, which the catch
			// below logs.
			WXAppExtendObject appdata = (WXAppExtendObject) sfrom.message.mediaObject;
			String fileName = appdata.extInfo;
			// extInfo carries the intended file name. Without it or a source path there is nothing
			// to open, so WelcomeActivity starts with no data.
			if (TextUtils.isEmpty(appdata.filePath) || TextUtils.isEmpty(fileName))
			{
				startActivity(new Intent(this, WelcomeActivity.class));
				return;
			}
			String folder = FILE.getPath(appdata.filePath);
			// Rejects names that resolve outside the source folder, such as ones containing ../
			// segments.
			if (!isInsideFolder(folder, folder + fileName))
			{
				startActivity(new Intent(this, WelcomeActivity.class));
				return;
			}
			File rarSourceFile = new File(appdata.filePath);
			if (null != rarSourceFile && rarSourceFile.exists())
			{
				String nameRealPath = FILE.getPath(appdata.filePath) + fileName;
				// Renames only when the received path differs from folder plus name. The rename
				// result is not checked; the exists() test below decides what is opened.
				if (!appdata.filePath.equals(nameRealPath))
				{
					rarSourceFile.renameTo(new File(nameRealPath));
				}
				File realFile = new File(nameRealPath);
				if (null != realFile && realFile.exists())
				{
					Intent i = new Intent(this, WelcomeActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.setData(Uri.fromFile(realFile));
					startActivity(i);
				} else
				{
					startActivity(new Intent(this, WelcomeActivity.class));
				}

			} else
			{
				// The source file is missing, but the file is still opened if one with the target
				// name already exists.
				String nameRealPath = FILE.getPath(appdata.filePath) + fileName;
				File realFile = new File(nameRealPath);
				if (null != realFile && realFile.exists())
				{
					Intent i = new Intent(this, WelcomeActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.setData(Uri.fromFile(realFile));
					startActivity(i);
				} else
				{
					startActivity(new Intent(this, WelcomeActivity.class));
				}
			}
		} catch (Exception e)
		{
			LOG.E("LOG", e.getMessage(), e.getCause());
		} finally
		{
			// Runs after every branch, including the early returns and a caught exception, so each
			// request that reaches this method closes the activity.
			finish();
		}
	}

	/**
	 * Compares canonical paths, so ../ segments are resolved before the prefix test. A separator
	 * is appended to base so that a sibling such as /data/inbox2/a does not pass for folder
	 * /data/inbox. Example: folder /data/inbox with path /data/inbox/../x.txt gives target
	 * /data/x.txt, which fails. Throws IOException when a path cannot be canonicalised.
	 */
	private static boolean isInsideFolder(String folder, String path) throws IOException
	{
		String base = new File(folder).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		if (!base.endsWith(File.separator))
		{
			base = base + File.separator;
		}
		return target.startsWith(base);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
}
