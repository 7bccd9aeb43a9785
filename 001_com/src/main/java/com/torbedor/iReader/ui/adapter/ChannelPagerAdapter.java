/*
 * Hosts one page per channel in a ViewPager and runs each channel's fragment by hand rather than
 * through a FragmentManager. instantiateItem reuses the fragment in the channel's FragmentRecord
 * or creates a plugin or web fragment. It then sets the host, parent and view fields by
 * reflection, runs the lifecycle up to onActivityCreated, and attaches the wrapped view, tagged
 * with its Channel. setPrimaryItem moves pause/stop and start/resume between the outgoing and
 * incoming fragments. destroyItem uses the tag to either detach a view and keep its fragment, or
 * save the fragment's state and tear it down.
 */
package com.torbedor.iReader.ui.adapter;

import android.app.Activity;
import android.database.DataSetObserver;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentHostCallback;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookLibrary.model.Channel;
import com.torbedor.iReader.bookLibrary.model.ChannelManager;
import com.torbedor.iReader.online.ui.OnlineCoverView;
import com.torbedor.iReader.online.ui.ProgressWebView;
import com.torbedor.iReader.plugin.dync.PageRouter;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.BookLibraryFragment;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.fragment.base.CoverFragmentManager;
import com.torbedor.iReader.ui.fragment.base.FragmentRecord;
import com.torbedor.iReader.ui.fragment.base.WrapNoSaveStateFrameLayout;
import com.torbedor.iReader.ui.view.CustomNestedScrollView;
import com.torbedor.iReader.ui.view.InterceptScrollViewPager;
import com.torbedor.iReader.ui.view.booklibrary.SlidingCenterTabStrip;

import java.util.ArrayList;

/**
 * 频道ViewPager适配器
 */
public class ChannelPagerAdapter extends PagerAdapter
{
    /**频道数据集*/
    private ArrayList<Channel> channels;
    /**页面监听者*/
    private OnPageSelectedListener pageListener;
    /**当前fragment*/
    private BaseFragment currentFragment;
    /**
     * Sent as the pca parameter on every channel page URL built in instantiateItem.
     */
    private String channelVisitTag = "channel-visit";
    /**
     * Used by layoutFragment to size restored pages. If it is not set before a page with saved
     * state is built, the exception is caught and that page's view state is not restored.
     */
    private ViewPager viewPager;
    /**是否是老的系统版本（低于API 19）*/
    boolean legacyPager = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;
    /**父fragment*/
    private BaseFragment parentFragment;
    private CustomNestedScrollView scrollView;
    
    /**
     * Supplies the Context used to attach and inflate fragments, and is handed to each fragment it
     * builds.
     */
    private CoverFragmentManager fragmentManager;

    public ChannelPagerAdapter(CoverFragmentManager fragmentManager, ArrayList<Channel> channels, CustomNestedScrollView scrollView, BaseFragment parentFragment)
    {
        this.parentFragment = parentFragment;
        this.channels = channels;
        this.fragmentManager = fragmentManager;
        this.scrollView = scrollView;
    }

    public void setChannels(ArrayList<Channel> channels)
    {
        // Runs releaseFragments before taking the new list. As with any PagerAdapter, the caller
        // must still call notifyDataSetChanged.
        releaseFragments();
        this.channels = channels;
    }

    public void setViewPager(ViewPager viewPager)
    {
        this.viewPager = viewPager;
    }

    @Override
    public int getCount()
    {
        return channels == null ? 0 : channels.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        // A page object is the view itself, because instantiateItem returns the fragment's view.
        return view == object;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object)
    {
        BaseFragment fragmentUsed = null;
        // For a ProgressWebView page, the fragment is found through its web view. Otherwise it
        // comes from the record of the channel at this position.
        if(object instanceof ProgressWebView && ((ProgressWebView) object).getWebView() != null)
        {
            ProgressWebView progressWebView = (ProgressWebView) object;
            fragmentUsed = progressWebView.getWebView().getFragment();
        }
        
        else if (channels != null && channels.size() > 0
            && channels.get(position) != null && channels.get(position).mFragmentClient != null)
        {
            fragmentUsed = channels.get(position).mFragmentClient.getFragment();
        }

        // The lifecycle changes only when the primary fragment actually changes, and only while
        // the container is shown, so a hidden pager never starts or resumes fragments.
        if (fragmentUsed != currentFragment)
        {
            if (currentFragment != null && container.isShown())
            {
                currentFragment.onPause();
                currentFragment.onStop();
            }

            if (fragmentUsed != null && container.isShown())
            {
                fragmentUsed.onStart();
                fragmentUsed.onResume();
            }
            
            currentFragment = fragmentUsed;
            // Removes views still held for disappear animations after the page change.
            container.clearDisappearingChildren();
        }
    }

    /**
     * 实例化item
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        Bundle savedState = null;
        BaseFragment fragment = null;

        // Pages are built only for a non-null channel. Otherwise nothing is attached and null is
        // returned.
        if (channels != null && channels.get(position) != null)
        {
            FragmentRecord fragmentRecord = channels.get(position).mFragmentClient;
            if (fragmentRecord != null)
            {
                fragment = fragmentRecord.getFragment();
                savedState = fragmentRecord.getSavedState();
            }

            // No live fragment in the record means a first visit, or a fragment dropped by
            // destroyItem. Any savedState kept in the record is passed into the new fragment's
            // lifecycle.
            if (fragment == null)
            {
                // A channel url X?a=1 becomes X?a=1&isNative=true. The bundle url then gets
                // URL.appendURLParam's parameters and ends with &pca=channel-visit.
                String url = channels.get(position).url + "&isNative=true";

                final Bundle bundle = new Bundle();
                bundle.putBoolean("isShowTitle", false);
                bundle.putBoolean("loadDataOnVisible", true);
                bundle.putString("url", URL.appendURLParam(url) + "&pca=" + channelVisitTag);
                bundle.putString("channelName", channels.get(position).name);

                // Native channels try a plugin fragment first. A null result falls back to a
                // WebFragment built from the same bundle.
                if (channels.get(position).isNative)
                {
                    fragment = PageRouter.createPluginFragment(url, bundle);
                }

                if (fragment == null)
                {
                    fragment = WebFragment.createWithArgs(bundle);
                }

                fragment.setCoverFragmentManager(fragmentManager);

                // 反射提供一个非空的FragmentHostCallback
                Util.setField(fragment, "mHost", new FragmentHostCallback<Object>(fragmentManager.getContext(), IreaderApplication.getInstance().getHandler(), 0)
                {
                    @Override
                    public Object onGetHost()
                    {
                        return null;
                    }
                });

                // The parent is written straight into the field, because this fragment is never
                // added through a FragmentManager.
                Util.setField(fragment, "mParentFragment", parentFragment);
                if (parentFragment != null && parentFragment instanceof BookLibraryFragment)
                {
                    // Stores the negated scroll offset of the BookLibraryFragment parent: 120
                    // becomes -120.
                    fragment.mFloatOffset = -(((BookLibraryFragment) parentFragment).getScrollOffset());
                }

                // 恢复fragment的非view生命周期
                fragment.onAttach((Activity)fragmentManager.getContext());
                // The same saved state also feeds onViewCreated, onActivityCreated and
                // layoutFragment.
                fragment.onCreate(savedState);
                // fragment的view生命周期
                View fragmentView = fragment.onCreateView(LayoutInflater.from(fragmentManager.getContext()), null, null);

                // For a WebFragment the page view is its ProgressWebView, taken out of whatever
                // parent onCreateView placed it in.
                if (fragment instanceof WebFragment)
                {
                    // WebFragment直接使用其ProgressWebView
                    fragmentView = ((WebFragment)fragment).getProgressWebView();
                    if(fragmentView.getParent() != null)
                    {
                        ((ViewGroup)fragmentView.getParent()).removeView(fragmentView);
                    }
                }
                
                fragmentView.setBackgroundDrawable(null);

                // 将视图包裹一层
                if (fragmentView.getParent() != null)
                {
                    ((ViewGroup) fragmentView.getParent()).removeView(fragmentView);
                }
                
                // The view is removed from any parent before wrapping, since a view can have only
                // one parent. The wrapper becomes mView, so getView() returns the wrapper from
                // here on.
                final ViewGroup wrapperView = WrapNoSaveStateFrameLayout.wrapView(fragmentView);

                Util.setField(fragment, "mView", wrapperView);

                fragment.onViewCreated(wrapperView, savedState);

                fragment.onActivityCreated(savedState);
                fragment.setParentCallbak(parentFragment);
                // The new record keeps the fragment on the channel, so later visits reuse it
                // instead of building it again.
                channels.get(position).mFragmentClient = new FragmentRecord(fragment);
            }

            // A reused view may still sit in a parent from an earlier attach, and must leave it
            // before it can be attached again.
            if (fragment.getView().getParent() != null)
            {
                ((ViewGroup) fragment.getView().getParent()).removeView(fragment.getView());
            }

            // On API 19 and up, a view that needs no layout is reattached with attachViewToParent,
            // which adds no layout request. Views still waiting for layout, and all views on older
            // systems, go through addView.
            if (!legacyPager && (!fragment.getView().isLayoutRequested()))
            {
                ((InterceptScrollViewPager) container).attachViewToParent(fragment.getView(), -1, fragment.getView()
                        .getLayoutParams());
                ViewCompat.postInvalidateOnAnimation(container);
                ViewCompat.postInvalidateOnAnimation(fragment.getView());
            }
            else
            {
                container.addView(fragment.getView());
            }
            // The tag lets destroyItem get from the page view back to the channel and its fragment
            // record.
            fragment.getView().setTag(R.id.booklibrary_viewpager_adapter_item, channels.get(position));
            layoutFragment(fragment, savedState);
        }

        // The listener is called on every instantiation, which includes neighbouring pages the
        // ViewPager builds ahead of time.
        if (pageListener != null)
        {
            pageListener.onPageSelected(position);
        }

        // Returns the fragment's current view, which is the wrapper set as mView for newly built
        // fragments.
        return fragment != null ? fragment.getView() : null;
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        // A missing list or an out-of-range position gives an empty title.
        if (channels == null || position >= channels.size())
        {
            return "";
        }
        String pageTitle = channels.get(position).name;
        String catId = channels.get(position).id;
        // vip频道使用图片标题
        if (!TextUtils.isEmpty(catId) && "ch_vip".equals(catId))
        {

            // The channel with id ch_vip gets an image title built from the vip tab icon, with dp
            // sizes converted to pixels. Every other channel uses its name.
            return SlidingCenterTabStrip.buildTabTitle(R.drawable.icon_vip_tab, Util
                    .dipToPixel2(APP.getAppContext(), 22), 0xffcca872, Util.dipToPixel2(APP
                    .getAppContext(), 3), -Util.dipToPixel2(APP.getAppContext(), 2));
        }
        return pageTitle;
    }

    public ArrayList<Channel> getChannels()
    {
        return channels;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        View view = ((View) object);
        // A view that is no longer a child of the container is left untouched.
        if (container.indexOfChild(view) == -1)
        {
            return;
        }

        if (view.getParent() != null)
        {
            Channel channel = (Channel) view.getTag(R.id.booklibrary_viewpager_adapter_item);

            if (channel != null && channel.mFragmentClient != null && channel.mFragmentClient.getFragment() != null)
            {
                // On API 19 and up, a fragment that cannot be recycled keeps its view. The view is
                // only detached, so instantiateItem can reattach the same view later.
                if (!legacyPager && !(channel.mFragmentClient.getFragment()).canRecyle())
                {
                    // 当dettach 一个view的时候, 将其子view的focus清掉
                    container.clearChildFocus(view);
                    ((InterceptScrollViewPager) container).detachViewFromParent(view);
                    ViewCompat.postInvalidateOnAnimation(container);
                    ViewCompat.postInvalidateOnAnimation(view);
                }
                else
                {
                    container.removeView(view);

                    // The fragment is torn down only below API 17 or when it can be recycled, and
                    // its state is saved first so instantiateItem can hand it to a rebuilt
                    // fragment. In this branch the record always drops its fragment, so the next
                    // visit builds a new one.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || (channel.mFragmentClient.getFragment()).canRecyle())
                    {
                        BaseFragment fragment = (channel.mFragmentClient.getFragment());
                        if (fragment instanceof WebFragment)
                        {
                            if (((WebFragment) fragment).getWebView() != null)
                            {
                                ((WebFragment) fragment).getWebView().clearScrollContainersListener();
                            }
                        }
                        // 保存状态
                        channel.mFragmentClient.saveState(fragment);
                        // 释放fragment
                        fragment.onDetach();
                        fragment.onPause();
                        fragment.onStop();
                        fragment.onDestroyView();
                        fragment.onDestroy();
                    }
                    channel.mFragmentClient.setFragment(null);
                }
            }

        }
        else
        {
            // A view with no parent is handled the same way: its focus is cleared first, then it
            // is detached.
            container.clearChildFocus(view);
            ((InterceptScrollViewPager) container).detachViewFromParent(view);
            ViewCompat.postInvalidateOnAnimation(container);
            ViewCompat.postInvalidateOnAnimation(view);
        }
        // Clearing the tag stops any later call from reaching this channel through the old view.
        view.setTag(R.id.booklibrary_viewpager_adapter_item, null);
    }

    @Override
    public void notifyDataSetChanged()
    {
        // On API 19 and up, each live fragment view is marked with forceLayout. Pages reattached
        // without a layout request are then measured and laid out again on the pager's next layout
        // pass.
        if (!legacyPager && (channels != null))
        {
            int minSize = channels.size();
            for (int i = 0; i < minSize; i++)
            {
                Channel channel = channels.get(i);
                if ((channel.mFragmentClient != null)
                    && (channel.mFragmentClient.getFragment() != null)
                    && (channel.mFragmentClient.getFragment().getView() != null))
                {
                    channels.get(i).mFragmentClient.getFragment().getView().forceLayout();
                }
            }
        }
        super.notifyDataSetChanged();

    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer)
    {
        // The same forceLayout pass as in notifyDataSetChanged, run whenever an observer is
        // registered.
        if (!legacyPager && (channels != null))
        {
            int minSize = channels.size();
            for (int i = 0; i < minSize; i++)
            {
                Channel channel = channels.get(i);
                if ((channel.mFragmentClient != null)
                    && (channel.mFragmentClient.getFragment() != null)
                    && (channel.mFragmentClient.getFragment().getView() != null))
                {
                    channels.get(i).mFragmentClient.getFragment().getView().forceLayout();
                }
            }
        }
        super.registerDataSetObserver(observer);
    }

    /**
     * 返回item位置
     */
    @Override
    public int getItemPosition(Object object)
    {
        // A page keeps its position only while some channel's fragment still owns that view. Any
        // other view gets POSITION_NONE, so notifyDataSetChanged makes the pager destroy it and
        // build the page again.
        for (int i = 0; i < channels.size(); i++)
        {
            if (channels.get(i).mFragmentClient != null
                && channels.get(i).mFragmentClient.getFragment() != null
                && (channels.get(i).mFragmentClient.getFragment().getView() == object))
            {
                return super.getItemPosition(object);
            }
        }
        return POSITION_NONE;
    }

    /**
     * 用新的fragment替换频道中的旧fragment
     */
    public void replaceFragment(BaseFragment old, BaseFragment newFragment)
    {
        // Only the first channel holding old is changed; the loop stops after it.
        for (int i = 0; i < channels.size(); i++)
        {
            Channel channel = channels.get(i);
            if ((channel.mFragmentClient != null)
                && (channel.mFragmentClient.getFragment() == old))
            {
                channel.mFragmentClient.setFragment(newFragment);

                newFragment.setCoverFragmentManager(fragmentManager);

                // 反射提供一个非空的FragmentHostCallback
                Util.setField(newFragment, "mHost", new FragmentHostCallback<Object>(fragmentManager.getContext(), IreaderApplication.getInstance().getHandler(), 0)
                {
                    @Override
                    public Object onGetHost()
                    {
                        return null;
                    }
                });

                Util.setField(newFragment, "mParentFragment", parentFragment);
                if (parentFragment != null && parentFragment instanceof BookLibraryFragment)
                {
                    newFragment.mFloatOffset = -(((BookLibraryFragment) parentFragment)
                            .getScrollOffset());
                }

                // 恢复fragment的非view生命周期
                newFragment.onAttach((Activity)fragmentManager.getContext());
                // The replacement fragment starts without any saved state.
                newFragment.onCreate(null);
                ViewGroup group = null;
                // The old view's parent, when it is a ViewGroup, is passed to onCreateView as the
                // container.
                if ((old.getView() != null) && (old.getView().getParent() instanceof ViewGroup))
                {
                    group = (ViewGroup) old.getView().getParent();
                }

                View view = newFragment.onCreateView(LayoutInflater.from(fragmentManager
                        .getContext()), group, null);
                // For an OnlineCoverView, only its web view becomes the page view, after it is
                // taken out of the cover.
                if(view instanceof OnlineCoverView)
                {
                    view = ((OnlineCoverView)view).getWebView();
                    if(view.getParent() != null)
                    {
                        ((ViewGroup)view.getParent()).removeView(view);
                    }
                }
                // Unlike in instantiateItem, this view is not wrapped in
                // WrapNoSaveStateFrameLayout.
                Util.setField(newFragment, "mView", view);
                newFragment.onViewCreated(view, null);
                newFragment.onActivityCreated(null);
                if (parentFragment != null && parentFragment instanceof BookLibraryFragment)
                {
                    newFragment.mFloatOffset = -(((BookLibraryFragment) parentFragment)
                            .getScrollOffset());
                }
                // The old page view now matches no fragment, so getItemPosition returns
                // POSITION_NONE for it. The pager then calls instantiateItem again, which attaches
                // newFragment's view.
                notifyDataSetChanged();
                break;
            }
        }
    }

    public BaseFragment getCurrentFragment()
    {
        // The fragment most recently made primary in setPrimaryItem. It is null until a page with
        // a fragment becomes primary.
        return currentFragment;
    }

    /**
     * 释放频道资源
     */
    public void releaseFragments()
    {
        // Works on the list ChannelManager keeps under channel_more, not on this adapter's field.
        // It does nothing when that key has no list.
        ArrayList<Channel> channels = ChannelManager.getInstance()
                .getFinalData().get("channel_more");
        if (channels == null)
        {
            return;
        }
        int minSize = channels.size();
        FragmentRecord fragmentRecord;
        Channel channel;
        for (int i = 0; i < minSize; i++)
        {
            channel = channels.get(i);
            fragmentRecord = channel.mFragmentClient;
            if (fragmentRecord == null)
            {
                continue;
            }

            // 释放WebView的scrollContainers监听
            if (fragmentRecord.getFragment() != null && fragmentRecord.getFragment() instanceof WebFragment && (((WebFragment) fragmentRecord.getFragment()).getWebView() != null))
            {
                ((WebFragment) fragmentRecord.getFragment()).getWebView().clearScrollContainersListener();
            }
            // A record whose fragment is already null stays on its channel. Only records holding a
            // fragment are torn down and removed.
            if (fragmentRecord.getFragment() != null)
            {
                fragmentRecord.getFragment().onDetach();
                fragmentRecord.getFragment().onPause();
                fragmentRecord.getFragment().onStop();
                fragmentRecord.getFragment().onDestroyView();
                fragmentRecord.getFragment().onDestroy();
                channel.mFragmentClient = null;
            }
        }
    }

    /**
     * 有保存的状态时，先按ViewPager的尺寸测量布局fragment视图，再恢复视图状态
     */
    private void layoutFragment(BaseFragment fragment, Bundle savedInstanceState)
    {
        // Without saved state nothing is laid out here, and the ViewPager's own layout pass sizes
        // the page.
        if (savedInstanceState == null)
        {
            return;
        }

        // Any failure here, including a null viewPager, is swallowed, and the view state is then
        // not restored.
        try
        {
            int ww = viewPager.getMeasuredWidth();
            int wh = viewPager.getMeasuredHeight();

            // EXACTLY specs force the page to the pager's measured size. A 1080x1600 pager lays
            // the view out at 0,0,1080,1600 before onViewStateRestored runs.
            int iw = View.MeasureSpec.makeMeasureSpec(ww, View.MeasureSpec.EXACTLY);
            int ih = View.MeasureSpec.makeMeasureSpec(wh, View.MeasureSpec.EXACTLY);
            ViewPager.LayoutParams lp = new ViewPager.LayoutParams();
            fragment.getView().setLayoutParams(lp);
            fragment.getView().measure(iw, ih);
            fragment.getView().layout(0, 0, fragment.getView().getMeasuredWidth(),
                    fragment.getView().getMeasuredHeight());

            fragment.onViewStateRestored(savedInstanceState);
        }
        catch (Throwable e)
        {
            // ignore
        }
    }

    /**
     * Only one listener is kept; each call replaces the one before it.
     */
    public void setPageListener(OnPageSelectedListener listener)
    {
        pageListener = listener;
    }

    public interface OnPageSelectedListener
    {
        public void onPageSelected(int position);
    }
}
