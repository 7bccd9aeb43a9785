/*
 * Price-reminder screen that lists books from its presenter in a RecyclerView, with a one-line
 * hint header, a title bar with an audio-play menu entry, and an error view with retry. The
 * content view, hint view and error view are created once and reused if the view is created again.
 * refreshList copies the presenter's books into the adapter, and showError and hideError switch
 * between the error view and the list. A retry on the error view, or a return from the login
 * activity, reloads batches through PriceRemindCache. Handler messages from OnlineHelper log
 * download progress, or mark the named book as owned and redraw the list.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import app.dorsara.PriceRemindPresenter;
import com.torbedor.iReader.app.HandlerMessageHelper;
import com.torbedor.iReader.bookshelf.manager.PriceRemindCache;
import com.torbedor.iReader.online.OnlineHelper;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.EmptyViewGroup;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.view.widget.SuperRecyclerView;
import com.torbedor.iReader.ui.view.widget.titlebar.Menu;
import com.torbedor.iReader.ui.view.widget.titlebar.TitleBar;

import java.io.Serializable;

/**
 * @包名 com.torbedor.iReader.bookshelf.ui
 * @类名 PriceRemindFragment
 * @描述 价格提醒Fragment
 **/
public class PriceRemindFragment extends BaseFragment<PriceRemindPresenter> {

    private PriceRemindAdapter adapter;
    private View contentView;
    private TitleBar titleBar;
    private Menu<PlayTrendsView> menu;
    private SuperRecyclerView recyclerView;
    private EmptyViewGroup errorView;
    private TextView hintView;

    {
        // The presenter is attached in the instance initializer, so it already exists before
        // onCreate and every later callback.
        setPresenter(new PriceRemindPresenter(this));
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated tree is kept in a field, so a second onCreateView returns the same views
        // instead of inflating again.
        if (null == contentView) {
            contentView = inflater.inflate(R.layout.bookshelf_price_remind, null);
        }
        // The hint view must exist before initTitleBar runs, because initTitleBar adds it as the
        // list header.
        initHintView();
        initTitleBar();
        initErrorView();
        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // 开启下载任务
        PluginRely.startCurrDownloadTask();
    }

    @Override
    public void onPause() {
        // The sign tip is removed from the cache before the base pause runs.
        PriceRemindCache.getInstance().removeSignTip();
        super.onPause();
    }

    private void initTitleBar() {
        // 标题栏
        titleBar = (TitleBar) contentView.findViewById(R.id.title_bar);
        titleBar.setTitle(R.string.price_remind_title);
        titleBar.setNavigationIconDefault();
        titleBar.setImmersive(getIsImmersive());
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // 播放入口
        updateAudioPlayEntry(true);
        menu = new Menu<PlayTrendsView>() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public PlayTrendsView getMenuView() {
                return createMenuView();
            }

            // Returns the cached PlayTrendsView while the context reference is alive. It drops the
            // cached view once the context has been collected. If there is no context reference at
            // all, it returns whatever mView holds.
            public PlayTrendsView createMenuView() {
                if (mContextRef != null) {
                    Context context = mContextRef.get();
                    if (context != null) {
                        if (mView != null) {
                            return mView;
                        }
                        mView = new PlayTrendsView(context);

                        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        mView.setLayoutParams(params);
                        mView.setDefaultPadding();
                    } else {
                        if (mView != null) {
                            mView = null;
                        }
                    }
                }
                return mView;
            }
        };
        titleBar.addMenu(menu);
        titleBar.onThemeChanged(true);
        Util.setActionBarBackground(titleBar.getNavigationView(), getActivity());

        // Once the menu has been added to the title bar, its view is registered as an audio play
        // entry.
        updateAudioPlayEntry(false);

        // The header is attached only the first time, so recreating the view does not add the hint
        // twice.
        if (recyclerView == null) {
            recyclerView = (SuperRecyclerView) contentView.findViewById(R.id.recyclerView);
            hintView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, Util.dipToPixel(getActivity(), 34)));
            recyclerView.addHeaderView(hintView);
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // A new adapter starts empty until refreshList supplies the presenter's books.
        adapter = new PriceRemindAdapter(getActivity(), mPresenter);
        recyclerView.setAdapter(adapter);

        initErrorView();
    }

    private void initHintView() {
        if (null == hintView) {
            hintView = new TextView(getActivity());
            hintView.setText(R.string.price_remind_hint);
            hintView.setTextColor(0x59222222);
            hintView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            hintView.setLines(1);
            hintView.setEllipsize(TextUtils.TruncateAt.END);
            hintView.setGravity(Gravity.CENTER);
            hintView.setPadding(Util.dipToPixel(getActivity(), 20), 0, Util.dipToPixel(getActivity(), 20), 0);
            hintView.setBackgroundColor(0xFFF5F5F5);
        }
    }

    private void initErrorView() {
        if (null == errorView) {
            errorView = (EmptyViewGroup) contentView.findViewById(R.id.error_view);
            errorView.setVisibility(View.GONE);
            errorView.setReFetchListener(new EmptyViewGroup.ReFetchListener() {
                {
                    if (Boolean.FALSE) {
                        System.out.println(Predicate.class);
                    }
                }

                @Override
                public void onReFetch() {
                    // Rapid repeated taps on retry are ignored, so only one reload starts.
                    if (PluginRely.inQuickClick()) {
                        return;
                    }
                    PriceRemindCache.getInstance().loadRemindBatches();
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The menu view is unregistered from the audio play entry when the fragment is destroyed.
        updateAudioPlayEntry(true);
    }


    /**
     * 更新播放入口
     *
     * @param remove true 移除，false 添加
     */
    public void updateAudioPlayEntry(boolean remove) {
        if (menu != null) {
            if (remove) {
                PluginRely.removeViewAudioPlayEntry(menu.getMenuView());
            } else {
                PluginRely.addViewAudioPlayEntry(menu.getMenuView());
            }
        }
    }

    /**
     * Does nothing before onCreateView has created the adapter. After that, every call replaces
     * the adapter's books and redraws the whole list.
     */
    public void refreshList() {
        if (null != adapter) {
            adapter.setBooks(mPresenter.getRemindBooks());
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Expects onCreateView to have run, since errorView is dereferenced without a null check. The
     * list is hidden so only the error state shows.
     */
    public void showError() {
        errorView.setVisibility(View.VISIBLE);
        errorView.showState(1, getResources().getString(R.string.network_general_error));
        if (recyclerView != null) {
            recyclerView.setVisibility(View.GONE);
        }
    }

    public void hideError() {
        errorView.setVisibility(View.GONE);
        if (recyclerView != null) {
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads the batches only for request code CODE_LOGIN_ACTIVITY and only when a presenter exists.
        // resultCode is not checked.
        if (requestCode == PluginRely.CODE_LOGIN_ACTIVITY) {
            if (mPresenter != null) {
                PriceRemindCache.getInstance().loadRemindBatches();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onFragmentResult(int requestCode, int resultCode, Intent data) {
        super.onFragmentResult(requestCode, resultCode, data);
    }

    @Override
    protected HandlerMessageHelper onCreateHandlerMessager() {
        return new OnlineHelper(getActivity(), null, this, this);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Message.getData creates an empty Bundle when none exists, and getInt returns 0 for a
        // missing key. So a message without the flag is treated as not coming from a serialized
        // EPUB.
        boolean fromSerializedEpub = false;
        switch (msg.what) {
            case 121:
                if (msg.getData() != null) {
                    fromSerializedEpub = (msg.getData().getInt("fromSerializedEpub") == 1);
                }
                if (!fromSerializedEpub) {
                    LOG.D("handleMessage",
                            "progress = " + getDownloadProgress(msg.getData().getSerializable("downloadInfo")));
                }
                break;
            case 122:
                LOG.D("handleMessage", "data = " + msg.getData());
                if (msg.getData() != null) {
                    fromSerializedEpub = (msg.getData().getInt("fromSerializedEpub") == 1);
                }
                if (!fromSerializedEpub) {
                    // A null obj becomes an empty string, which markBookAsAsset ignores.
                    markBookAsAsset(msg.obj == null ? "" : String.valueOf(msg.obj));
                }
                break;
        }
        // Both handled codes fall through to the base handler, and its result is returned.
        return super.handleMessage(msg);
    }

    /**
     *
     * @param downloadInfo resolves to Object[] = {name,canResume,percent}
     * @return percent, or -1
     */
    private int getDownloadProgress(Serializable downloadInfo) {
        // The percent is truncated to an int. For example, {"a", false, 42.7} gives 42. A
        // resumable entry, a percent of 0, an empty name, a missing presenter or a malformed array
        // all give -1.
        Object[] downloadInfoArrays = PluginRely.getDownloadInfo(downloadInfo);
        if (checkDownloadInfoValid(downloadInfoArrays)) {
            String name = (String) downloadInfoArrays[0];
            boolean canResume = (Boolean) downloadInfoArrays[1];
            double percent = (Double) downloadInfoArrays[2];
            if (isNameValid(name) && !canResume && percent > 0) {
                return (int) percent;
            }
        }
        return -1;
    }

    /**
     * checkDownloadInfoValid - check if the parameter(S) is valid.
     */
    private boolean checkDownloadInfoValid(Object[] info) {
        // isInstance is false for null, so an array with a null element is rejected along with any
        // array of the wrong length or element types.
        return (info != null) && (info.length == 3)
                && String.class.isInstance(info[0])
                && Boolean.class.isInstance(info[1])
                && Double.class.isInstance(info[2]);
    }

    private boolean isNameValid(String name) {
        return !TextUtils.isEmpty(name) && mPresenter != null;
    }

    /**
     * A book matches when the incoming name contains its bookName as a substring. For example,
     * "/books/Foo.epub" matches bookName "Foo". Only the first match in list order is marked, then
     * the list is redrawn.
     */
    private void markBookAsAsset(String name) {
        if (adapter != null && adapter.getBooks() != null && !TextUtils.isEmpty(name)) {
            for (int i = 0; i < adapter.getBooks().size(); i++) {
                if (adapter.getBooks().get(i).bookName != null) {
                    if (name.contains(adapter.getBooks().get(i).bookName)) {
                        adapter.getBooks().get(i).isAsset = true;
                        recyclerView.getAdapter().notifyDataSetChanged();
                        break;
                    }
                }
            }
        }
    }
}
