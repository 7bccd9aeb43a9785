/*
 * Holds the context, the request and the status listener. Subclasses implement share(), and the
 * others report through notifyShareResult and notifyShareSuccess. shareEditable shows the text
 * editor and, once it is confirmed, marks the request as edited and calls share(). The base class
 * allows every share without asking (isAuthorized true, authorize and release do nothing).
 */
package com.torbedor.iReader.Platform.Share;

import android.app.Activity;
import android.content.Context;

/**
 * One share to one platform. The share starts with share(); a message whose edit step is not
 * hidden is first edited (shareEditable: the text editor; editNote: the note card).
 */
public abstract class ShareBase {
    protected Context mContext;
    /**
     * Public and changed in place by the editor callback, so the edits are what share() reads.
     */
    public MessageReq mMessageReq;
    /**
     * Null until setShareStatus is called; results are dropped until then.
     */
    protected IShareStatus listener;

    public ShareBase(Context context, MessageReq req) {
        mContext = context;
        mMessageReq = req;
    }

    public abstract void share();

    public boolean isAuthorized() {
        return true;
    }

    public void authorize() {
    }

    protected void release() {
    }

    public void setShareStatus(IShareStatus status) {
        listener = status;
    }

    /**
     * False for a null request or one already marked isHideEdit, which shareEditable sets after
     * editing.
     */
    public boolean isEditable() {
        return mMessageReq != null && !mMessageReq.isHideEdit;
    }

    /** Opens the text editor; what is typed there is shared. */
    public void shareEditable() {
        // The editor needs an Activity; with any other context the share goes ahead unedited.
        if (!(mContext instanceof Activity)) {
            share();
            return;
        }
        // Non-image requests pass "" as the picture.
        String image = mMessageReq instanceof MessageReqImage ? ((MessageReqImage) mMessageReq).mImageURL : "";
        UIShareEdit edit = new UIShareEdit((Activity) mContext, com.vellelor.xincao.likan.R.array.alert_btn_share, new IShareEdit() {
            @Override
            public void onEdit(String text, String imagePath) {
                // An empty edit keeps the original content instead of blanking it.
                if (text != null && text.length() > 0) {
                    mMessageReq.mContent = text;
                }
                if (mMessageReq instanceof MessageReqImage && imagePath != null && imagePath.length() > 0) {
                    ((MessageReqImage) mMessageReq).mImageURL = imagePath;
                }
                // Set before share() so the request now counts as not editable, and the editor is
                // not shown again for it.
                mMessageReq.isHideEdit = true;
                share();
            }
        }, UIShareEdit.initBundle(mMessageReq.mTitle, mMessageReq.mContent, mMessageReq.mSummary, image, "", "", false));
        edit.show();
    }

    /** Asks the status to open the note card (code 8); the card shares what it makes. */
    public void editNote() {
        notifyShareResult(8, "");
    }

    /**
     * Code 0 goes to the status listener first, then the hosting ActivityBase's share listener, if
     * it has one, is told.
     */
    public void notifyShareSuccess() {
        notifyShareResult(0, "");
        if (mContext instanceof com.torbedor.iReader.app.ui.ActivityBase) {
            OnShareSuccessListener success = ((com.torbedor.iReader.app.ui.ActivityBase) mContext).getOnShareListener();
            if (success != null) {
                success.onShareSuccesss();
            }
        }
    }

    public void notifyShareResult(int result, String message) {
        // Without a listener the result is dropped.
        if (listener != null) {
            listener.onShareStatus(mMessageReq, result, message);
        }
    }
}
