/*
 * Builds one ACTION_SEND intent from the request and opens the system chooser. The text is the
 * content or the summary, plus a link when the request has one, and a picture is attached only
 * when it is local.
 */
package com.torbedor.iReader.Platform.Share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.torbedor.iReader.tools.StringUtil;

import java.io.File;

/** Shares through the system's share sheet: the text, with the link, and a local picture if any. */
public class OtherShare extends ShareBase {

    public OtherShare(Context context, MessageReq req) {
        super(context, req);
    }

    @Override
    public void share() {
        try {
            // Content wins; the summary is used only when the content is empty.
            String text = StringUtil.isEmpty(mMessageReq.mContent) ? mMessageReq.mSummary : mMessageReq.mContent;
            // The link comes from mLinkURL for a link request, mBookUrl for a note request, and is
            // null for any other type.
            String link = mMessageReq instanceof MessageReqLink ? ((MessageReqLink) mMessageReq).mLinkURL
                    : mMessageReq instanceof MessageReqNote ? ((MessageReqNote) mMessageReq).mBookUrl : null;
            if (!StringUtil.isEmpty(link)) {
                // Text "T" with link "L" gives "T L"; null text gives just "L".
                text = (text == null ? "" : text + " ") + link;
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_SUBJECT, mMessageReq.mTitle);
            intent.putExtra(Intent.EXTRA_TEXT, text == null ? "" : text);
            if (mMessageReq instanceof MessageReqImage && ((MessageReqImage) mMessageReq).isLocal()) {
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(((MessageReqImage) mMessageReq).mImageURL)));
            } else {
                intent.setType("text/plain");
            }
            // Android requires NEW_TASK to start an activity from a context that is not an
            // Activity; it is set on the chooser intent as well.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(Intent.createChooser(intent, mMessageReq.mTitle).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            // Reported as soon as the chooser opens, before the user picks a target.
            notifyShareSuccess();
        } catch (Exception e) {
            // Any failure, such as no app able to handle the intent, reports code 2 with an empty
            // message.
            notifyShareResult(2, "");
        }
    }
}
