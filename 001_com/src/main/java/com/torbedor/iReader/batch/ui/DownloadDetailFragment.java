/*
 * Shows a book's downloaded chapters in a RecyclerView and lets the user switch into a manage mode
 * where rows can be checked and deleted. The DownloadDetailPresenter created in the constructor
 * supplies the title, book id and request type, pushes data in through refreshData,
 * updateDeleteCount and setManageState, and receives the delete and reload calls. Entering or
 * leaving manage mode animates each visible row and slides the delete bar in or out, calling
 * setMuted(true) on the presenter while a row animates and setMuted(false) when it ends. Deletion
 * goes through a confirmation dialog to the presenter. Handler messages 201 and 202 then start a
 * PaintDeleteThread on the message payload and, later, hide progress and reload the chapters.
 */
package com.torbedor.iReader.batch.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.batch.adapter.DownloadChapterAdapter;
import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.batch.presenter.DownloadDetailPresenter;
import com.torbedor.iReader.batch.ui.view.DeleteView;
import com.torbedor.iReader.batch.ui.view.EmptyView;
import com.torbedor.iReader.batch.ui.view.ManageView;
import com.torbedor.iReader.batch.ui.view.ThreeStateCheckBox;
import com.torbedor.iReader.cartoon.PaintDeleteThread;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import java.util.ArrayList;
import java.util.List;

import cartoon.track.DownloadStats;

/**
 * Typed with DownloadDetailPresenter, so the mPresenter inherited from BaseFragment is that
 * presenter.
 */
public class DownloadDetailFragment extends BaseFragment<DownloadDetailPresenter> {

    public static final String TAG = "DownloadDetailFragment";

    private RecyclerView recyclerView;
    private ManageView manageView;
    private DeleteView deleteView;
    private EmptyView emptyView;

    private DownloadChapterAdapter adapter;

    /**
     * Background deletion started on message 201; kept in a field so the cancel listener of the
     * progress dialog can reach it.
     */
    private PaintDeleteThread deleteTask;

    public DownloadDetailFragment() {
        super();
        // The presenter gets this fragment before any view exists; refreshData returns early while
        // the view fields are still null.
        setPresenter(new DownloadDetailPresenter(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_download_detail, container, false);
    }

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle(mPresenter.getTitle());
        // Adds 50dp, converted to pixels for the current display density, to the toolbar's right
        // padding and keeps the other three sides unchanged.
        mToolbar.setPadding(mToolbar.getPaddingLeft(), mToolbar.getPaddingTop(), mToolbar.getPaddingRight() + Util.dipToPixel(getActivity(), 50), mToolbar.getPaddingBottom());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_album_detail);
        manageView = (ManageView) view.findViewById(R.id.manage_view_album_detail);
        deleteView = (DeleteView) view.findViewById(R.id.delete_view);
        emptyView = (EmptyView) findViewById(R.id.download_detail_empty_view);
        // The adapter is handed the presenter as well as the activity.
        adapter = new DownloadChapterAdapter(getActivity(), mPresenter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        manageView.setIsManageType(true);
        manageView.setActionListener(new ManageView.ActionListener() {
            @Override
            public void onEditStarted() {
                enterManageMode();
                // The stats event is recorded only when the presenter's request type is 28; manage
                // mode is entered for any type.
                if (28 == mPresenter.getRequestType()) {
                    DownloadStats.clickChapterManage(mPresenter.getBookId());
                }
            }

            @Override
            public void onEditCanceled() {
                exitManageMode();
            }

            @Override
            public void onSelectAll(boolean selectAll) {
                // The adapter's selection changes first, then the checkboxes of rows already on
                // screen are set directly (1 when all are selected, 0 when none). A full rebind
                // follows after 200 ms, the same length as the manage-mode animations.
                adapter.selectAll(selectAll);

                LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
                int firstVisibleItem = llm.findFirstVisibleItemPosition();
                int lastVisibleItem = llm.findLastVisibleItemPosition();
                for (int i = firstVisibleItem; i <= lastVisibleItem; i++) {
                    View view = llm.findViewByPosition(i);
                    // findViewByPosition can return null for a position in the range. With an
                    // empty list both positions are -1, so the loop runs once and is skipped here.
                    if (view == null) {
                        continue;
                    }
                    ThreeStateCheckBox checkBox = (ThreeStateCheckBox) view.findViewById(R.id.cb_download);
                    checkBox.setCheckStatus(selectAll ? 1 : 0);
                }

                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                }, 200);
            }

            @Override
            public void onStartAll() {

            }

            @Override
            public void onStopAll() {

            }

            @Override
            public void onClear() {

            }
        });

        // The delete bar starts hidden and is made visible only in enterManageMode.
        deleteView.setVisibility(View.GONE);
        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checked list is taken before the dialog opens and the dialog listener closes
                // over it. What gets deleted is the selection at the moment of the click.
                final List<DownloadData> dataList = adapter.getCheckedItems();
                // With nothing checked there is no dialog and no stats event.
                if (dataList.isEmpty()) {
                    return;
                }

                if (28 == mPresenter.getRequestType()) {
                    DownloadStats.clickChapterBatchDelete(mPresenter.getBookId());
                }

                APP.showDialog(APP.getString(R.string.ask_tital), APP.getString(R.string.download_delete_items), R.array.alert_btn_delete,
                        new IDefaultFooterListener() {
                            @Override
                            public void onEvent(int which, Object object) {
                                switch (which) {
                                    // Button 12 takes no action here.
                                    case 12: {

                                    }
                                    break;
                                    // button 11 confirms the deletion
                                    case 11: {
                                        mPresenter.deleteChapters(dataList);
                                    }
                                    break;
                                }
                            }

                        }, null);
            }
        });
    }

    /**
     * Only rows attached at call time are animated. In each one the content slides right by the
     * download_manage_view_height dimension while the checkbox scales up from zero and fades in.
     * The delete bar then rises from 53dp below its resting place.
     */
    private void enterManageMode() {
        LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
        final int firstVisibleItem = llm.findFirstVisibleItemPosition();
        int lastVisibleItem = llm.findLastVisibleItemPosition();
        for (int i = firstVisibleItem; i <= lastVisibleItem; i++) {
            final View view = llm.findViewByPosition(i);
            if (view == null) {
                continue;
            }
            final ThreeStateCheckBox checkBox = (ThreeStateCheckBox) view.findViewById(R.id.cb_download);
            LinearLayout contentLayout = (LinearLayout) view.findViewById(R.id.ll_download_content);
            checkBox.setVisibility(View.VISIBLE);
            // Visible but fully transparent, so the checkbox shows nothing until its fade-in
            // starts.
            checkBox.setAlpha(0.0f);
            ObjectAnimator translationXAnimator = ObjectAnimator.ofFloat(contentLayout,
                    "translationX", 0.0f, (float) getResources().getDimensionPixelSize(R.dimen.download_manage_view_height));

            ObjectAnimator checkBoxScaleXAnimator = ObjectAnimator.ofFloat(checkBox, "scaleX", 0.0f, 1.0f);
            ObjectAnimator checkBoxScaleYAnimator = ObjectAnimator.ofFloat(checkBox, "scaleY", 0.0f, 1.0f);
            ObjectAnimator checkBoxAlphaAnimator = ObjectAnimator.ofFloat(checkBox, "alpha", 0.0f, 1.0f);

            // Only the checkbox animators are delayed, so the content starts sliding first and the
            // checkbox follows 100 ms later. setDuration on the set gives every child 200 ms but
            // leaves these start delays in place.
            checkBoxScaleXAnimator.setStartDelay(100);
            checkBoxScaleYAnimator.setStartDelay(100);
            checkBoxAlphaAnimator.setStartDelay(100);

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(translationXAnimator, checkBoxScaleXAnimator, checkBoxScaleYAnimator, checkBoxAlphaAnimator);
            animatorSet.setDuration(200);
            // Captured so that only the set of the first visible row switches the adapter into
            // edit mode and resets the count, rather than every row doing it.
            final int position = i;
            animatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    mPresenter.setMuted(true);
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    if (position == firstVisibleItem) {
                        adapter.setEditMode(true);
                        // Each manage session starts the delete bar's count at zero.
                        deleteView.setDeleteCount(0);
                    }
                    checkBox.setVisibility(View.VISIBLE);
                    mPresenter.setMuted(false);
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                    checkBox.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            animatorSet.start();
        }

        deleteView.setVisibility(View.VISIBLE);
        // 53dp in pixels: the bar animates from this offset below its place up to translationY 0.
        int translationY = Util.dipToPixel(IreaderApplication.getInstance(), 53);
        ObjectAnimator animator = ObjectAnimator.ofFloat(deleteView, "translationY", translationY, 0.0f);
        animator.setDuration(200);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Visibility is set again at end and on cancel, so the bar stays shown whichever
                // way the slide stops.
                deleteView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                deleteView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        animator.start();
    }

    /**
     * Reverse of enterManageMode for rows attached at call time. The checkbox shrinks and fades
     * while the content slides back to 0, all over 200 ms with no start delay. The delete bar then
     * drops 53dp and is hidden.
     */
    private void exitManageMode() {
        LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
        final int firstVisibleItem = llm.findFirstVisibleItemPosition();
        int lastVisibleItem = llm.findLastVisibleItemPosition();
        for (int i = firstVisibleItem; i <= lastVisibleItem; i++) {
            final View view = llm.findViewByPosition(i);
            if (view == null) {
                continue;
            }
            ThreeStateCheckBox checkBox = (ThreeStateCheckBox) view.findViewById(R.id.cb_download);
            LinearLayout contentLayout = (LinearLayout) view.findViewById(R.id.ll_download_content);
            ObjectAnimator checkBoxScaleXAnimator = ObjectAnimator.ofFloat(checkBox, "scaleX", 1.0f, 0.0f);
            ObjectAnimator checkBoxScaleYAnimator = ObjectAnimator.ofFloat(checkBox, "scaleY", 1.0f, 0.0f);
            ObjectAnimator checkBoxAlphaAnimator = ObjectAnimator.ofFloat(checkBox, "alpha", 1.0f, 0.0f);
            ObjectAnimator translationXAnimator = ObjectAnimator.ofFloat(contentLayout,
                    "translationX", getResources().getDimensionPixelSize(R.dimen.download_manage_view_height), 0.0f);

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(checkBoxScaleXAnimator, checkBoxScaleYAnimator, checkBoxAlphaAnimator, translationXAnimator);
            animatorSet.setDuration(200);
            final int position = i;
            animatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    mPresenter.setMuted(true);
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // Only the set of the first visible row turns off edit mode, clears the
                    // adapter's checked count and resets the select-all state of the manage view.
                    if (position == firstVisibleItem) {
                        adapter.setEditMode(false);
                        adapter.clearCheckedCount();
                        manageView.resetCheckStatus();
                    }
                    mPresenter.setMuted(false);
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            animatorSet.start();
        }

        int translationY = Util.dipToPixel(IreaderApplication.getInstance(), 53);
        ObjectAnimator deleteViewAnimator = ObjectAnimator.ofFloat(deleteView, "translationY", 0.0f, translationY);
        // setDuration returns the same ObjectAnimator, so the listener is attached to the animator
        // started below.
        deleteViewAnimator.setDuration(200).addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // The bar is hidden only when the slide finishes; a cancelled slide leaves it
                // visible.
                deleteView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        deleteViewAnimator.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Loads the presenter's data into the adapter and updates both the delete bar count and the
     * manage view's summary line. state and availableSpace are passed through to the manage view
     * unchanged.
     */
    public void refreshData(List<? extends DownloadData> dataList, int state, String availableSpace) {
        if (deleteView == null || manageView == null) {
            return;
        }
        // With the delete bar shown and select-all on, the count is first set to the full list
        // size. The adapter's checked count replaces it a few lines below.
        if (deleteView.getVisibility() == View.VISIBLE
                && manageView.isSelectAllChecked()) {
            deleteView.setDeleteCount(dataList.size());
        }
        // The select-all flag goes to the adapter together with the new items.
        adapter.setItems(dataList, manageView.isSelectAllChecked());
        adapter.notifyDataSetChanged();

        deleteView.setDeleteCount(adapter.getCheckedCount());
        // The checked count is read before it is cleared, so the bar shows the value from this
        // setItems call.
        adapter.clearCheckedCount();

        // The request type is passed along with the state and free-space text.
        manageView.setChapterCountAndStorageSpace(state, availableSpace, mPresenter.getRequestType());
    }

    public void setManageState(boolean isSelectAllChecked) {
        manageView.setSelectAllChecked(isSelectAllChecked);
    }

    public void updateDeleteCount(int count) {
        // Negative counts are ignored and the last shown value stays.
        if (count >= 0) {
            deleteView.setDeleteCount(count);
        }
    }

    /**
     * Single-item version of the delete bar's flow, with the same title, text and buttons, but it
     * ends in deleteChapter for one item.
     */
    public void confirmDelete(final DownloadData data) {
        APP.showDialog(APP.getString(R.string.ask_tital),
                APP.getString(R.string.download_delete_items),
                R.array.alert_btn_delete,
                new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int which, Object object) {
                        switch (which) {
                            // Button 12 takes no action here.
                            case 12: {

                            }
                            break;
                            // button 11 confirms the deletion
                            case 11: {
                                mPresenter.deleteChapter(data);
                            }
                            break;
                        }
                    }

                }, null);
    }

    /**
     * Hides the delete bar, the manage view and the list, shows the empty view, and then calls
     * finish.
     */
    public void showEmptyState() {
        deleteView.setVisibility(View.GONE);
        manageView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
        finish();
    }

    public void showDeleteProgress(boolean show) {
        if (show) {
            showProgressDialog(getString(R.string.message_delete_process));
        } else {
            hideProgressDialog();
        }
    }

    /**
     * Returns true for 201 and 202; any other message is passed to the superclass.
     */
    @Override
    public boolean handleMessage(Message msg) {
        boolean handled = false;
        switch (msg.what) {
            case 201: {
                handled = true;
                // The delete progress dialog is swapped for a cancelable one, and cancelling it
                // stops the running deleteTask.
                showDeleteProgress(false);
                APP.showProgressDialog(getString(R.string.dealing_tip),
                        new APP.ProgressCancelListener() {

                            @Override
                            public void onCancel(Object obj) {
                                // deleteTask is assigned only after this dialog is shown, so it
                                // may still be null when cancel is pressed.
                                if (deleteTask != null)
                                    deleteTask.cancel();
                            }
                        }, null);
                // msg.obj must be an ArrayList, or the cast throws. It is passed as a raw list to
                // the thread together with the presenter's book id.
                deleteTask = new PaintDeleteThread(mPresenter.getBookId(), (ArrayList) msg.obj);
                deleteTask.start();
            }
            break;
            case 202: {
                handled = true;
                // On completion the dialog is hidden and the presenter reloads the chapters, so
                // the list reflects the deletion.
                hideProgressDialog();
                mPresenter.reloadChapters();
            }
            break;
        }
        // Short-circuit: super.handleMessage runs only for messages not handled above.
        return handled || super.handleMessage(msg);
    }

    public void handleError(Exception e) {

    }

    @Override
    public boolean onBackPress() {
        // In manage mode, back leaves it at once without the exit animation. The toggle is
        // flipped, the selection reset, edit mode switched off and the delete bar hidden. The
        // press is consumed, so the superclass never sees it.
        if (manageView.isToggled()) {
            manageView.toggleSelected();
            manageView.resetCheckStatus();
            adapter.setEditMode(false);
            deleteView.setVisibility(View.GONE);
            return true;
        }
        return super.onBackPress();
    }
}
