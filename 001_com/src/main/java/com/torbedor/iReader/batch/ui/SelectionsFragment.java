/*
 * Holds the views of the selection screen and forwards every user action to a SelectionsPresenter:
 * the page check box, the buy button, the downloads button, and a tap on the failure view, which
 * reloads. The public methods feed the screen back. setLoadingState switches between loading,
 * failure and the pager. showSelections builds the pages and their tabs. refreshPage,
 * notifyAdaptersChanged and refreshStatus redraw the rows and the summary from the presenter's
 * counts. Until showSelections runs the pager has no adapter, so the refresh methods check for one
 * first.
 */
package com.torbedor.iReader.batch.ui;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.batch.adapter.SelectionPagerAdapter;
import com.torbedor.iReader.batch.presenter.SelectionsPresenter;
import com.torbedor.iReader.batch.ui.view.BubbleView;
import com.torbedor.iReader.batch.ui.view.ThreeStateCheckBox;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import java.util.List;

/**
 * The batch download screen of one book (arguments: see SelectionsPresenter): its chapters in
 * pages of 30 after a page of all, a check box for the whole page shown, the count and size of
 * the checked chapters, and a button that buys what is not owned and downloads the checked
 * chapters. The bubble counts the running downloads and opens the download manager.
 */
public class SelectionsFragment<T> extends BaseFragment<SelectionsPresenter> {

    private ViewPager pager;
    private SelectionPagerAdapter pagerAdapter;
    private LinearLayout tabsLayout;
    private View loadingView;
    private View stateView;
    private ThreeStateCheckBox checkAllBox;
    private TextView summaryView;
    private TextView buyView;
    private BubbleView bubbleView;

    public SelectionsFragment() {
        super();
        setPresenter(new SelectionsPresenter(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_selections, container, false);
    }

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle(mPresenter.getTitle());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        pager = (ViewPager) view.findViewById(R.id.selections_pager);
        tabsLayout = (LinearLayout) view.findViewById(R.id.selections_tabs);
        loadingView = view.findViewById(R.id.selections_loading);
        stateView = view.findViewById(R.id.selections_state);
        checkAllBox = (ThreeStateCheckBox) view.findViewById(R.id.selections_check_all);
        summaryView = (TextView) view.findViewById(R.id.selections_summary);
        buyView = (TextView) view.findViewById(R.id.selections_buy);
        bubbleView = (BubbleView) view.findViewById(R.id.selections_bubble);

        // The adapter exists from here on, but only showSelections sets it on the pager, once the
        // chapters are known.
        pagerAdapter = new SelectionPagerAdapter(mPresenter.getReqType());
        // Changing page moves the highlight and recomputes the summary, because the check box
        // shows the state of the page now shown.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
                refreshStatus();
            }
        });
        checkAllBox.setOnActionClickedListener(new ThreeStateCheckBox.ActionClickedListener() {
            @Override
            public void onActionClicked(boolean checked) {
                // The check acts on the page shown, so checking on page 2 passes index 2. The
                // presenter decides which chapters that index covers.
                mPresenter.checkAll(pager.getCurrentItem(), checked);
            }
        });
        buyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.clickBuyAndDownload();
            }
        });
        view.findViewById(R.id.selections_downloads).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.jumpDownloadFragment();
            }
        });
        // A tap on the failure view retries the load.
        stateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.loadData();
            }
        });
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * loading and failed each show their own view. While either is set the pager is INVISIBLE
     * rather than GONE, so it keeps its space. (false, true) shows only the failure view; (false,
     * false) shows only the pager.
     */
    public void setLoadingState(boolean loading, boolean failed) {
        loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
        stateView.setVisibility(failed ? View.VISIBLE : View.GONE);
        pager.setVisibility(loading || failed ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Shows the chapters, with the page of all at "click", the chapter the screen was opened at.
     */
    public void showSelections(List<T> chapters, int click) {
        // Setting the adapter again after its items change makes the pager rebuild every page. The
        // tabs are then removed and rebuilt to match the new page count.
        pagerAdapter.setItems(chapters);
        pagerAdapter.setSelectionPosition(click);
        pager.setAdapter(pagerAdapter);
        tabsLayout.removeAllViews();
        // One tab per page, titled by the adapter and jumping to its page; page is a final copy so
        // the listener can capture it.
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            final int page = i;
            TextView tab = new TextView(getActivity());
            tab.setText(pagerAdapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(Util.dipToPixel2(12), 0, Util.dipToPixel2(12), 0);
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(page);
                }
            });
            tabsLayout.addView(tab, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // The pager starts at page 0 after setAdapter, so the first tab is highlighted and the
        // summary is computed for it.
        selectTab(0);
        refreshStatus();
    }

    private void selectTab(int position) {
        for (int i = 0; i < tabsLayout.getChildCount(); i++) {
            ((TextView) tabsLayout.getChildAt(i)).setTextColor(i == position
                    ? ThemeManager.getInstance().getColor(R.color.theme_red_font_color)
                    : getResources().getColor(R.color.color_A6222222));
        }
    }

    /** The chapters changed by a check of a whole page. */
    public void updateDownloadData(List<T> chapters) {
        pagerAdapter.setItems(chapters);
    }

    /** Redraws the rows of the page shown and the selection under it. */
    public void refreshPage() {
        // Before showSelections there are no pages, so only the summary is refreshed.
        if (pager.getAdapter() != null) {
            pagerAdapter.refreshPage(pager.getCurrentItem());
        }
        refreshStatus();
    }

    public void notifyAdaptersChanged() {
        if (pager.getAdapter() == null) {
            return;
        }
        // Every page is redrawn, not just the one shown, so pages built off screen are current
        // when swiped to.
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            pagerAdapter.refreshPage(i);
        }
        refreshStatus();
    }

    /** The check box of the page shown, and the count, size and price state of the checked chapters. */
    public void refreshStatus() {
        // The box takes the state of the current page's index. The count and size are asked for
        // without a page index.
        checkAllBox.setCheckStatus(mPresenter.getCheckedStatus(pager.getCurrentItem()));
        int count = mPresenter.getSelectionCount();
        String text = String.format(getString(R.string.download_chapter_count), count);
        // With 5 chapters checked, the text is the count, two spaces and the formatted size; with
        // none checked only the count shows. The need-to-buy note is appended whenever getBuyCount
        // is above zero.
        if (count > 0) {
            text += "  " + String.format(getString(R.string.download_storage_space),
                    Util.getFileSizeFormatStr(mPresenter.getSelectionStorage()));
        }
        if (mPresenter.getBuyCount() > 0) {
            text += "  " + getString(R.string.selections_need_to_buy);
        }
        summaryView.setText(text);
        // The button works only with a selection; its alpha drops to .35 to look disabled when
        // count is 0.
        buyView.setEnabled(count > 0);
        buyView.setAlpha(count > 0 ? 1f : .35f);
    }

    public void resetBuyButton() {
        // Re-enables the button from the count alone, without touching the summary text or the
        // alpha.
        buyView.setEnabled(mPresenter.getSelectionCount() > 0);
    }

    public void updateBubbleCount(int count) {
        bubbleView.setBubbleCount(count);
    }
}
