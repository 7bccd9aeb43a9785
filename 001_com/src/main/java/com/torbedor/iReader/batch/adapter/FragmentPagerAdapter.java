/*
 * Hosts Fragment pages in a ViewPager without a FragmentManager by calling the fragment lifecycle
 * methods by hand. fragmentInfos maps each page position to a FragmentRecord that holds either the
 * live fragment or, after destroyItem, only its saved Bundle. instantiateItem reuses the live
 * fragment or builds a new one fed that Bundle. saveFragmentStates and restoreFragmentStates carry
 * these Bundles across a host save and restore, and restore must run before pages are
 * instantiated.
 */
package com.torbedor.iReader.batch.adapter;

import android.os.Bundle;
import android.support.v4.app.FragmentHostCallback;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.fragment.base.FragmentRecord;

/**
 * 基于带有 Fragment 内容的 PagerAdapter
 *
 */
public abstract class FragmentPagerAdapter extends PagerAdapter {

    /**
     * Keyed by page position; a record with a null fragment means the page was torn down and only
     * its state remains.
     */
    protected SparseArray<FragmentRecord> fragmentInfos = new SparseArray<>();

    public FragmentPagerAdapter() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        BaseFragment fragment = null;
        Bundle savedInstanceState = null;
        // Records left by restoreFragmentStates or an earlier destroyItem carry state but no
        // fragment, which sends control into the creation branch below with that Bundle.
        FragmentRecord fragmentRecord = fragmentInfos.get(position);
        if (fragmentRecord != null) {
            fragment = fragmentRecord.getFragment();
            savedInstanceState = fragmentRecord.getSavedState();
        }

        if (fragment == null) {
            fragment = createFragment(position);

            // 保存实例
            fragmentRecord = new FragmentRecord(fragment);
            // The new record replaces the state-only one, but its Bundle is still held in
            // savedInstanceState for the lifecycle calls in this invocation.
            fragmentInfos.put(position, fragmentRecord);

            // fragment 初始化
            Util.setField(fragment, "mHost", new FragmentHostCallback(container.getContext(), IreaderApplication.getInstance().getHandler(), 0) {
                {
                    if (Boolean.FALSE) {
                        System.out.println(Predicate.class);
                    }
                }

                // The callback gives the fragment a context and the application's handler, but
                // onGetHost returns no host object.
                @Override
                public Object onGetHost() {
                    return null;
                }
            });

            // Lifecycle calls run in bring-up order: attach, create, create view, view created,
            // activity created.
            fragment.onAttach(fragment.getActivity());
            fragment.onCreate(savedInstanceState);
            View view = fragment.onCreateView(LayoutInflater.from(fragment.getActivity()), container, null);
            view.setBackgroundDrawable(null);
            // onCreateView may return a view that is already attached, so it is detached before
            // being stored.
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            // getView() reads this field, and the code below relies on it to add the view to the
            // pager.
            Util.setField(fragment, "mView", view);
            fragment.onViewCreated(view, savedInstanceState);
            fragment.onActivityCreated(savedInstanceState);
        }

        // A reused fragment keeps its view between calls, so the view may still sit in another
        // parent; detaching first keeps addView from rejecting a child that already has a parent.
        if (fragment.getView().getParent() != null) {
            ((ViewGroup) fragment.getView().getParent()).removeView(fragment.getView());
        }
        container.addView(fragment.getView());

        // This runs on both paths, so a reused fragment also gets onViewStateRestored, with
        // whatever Bundle its record held.
        fragment.onViewStateRestored(savedInstanceState);
        return fragment != null ? fragment.getView() : null;
    }
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        FragmentRecord fragmentRecord = fragmentInfos.get(position);
        // State is saved before any teardown call so the Bundle reflects the live fragment.
        // Clearing the fragment afterwards leaves a state-only record, which the next
        // instantiateItem turns into a new fragment.
        if (fragmentRecord != null && fragmentRecord.getFragment() != null) {
            // fragment 销毁
            BaseFragment fragment = fragmentRecord.getFragment();
            fragmentRecord.saveState(fragment);
            fragment.onDetach();
            fragment.onPause();
            fragment.onStop();
            fragment.onDestroyView();
            fragment.onDestroy();
            fragmentRecord.setFragment(null);
        }
        // Clears focus held inside the page before its view is removed.
        container.clearChildFocus((View) object);
        container.removeView((View) object);
    }

    /**
     * 创建相应的 fragment
     *
     * @param position 位置
     * @return fragment
     */
    public abstract BaseFragment createFragment(int position);

    /**
     * 保存所有 fragment 状态到 outState
     *
     * @param outState 本实例的状态
     */
    public void saveFragmentStates(Bundle outState) {
        // Example: a live record at 0 and a destroyed one at 2 produce {0: new Bundle from
        // onSaveInstanceState, 2: Bundle kept by destroyItem}; a null record is written as null.
        SparseArray<Bundle> infoList = new SparseArray<>();
        for (int i = 0; i < fragmentInfos.size(); i++) {
            Bundle savedState = null;
            if (fragmentInfos.valueAt(i) != null && fragmentInfos.valueAt(i).getFragment() != null) {
                savedState = new Bundle();
                fragmentInfos.valueAt(i).getFragment().onSaveInstanceState(savedState);
            } else if (fragmentInfos.valueAt(i) != null) {
                savedState = fragmentInfos.valueAt(i).getSavedState();
            }
            infoList.put(fragmentInfos.keyAt(i), savedState);
        }
        // The fixed key infoList is the one restoreFragmentStates reads back.
        outState.putSparseParcelableArray("infoList", infoList);
    }

    /**
     * 恢复所有 fragment 状态到 adapter
     *
     * @param savedInstanceState 本实例的状态
     */
    public void restoreFragmentStates(Bundle savedInstanceState) {
        // A missing Bundle or key leaves fragmentInfos unchanged.
        if (savedInstanceState == null) {
            return;
        }
        SparseArray<Bundle> infoList = savedInstanceState.getSparseParcelableArray("infoList");
        if (infoList == null) {
            return;
        }
        for (int i = 0; i < infoList.size(); i++) {
            // Each record gets state but no fragment. put replaces any record already at that
            // position, even one holding a live fragment, so this must run before the pager
            // instantiates pages.
            FragmentRecord fragmentRecord = new FragmentRecord();
            fragmentRecord.setSavedState(infoList.valueAt(i));
            fragmentInfos.put(infoList.keyAt(i), fragmentRecord);
        }
    }
}
