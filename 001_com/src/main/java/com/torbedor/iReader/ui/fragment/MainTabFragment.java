/*
 * Builds a root FrameLayout holding a content area and a tab bar with one MainTabItemView per
 * configured tab, and swaps pages in the content area through child fragment transactions.
 * selectTabWithArgs keeps pages in mTabFragments by position, hides the old page and shows or adds
 * the new one, and records the tab's type in MainTabConfig.currentTab. handleMessage shows or
 * hides the return gift itself and passes other messages to the shown page, then to the shelf
 * page. onViewCreated must follow onCreateView, because selectTab needs mTabs and mContent.
 */
package com.torbedor.iReader.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.bookshelf.manager.MainTabConfig;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.MainTabPresenter;
import com.torbedor.iReader.ui.view.widget.MainTabItemView;

import java.util.ArrayList;
import java.util.List;

import app.ui.returngift.ReturnGiftManager;
import mine.MineActivityHelper;

/**
 * The main screen's tab host, the root page of the bookshelf activity: a bar of tabs
 * (MainTabConfig.getShelfTabs: shelf, store, VIP, me) over the page of the tab that is chosen.
 * Each tab's page is made once (MainTabConfig.createTabFragment) and kept while another is shown.
 */
public class MainTabFragment extends BaseFragment<MainTabPresenter> {

    private List<MainTabConfig.BookStoreBottomTab> mTabs;
    /**
     * Same order as mTabs; getMeTabView and the selection loop rely on position i matching in both
     * lists.
     */
    private final ArrayList<MainTabItemView> mTabViews = new ArrayList<>();
    /**
     * Keyed by position in mTabs. A missing entry means the page was never made, or was dropped by
     * reattachTab or by a selection with args.
     */
    private final SparseArray<BaseFragment> mTabFragments = new SparseArray<>();
    private FrameLayout mContent;
    /**
     * -1 before the first selection. SparseArray.get(-1) is null, so the first selection hides
     * nothing.
     */
    private int mCurrentIndex = -1;
    private boolean mForeground;

    public MainTabFragment() {
        setPresenter(new MainTabPresenter(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        int barHeight = context.getResources().getDimensionPixelSize(R.dimen.bookshelf_bottom_tab_height);
        FrameLayout root = new FrameLayout(context);
        mContent = new FrameLayout(context);
        // A generated id gives the child transactions a container to add pages into.
        mContent.setId(View.generateViewId());
        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // A bottom margin equal to the bar height keeps pages from sitting under the tabs.
        contentParams.bottomMargin = barHeight;
        root.addView(mContent, contentParams);
        // The bar spans the page and keeps its tabs at the bottom, so a tab's getX/getY are in the
        // page's coordinates, where the returning-user gift places itself over the Me tab
        // (ReturnGiftManager.showGift).
        LinearLayout tabBar = new LinearLayout(context);
        tabBar.setOrientation(LinearLayout.HORIZONTAL);
        tabBar.setGravity(Gravity.BOTTOM);
        root.addView(tabBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mTabs = MainTabConfig.getShelfTabs();
        mTabViews.clear();
        for (int i = 0; i < mTabs.size(); i++) {
            MainTabConfig.BookStoreBottomTab tab = mTabs.get(i);
            MainTabItemView tabView = new MainTabItemView(context, tab.type);
            tabView.setTopIconResId(tab.tabIconNormal, tab.tabIconSelected);
            tabView.setBottomText(context.getString(tab.tabName));
            tabView.setContentDescription(tab.desc);
            // A final copy of i so each listener keeps its own position.
            final int index = i;
            tabView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on the tab already shown sends its page 910030 (tapped again: to its top, refreshed).
                    if (index == mCurrentIndex && mTabFragments.get(index) != null) {
                        mTabFragments.get(index).handleMessage(Message.obtain(null, 910030));
                    } else {
                        selectTab(index);
                    }
                }
            });
            // Width 0 with weight 1 splits the bar evenly: with four tabs, each gets a quarter.
            tabBar.addView(tabView, new LinearLayout.LayoutParams(0, barHeight, 1));
            mTabViews.add(tabView);
        }
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // TAB_NONE, meaning nothing has been chosen yet, falls back to the shelf.
        selectTab(MainTabConfig.currentTab == MainTabConfig.TAB_NONE ? MainTabConfig.TAB_SHELF : MainTabConfig.currentTab);
        updateRedPoint();
        // The presenter's loads start only after the first page has been added.
        mPresenter.loadSearchKeys();
        mPresenter.loadVipUrl();
    }

    public void selectTab(int index) {
        selectTabWithArgs(index, null);
    }

    /** Shows the tab's page; with args, the page is made anew with them added to its arguments. */
    public void selectTabWithArgs(int index, Bundle args) {
        // Ignored before onCreateView (mTabs is null), for a position out of range, or when the
        // fragment is not added, since the child manager needs it attached.
        if (mTabs == null || index < 0 || index >= mTabs.size() || !isAdded()) {
            return;
        }
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        BaseFragment fragment = mTabFragments.get(index);
        // Args force a fresh page: the old one is removed in this same transaction and a new one
        // is made below.
        if (fragment != null && args != null) {
            transaction.remove(fragment);
            fragment = null;
        }
        // Hiding rather than removing keeps the old page alive with its state. Reselecting the
        // same position hides nothing.
        if (mCurrentIndex != index && mTabFragments.get(mCurrentIndex) != null) {
            transaction.hide(mTabFragments.get(mCurrentIndex));
        }
        MainTabConfig.BookStoreBottomTab tab = mTabs.get(index);
        if (fragment == null) {
            fragment = MainTabConfig.createTabFragment(tab.type);
            if (args != null) {
                // The new page's own arguments are kept and args are merged on top; a shared key
                // takes the value from args.
                Bundle arguments = fragment.getArguments() == null ? new Bundle() : fragment.getArguments();
                arguments.putAll(args);
                fragment.setArguments(arguments);
            }
            // Every tab page shares this fragment's cover manager.
            fragment.setCoverFragmentManager(getCoverFragmentManager());
            mTabFragments.put(index, fragment);
            transaction.add(mContent.getId(), fragment);
        } else {
            transaction.show(fragment);
        }
        // Allows a switch after the state is saved without throwing; such a change can be lost
        // when the state is restored.
        transaction.commitAllowingStateLoss();
        // The position and the selected flags update at once, although the transaction runs later.
        mCurrentIndex = index;
        MainTabConfig.currentTab = tab.type;
        for (int i = 0; i < mTabViews.size(); i++) {
            mTabViews.get(i).setSelected(i == index);
        }
        MainTabConfig.onTabSelected(fragment, getString(tab.tabName), tab.type);
    }

    /** Makes the tab's page anew (e.g. when the VIP page's address changed). */
    public void reattachTab(int index) {
        BaseFragment fragment = mTabFragments.get(index);
        if (fragment == null || !isAdded()) {
            return;
        }
        // The page is removed and forgotten. A tab that is not shown is rebuilt the next time it
        // is selected.
        getChildFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        mTabFragments.remove(index);
        if (mCurrentIndex == index) {
            // Resetting to -1 first means selectTab finds nothing to hide and builds a new page,
            // instead of showing the page just removed.
            mCurrentIndex = -1;
            selectTab(index);
        }
    }

    /** Shows on the "me" tab whether there is something new there. */
    public void updateRedPoint() {
        // Null before onCreateView or when no tab has type TAB_MINE; the instanceof check also
        // rejects null.
        View meTab = getMeTabView();
        if (meTab instanceof MainTabItemView) {
            ((MainTabItemView) meTab).setRedPointShow(MineActivityHelper.hasRedPoint());
        }
    }

    /** The search keywords have come: the store page shows one as its search hint. */
    public void refreshLibrary() {
        // Walks only pages already made; a store page that does not exist yet is skipped.
        for (int i = 0; i < mTabFragments.size(); i++) {
            BaseFragment fragment = mTabFragments.valueAt(i);
            if (fragment instanceof BookLibraryFragment) {
                ((BookLibraryFragment) fragment).updateSearchHint();
            }
        }
    }

    public View getMeTabView() {
        if (mTabs != null) {
            // Bounded by both lists, so a lookup before the tab views are built finds nothing
            // rather than failing.
            for (int i = 0; i < mTabs.size() && i < mTabViews.size(); i++) {
                if (mTabs.get(i).type == MainTabConfig.TAB_MINE) {
                    return mTabViews.get(i);
                }
            }
        }
        return null;
    }

    /** No community tab stands in this tab bar, so no community tip is shown over it. */
    public boolean isCommunityTipShowing() {
        return false;
    }

    public void hideCommunityTip() {
    }

    public void setForeground(boolean foreground) {
        mForeground = foreground;
        // 不在前台时被拦下的回归礼包, 回到前台再展示
        if (foreground && ReturnGiftManager.getInstance().pendingShow) {
            ReturnGiftManager.getInstance().tryShowPopup(this);
        }
    }

    public boolean isForeground() {
        return mForeground;
    }

    /** ReturnGiftManager's messages: 920032 shows the returning-user gift, 920033 hides it. */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 920032:
                ReturnGiftManager.getInstance().tryShowPopup(this);
                return true;
            case 920033:
                ReturnGiftManager.getInstance().hideGift();
                return true;
            default:
                // APP.sendMessage reaches the top page, this one: the shown tab's page is offered it with no parent, then the
                // shelf's page, shown or not (its update count, 116), whose parent, the screen, gets what both leave once
                BaseFragment shown = mTabFragments.get(mCurrentIndex), shelf = mTabFragments.get(MainTabConfig.TAB_SHELF);
                // Skipped when the shown page is the shelf, so the shelf never gets the same
                // message twice.
                if (shown != null && shown != shelf) {
                    shown.setParentCallbak(null);
                    boolean taken = shown.handleMessage(msg);
                    // The parent is cleared only for this call and then set to the activity, so
                    // the activity must implement Handler.Callback or the cast throws.
                    shown.setParentCallbak((Handler.Callback) getActivity());
                    if (taken) return true;
                }
                // With no shelf page made, BaseFragment's own handling decides.
                return shelf != null ? shelf.handleMessage(msg) : super.handleMessage(msg);
        }
    }

    @Override
    public boolean onBackPress() {
        BaseFragment fragment = mTabFragments.get(mCurrentIndex);
        // With no page, or a page that does not take the press, the result is false and the host
        // handles back.
        return fragment != null && fragment.onBackPress();
    }
}
