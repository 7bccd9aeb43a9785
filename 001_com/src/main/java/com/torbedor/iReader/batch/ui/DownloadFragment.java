/*
 * Wires a DownloadPresenter to two ViewPager pages, each a DownloadManagePanel with a manage bar,
 * a list and an empty view; the downloaded page also has a delete bar. The public show, update and
 * set methods push data and counts into the panels from outside. User actions from the manage
 * bars, the delete bar and the running list's row binder go back to the presenter. Manage mode
 * exists only on the downloaded page: it puts the adapter in edit mode and shows the delete bar,
 * and a back press leaves it before leaving the screen. Every view field is assigned in
 * onViewCreated, so the public methods need that to have run.
 */
package com.torbedor.iReader.batch.ui;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.batch.adapter.DownloadManagePanel;
import com.torbedor.iReader.batch.adapter.DownloadPagerAdapter;
import com.torbedor.iReader.batch.adapter.DownloadingAdapter;
import com.torbedor.iReader.batch.adapter.VoiceAlbumDownloadAdapter;
import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.batch.presenter.DownloadPresenter;
import com.torbedor.iReader.batch.ui.view.ManageView;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import java.util.ArrayList;
import java.util.List;

import app.download.listener.DownloadListener;

/**
 * The download manager of one kind of content (argument "reqType": 28 comics, else audio):
 * page 0 lists the downloaded books, with a manage mode for deleting them; page 1 the running
 * downloads, with pause/start all and clear.
 */
public class DownloadFragment extends BaseFragment<DownloadPresenter> {

    private ViewPager pager;
    private TextView[] tabs = new TextView[2];
    private DownloadManagePanel downloadedPanel;
    private DownloadManagePanel downloadingPanel;
    private VoiceAlbumDownloadAdapter downloadedAdapter;
    private DownloadingAdapter downloadingAdapter;

    /**
     * The presenter is bound in the constructor, so mPresenter is set before onCreateView or
     * onViewCreated runs.
     */
    public DownloadFragment() {
        super();
        setPresenter(new DownloadPresenter(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_download, container, false);
    }

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle(mPresenter.getTitle());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Each adapter is built before its panel because the panel takes the adapter in its
        // constructor.
        downloadedAdapter = new VoiceAlbumDownloadAdapter(getActivity(), mPresenter);
        downloadedPanel = new DownloadManagePanel(getActivity(), DownloadManagePanel.DOWNLOADED_TAB, downloadedAdapter);
        downloadingAdapter = new DownloadingAdapter(mPresenter);
        // Row actions of the running list go straight to the presenter: an add passes the row to
        // applyItemAction and a delete to clearItemDownload. The fragment changes no state here.
        downloadingAdapter.setItemBinder(new DownloadListener() {
            @Override
            public void onDownloadAdded(DownloadData data) {
                mPresenter.applyItemAction(data);
            }

            @Override
            public void onDownloadDeleted(DownloadData data) {
                mPresenter.clearItemDownload(data);
            }
        });
        downloadingPanel = new DownloadManagePanel(getActivity(), DownloadManagePanel.DOWNLOADING_TAB, downloadingAdapter);
        // The actions are attached only after both panels exist, since each listener is set on its
        // own panel's manage view.
        initDownloadedActions();
        initDownloadingActions();

        // List order fixes the page indexes: 0 is the downloaded panel and 1 the running panel,
        // matching tabs[0] and tabs[1].
        List<DownloadManagePanel> pages = new ArrayList<DownloadManagePanel>();
        pages.add(downloadedPanel);
        pages.add(downloadingPanel);
        DownloadPagerAdapter pagerAdapter = new DownloadPagerAdapter(pages, DownloadPagerAdapter.TAB_DOWNLOADING);
        pager = (ViewPager) view.findViewById(R.id.download_pager);
        pager.setAdapter(pagerAdapter);
        tabs[0] = (TextView) view.findViewById(R.id.download_tab_downloaded);
        tabs[1] = (TextView) view.findViewById(R.id.download_tab_downloading);
        // Each tab takes its title from the pager adapter and jumps to its own page. page is
        // copied into a final local so the anonymous listener can capture it.
        for (int i = 0; i < tabs.length; i++) {
            final int page = i;
            tabs[i].setText(pagerAdapter.getPageTitle(i));
            tabs[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(page);
                }
            });
        }
        // Swipes and tab taps both end here, so the tab colors follow the pager however the page
        // changed.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        pager.setCurrentItem(DownloadPagerAdapter.TAB_DOWNLOADING);
        // selectTab is also called directly because onPageSelected does not fire when the pager
        // already shows that page, which would leave the tab colors unset.
        selectTab(DownloadPagerAdapter.TAB_DOWNLOADING);
        // super is called last, so every field the public methods use is assigned by then.
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Colors every tab: the one at position gets the theme's red font color, the others
     * color_A6222222.
     */
    private void selectTab(int position) {
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setTextColor(i == position ? ThemeManager.getInstance().getColor(R.color.theme_red_font_color)
                    : getResources().getColor(R.color.color_A6222222));
        }
    }

    private void initDownloadedActions() {
        // On the downloaded page only editing and select-all do anything; start, stop and clear
        // are empty, so those buttons have no effect here.
        downloadedPanel.getManageView().setActionListener(new ManageView.ActionListener() {
            @Override
            public void onEditStarted() {
                setManageMode(true);
            }

            @Override
            public void onEditCanceled() {
                setManageMode(false);
            }

            @Override
            public void onSelectAll(boolean checked) {
                // selectAll changes every row's check state, and notifyDataSetChanged redraws the
                // whole list to show it.
                downloadedAdapter.selectAll(checked);
                downloadedAdapter.notifyDataSetChanged();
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
        downloadedPanel.getDeleteView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The delete bar hands the currently checked books to the presenter. The fragment
                // removes nothing itself; the list changes only when showBookList or
                // showEmptyBookList runs again.
                mPresenter.confirmDeleteItems(downloadedAdapter.getCheckedItems());
            }
        });
    }

    private void initDownloadingActions() {
        // On the running page the bar starts, pauses or clears every task. The edit and select-all
        // callbacks are empty, as only the downloaded page has a manage mode.
        downloadingPanel.getManageView().setActionListener(new ManageView.ActionListener() {
            @Override
            public void onStartAll() {
                mPresenter.startAll();
            }

            @Override
            public void onStopAll() {
                mPresenter.pauseAll();
            }

            @Override
            public void onClear() {
                // Clearing asks first. The dialog reports the tapped button through onEvent, and
                // only which == 11 clears the running tasks; any other value does nothing here.
                APP.showDialog(APP.getString(R.string.ask_tital), APP.getString(R.string.download_delete_items),
                        R.array.alert_btn_delete, new IDefaultFooterListener() {
                            @Override
                            public void onEvent(int which, Object object) {
                                if (which == 11) {
                                    mPresenter.clearRunningTasks();
                                }
                            }
                        }, null);
            }

            @Override
            public void onEditStarted() {
            }

            @Override
            public void onEditCanceled() {
            }

            @Override
            public void onSelectAll(boolean checked) {
            }
        });
    }

    /**
     * The adapter's edit mode and the delete bar's visibility always change together. The count is
     * set only on entering, since a hidden bar shows none. Callers keep the manage bar's toggle in
     * step themselves, as showEmptyBookList and onBackPress do.
     */
    private void setManageMode(boolean manage) {
        downloadedAdapter.setEditMode(manage);
        downloadedPanel.getDeleteView().setVisibility(manage ? View.VISIBLE : View.GONE);
        if (manage) {
            downloadedPanel.getDeleteView().setDeleteCount(downloadedAdapter.getCheckedCount());
        }
    }

    public void showBookList(List list, String storageSpace) {
        // The select-all box's current state is passed along with the new items, so a reload
        // during select-all keeps that state in the adapter.
        downloadedAdapter.setItems(list, downloadedPanel.getManageView().isSelectAllChecked());
        downloadedAdapter.notifyDataSetChanged();
        downloadedPanel.getManageView().setVisibility(View.VISIBLE);
        // The bar shows the book count next to the storage text, and the request type is passed so
        // the bar can word it for this kind of content.
        downloadedPanel.getManageView().setBookCountAndStorageSpace(list.size(), storageSpace, mPresenter.getRequestType());
        downloadedPanel.getRecyclerView().setVisibility(View.VISIBLE);
        downloadedPanel.getEmptyView().setVisibility(View.GONE);
        // Only an open delete bar gets a new count, so the count stays current when the list
        // reloads during manage mode, for example after a delete.
        if (downloadedPanel.getDeleteView().getVisibility() == View.VISIBLE) {
            downloadedPanel.getDeleteView().setDeleteCount(downloadedAdapter.getCheckedCount());
        }
    }

    public void showEmptyBookList() {
        // An empty list cannot be managed, so manage mode is left first: the bar's toggle is
        // flipped back and the adapter leaves edit mode. Only then are the bar and the list hidden
        // behind the empty view.
        if (downloadedPanel.getManageView().isToggled()) {
            downloadedPanel.getManageView().toggleSelected();
            setManageMode(false);
        }
        downloadedAdapter.setItems(new ArrayList(), false);
        downloadedAdapter.notifyDataSetChanged();
        downloadedPanel.getManageView().setVisibility(View.GONE);
        downloadedPanel.getRecyclerView().setVisibility(View.GONE);
        downloadedPanel.getEmptyView().setVisibility(View.VISIBLE);
    }

    /**
     * Shows the running list and hides the empty view. The manage bar is visible only while the
     * list has tasks; showEmptyDownloadingList hides it again.
     */
    public void showDownloadingList(List list) {
        downloadingAdapter.setItems(list);
        downloadingPanel.getManageView().setVisibility(View.VISIBLE);
        downloadingPanel.getRecyclerView().setVisibility(View.VISIBLE);
        downloadingPanel.getEmptyView().setVisibility(View.GONE);
    }

    public void showEmptyDownloadingList() {
        downloadingAdapter.clearItems();
        downloadingPanel.getManageView().setVisibility(View.GONE);
        downloadingPanel.getRecyclerView().setVisibility(View.GONE);
        downloadingPanel.getEmptyView().setVisibility(View.VISIBLE);
    }

    /**
     * Only the bar's shown state changes; no task is started or paused here.
     */
    public void setAllPaused(boolean paused) {
        downloadingPanel.getManageView().setPaused(paused);
    }

    /**
     * Forwards one task's status and progress to the running adapter, keyed by bookId and itemId.
     */
    public void updateItem(String bookId, int itemId, int status, int progress) {
        downloadingAdapter.updateItemStatus(bookId, itemId, status, progress);
    }

    /** The panel of the running downloads (its adapter rebinds rows through it). */
    public DownloadManagePanel getAdapter() {
        return downloadingPanel;
    }

    /** Whether every downloaded book is checked. */
    public void setBatchMode(boolean allChecked) {
        downloadedPanel.getManageView().setSelectAllChecked(allChecked);
    }

    public void setCheckedCount(int count) {
        // Sets the delete bar's count directly. Unlike setManageMode, it does this whether or not
        // the bar is visible.
        downloadedPanel.getDeleteView().setDeleteCount(count);
    }

    public void showDeleteProgress(boolean show) {
        // Shows the delete progress message or hides it; each call with true needs a later call
        // with false to remove the dialog.
        if (show) {
            showProgressDialog(getString(R.string.message_delete_process));
        } else {
            hideProgressDialog();
        }
    }

    @Override
    public boolean onBackPress() {
        if (downloadedPanel != null && downloadedPanel.getManageView().isToggled()) {
            downloadedPanel.getManageView().toggleSelected();
            downloadedPanel.getManageView().resetCheckStatus();
            setManageMode(false);
            return true;
        }
        return super.onBackPress();
    }
}
