package com.torbedor.iReader.cloud3.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cloud3.vo.NoteBook;
import com.torbedor.iReader.cloud3.vo.NoteBookCallback;
import com.torbedor.iReader.plugin.dync.PageRouter;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;

import cloud.dalvetec.CloudSyncManager;
import cloud.dalvetec.CloudTask;

public class ActivityMyCloudNoteList extends ActivityBase {

    /**
     * Root view inflated in onCreate; the list, the empty-state layout and the shadow view are all
     * looked up inside it.
     */
    private View contentView;

    private ListView bookListView;

    private NoteBookAdapter noteBookAdapter;

    private LinearLayout emptyLayout;

    private View topShadowView;

    /**
     * First visible row, saved when a notebook is opened and restored when its page returns a
     * result, so the user lands back where they were.
     */
    private int scrollPosition;

    /**
     * The running notebook sync, kept so the progress dialog's cancel listener can stop it; it
     * stays null until loadNotesTask has run.
     */
    private CloudTask loadRequest;

    /**
     * Starts the notebook sync. Success and failure both send message 4 to the handler, so
     * whatever handles that message runs whatever the outcome.
     */
    private Runnable loadNotesTask = new Runnable() {
        @Override
        public void run() {
            loadRequest = CloudSyncManager.getInstance().syncNoteBooks(new NoteBookCallback() {
                @Override
                public void onNoteBooksLoaded(ArrayList notes) {
                    // Safe from any callback thread, because showNoteBooks posts its view changes
                    // to the handler.
                    showNoteBooks(notes);
                    getHandler().sendEmptyMessage(4);
                }

                @Override
                public void onError(int code) {
                    APP.showToast(R.string.tip_net_error);
                    getHandler().sendEmptyMessage(4);
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        contentView = View.inflate(this, R.layout.cloud_my_note_book, null);
        setContentView(contentView);

        bookListView = (ListView) contentView.findViewById(R.id.cloudNoteBookList);
        emptyLayout = (LinearLayout) contentView.findViewById(R.id.mynoteNull);

        topShadowView = contentView.findViewById(R.id.top_shadow_view);
        topShadowView.setBackgroundDrawable(ThemeManager.getInstance().getDrawable(R.drawable.cloud_slid_bar_layer));
        // The shadow's height comes from the theme's dimension, not from the layout file.
        topShadowView.getLayoutParams().height = ThemeManager.getInstance().getDimensionPixelSize(R.dimen.theme_shadow_up_height);

        APP.setPauseOnScrollListener(bookListView);

        setUpList();

        BEvent.event("uc01");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish() so this exit slides right, the reverse of the left slide
        // used when a notebook is opened.
        Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 5 with data is handled. The edited NoteBook returns under the same
        // "NoteBook" key that openNoteBook used to send it.
        if (resultCode == 5 && data != null) {
            NoteBook book = (NoteBook) data.getSerializableExtra("NoteBook");
            noteBookAdapter.updateBook(book);
            noteBookAdapter.notifyDataSetChanged();
            // Refreshing the list would otherwise lose the scroll offset, so the saved position is
            // applied again.
            bookListView.setSelection(scrollPosition);
            // If the update leaves no notebooks in the adapter, passing null switches the screen
            // to the empty-state layout.
            if (noteBookAdapter.getCount() == 0) {
                showNoteBooks(null);
            }
        }

    }

    private void setUpList() {
        // The dialog is shown before the load is scheduled, so it covers the whole 800 ms delay
        // plus the sync itself.
        APP.showProgressDialog(getString(R.string.cloud_load_my_notebook), new APP.ProgressCancelListener() {
            @Override
            public void onCancel(Object object) {
                if (loadRequest != null) {
                    loadRequest.cancel();
                    loadRequest = null;
                }
            }
        }, null);

        noteBookAdapter = new NoteBookAdapter(getApplicationContext());
        bookListView.setAdapter(noteBookAdapter);

        noteBookAdapter.setOnNoteBookClickListener(new NoteBookAdapter.NoteBookSelectListener() {
            @Override
            public void onNoteBookClick(NoteBook book) {
                openNoteBook(book);
            }
        });

        // The sync starts 800 ms later on the activity's handler, not directly in onCreate.
        getHandler().postDelayed(loadNotesTask, 800);

        onThemeChanged(true);
    }

    private void openNoteBook(NoteBook book) {
        // Saved before navigating, so onActivityResult can restore it.
        scrollPosition = bookListView.getFirstVisiblePosition();
        Bundle bundle = new Bundle();
        bundle.putSerializable("NoteBook", book);

        // Request code 5 is passed so the notebook page's result comes back to onActivityResult.
        PageRouter.startPage(this, PageRouter.pageUrl("BookNoteListFragment"), bundle, 5, false);
        Util.overridePendingTransition(this, R.anim.push_left_in, R.anim.push_left_out);
    }

    private void showNoteBooks(final ArrayList<NoteBook> notes) {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                // A null list counts as empty: null gives size 0, which hides the list and shows
                // the empty layout.
                int size = notes == null ? 0 : notes.size();
                if (size == 0) {
                    bookListView.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.VISIBLE);
                } else {
                    emptyLayout.setVisibility(View.GONE);
                    bookListView.setVisibility(View.VISIBLE);

                    // The adapter is given the loaded notebooks and then notified, so the ListView
                    // redraws with them.
                    noteBookAdapter.addBooks(notes);
                    noteBookAdapter.notifyDataSetChanged();
                }
            }
        });

    }

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle(R.string.high_line_note);
    }
}
