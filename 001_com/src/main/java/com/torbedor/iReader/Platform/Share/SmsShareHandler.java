/*
 * Shares by opening the device's SMS composer with the request text, and needs no authorization.
 */
package com.torbedor.iReader.Platform.Share;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.tools.StringUtil;

import java.util.List;

public class SmsShareHandler extends ShareBase {

	public SmsShareHandler(Context context, MessageReq msg) {
		super(context, msg);
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	@Override
	public boolean isAuthorized() {
		return true;
	}

	@Override
	public void authorize() {

	}

	@Override
	public void share() {
		// The text is mContent, or mSummary when the content is empty or null. Success is reported
		// as soon as the composer activity starts, not when a message is sent; any exception, such
		// as no app handling smsto:, reports code 2 with an empty message.
		try {
			String content = mMessageReq.mContent;
			if (StringUtil.isEmptyOrNull(content))
				content = mMessageReq.mSummary;
			Uri uri = Uri.parse("smsto:");
			Intent it = new Intent(Intent.ACTION_SENDTO, uri);
			it.putExtra("sms_body", StringUtil.isEmpty(content) ? "" : content);
			mContext.startActivity(it);
			notifyShareSuccess();
		} catch (Exception e) {
			notifyShareResult(2, "");
		}
		
	}

	/**
	 * Looks for a text/plain ACTION_SEND handler whose package name, class name or task affinity
	 * contains "mms". It returns true on the first match and false when none match or no handler
	 * exists.
	 */
	private boolean hasMmsApp() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        List<ResolveInfo> resInfo = mContext.getPackageManager().queryIntentActivities(intent, 0);
        if (!resInfo.isEmpty()) {
            for (ResolveInfo info : resInfo) {
                ActivityInfo mActivityInfo = info.activityInfo;

                if (mActivityInfo.packageName.contains("mms") || mActivityInfo.name.contains("mms")) {
                    return true;
                }
                else if (mActivityInfo.taskAffinity != null && mActivityInfo.taskAffinity.contains("mms")) {
                    return true;
                }
            }
        }
        return false;
    }
}
