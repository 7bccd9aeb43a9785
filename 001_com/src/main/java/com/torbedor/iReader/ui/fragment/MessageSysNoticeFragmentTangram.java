/*
 * Shows the system-notice message tab as a Tangram list that loads pages on demand and keeps a
 * notification-switch prompt at its top. initTangram runs from onViewCreated: it builds the
 * engine, registers five virtual-view types, routes their click and long-press events to
 * handleAction and handleLongPress, and binds the engine to the inherited recyclerView. Page
 * requests from cardLoadSupport go to SysNoticePresenter on a worker thread, wrapped in a
 * PageLoadRequest. onRefreshResult, onLoadMoreResult and onDeleteResult take that request, turn
 * the JSON result into cells on its card and finish its callback. onSaveInstanceState writes the
 * first card, its cells, the paging state and the scroll position to the Bundle, and
 * onViewStateRestored rebuilds them on the engine.
 */
package com.torbedor.iReader.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;

import com.vellelor.iReaderFree.R;
import com.libra.TextUtils;
import com.tmall.wireless.tangram.TangramBuilder;
import com.tmall.wireless.tangram.TangramEngine;
import com.tmall.wireless.tangram.dataparser.concrete.Card;
import com.tmall.wireless.tangram.dataparser.concrete.PojoGroupBasicAdapter;
import com.tmall.wireless.tangram.structure.BaseCell;
import com.tmall.wireless.tangram.support.async.AsyncPageLoader;
import com.tmall.wireless.tangram.support.async.CardLoadSupport;
import com.tmall.wireless.vaf.framework.VafContext;
import com.tmall.wireless.vaf.framework.ViewManager;
import com.tmall.wireless.vaf.virtualview.event.EventData;
import com.tmall.wireless.vaf.virtualview.event.IEventProcessor;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.base.ZYMenuPopWindow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.torbedor.iReader.message.adapter.MessageListAdapter;

import lb.MessageData;
import lb.MessageItem;
import lb.MessageResult;

import com.torbedor.iReader.ui.presenter.MessagePresenter;
import le.SysNoticePresenter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.TangramImageLoader;

import tg.PageLoadRequest;

import ug.CustomWidget;

import kc.FragmentRouter;
import y8.NotificationSwitchManager;
import y8.NotifyHelper;
import y8.ShelfNotifyReporter;
import com.torbedor.iReader.tools.StringUtil;

/**
 * engine is null until onViewCreated and again after onDestroy, so code that can run outside that
 * window must check it before use.
 */
public class MessageSysNoticeFragmentTangram extends MessageBaseFragment {
    /**
     * Created lazily by getNoticeAdapter and kept for the fragment's lifetime.
     */
    public MessageListAdapter noticeAdapter;
    /**
     * Built in initTangram and destroyed then nulled in onDestroy; it holds every cell, and all
     * cell lookups, updates and removals go through it.
     */
    public TangramEngine engine;
    public TangramBuilder.InnerBuilder innerBuilder;
    /**
     * Bundle keys shared by onSaveInstanceState and onViewStateRestored; both sides must use the
     * same key, or the restored value is silently missing.
     */
    public final String cardDataKey = "save_state_card_data";
    public final String cellDataKey = "save_state_cell_data";
    /**
     * Holds the presenter's last id, and is written only when at least one cell was saved.
     */
    public final String lastIdKey = "save_last_id";
    /**
     * Holds the page number of the first card, which is restored into card.page.
     */
    public final String loadPageKey = "save_load_page";
    public final String hasMoreKey = "save_card_has_more";
    /**
     * Registered with the engine in initTangram; when the engine asks for a page, its loader
     * receives the page number, the card to fill and the callback to finish.
     */
    public CardLoadSupport cardLoadSupport;

    /**
     * The loader below reads mPresenter only when a page is requested, so building it before
     * setPresenter runs is fine; the cast inside it depends on the presenter being a
     * SysNoticePresenter, as set here.
     */
    public MessageSysNoticeFragmentTangram() {
        this.cardLoadSupport = new CardLoadSupport(new AsyncPageLoader() {
            @Override
            public void loadData(final int page, final Card card, final LoadedCallback loadedCallback) {
                // The page load runs off the calling thread; the request carries the callback,
                // page and card so the result methods can fill the right card and finish the right
                // callback.
                PluginRely.submitTaskOnWorkThread(new Runnable() {
                    @Override
                    public void run() {
                        PageLoadRequest request = new PageLoadRequest();
                        request.callback = loadedCallback;
                        request.page = page;
                        request.card = card;
                        ((SysNoticePresenter) mPresenter).loadPage(page, request);
                    }
                });
            }
        });

        setPresenter(new SysNoticePresenter(this));
    }

    @Override
    public void onLoadFinished(MessageResult<MessageData> result, List<MessageItem> list, String refreshType, boolean hasMore) {
        super.onLoadFinished(result, list, refreshType, hasMore);
    }

    /**
     * More pages arrive through onLoadMoreResult, which carries the PageLoadRequest, so nothing is
     * done here.
     */
    @Override
    public void onLoadMoreFinished(MessageResult<MessageData> result, List<MessageItem> list, boolean hasMore) {
    }

    /**
     * Stops both spinners, hides the list and shows the empty layout. Each view is null-checked
     * because an error can arrive when the view is not present.
     */
    @Override
    public void onLoadError(Exception exception) {
        hideLoading();

        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }

        if (recyclerView != null) {
            recyclerView.setVisibility(View.INVISIBLE);
        }

        if (emptyLayout != null) {
            emptyLayout.setVisibility(View.VISIBLE);
        }

        APP.showToast(APP.getString(R.string.message_refresh_fail));
    }

    /**
     * Removes only the first msg_group cell whose group_type matches, then stops; groupType must
     * not be null because equals is called on it.
     */
    @Override
    public void removeGroupCell(String groupType) {
        if (engine == null) {
            return;
        }
        List<BaseCell> cells = engine.getCells();
        if (cells == null || cells.isEmpty()) {
            return;
        }
        for (int i = 0, size = cells.size(); i < size; i++) {
            BaseCell cell = cells.get(i);
            // A cell without extras has no params, so it cannot be a group cell.
            if (cell.extras == null) {
                continue;
            }
            String type = cell.optStringParam("style");
            if (TextUtils.equals(type, "msg_group")) {
                String groupTypeTmp = cell.optStringParam("group_type");
                if (groupType.equals(groupTypeTmp)) {
                    engine.removeBy(cell);
                    break;
                }
            }
        }
    }

    /**
     * Decides from NotificationSwitchManager whether the list should start with the switch cell,
     * then adds or removes it. A switch is inserted only when index 0 is not already one, so
     * repeated calls add no duplicates; a parent card is needed to add to or remove from.
     */
    @Override
    public void updateSwitchCell(final boolean open) {
        if (engine == null) {
            return;
        }
        final List<BaseCell> cells = engine.getCells();
        if (cells != null && cells.size() > 0) {
            if (NotificationSwitchManager.getInstance().shouldShowSwitch()) {
                BaseCell cell = cells.get(0);
                if (!"MsgNotificationSwitch".equals(cell.stringType) && cell.parent != null) {
                    JSONObject switchJson = createSwitchJson();
                    if (switchJson != null) {
                        BaseCell switchCell = (BaseCell) engine.parseSingleComponent(cell.parent, switchJson);
                        switchCell.pos = 0;
                        cell.parent.addCell(switchCell);
                    }
                }
            } else {
                BaseCell cell = cells.get(0);
                if ("MsgNotificationSwitch".equals(cell.stringType) && cell.parent != null) {
                    cell.parent.removeCell(cell);
                }
            }
        } else {
            NotificationSwitchManager.getInstance().shouldShowSwitch();
        }
    }

    /**
     * Clicks on the adapter pass an index into mPresenter.messageList, so adapter positions must
     * match that list's order.
     */
    @Override
    public MessageListAdapter getNoticeAdapter() {
        if (noticeAdapter == null) {
            noticeAdapter = new MessageListAdapter(getActivity(), mPresenter, new ArrayList());
            noticeAdapter.setItemClickListener(new MessageListAdapter.ItemClickListener() {
                @Override
                public void onItemClick(int i) {
                    onMessageClick(mPresenter.messageList.get(i), i, "通知");
                }
            });
        }
        return noticeAdapter;
    }

    /**
     * A list holding nothing but the switch cell counts as empty. Example: cells [switch] gives 0,
     * and cells [switch, notice] gives 2.
     */
    @Override
    public int getCellCount() {
        int count = engine == null || engine.getCells() == null ? 0 : engine.getCells().size();
        if (count == 1) {
            List<BaseCell> cells = engine.getCells();
            if (cells != null && cells.size() == 1) {
                BaseCell cell = cells.get(0);
                if ("MsgNotificationSwitch".equals(cell.stringType)) {
                    count = 0;
                }
            }
        }
        return count;
    }

    @Override
    public String getTabTitle() {
        return APP.getString(R.string.tab_sys_notifi);
    }

    @Override
    public void onScrollChanged(int dx, int dy) {
    }

    /**
     * hasData is true only for a non-empty result.data array. With data, the leading
     * MsgItemDivision placeholder and the trailing Footer are removed, and a new loading footer is
     * appended to the page, so the footer always ends the list. Without data, the existing
     * footer's text changes to the no-message string and the cell just before it loses its
     * separator line. If only the switch is left, or there are no cells at all, the empty layout
     * is shown.
     */
    public void onLoadMoreResult(MessageResult<MessageData> result, PageLoadRequest request) {
        boolean hasData = result.data != null && result.data.length() > 0;
        JSONArray jsonArray = null;
        List<BaseCell> cells = engine.getCells();
        if (hasData) {
            if (cells != null && cells.size() > 0) {
                BaseCell first = cells.get(0);
                // This divider is the placeholder that showDefaultGroup installs, so it is dropped
                // once real items arrive.
                if ("MsgItemDivision".equals(first.stringType)) {
                    engine.removeBy(first);
                }

                BaseCell last = cells.get(cells.size() - 1);
                if ("Footer".equals(last.stringType)) {
                    engine.removeBy(last);
                }
            }

            jsonArray = result.data;
            // The footer is appended after the page's items, so it becomes the last cell, and the
            // next call looks for it there and removes it.
            JSONObject footer = createFooterJson(APP.getString(R.string.message_loading_process));
            if (jsonArray != null && footer != null) {
                jsonArray.put(footer);
            }
        } else {
            if (cells != null && cells.size() > 0) {
                BaseCell last = cells.get(cells.size() - 1);
                // The footer is edited in place, and engine.update re-binds it with the new text.
                if ("Footer".equals(last.stringType) && last.extras != null) {
                    try {
                        last.extras.put("text", APP.getString
                                (R.string.message_loading_not_message));
                        engine.update(last);
                    } catch (Throwable e) {
                    }
                } else if ("MsgNotificationSwitch".equals(last.stringType)) {
                    emptyLayout.setVisibility(View.VISIBLE);
                }

                // Example: for cells [..., notice, footer], index size-2 is the notice; setting
                // showLine to false hides the line under the final item.
                if (cells.size() >= 2) {
                    last = cells.get(cells.size() - 2);
                    if (last != null && "MsgItemNotification".equals(last.stringType) && last.extras != null) {
                        try {
                            last.extras.put("showLine", false);
                            engine.update(last);
                        } catch (Throwable e) {
                        }
                    }
                }
            } else {
                emptyLayout.setVisibility(View.VISIBLE);
            }
        }

        // jsonArray stays null when there is no data, so an empty page adds no cells.
        if (jsonArray != null) {
            List<BaseCell> baseCellList = engine.parseComponent(jsonArray);
            request.card.addCells(baseCellList);
            request.card.notifyDataChange();
        }

        // The loader's callback gets hasData, so an empty page reports that nothing more was
        // loaded.
        request.callback.finish(hasData);
    }

    /**
     * Replaces every cell of the request's card with the parsed result, putting the switch first
     * when it is allowed. emptyCards is measured before the switch is added, so a refresh that
     * returns only the switch still counts as empty and calls engine.onScrolled, which lets the
     * engine re-check its loading after the change. The list is shown and the empty layout hidden
     * either way.
     */
    public void onRefreshResult(MessageResult<MessageData> result, PageLoadRequest request) {
        Card card = request.card;

        List<BaseCell> baseCellList = engine.parseComponent(result.data);

        boolean emptyCards = baseCellList.size() == 0;
        if (NotificationSwitchManager.getInstance().shouldShowSwitch()) {
            JSONObject switchJson = createSwitchJson();
            if (switchJson != null) {
                baseCellList.add(0, (BaseCell) engine.parseSingleComponent(card, switchJson));
            }
        }
        request.card.setCells(baseCellList);
        // The callback always reports true for a refresh, whatever the result held.
        request.callback.finish(true);
        request.card.notifyDataChange();

        if (emptyCards) {
            engine.onScrolled();
        }


        if (recyclerView != null) {
            recyclerView.setVisibility(View.VISIBLE);
        }

        if (emptyLayout != null) {
            emptyLayout.setVisibility(View.GONE);
        }
        hideLoading();

        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Rebuilds the list exactly as a refresh does; only a refresh of type refresh_type_by_delete
     * also leaves edit mode, closes the progress dialog and shows the success toast.
     */
    public void onDeleteResult(MessageResult<MessageData> result, List<MessageItem> list, String refreshType, boolean hasMore, PageLoadRequest request) {
        onRefreshResult(result, request);
        if ("refresh_type_by_delete".equals(refreshType)) {
            exitEditMode();
            APP.hideProgressDialog();
            APP.showToast(APP.getString(R.string.message_checked_delete_success));
        }
    }


    /**
     * Returns null when canShowSwitch is false (it is set true in onCreate) or when building the
     * JSON fails, and callers skip the switch in that case. The top-level id and both action ids
     * are MsgNotificationSwitch, so handleAction can route openNotification and close, and
     * handleClose can find the cell by that id.
     */
    private JSONObject createSwitchJson() {
        if (!canShowSwitch) {
            return null;
        }

        try {
            JSONObject json = new JSONObject();
            json.put("title", "开启推送通知，不错过重要消息");
            json.put("btn", "立即开启");
            JSONObject action = new JSONObject();
            action.put("type", "openNotification");
            action.put("id", "MsgNotificationSwitch");
            json.put("action", action);

            json.put("closeSrc", "@drawable/icon_notification_switch_close");
            JSONObject closeAction = new JSONObject();
            closeAction.put("type", "close");
            closeAction.put("id", "MsgNotificationSwitch");
            json.put("closeAction", closeAction);

            json.put("type", "MsgNotificationSwitch");
            json.put("id", "MsgNotificationSwitch");
            return json;
        } catch (Throwable e) {
        }

        return null;
    }

    /**
     * The type Footer is what onLoadMoreResult looks for when it removes or rewrites the last
     * cell; a JSON failure returns null and no footer is added.
     */
    private JSONObject createFooterJson(String text) {
        try {
            JSONObject json = new JSONObject();
            json.put("text", text);
            json.put("type", "Footer");
            return json;
        } catch (Throwable e) {
        }
        return null;
    }

    @Override
    public ViewGroup getEmptyView() {
        return null;
    }

    /**
     * Must run after recyclerView exists, because the engine binds to it here. The registered type
     * names are the types used in the JSON that this class builds and parses. The event processors
     * send two event kinds to handleAction and handleLongPress, and a third is consumed without
     * action.
     */
    private void initTangram() {
        innerBuilder = TangramBuilder.newInnerBuilder(getActivity());

        innerBuilder.registerVirtualView("Footer");
        innerBuilder.registerVirtualView("MsgNotificationSwitch");
        innerBuilder.registerVirtualView("MsgItemDivision");
        innerBuilder.registerVirtualView("MsgItemGroup");
        innerBuilder.registerVirtualView("MsgItemNotification");

        engine = innerBuilder.build();
        ((VafContext)engine.getService(VafContext.class)).setImageLoaderAdapter(new TangramImageLoader(getActivity()));
        ((ViewManager)(engine.getService(ViewManager.class))).getViewFactory().registerBuilder(1066, new CustomWidget.Builder());
        ((VafContext)engine.getService(VafContext.class)).getEventManager().register(0, new IEventProcessor() {
            @Override
            public boolean process(EventData eventData) {
                return MessageSysNoticeFragmentTangram.this.handleAction(eventData);
            }
        });
        ((VafContext)engine.getService(VafContext.class)).getEventManager().register(4, new IEventProcessor() {
            @Override
            public boolean process(EventData eventData) {
                return MessageSysNoticeFragmentTangram.this.handleLongPress(eventData);
            }
        });
        ((VafContext)engine.getService(VafContext.class)).getEventManager().register(5, new IEventProcessor() {
            @Override
            public boolean process(EventData eventData) {
                return true;
            }
        });
        // With card load support and auto load-more both on, the engine calls the AsyncPageLoader
        // from the constructor when it needs another page.
        engine.addCardLoadSupport(cardLoadSupport);
        engine.enableAutoLoadMore(true);

        engine.bindView(recyclerView);

        // Each RecyclerView scroll is passed on to the engine so that it can check whether to load
        // more.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                super.onScrolled(view, dx, dy);
                engine.onScrolled();
            }
        });

        engine.getLayoutManager().setFixOffset(0, 0, 0, 0);
    }

    /**
     * Reads the action JSON of the touched virtual view and returns false when the action or its
     * type is empty. Otherwise it maps the type string to a local code and dispatches: close goes
     * to handleClose, jumpGroupMsgPage to openGroupMessages, jump to openUrl with the url field,
     * and openNotification to openNotificationSettings. Unknown types do nothing, and a parse
     * error is swallowed; both still return true.
     */
    private boolean handleAction(EventData eventData) {
        String json = eventData.mVB.getAction();
        int type = -1;
        if (TextUtils.isEmpty(json))
            return false;
        try {
            JSONObject actionObj = new JSONObject(json);
            String action = actionObj.optString("type");
            if (TextUtils.isEmpty(action))
                return false;
            String id = actionObj.optString("id");
            switch (action) {
                default:
                    type = -1;
                    break;
                case "close":
                    type = 0;
                    break;
                case "jumpGroupMsgPage":
                    type = 1;
                    break;
                case "openNotification":
                    type = 3;
                    break;
                case "jump":
                    type = 2;
                    break;
            }
            if (type != 0) {
                if (type != 1) {
                    if (type != 2) {
                        if (type == 3) {
                            openNotificationSettings();
                        }
                    } else {
                        String url = actionObj.optString("url");
                        openUrl(id, url);
                    }
                } else {
                    openGroupMessages(id);
                }
            } else {
                handleClose(id);
            }
        } catch (Throwable throwable) { }
        return true;
    }

    /**
     * Opens the cell menu at the touch point: x comes from paramMap "x", and y is paramMap "y"
     * plus the view's top in the window. When either value is missing, x is the view's horizontal
     * center and y is the view's top. Example: a view at window y 300 touched at (40, 25) gives
     * (40, 325). Without a paramMap no menu is shown, and a non-Integer coordinate throws and is
     * swallowed.
     */
    private boolean handleLongPress(EventData eventData) {
        String action = eventData.mVB.getAction();
        if (TextUtils.isEmpty(action))
            return false;
        try {
            JSONObject jsonObject = new JSONObject(action);
            String type = jsonObject.optString("type");
            String id = jsonObject.optString("id");
            BaseCell cell = engine.findCellById(id);
            Map map = eventData.paramMap;
            if (map != null) {
                int[] location = new int[2];
                eventData.mView.getLocationInWindow(location);
                int centerX = eventData.mView.getWidth() / 2;
                int windowY = location[1];
                int x = centerX;
                int y = windowY;
                if (eventData.paramMap != null) {
                    Object touchX = eventData.paramMap.get("x");
                    Object touchY = eventData.paramMap.get("y");
                    x = centerX;
                    y = windowY;
                    if (touchX != null) {
                        x = centerX;
                        y = windowY;
                        if (touchY != null) {
                            x = ((Integer)touchX).intValue();
                            y = ((Integer)touchY).intValue() + windowY;
                        }
                    }
                }
                showCellMenu(cell, eventData.mView, 0, x, y);
            }
        } catch (Throwable throwable) { }
        return true;
    }

    /**
     * Ignores rapid repeat clicks, then removes the switch cell and tells
     * NotificationSwitchManager, so later shouldShowSwitch checks can leave it out. It then
     * refreshes the empty state and reports the close for this tab.
     */
    private void handleClose(String id) {
        if (Util.inQuickClick())
            return;
        removeCellById(id);
        NotificationSwitchManager.getInstance().close(); //关闭提示
        updateEmptyState(true);
        ShelfNotifyReporter.report(true, getTabTitle());
    }

    /**
     * Allows createSwitchJson to build the switch for this fragment.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        canShowSwitch = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (engine != null) {
            engine.destroy();
            engine = null;
        }
    }

    /**
     * The quick-click guard keeps a double tap from opening the settings screen and reporting
     * twice.
     */
    private void openNotificationSettings() {
        if (Util.inQuickClick()) return;
        NotifyHelper.openNotificationSettings(getActivity());
        ShelfNotifyReporter.report(false, getTabTitle());
    }

    /**
     * Marks the group as read up to the cell's timestamp, hides its red point and opens
     * MessageListFragment for that group with request code 1000. A missing or non-numeric
     * timestamp makes Long.parseLong throw; that error is swallowed, the red point stays, and the
     * fragment still opens. The presenter then gets the cell's extras and its adapter position.
     */
    private void openGroupMessages(String id) {
        if (engine == null) {
            return;
        }
        BaseCell cell = engine.findCellById(id);
        if (cell == null || cell.extras == null) {
            return;
        }

        String type = cell.optStringParam("group_type");
        String title = cell.optStringParam("group_name");

        try {
            String timestamp = cell.optStringParam("timestamp");
            td.MessageGroupManager.getInstance().setReadTime(Long.parseLong(timestamp), type);

            try {
                cell.extras.put("showRedPoint", false);
                engine.update(cell);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
        }

        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("moduleType", mPresenter.getModuleType());
        bundle.putString("groupType", type);

        MessageListFragment fragment = new MessageListFragment();
        fragment.setArguments(bundle);
        getCoverFragmentManager().startFragmentForResult(fragment, 1000);

        if (mPresenter instanceof SysNoticePresenter) {
            int position = ((PojoGroupBasicAdapter) engine.getGroupBasicAdapter()).getPositionByItem(cell);
            ((SysNoticePresenter) mPresenter).onGroupClick(cell.extras, position);
        }
    }

    /**
     * Marks an unread cell read and hides its red point, then adds tracking parameters, joining
     * with & when the url already has a query. Example with source type 0: "a" becomes
     * "a?pk=client_news&tab=0", and "a?b=1" becomes "a?b=1&pk=client_news&tab=0". Cells of style
     * subscribe also get source=author_push.
     */
    private void openUrl(String id, String url) {
        if (StringUtil.isEmpty(url)) return;
        BaseCell cell = engine.findCellById(id);
        if (cell == null || cell.extras == null) {
            return;
        }
        if (cell.optBoolParam("showRedPoint")) {
            mPresenter.markRead(0, cell.optStringParam("id"), 1);
            try {
                cell.extras.put("showRedPoint", false);
                engine.update(cell);
            } catch (Throwable e) {
            }
        }

        String url2;
        if (url.indexOf('?') >= 0) {
            url2 = url + "&pk=client_news&tab=" + getSourceType();
        } else {
            url2 = url + "?pk=client_news&tab=" + getSourceType();
        }

        if ("subscribe".equals(cell.optStringParam("style"))) {
            //主动订阅消息
            url2 += "&source=author_push";
        }
        FragmentRouter.open(getActivity(), url2, null);
    }

    /**
     * An empty id removes nothing.
     */
    private void removeCellById(String id) {
        if (TextUtils.isEmpty(id)) {
            return;
        }

        if (engine != null) {
            BaseCell cell = engine.findCellById(id);
            engine.removeBy(cell);
        }
    }

    @Override
    public void onDeleteFailed(int code) {
        APP.hideProgressDialog();
    }

    /**
     * Clears the red point on every cell. Group cells also store their timestamp as the group's
     * read time and are re-bound at once; the other cells are redrawn by the notifyDataSetChanged
     * at the end. The presenter's unread count for index 0 is then cleared and the badge
     * refreshed.
     */
    @Override
    public void onRefreshStart() {
        APP.hideProgressDialog();

        if (engine != null) {
            List<BaseCell> cells = engine.getCells();
            if (cells != null) {
                for (int i = 0, size = cells.size(); i < size; i++) {
                    BaseCell cell = cells.get(i);
                    if (cell.extras != null) {
                        try {
                            cell.extras.put("showRedPoint", false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        String style = cell.optStringParam("style");
                        if (TextUtils.equals(style, "msg_group")) {
                            long time = cell.optLongParam("timestamp");
                            String type = cell.optStringParam("group_type");
                            td.MessageGroupManager.getInstance().setReadTime(time, type);
                            engine.update(cell);
                        }
                    }
                }
            }

            if (engine.getGroupBasicAdapter() != null) {
                engine.getGroupBasicAdapter().notifyDataSetChanged();
            }
        }

        mPresenter.clearUnreadCount(0);
        updateUnreadCount();
    }

    /**
     * Saves only the first card. Its hasMore and loaded flags are written into its extras JSON, so
     * they are saved with it. Cells are saved as their extras, and cells without extras are
     * dropped. When the engine, adapter or groups are missing, the method returns before saving
     * the show-event flag and the scroll position.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (engine == null || engine.getGroupBasicAdapter() == null) {
            return;
        }

        JSONArray cardData = new JSONArray();
        List<Card> groups = engine.getGroupBasicAdapter().getGroups();
        if (groups == null || groups.size() <= 0) {
            return;
        }

        Card card = groups.get(0);

        if (card.extras != null) {
            try {
                card.extras.put("hasMore", card.hasMore);
                card.extras.put("loaded", card.loaded);
            } catch (Throwable e) {}

            cardData.put(card.extras);
            bundle.putString(cardDataKey, cardData.toString());
            bundle.putBoolean(hasMoreKey, card.hasMore);
            bundle.putInt(loadPageKey, card.page);

            List<BaseCell> cells = card.getCells();
            JSONArray cellData = new JSONArray();
            if (cells != null) {
                for (int i = 0, size = cells.size(); i < size; i++) {
                    BaseCell cell = cells.get(i);
                    JSONObject extras = cell.extras;
                    if (extras != null) {
                        cellData.put(extras);
                    }
                }
            }

            if (cellData.length() > 0) {
                bundle.putString(cellDataKey, cellData.toString());
                bundle.putString(lastIdKey, mPresenter.getLastId());
            }
        }

        bundle.putBoolean("HasSendShowEvent", mPresenter.hasSendShowEvent());

        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int itemPosition = linearLayoutManager.findLastVisibleItemPosition();
        bundle.putInt("LastItemPosition", itemPosition);
        if (recyclerView.getChildCount() > 0) {
            // The gap below the last visible child. Example: recyclerView bottom 1800 and last
            // child bottom 1750 give offset 50, which onViewStateRestored scrolls by.
            int offset = recyclerView.getBottom() - recyclerView.getChildAt(recyclerView.getChildCount() - 1).getBottom();
            bundle.putInt("LastItemOffset", offset);
        }
    }

    @Override
    public void onCellsRestored(MessageResult<MessageData> result) {
    }

    @Override
    public boolean isFooterEnabled() {
        return false;
    }

    /**
     * initTangram binds the engine to recyclerView, so it runs after the base view setup.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initTangram();
    }

    /**
     * Rebuilds the first card from the saved card JSON, restores its page and replaces its cells,
     * then shows the list and gives the presenter back its last id and marks it restored. Any
     * failure falls back to showDefaultGroup. With no saved card, the default group is shown only
     * when the presenter asks for it. The scroll comes back in two posted steps: scrollToPosition
     * after 100 ms, then scrollBy the saved offset after 200 ms, so the offset applies once the
     * position is reached.
     */
    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState == null) {
            return;
        }

        if (engine != null) {
            String cards = savedInstanceState.getString(cardDataKey);
            if (!TextUtils.isEmpty(cards)) {
                try {
                    JSONArray jsonArray = new JSONArray(cards);
                    engine.setData(jsonArray);
                    Card card = (Card) engine.getGroupBasicAdapter().getGroups().get(0);
                    card.page = savedInstanceState.getInt(loadPageKey);

                    String cells = savedInstanceState.getString(cellDataKey);

                    if (!TextUtils.isEmpty(cells)) {
                        JSONArray cellArr = new JSONArray(cells);
                        if (engine != null) {
                            List<BaseCell> baseCellList = engine.parseComponent(cellArr);
                            card.setCells(baseCellList);
                            card.notifyDataChange();
                            engine.getGroupBasicAdapter().notifyDataSetChanged();
                        }
                    }

                    if (recyclerView != null) {
                        recyclerView.setVisibility(View.VISIBLE);
                    }

                    if (emptyLayout != null) {
                        emptyLayout.setVisibility(View.GONE);
                    }

                    mPresenter.setLastId(savedInstanceState.getString(lastIdKey));
                    mPresenter.setRestored(true);
                } catch (Throwable e) {
                    showDefaultGroup();
                }
            } else if (mPresenter.needLoadDefault()) {
                showDefaultGroup();
            }
        }

        mPresenter.setHasSendShowEvent(savedInstanceState.getBoolean("HasSendShowEvent"));

        // onCellsRestored has an empty body here, so this call has no effect in this class.
        onCellsRestored(mPresenter.getCachedResult());

        int itemPosition = savedInstanceState.getInt("LastItemPosition");
        final int finalItemPosition = itemPosition;
        int offset = savedInstanceState.getInt("LastItemOffset");
        final int finalOffset = offset;
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (recyclerView != null) {
                    recyclerView.scrollToPosition(finalItemPosition);
                }
            }
        }, 0 * 1000 + 100);

        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (recyclerView != null) {
                    recyclerView.scrollBy(0, finalOffset);
                }
            }
        }, 0 * 1000 + 200);
    }

    /**
     * Used as the tab value in openUrl and as the type in the menu event.
     */
    @Override
    public int getSourceType() {
        return 0;
    }

    /**
     * Replaces all data with a single transparent MsgItemDivision that has load "group" and
     * loadType 1, then nudges the engine as if scrolled. onLoadMoreResult removes this divider
     * once the first real data arrives.
     */
    public void showDefaultGroup() {
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", "MsgItemDivision");
            jsonObject.put("load", "group");
            jsonObject.put("loadType", 1);
            jsonObject.put("bgColor", "#00000000");
            jsonArray.put(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        engine.setData(jsonArray);

        engine.onScrolled();
    }

    /**
     * Does nothing while the menu is showing. The popup is created once, 120 dp wide, but its
     * listener is replaced on every call so it acts on the current cell and position. Choosing the
     * item with id 3 removes the cell from the list and asks the presenter to delete it by
     * cell.id.
     */
    public void showCellMenu(final BaseCell cell, View v, final int position, int x, int y) {
        if (menuPopWindow != null && menuPopWindow.isShowing()) return;
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("type", "" + getSourceType());
        BEvent.event("news_neDel", map);

        if (menuPopWindow == null) {
            menuPopWindow = new ZYMenuPopWindow(null, Util.dipToPixel2(getActivity(), 120), WindowManager.LayoutParams.WRAP_CONTENT);
            menuPopWindow.setMenuData(IMenu.initMessageMenu());
        }

        menuPopWindow.setOnMenuItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                if (id == 3) {
                    if (engine != null) {
                        engine.removeBy(cell);
                        MessagePresenter presenter = mPresenter;
                        presenter.deleteMessage(position, cell.id);
                    }
                }
            }
        });
        menuPopWindow.show(v, 51, x, y);
    }
}
