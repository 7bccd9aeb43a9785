/*
 * Turns player events into notification-bar updates through the NoticeBarController singleton.
 * Every update is posted with runOnUiThread. A finished chapter load shows the notification with
 * state 0, a fee load sets state 5, and cancel, error and completion set state 0. A state change
 * updates the existing notification when it belongs to the same book and type; otherwise a new
 * notification is shown only for states 1 and 3.
 */
package com.torbedor.iReader.voice.media;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.bookshelf.manager.CloudBookshelfSync;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.voice.entity.ChapterBean;

public class PlayNotifier extends PlayerEventAdapter {


    @Override
    public void loadPlayTaskerFinish(ChapterBean bean, String bookName) {
        // Always builds a fresh notification with state 0 rather than updating the current one.
        showPlayState(bean, bookName, 0);
    }

    @Override
    public void loadFeeTasker(ChapterBean bean) {
        setPlayState(5);
    }

    @Override
    public void cancel(int bookId, int chapterId) {
        setPlayState(0);
    }

    @Override
    public void onMediaError(int reason, int bookId, Exception e) {
        setPlayState(0);
    }

    @Override
    public void onCompletion(ChapterBean bean) {
        setPlayState(0);
    }

    @Override
    public void onPlayerStateChanged(ChapterBean bean, String bookName, int playerStateCode) {
        updatePlayState(bean, bookName, playerStateCode);
    }

    private void showPlayState(final ChapterBean bean, final String bookName, final int playState) {

        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The title prefers bean.mBookName and falls back to the bookName argument when
                // the bean's name is blank.
                NoticeBarController.getInstance().showNotification(bean.mBookId, CloudBookshelfSync.getCoverUrl(bean.mType, bean.mBookId), StringUtil.isBlank(bean.mBookName) ? bookName : bean.mBookName, bean.mChapterName, playState, bean.mType);
            }
        });

    }

    private void updatePlayState(final ChapterBean bean, final String bookName, final int playState) {
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NoticeBarController nbc = NoticeBarController.getInstance();
                // Both the controller and the bean are checked here before any use.
                if ((nbc == null) || (bean == null)) {
                    return;
                }

                // For the same book and type only the state changes, and the title and cover stay
                // as they are.
                if (nbc.isSameRequest(bean.mBookId, bean.mType)) {

                    nbc.updateNotification(playState);
                } else {
                    // A different book in any state other than 1 or 3 produces no notification
                    // change.
                    if (playState == 1 || playState == 3) {
                        // PS:传进去的cover_url参数是 bean.mType, bean.mBookId
                        nbc.showNotification(bean.mBookId, CloudBookshelfSync.getCoverUrl(bean.mType, bean.mBookId), StringUtil.isBlank(bookName) ? bean.mBookName : bookName, bean.mChapterName, playState, bean.mType);
                    }
                }

            }
        });
    }

    private void setPlayState(final int playState) {

        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the state of whatever notification is current is changed; no book data is
                // passed.
                NoticeBarController.getInstance().updateNotification(playState);
            }
        });


    }

}
