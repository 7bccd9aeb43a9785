/*
 * Builds the message centre as a tab strip over a pager, with one child fragment per module type.
 * onCreate finds or adds each tab as a tagged child fragment and collects the tabs in module
 * order, so a recreated screen reuses its restored tabs instead of adding duplicates. onCreateView
 * builds the layout in code. onStart hands the tab list to the pager adapter. A tab's presenter
 * refreshes whenever its page is selected, and also for the first page shown.
 */
package com.torbedor.iReader.ui.fragment;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.message.adapter.MessagePagerAdapter;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The message centre: one tab per module (reminders, system notices), each a MessageBaseFragment
 * held as a child fragment whose view the pager shows.
 */
public class MessageFragment extends BaseFragment {

    /**
     * Parallel to TAB_TITLES: index i gives tab i its module type, its title and pager position i,
     * so both arrays must keep the same length and order.
     */
    private static final String[] MODULE_TYPES = {"remind", "notice"};
    private static final int[] TAB_TITLES = {R.string.tab_reminder, R.string.tab_sys_notifi};

    private final List<MessageBaseFragment> tabs = new ArrayList<>();
    private ViewPager viewPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (int i = 0; i < MODULE_TYPES.length; i++) {
            // The tag ties position i to the same child fragment across recreation, so
            // findFragmentByTag can return a restored tab here.
            String tag = "message_tab_" + i;
            MessageBaseFragment tab = (MessageBaseFragment) getChildFragmentManager().findFragmentByTag(tag);
            if (tab == null) {
                tab = new MessageBaseFragment();
                Bundle args = new Bundle();
                args.putString("title", APP.getString(TAB_TITLES[i]));
                args.putString("moduleType", MODULE_TYPES[i]);
                // type is 1-based: 1 for the first module, 2 for the second.
                args.putInt("type", i + 1);
                tab.setArguments(args);
                // Added without a container: the pager adapter places each tab's view.
                getChildFragmentManager().beginTransaction().add(tab, tag).commit();
            }
            tab.setCoverFragmentManager(getCoverFragmentManager());
            tabs.add(tab);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        TabLayout tabLayout = new TabLayout(getActivity());
        root.addView(tabLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        viewPager = new ViewPager(getActivity());
        // Height 0 with weight 1 makes the pager take all the height left below the tab strip.
        root.addView(viewPager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        tabLayout.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // position indexes tabs directly, which holds because the adapter is built from
                // this same list.
                tabs.get(position).getPresenter().refreshOnShow();
            }
        });
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The tabs' views exist once the child fragments have been created with the activity.
        if (viewPager.getAdapter() == null) {
            // The null check keeps a later onStart from resetting the pager; a view newly built by
            // onCreateView starts with no adapter and so gets one again.
            viewPager.setAdapter(new MessagePagerAdapter(tabs));
            // Showing the initial page fires no onPageSelected, so the tab shown first is
            // refreshed here.
            tabs.get(viewPager.getCurrentItem()).getPresenter().refreshOnShow();
        }
    }
}
