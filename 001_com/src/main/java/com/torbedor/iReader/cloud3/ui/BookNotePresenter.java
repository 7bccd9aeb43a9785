/*
 * Loads one book's cloud notes into a BookNoteListFragment, lets the user delete single notes, and
 * returns the outcome to the calling activity. onCreate takes the book either from a serialized
 * NoteBook argument or from a bare "BookUuid" string. onViewCreated shows a cancelable progress
 * dialog and posts loadRunnable 800 ms later, which starts restoreNote with requestCallback. A
 * successful load stores the book data in bookInfo, builds noteBook from it when none was passed
 * in, and hands it to the view. deleteNote relies on bookInfo and noteBook from that load, and
 * finishWithResult packs noteBook, bookUuid and the delete tally into the result.
 */
package com.torbedor.iReader.cloud3.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cloud3.vo.BookSyncData;
import com.torbedor.iReader.cloud3.vo.NoteBook;
import com.torbedor.iReader.cloud3.vo.NoteBookCallback;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import java.io.Serializable;
import java.util.ArrayList;

import cloud.dalvetec.CloudBookUtil;
import cloud.dalvetec.CloudSyncManager;
import cloud.dalvetec.CloudTask;

public class BookNotePresenter extends FragmentPresenter<BookNoteListFragment> {

    static final String SUPPORT_ENTRANCE = "supportEntrance";
    static final String MAX_COUNT        = "maxCount";
    /**
     * nullable
     */
    public  BookSyncData bookInfo;
    public  NoteBook     noteBook  = null;
    public  String       bookUuid  = "";
    public  String       bookName;
    /**
     * Running restore request, kept so the progress dialog's cancel can stop it; set back to null
     * once cancelled.
     */
    private CloudTask    requestTask;
    /**
     * Becomes true after the first successful delete and is never reset; finishWithResult reports
     * it as "ActionDel".
     */
    private boolean      actionDel = false;
    /**
     * Count of successful deletes while this presenter lives, reported as "DelCount"; two
     * confirmed deletes give 2.
     */
    private int          delCount  = 0;

    /**
     * Posted 800 ms after the view is created and removed from the handler if the user cancels
     * first, so cancelling within that window means no request is ever made.
     */
    private Runnable loadRunnable = new Runnable() {

        @Override
        public void run() {
            requestTask = CloudSyncManager.getInstance().restoreNote(bookUuid, requestCallback);
        }
    };

    private NoteBookCallback requestCallback = new NoteBookCallback() {

        @Override
        public void onSuccess(final ArrayList list) {
            APP.hideProgressDialog();
            if (!isViewAttached())
                return;

            getView().getHandler().post(new Runnable() {

                @Override
                public void run() {
                    BookNotePresenter.this.bookInfo = (BookSyncData) list.get(0);
                    // A NoteBook passed in through the arguments is kept as is; only a book opened
                    // by uuid alone gets one built from the loaded data.
                    if (BookNotePresenter.this.noteBook == null) {
                        fillNoteBook();
                    }
                    getView().setNotes(BookNotePresenter.this.bookInfo);
                }
            });
        }

        @Override
        public void onError(int code) {
            APP.showToast(R.string.tip_net_error);
            APP.hideProgressDialog();
        }
    };

    public BookNotePresenter(BookNoteListFragment fragment) {
        super(fragment);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // With no arguments bookUuid keeps its "" default, and when only a uuid is given bookName
        // stays null.
        Bundle args = getView().getArguments();
        if (args != null) {
            Serializable o = args.getSerializable("NoteBook");
            if (o != null) {
                noteBook = (NoteBook)o;
                bookUuid = noteBook.mUnique;
                bookName = noteBook.mBookName;
            } else
                bookUuid = args.getString("BookUuid");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both the view and its handler are needed to post loadRunnable; without them nothing
        // loads and no progress dialog appears.
        if (getView() == null || getView().getHandler() == null)
            return;
        APP.showProgressDialog(APP.getString(R.string.cloud_load_my_notebook), new APP.ProgressCancelListener() {

            @Override
            public void onCancel(Object msg) {
                if (!isViewAttached())
                    return;
                getView().getHandler().removeCallbacks(loadRunnable);
                if (requestTask != null) {
                    requestTask.cancel();
                    requestTask = null;
                }
            }
        }, null);
        getView().getHandler().postDelayed(loadRunnable, 800);

    }

    /**
     * Reads bookInfo, so it must run only after the load has set it; a null bookmark list counts
     * as zero bookmarks.
     */
    private void fillNoteBook() {
        noteBook = new NoteBook();
        noteBook.mUnique = bookUuid;
        noteBook.mBookName = bookInfo.bookName;
        noteBook.mBookType = bookInfo.bookType;
        noteBook.mLastUpdateTime = bookInfo.readTime;
        noteBook.mMarknums = bookInfo.bookmarks == null ? 0 : bookInfo.bookmarks.size();
        // The note count is the highlight count. For example, 5 highlights give 5, and none or
        // null give 0.
        noteBook.mNotenums = bookInfo.highlights == null || bookInfo.highlights.size() <= 0 ? 0 : bookInfo.highlights.size();
        noteBook.mReadpercent = bookInfo.readPercent;
        noteBook.mReadpostion = bookInfo.readPosition;
    }

    /**
     * Highlights are addressed by a key joined from the book id and the highlight's start and end
     * positions, other notes by their own unique id; both paths need bookInfo loaded. Nothing is
     * deleted until the user answers the confirm dialog.
     */
    public void deleteNote(final LocalIdeaBean note) {
        String noteUid;
        if (note instanceof BookHighLight)
            noteUid = CloudBookUtil.joinKey3(bookInfo.bookId, note.positionS, note.positionE);
        else
            noteUid = note.getUnique();
        final ArrayList<String> uids = new ArrayList();
        uids.add(noteUid);
        APP.showDialog(APP.getString(R.string.notes_delete), APP.getString(R.string.cloud_my_notebook_delete),
                new IDefaultFooterListener() {

                    @Override
                    public void onEvent(int what, Object msg) {
                        // Only footer event 11 goes on to the cloud delete; any other event closes
                        // the dialog without deleting.
                        if (what == 11) {
                            // Highlights are deleted with type 2 and every other note with type 3,
                            // inside the book given by noteBook.mUnique.
                            int type = note instanceof BookHighLight ? 2 : 3;
                            CloudSyncManager.getInstance().deleteFromCloud(
                                    type, noteBook.mUnique, uids, new NoteBookCallback() {

                                        @Override
                                        public void onSuccess(ArrayList list) {
                                            // Counting and the row animation happen only while
                                            // attached, so a success that arrives after detaching
                                            // is not added to delCount.
                                            if (!isViewAttached()) return;
                                            APP.showToast(R.string.delete_bookNote_SUCC);
                                            actionDel = true;
                                            delCount++;
                                            getView().animateDeleteNote(note);
                                            APP.hideProgressDialog();
                                        }

                                        @Override
                                        public void onError(int code) {
                                            APP.showToast(R.string.tip_net_error);
                                            APP.hideProgressDialog();
                                        }
                                    });
                        }
                    }
                }, null);

    }

    /**
     * Does nothing once detached. The NoteBook extra is added only when one exists, while
     * BookUuid, ActionDel and DelCount are always set, under result code 5.
     */
    public void finishWithResult(){
        if (!isViewAttached()) return;
        Intent i = new Intent();
        if (noteBook != null) {
            Bundle b = new Bundle();
            b.putSerializable("NoteBook", noteBook);
            i.putExtras(b);
        }
        i.putExtra("BookUuid", bookUuid);
        i.putExtra("ActionDel", actionDel);
        LOG.D("YY", delCount + "");
        i.putExtra("DelCount", delCount);
        getView().setResult(5, i);
    }

}
