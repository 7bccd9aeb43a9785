/*
 * Reacts to the result of a share request by result code. Codes 0, 1, 2, 5, 6 and 10 show toasts,
 * and code 0 also reports a success event. Code 7 opens a channel picker, and code 8 opens an
 * editable share card. The picker and card paths start a follow-up share through the Share
 * singleton, so one request can come back through a callback again. The flags set through the
 * setters before the callback decide how those follow-up shares are made.
 */
package com.torbedor.iReader.Platform.Share;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.Platform.Collection.behavior.BookEventReporter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;

/**
 * Share state process
 *
 */
public class ShareStatus implements IShareStatus {
    /**
     * Copied into the request only on the WEIBO channel and only when false, so the default of
     * true leaves the request's own value untouched.
     */
    protected boolean  bookShelfMoreBookHideEdit = true; // Default to hide comment text box
    /**
     * shareSource and shareType are only passed to the success event report; this class never
     * assigns them.
     */
    protected String   shareSource;
    protected int      shareType;
    /**
     * Passed to Share.onShare when the picker path starts a share.
     */
    protected boolean isWxFriendSpecial;// Select the style of the WeChat friend.

    public ShareStatus() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    public void onShareStatus(final MessageReq req, int result, String message) {
        // Codes without a case reach default and do nothing.
        switch (result) {
            case 0:
                // A successful share whose channel is OTHER shows no toast and reports no event.
                if (req.mEnum != ShareEnum.OTHER) {
                    APP.showToast("分享成功");
                    // shareType is turned into text by concatenation, for example 3 becomes "3".
                    BookEventReporter.clickBookshelfEvent("share_suc", "" + shareType, shareSource, "", "", "edit");
                }
                break;
            case 1:
                APP.showToast(APP.getString(R.string.share_shareto_repeat));
                break;
            case 2:
                APP.showToast(message);
                break;
            case 5://回调的是微信文件大小超限制的
                APP.showToast(APP.getString(R.string.weixin_share_file_max));
                break;
            case 6:
            // Codes 6 and 10 behave like code 2 and show the caller's message as given.
            case 10:
                APP.showToast(message);
                break;
            case 7://分享面板
                // The panel needs a host activity; with no current activity, code 7 does nothing.
                if (APP.getCurrActivity() != null) {
                    UIShare uiShare = new UIShare(APP.getCurrActivity());
                    final MessageReq finalReq = req;
                    uiShare.setUIListenerShare(new ShareSelectListener() {
                        {
                            if (Boolean.FALSE) {
                                System.out.println(Predicate.class);
                            }
                        }

                        @Override
                        public void onSelect(ShareEnum mEnum) {
                            // isHideEdit is written only in this one case (WEIBO with the flag
                            // false), so for every other channel the request keeps whatever value
                            // it already had.
                            if (mEnum == ShareEnum.WEIBO && !bookShelfMoreBookHideEdit) {//在分享到微博的渠道是否隐藏编辑框
                                finalReq.isHideEdit = bookShelfMoreBookHideEdit;
                            }
                            // A new ShareStatus with default fields handles the follow-up share,
                            // so the flags and source/type of this instance do not reach that
                            // share's callbacks.
                            Share.getInstance().onShare(APP.getCurrActivity(), mEnum, finalReq, new ShareStatus(), isWxFriendSpecial);
                        }
                    });
                    uiShare.show();
                }
                break;
            case 8://分享文本
                UIShareCard dialog = null;
                Bundle cardArgs = null;
                UIShareCard.ShareContentType contentType = null;
                // Note requests pass all their fields and keep their own mShareType. Book requests
                // pass only the title, book name and stringified id, with blanks, 0 and -1. Other
                // requests pass only the title. The last two kinds use SHARE_TYPE_IDEA.
                if (req instanceof MessageReqNote) {
                    cardArgs = UIShareCard.createArguments(req.mTitle, ((MessageReqNote) req).mBookName, ((MessageReqNote) req).mBookId, ((MessageReqNote) req).mChapterId, req.mSummary, req.mContent, ((MessageReqNote) req).mAuthor, ((MessageReqNote) req).mBookUrl, ((MessageReqNote) req).mImageURL, ((MessageReqNote) req).mIconPath,
                            ((MessageReqNote) req).mVoteNum, ((MessageReqNote) req).mNoteType);
                    contentType = req.mShareType;
                } else if (req instanceof MessageReqBook) {
                    cardArgs = UIShareCard.createArguments(req.mTitle, ((MessageReqBook) req).mBookName, String.valueOf(((MessageReqBook) req).mBookId), "", "", "", "", "", "", "", 0, -1);
                    contentType = UIShareCard.ShareContentType.SHARE_TYPE_IDEA;
                } else {
                    cardArgs = UIShareCard.createArguments(req.mTitle, "", "", "", "", "", "", "", "", "", 0, -1);
                    contentType = UIShareCard.ShareContentType.SHARE_TYPE_IDEA;
                }

                dialog = new UIShareCard(APP.getCurrActivity(), R.array.alert_btn_share, new ShareCardListener() {
                    {
                        if (Boolean.FALSE) {
                            System.out.println(Predicate.class);
                        }
                    }

                    @Override
                    public void onShareConfirmed(ShareEnum mEnum, String message, String imageURL) {
                        // The confirmed choices are written into the same request object, which is
                        // then shared again, so the caller's request is changed in place.
                        req.mEnum = mEnum;
                        req.isHideEdit = true;
                        // The note's image URL is replaced only when the card returns a non-blank
                        // one.
                        if (req instanceof MessageReqNote && !StringUtil.isBlank(imageURL))
                            ((MessageReqNote) req).mImageURL = imageURL;
                        // Text is chosen in order: the typed message, then the summary, then the
                        // content. Example: an empty message with summary "abc" gives "abc"; if
                        // both are empty, mContent is kept.
                        String msg = "";
                        if (StringUtil.isEmpty(message))
                            msg = req.mSummary;
                        else
                            msg = message;
                        if (StringUtil.isEmpty(msg))
                            msg = req.mContent;
                        // The chosen text goes through fromHtmlOnlyHandleEmot before it becomes
                        // the content that is shared.
                        req.mContent = ZyEditorHelper.fromHtmlOnlyHandleEmot(msg);
                        // Posting to the main looper runs onEditedShare on the main thread after
                        // this listener returns, whichever thread called the listener.
                        final Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            {
                                if (Boolean.FALSE) {
                                    System.out.println(Predicate.class);
                                }
                            }

                            @Override
                            public void run() {
                                // This instance is passed as the callback, so its flags, source
                                // and type also govern the result of the edited share.
                                Share.getInstance().onEditedShare(APP.getCurrActivity(), req, ShareStatus.this);

                            }
                        });
                    }
                }, cardArgs, contentType);
                dialog.show();
                break;

            default:
                break;
        }
    }

    public void setBookShelfMoreBookHideEdit(boolean bookShelfMoreBookHideEdit) {
        this.bookShelfMoreBookHideEdit = bookShelfMoreBookHideEdit;
    }

    public void setIsWxFriendSpecial(boolean wxFriendSpecial) {
        isWxFriendSpecial = wxFriendSpecial;
    }
}
