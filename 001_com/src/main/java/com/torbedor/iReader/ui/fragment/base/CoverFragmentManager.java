/*
 * Keeps an ordered list of pages, bottom first, and drives their transactions on the activity's
 * fragment manager. Starting a page appends it, or inserts a root at the bottom inside a
 * RootLayer. A full-screen start may pause the page below, and then an add is committed. Finishing
 * a page removes it from the list and every flag set, commits a remove, delivers its result and
 * resumes the new top if it had been paused. The list, mRoots, mUncancelable and mPaused must
 * change together, which remove does in one place.
 */
package com.torbedor.iReader.ui.fragment.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.torbedor.iReader.tools.LOG;
import com.vellelor.xincao.likan.R;

import app.statusbar.StatusBarStyler;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * The page stack of a screen: each page is a BaseFragment laid over the ones below it (a cover),
 * the first one (the root, e.g. MainTabFragment) in the container that it is started in, the
 * others over the activity's content. The top page gets the back key first; a page started for a
 * result hands its result (BaseFragment.setResult) to the page below it when it is finished, or to
 * the screen with no page below. A full-screen page (BaseFragment.isFullScreen) pauses the page
 * below it and the pages shown in it (a tab host's tab pages), as their screen's pause does; their
 * screen's pause and resume then pass them by, and they resume once the pages over it are closed.
 */
public class CoverFragmentManager {

    /** The most pages that a screen stacks; past it a web page opens a link in place. */
    private static final int MAX_LAYER_COUNT = 10;

    private final FragmentActivity mActivity;
    /**
     * Bottom at index 0 and top at the end; finish relies on index - 1 being the page directly
     * below.
     */
    private final ArrayList<BaseFragment> mFragments = new ArrayList<>();
    /** Pages that the back key does not close. */
    private final HashSet<BaseFragment> mUncancelable = new HashSet<>();
    /** Root pages: a screen's own page, whose close closes the screen. */
    private final HashSet<BaseFragment> mRoots = new HashSet<>();
    /** Pages that a full-screen page over them paused. */
    private final HashSet<BaseFragment> mPaused = new HashSet<>();
    private boolean mGuestEnable = true;

    public CoverFragmentManager(FragmentActivity activity) {
        mActivity = activity;
        // A page over another draws the window's colour where its own view draws none, so that the
        // page below does not show through; a background that the page sets stays.
        activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
                // Registered non-recursively, so child fragments such as tab pages never reach
                // this; of the activity's own fragments, only stacked non-root pages qualify.
                if (mFragments.contains(f) && !mRoots.contains(f) && v.getBackground() == null) {
                    v.setBackgroundResource(R.color.windowBackground);
                }
            }
        }, false);
    }

    public Context getContext() {
        return mActivity;
    }

    public void startFragment(BaseFragment fragment) {
        startFragment(fragment, null, false);
    }

    /** Starts the page over the others with args as its arguments. */
    public void startFragment(BaseFragment fragment, Bundle args) {
        if (fragment != null) {
            fragment.setArguments(args);
        }
        startFragment(fragment);
    }

    /** Starts the root page of a screen that hosts one page, in container. */
    public void startFragment(BaseFragment fragment, ViewGroup container) {
        startFragment(fragment, container, true);
    }

    /** Starts the root page of a screen that hosts one page, in the activity's content. */
    public void startFragment(BaseFragment fragment, Activity activity) {
        startFragment(fragment, null, true);
    }

    /**
     * Starts the page in container (the activity's content when null). A root page stays at the
     * bottom of the stack: clearTop keeps it, and the back key does not close it.
     */
    public void startFragment(BaseFragment fragment, ViewGroup container, boolean isRoot) {
        // A finishing activity takes no new pages, and a null page is ignored without error.
        if (fragment == null || mActivity.isFinishing()) {
            return;
        }
        if (container == null) {
            container = (ViewGroup) mActivity.findViewById(android.R.id.content);
        }
        // FragmentTransaction.add places a page by container id, so a container without one is
        // given a generated id first.
        if (container.getId() == View.NO_ID) {
            container.setId(View.generateViewId());
        }
        if (isRoot) {
            // From here on container is the new layer, so the root's view goes into that layer and
            // not into the container passed in.
            container = RootLayer.addTo(container);
        }
        fragment.setCoverFragmentManager(this);
        if (isRoot) {
            mRoots.add(fragment);
            // Inserted at index 0 so that a root stays below any pages already stacked, which
            // clearTop and onBackPress rely on.
            mFragments.add(0, fragment);
        } else {
            BaseFragment below = getTopFragment();
            // Only a full-screen page pauses the page below, and only once: a page that is not
            // resumed or is already in mPaused is left alone. Example: starting full-screen A over
            // [root] pauses root and root's resumed tab pages, leaving [root, A] with mPaused
            // {root}.
            if (below != null && fragment.isFullScreen() && below.isResumed() && !mPaused.contains(below)) {
                // onPause is called directly, outside the fragment lifecycle, so the fragment
                // manager still counts the page as resumed and isResumed stays true, which
                // resumeTop checks later.
                below.onPause();
                for (Fragment page : below.getChildFragmentManager().getFragments()) {
                    if (page.isResumed()) page.onPause();
                }
                mPaused.add(below);
            }
            mFragments.add(fragment);
        }
        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        // Roots appear without animation; other pages use their own enter animation as resolved by
        // animation, where 0 means none.
        int enter = isRoot ? 0 : animation(fragment.onCreateAnimation(true), true);
        if (enter != 0) {
            transaction.setCustomAnimations(enter, 0);
        }
        // commitAllowingStateLoss lets a page start after the activity has saved its state, at the
        // cost that the add may be lost if that state is restored.
        transaction.add(container.getId(), fragment, fragment.getFragmentKey()).commitAllowingStateLoss();
    }

    public void startFragmentForResult(BaseFragment fragment, int requestCode) {
        if (fragment != null) {
            fragment.setRequestCode(requestCode);
        }
        startFragment(fragment);
    }

    /** Starts a page that a plug-in made. */
    public void startDyncFragmentForResult(BaseFragment fragment, int requestCode) {
        startDyncFragmentForResult(true, fragment, requestCode);
    }

    public void startDyncFragmentForResult(boolean cancelable, BaseFragment fragment, int requestCode) {
        if (fragment == null) {
            return;
        }
        if (!cancelable) {
            // The back key cannot close a page marked here, but finishFragment still can.
            mUncancelable.add(fragment);
        }
        startFragmentForResult(fragment, requestCode);
    }

    /** The new page takes the old one's place (a root's too); the old one is closed with no result. */
    public void replaceFragment(BaseFragment source, BaseFragment fragment) {
        // A negative index means source is not in this stack; the new page is then just started on
        // top, or ignored when it is null.
        int index = mFragments.indexOf(source);
        if (index < 0 || fragment == null) {
            startFragment(fragment);
            return;
        }
        View view = source.getView();
        // The new page goes into the container that held the old page's view, such as a root's
        // layer; if the old page has no view yet, it falls back to the activity's content.
        ViewGroup container = view == null ? null : (ViewGroup) view.getParent();
        // Read before remove, which clears the root flag along with the others.
        boolean isRoot = mRoots.contains(source);
        remove(source, 0);
        if (isRoot) {
            mRoots.add(fragment);
        }
        fragment.setCoverFragmentManager(this);
        // Inserted at the old index so the pages over it keep their order; the new page does not
        // inherit the old page's paused flag.
        mFragments.add(index, fragment);
        if (container == null) {
            container = (ViewGroup) mActivity.findViewById(android.R.id.content);
        }
        mActivity.getSupportFragmentManager().beginTransaction()
                .add(container.getId(), fragment, fragment.getFragmentKey()).commitAllowingStateLoss();
    }

    public void finishFragment(BaseFragment fragment) {
        finish(fragment, 0);
    }

    public void finishFragmentWithAnimation(BaseFragment fragment) {
        finish(fragment, fragment == null ? 0 : animation(fragment.onCreateAnimation(false), false));
    }

    /** A page's animation: an anim resource as it is, or a window animation style's enter or exit anim. */
    private int animation(int id, boolean enter) {
        // id != 0 is tested first because 0 names no resource, and getResourceTypeName throws for
        // it.
        if (id != 0 && "style".equals(mActivity.getResources().getResourceTypeName(id))) {
            TypedArray style = mActivity.obtainStyledAttributes(id, new int[]{
                    enter ? android.R.attr.windowEnterAnimation : android.R.attr.windowExitAnimation});
            // A style without the attribute gives 0, which means no animation.
            id = style.getResourceId(0, 0);
            style.recycle();
        }
        return id;
    }

    private void finish(BaseFragment fragment, int exitAnimation) {
        int index = mFragments.indexOf(fragment);
        if (index < 0) {
            return;
        }
        fragment.setIsFinishing(true);
        // The screen's last page closes the screen with it, as the back key does, when it is the
        // screen's root page; a page laid over the activity's own view closes alone.
        if (mFragments.size() == 1 && mRoots.contains(fragment)) {
            // The list is left unchanged here.
            mActivity.finish();
            return;
        }
        remove(fragment, exitAnimation);
        // The page below gets the result of a page that was started for one; with no page below,
        // its screen gets it (onActivityResult), as from a screen started for a result.
        if (fragment.getRequestCode() != BaseFragment.RESULT_CANCELED && index > 0) {
            // index was taken before the removal, so index - 1 is still the page directly below.
            // Example: finishing B (index 2) in [root, A, B] leaves [root, A], and A gets B's
            // result.
            mFragments.get(index - 1).onFragmentResult(fragment.getRequestCode(), fragment.getResultCode(),
                    fragment.getResultData());
        } else if (fragment.getRequestCode() > 0) {
            try {
                // onActivityResult is protected on Activity, so it is looked up on Activity.class
                // and made accessible; invoke still dispatches to the activity's override.
                Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                onActivityResult.setAccessible(true);
                onActivityResult.invoke(mActivity, fragment.getRequestCode(), fragment.getResultCode(), fragment.getResultData());
            } catch (Exception e) {
                // A failed delivery is only logged, because the page has already been removed.
                LOG.e(e);
            }
        }
        // Runs after the result, so the page below has the result before it resumes.
        resumeTop();
    }

    /** Whether a full-screen page over the page, or over the page it is shown in, paused it: its screen's pause and resume pass it by. */
    boolean isCovered(BaseFragment fragment) {
        // getParentFragment is null for pages placed on the activity, and contains(null) is false,
        // so only a paused page or a tab page of a paused host counts.
        return mPaused.contains(fragment) || mPaused.contains(fragment.getParentFragment());
    }

    /**
     * The top page, if a full-screen page over it paused it, resumes once the pages over it are
     * gone: posted, so that it comes after their removal (their own pause) and their result.
     */
    private void resumeTop() {
        final BaseFragment top = getTopFragment();
        // mPaused.remove is true only for a page that was paused, so a top that was never covered
        // is left alone, and the flag is cleared before the post.
        if (top != null && mPaused.remove(top)) {
            new Handler(mActivity.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Checked again when the post runs, because meanwhile the page may have been
                    // really paused or covered by a new full-screen page.
                    if (top.isResumed() && !mPaused.contains(top)) {
                        top.onResume();
                        for (Fragment page : top.getChildFragmentManager().getFragments()) {
                            if (page.isResumed()) page.onResume();
                        }
                    }
                }
            });
        }
    }

    private void remove(BaseFragment fragment, int exitAnimation) {
        // Every set is cleared as well, so a page started again later carries no old root,
        // uncancelable or paused flag.
        mFragments.remove(fragment);
        mUncancelable.remove(fragment);
        mRoots.remove(fragment);
        mPaused.remove(fragment);
        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        if (exitAnimation != 0) {
            // Enter is 0 because a remove plays only the exit animation.
            transaction.setCustomAnimations(0, exitAnimation);
        }
        transaction.remove(fragment).commitAllowingStateLoss();
    }

    /** Closes every page but the bottom one. */
    public void clearTop() {
        // Pages go from the top down, with no exit animation and no results; the bottom page
        // stays, whether it is a root or not.
        while (mFragments.size() > 1) {
            remove(mFragments.get(mFragments.size() - 1), 0);
        }
        resumeTop();
    }

    /** The back key: the top page handles it, else a page that is not the root is closed. */
    public boolean onBackPress() {
        BaseFragment top = getTopFragment();
        if (top == null) {
            return false;
        }
        if (top.onBackPress()) {
            return true;
        }
        // Example: with only a root left the key is not consumed, so the activity handles it; with
        // [root, A], A closes with its exit animation.
        if (mFragments.size() > 1 || !mRoots.contains(top)) {
            // An uncancelable top still consumes the key, so the back key does nothing while that
            // page shows.
            if (!mUncancelable.contains(top)) {
                finishFragmentWithAnimation(top);
            }
            return true;
        }
        return false;
    }

    public BaseFragment getTopFragment() {
        return mFragments.isEmpty() ? null : mFragments.get(mFragments.size() - 1);
    }

    public BaseFragment getFragmentByIndex(int index) {
        return index >= 0 && index < mFragments.size() ? mFragments.get(index) : null;
    }

    /** The page index places below the top (0 is the top). */
    public BaseFragment getFragmentByLastIndex(int index) {
        // Example: with three pages, index 0 gives position 2 (the top), index 2 gives the bottom,
        // and index 3 maps to -1 and returns null.
        return getFragmentByIndex(mFragments.size() - 1 - index);
    }

    public int getFragmentCount() {
        return mFragments.size();
    }

    public int indexOfFragment(BaseFragment fragment) {
        return mFragments.indexOf(fragment);
    }

    /** Whether a page stands over the root page. */
    public boolean isCoverViewShow() {
        return mFragments.size() > 1;
    }

    public boolean isEnableAddLayer() {
        // Roots count too, so this turns false once ten pages are stacked.
        return mFragments.size() < MAX_LAYER_COUNT;
    }

    /** Whether the pages may be closed by a swipe (their gesture). */
    public void setGuestEnable(boolean enable) {
        mGuestEnable = enable;
    }

    /** Light (true) or dark status bar for the pages shown. */
    public void setStatusBarMode(boolean useLightTheme) {
        StatusBarStyler.applyStatusBarStyle(mActivity, useLightTheme);
    }

    /** Starts an activity whose result goes back to the page's onActivityResult. */
    public void startActivityForResult(BaseFragment fragment, Intent intent, int requestCode) {
        // The activity routes the result to this page's onActivityResult, outside finish's result
        // path.
        mActivity.startActivityFromFragment(fragment, intent, requestCode);
    }

    /**
     * A root page's place in the container it is started in. A page that inflates its layout into
     * the place it is given and returns that place as its view (NotebookBrowserFragment) is shown
     * there, not added to itself a second time.
     */
    private static class RootLayer extends FrameLayout {

        RootLayer(Context context) {
            super(context);
        }

        static ViewGroup addTo(ViewGroup container) {
            RootLayer layer = new RootLayer(container.getContext());
            layer.setId(View.generateViewId());
            container.addView(layer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            return layer;
        }

        @Override
        public void addView(View child, int index, ViewGroup.LayoutParams params) {
            // The fragment manager adds a root page's view through this method; when that view is
            // the layer itself, already in place, the add is skipped rather than adding the layer
            // to itself.
            if (child != this) {
                super.addView(child, index, params);
            }
        }
    }
}
