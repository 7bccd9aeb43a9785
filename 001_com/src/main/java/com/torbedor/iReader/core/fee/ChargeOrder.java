/*
 * Holds one charge order's state and drives its request. startRequest cancels any earlier request,
 * resets the fields and fetches the order page over a new HttpChannel. The listener then either
 * posts the page to the UI, drops a background chapter, or drops the order. drop, cancel and
 * complete act on the channel and type stored by startRequest, so they reflect the last request.
 * The file fields and extra params are filled separately and read through getters.
 */
package com.torbedor.iReader.core.fee;

import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.content.Intent;
import android.os.Bundle;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cartoon.download.CartoonHeadManager;
import com.torbedor.iReader.core.ebk3.ChapCacheManager;
import com.torbedor.iReader.core.ebk3.ChapDownloadManager;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.vellelor.xincao.likan.R;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEventListener;
import com.torbedor.net.HttpRequestTask;

import java.util.HashMap;

/**
 * One charge order of a book or comic: the order page's URL and the file path it stands for, its
 * type (the VIP flag), the page that the server answered, and the file it pays for.
 */
public class ChargeOrder {
    private String mUrl;
    private String mPath;
    /**
     * Type given to startRequest: 3 and 7 are background requests, 9 to 11 take the comic path in
     * drop, and all others take the book path.
     */
    private int mType;
    /**
     * Order page text; null until a successful answer, and reset on each startRequest.
     */
    private String mContent;
    /**
     * The live request; null before startRequest and after cancel, so cancel may be called again
     * without effect.
     */
    private HttpChannel mChannel;
    /**
     * Set by complete and cleared by startRequest.
     */
    private boolean mCompleted;
    private int mBookId;
    private String mFileUrl;
    private String mEncryptType;
    /**
     * Extra params accumulate across addExtraParams calls; startRequest does not clear them.
     */
    private final HashMap<String, Object> mExtraParams = new HashMap<String, Object>();

    /**
     * Asks the server for the order page; its answer is kept as the content and opens the order
     * page (message 600), whose order (the page's command) starts the paid file. A background
     * request (3, 7) opens no page: its paid chapter is dropped. A failed answer hides the opening
     * dialog and drops the order with its waiting file (drop).
     */
    public void startRequest(String url, String path, int type) {
        // Stops any earlier request before the fields are reset for this one.
        cancel();
        mUrl = url;
        mPath = path;
        mType = type;
        mContent = null;
        mCompleted = false;
        // A new channel for each request; the listener below captures url, path and type from the
        // parameters, not from the fields.
        mChannel = new HttpChannel();
        mChannel.setListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpRequestTask task, int eventType, Object data) {
                // Example: type 3 or 7 opens no page even on success, while type 1 with a String
                // answer sends message 600.
                boolean background = type == 3 || type == 7;
                // A finished event whose data is not a String counts as neither success nor
                // failure here, so nothing happens.
                if (eventType == 5 && data instanceof String) {
                    mContent = (String) data;
                    if (background) {
                        // The content is still stored before the background chapter is dropped.
                        dropBackground(type, path);
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putString("feeKey", path);
                        bundle.putString("feeUrl", url);
                        bundle.putString("feeInfo", mContent);
                        APP.sendMessage(600, null, bundle);
                    }
                } else if (eventType == 0) {
                    // The dialog is hidden on every failure, before any type-specific handling.
                    APP.hideProgressDialog();
                    // Comic types 9 to 11 are checked first, so they are dropped without the
                    // toast.
                    if (type == 9 || type == 10 || type == 11) {
                        drop();
                    } else if (background) {
                        dropBackground(type, path);
                    } else {
                        drop();
                        APP.showToast(APP.getString(R.string.chapter_accept_fail));
                    }
                }
            }
        });
        // The answer arrives later through the listener; this call only starts the request.
        mChannel.get2(url);
    }

    /**
     * Drops the order and the file that waits on it (a failed answer, an order page closed unpaid):
     * a comic chapter's head step ends as failed, a book or chapter's task is removed.
     */
    public void drop() {
        // Uses the stored type, so before any startRequest the type is 0 and the book branch runs.
        if (mType == 9 || mType == 10 || mType == 11) {
            FeeManager.getInstance().setDownloadUrl(mPath);
            CartoonHeadManager.getInstance().finishTask(mUrl, mPath, false);
        } else {
            FeeManager.getInstance().deleteCurrentFile();
        }
    }

    /**
     * The order answer (600) on a batch screen in front: the current order's page opens over it, as over
     * the comic reader (its result 4096 comes back to the activity); a paused screen drops the order, as
     * the store page does.
     */
    public static void openOrderPage(Activity activity) {
        APP.hideProgressDialog();
        // An activity that is not a LifecycleOwner always takes the drop branch, as does one below
        // RESUMED.
        if (activity instanceof LifecycleOwner
                && ((LifecycleOwner) activity).getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            Intent intent = new Intent(activity, ActivityFee.class);
            intent.putExtra("start_from", 2);
            // The activity's result handling must check request code 4096 to see the page's
            // outcome.
            activity.startActivityForResult(intent, 4096);
        } else {
            FeeManager.getInstance().dropCurrent();
        }
    }

    /** A paid chapter asked in the background is dropped from its queue. */
    private static void dropBackground(int type, String path) {
        // Only type 3 goes to the chapter download queue; anything else, which given the callers
        // is 7, goes to the cache queue.
        if (type == 3) {
            ChapDownloadManager.getInstance().removeTask(path);
        } else {
            ChapCacheManager.getInstance().removeTask(path);
        }
    }

    /**
     * Cancels and clears the channel; a second call finds null and does nothing.
     */
    public void cancel() {
        if (mChannel != null) {
            mChannel.cancelCall();
            mChannel = null;
        }
    }

    /**
     * Marks the order done and stops its request, so no later answer of this channel is awaited.
     */
    public void complete() {
        mCompleted = true;
        cancel();
    }

    /**
     * After this call hasFileId reports true whenever fileUrl is non-null.
     */
    public void setFileInfo(int bookId, String fileUrl, String encryptType) {
        mBookId = bookId;
        mFileUrl = fileUrl;
        mEncryptType = encryptType;
    }

    /**
     * Only the URL counts: a book id set without a URL still reads as no file.
     */
    public boolean hasFileId() {
        return mFileUrl != null;
    }

    /**
     * Clears all three file fields together, so hasFileId turns false.
     */
    public void resetFileId() {
        mBookId = 0;
        mFileUrl = null;
        mEncryptType = null;
    }

    /**
     * Merges params in, later keys overwriting earlier ones; null is ignored.
     */
    public void addExtraParams(HashMap<String, Object> params) {
        if (params != null) {
            mExtraParams.putAll(params);
        }
    }

    /** The file that the order pays for. */
    public String getFilePath() {
        return mFileUrl;
    }

    public String getExtra() {
        // Null when no params were added, else the map's toString, such as {a=1}; the key order
        // follows HashMap and is not fixed.
        return mExtraParams.isEmpty() ? null : String.valueOf(mExtraParams);
    }

    /**
     * Writes the same field as setFileInfo's fileUrl, so it also turns hasFileId true or false.
     */
    public void setDownloadUrl(String url) {
        mFileUrl = url;
    }

    public int getType() {
        return mType;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getPath() {
        return mPath;
    }

    public String getContent() {
        return mContent;
    }
}
