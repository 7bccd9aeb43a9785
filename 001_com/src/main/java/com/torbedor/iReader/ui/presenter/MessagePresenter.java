/*
 * Drives a message-center list screen in one of two modes. In top-level mode it lists message
 * groups for a module; in group mode it pages through one group's messages using a lastId cursor.
 * Refreshes go through MessageGroupRepository into RefreshCallback, which replaces msgItems, and
 * load-more pages go through loadCallback, which appends to msgItems. Each network result is
 * posted to the UI thread and dropped if the view has detached. onCreate must run before the type
 * getters are used, because it copies title, moduleType and groupType out of the fragment
 * arguments; selection state, the unread counter and read/delete requests all work on the shared
 * msgItems positions.
 */
package com.torbedor.iReader.ui.presenter;

import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.message.data.ActionCallback;
import com.torbedor.iReader.message.data.MessageApi;
import com.torbedor.iReader.message.data.MessageGroupRepository;
import com.torbedor.iReader.message.data.MsgBody;
import com.torbedor.iReader.message.data.MsgItemData;
import com.torbedor.iReader.message.data.ResponseCallback;
import com.torbedor.iReader.message.data.ResultBean;
import com.torbedor.iReader.plugin.dync.PageRouter;
import com.torbedor.iReader.thirdplatform.push.PushManager2;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.fragment.MessageBaseFragment;
import com.torbedor.iReader.ui.fragment.MessageListFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import message.center.BreakPayDialog;
import message.center.MessageHtmlFormatter;
import message.center.MessageViewHelper;

import org.json.JSONObject;

/**
 * The mode is not stored here: isGroupMode asks the view whether it supports a footer, so the same
 * presenter serves both the group list and a single group's message list.
 */
public class MessagePresenter extends FragmentPresenter<MessageBaseFragment> {
    public static final String TAG = "MessageBasePresenter";
    public static final String KEY_IS_SELECTED = "is_selected";

    /**
     * 根据用户操作刷新
     */
    public static final String REFRESH_TYPE_BY_USER = "refresh_type_by_user";

    /**
     * 根据删除操作刷新
     */
    public static final String REFRESH_TYPE_BY_DELETE = "refresh_type_by_delete";
    /**
     * Request code used when a group row opens a nested MessageListFragment via
     * startFragmentForResult.
     */
    public static final int REQUEST_CODE_LIST = 1000;
    /**
     * Paging cursor passed to fetchGroupMessages by loadMore; taken from the response body in
     * group mode and reset to "" after a top-level refresh.
     */
    private String lastId;
    private String title;
    private String moduleType;
    private String groupType;
    /**
     * Guards reportShowEvent so the show event is sent once, until the view resets it through
     * setShowEventSent(false).
     */
    private boolean showEventSent;
    /**
     * Lets refreshOnShow skip reloading; set after the first refresh request is issued or after
     * setData.
     */
    private boolean hasLoaded;
    /**
     * Selection counter updated by one per setItemSelected call, set to the list size or 0 by
     * setAllSelected, and reset to 0 after a successful batch delete.
     */
    private int selectedCount;
    private int newMsgCount;
    /**
     * A single reused callback: each requestList overwrites its refreshType and deleteIds, so a
     * response is always read with the values of the most recent request.
     */
    private RefreshCallback refreshCallback = new RefreshCallback();
    private ResultBean<MsgBody> result;
    /**
     * Backing list for the view's rows; the positions the view passes to onItemClick, onItemTouch,
     * the selection methods and setItemRead refer to indexes in this list.
     */
    public List<MsgItemData> msgItems = new ArrayList<>();

    public MessagePresenter(MessageBaseFragment view) {
        super(view);
    }

    /**
     * With no arguments, title, moduleType and groupType stay null and are later sent as null
     * request parameters.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isViewAttached()) {
            Bundle args = getView().getArguments();
            if (args != null) {
                title = args.getString("title");
                moduleType = args.getString("moduleType");
                groupType = args.getString("groupType");
            }
        }
    }

    public String getGroupType() {
        return groupType;
    }

    private String getModuleType() {
        return moduleType;
    }

    /**
     * Key used for unread counts in PushManager2: the group type in group mode, otherwise the
     * module type.
     */
    public String getCurrentType() {
        return isGroupMode() ? getGroupType() : getModuleType();
    }

    private boolean isGroupMode() {
        return getView().supportsFooter();
    }

    private int getTabType() {
        return getView().getMessageType();
    }

    /**
     * The first call always loads; later calls reload only when PushManager2 reports unread
     * messages for the current type. hasLoaded becomes true once the request is sent, not when it
     * succeeds.
     */
    public void refreshOnShow() {
        if (!isViewAttached()) {
            return;
        }
        if (hasLoaded && PushManager2.getInstance().getUnreadCount(getCurrentType()) == 0) {
            return;
        }
        getView().showLoading();
        refreshByUser();
        hasLoaded = true;
    }

    public void refreshByUser() {
        requestList(REFRESH_TYPE_BY_USER, "");
    }

    /**
     * Top-level mode fetches the module's groups; group mode fetches the group's first page with
     * an empty cursor. deleteIds is only used if the request fails and refreshType is
     * REFRESH_TYPE_BY_DELETE.
     */
    public void requestList(String refreshType, String deleteIds) {
        if (!isViewAttached()) {
            return;
        }
        clearUnreadCount();

        // Compared against a string resource, so it only matches when the title came from that
        // same resource in the current locale.
        if (!TextUtils.isEmpty(getTitle()) && getTitle().equals(APP.getString(R.string.tab_reminder))) {
            MessageViewHelper.initMessageData();
        }

        Map<String, String> map = new ArrayMap<>();
        map.put("type", "" + getTabType());
        BEvent.event("news_pulldown", map, false);

        MessageGroupRepository repo = new MessageGroupRepository();
        // Stored before the fetch so the shared callback can tell a user refresh from a refresh
        // after deletion.
        refreshCallback.setRefreshType(refreshType);
        refreshCallback.setDeleteIds(deleteIds);
        if (!isGroupMode()) {
            repo.fetchGroups(getModuleType(), refreshCallback);
        } else {
            repo.fetchGroupMessages(getModuleType(), getGroupType(), "", refreshCallback);
        }
    }

    /**
     * Requests the next page after lastId and appends it through loadCallback; with an empty
     * lastId it fetches from the start.
     */
    public void loadMore() {
        clearUnreadCount();

        Map<String, String> map = new HashMap<>();
        map.put("type", "" + getTabType());
        BEvent.event("news_refresh", map, false);

        MessageGroupRepository repo = new MessageGroupRepository();
        repo.fetchGroupMessages(getModuleType(), getGroupType(), lastId, loadCallback);
    }

    /**
     * Appends a page: stores the response, advances lastId, formats the new items' HTML and adds
     * them after the existing rows. It also zeroes the unread count for the current type.
     */
    private ResponseCallback<ResultBean<MsgBody>> loadCallback = new ResponseCallback<ResultBean<MsgBody>>() {
        @Override
        public void onSuccess(final ResultBean<MsgBody> result) {
            IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isViewAttached()) {
                        return;
                    }
                    //更新群内新消息数量
                    PushManager2.getInstance().setUnreadCount(0, getCurrentType());

                    MessagePresenter.this.result = result;
                    // Expects result.body to be present; a null message list still updates lastId
                    // and notifies the view.
                    List<MsgItemData> list = MessagePresenter.this.result.body.getMsgList();
                    MessagePresenter.this.lastId = MessagePresenter.this.result.body.getLastId();
                    if (list != null) {
                        MessageHtmlFormatter.formatMessageHtml(list);
                        msgItems.addAll(list);
                    }
                    getView().onLoadMoreSuccess(MessagePresenter.this.result);
                }
            });
        }

        @Override
        public void onFailure(final Exception exception) {
            IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isViewAttached()) {
                        return;
                    }
                    getView().onLoadMoreFailed(exception);
                }
            });
        }
    };

    /**
     * Positions at or past the end of msgItems are ignored. A group row opens that group in a
     * nested list; a personal message is marked read on the server if needed and then its URL is
     * opened.
     */
    public void onItemClick(View v, final int position) {
        clearUnreadCount();
        if (position >= msgItems.size()) {
            return;
        }

        MsgItemData item = msgItems.get(position);
        final String msgId = item.getId();
        // is_read=1已读 is_read=0未读
        int isRead = item.getIsRead();
        final String url = item.getUrl();

        // Opening an item of type "off_more" records that the break-pay notification was shown.
        if ("off_more".equals(item.getType())) {
            BreakPayDialog.markNotificationShown();
        }

        reportItemClick(item);

        if ("msg_group".equals(item.getStyle())) {
            //群消息
            if (!isViewAttached()) {
                return;
            }
            // publishTime must parse as a long; if it does not, the exception is swallowed and the
            // group's read time is not updated, but navigation still happens.
            try {
                long ts = Long.parseLong(item.getPublishTime());
                PushManager2.getInstance().updateReadTime(ts, item.getType());
            } catch (Exception e) {
            }

            // These keys match what onCreate reads, and the item's type becomes the nested list's
            // groupType.
            Bundle bundle = new Bundle();
            bundle.putString("title", item.getTitle());
            bundle.putString("moduleType", getModuleType());
            bundle.putString("groupType", item.getType());
            MessageListFragment fragment = new MessageListFragment();
            fragment.setArguments(bundle);
            getView().getCoverFragmentManager().startFragmentForResult(fragment, REQUEST_CODE_LIST);

            // Group rows are marked read only in the view; no setRead request is sent for them.
            getView().setItemReadState(position, 1);
        } else {
            //个人消息
            if (isRead == 0) {
                // Only unread messages (isRead 0) trigger the setRead request; the row is updated
                // when the request succeeds.
                setItemRead(position, msgId, 1);
            }
            if (StringUtil.isEmpty(url)) {
                return;
            }

            // Tracking parameters are appended using the correct separator, e.g. "page" becomes
            // "page?pk=client_news&tab=2" and "page?a=1" becomes "page?a=1&pk=client_news&tab=2"
            // when the tab type is 2.
            String pageUrl = url;
            if (pageUrl.indexOf('?') >= 0) {
                pageUrl += "&pk=client_news&tab=" + getTabType();
            } else {
                pageUrl += "?pk=client_news&tab=" + getTabType();
            }

            // "&" is always right here because the step above has already started a query string.
            if ("subscribe".equals(item.getStyleName())) {
                // 订阅推送的点击 source=author_push
                pageUrl += "&source=author_push";
            }

            // The check is case-insensitive over the whole URL, so "LAUNCH=OUTSIDE" anywhere sends
            // the page to the external browser.
            if (pageUrl.toLowerCase().contains("launch=outside")) {
                //使用浏览器打开
                APP.openURLByBrowser(pageUrl);
            } else {
                //否则应用内打开
                PageRouter.startPage(getView().getActivity(), pageUrl, null);
            }
        }
    }

    /**
     * Builds the click-tracking record. Top-level mode reports the page as the message center with
     * the tab as block; group mode reports the group's title and type as the page.
     */
    private void reportItemClick(MsgItemData item) {
        if (item == null) {
            return;
        }
        EventMapData mapData = new EventMapData();
        if (!isGroupMode()) {
            mapData.page_type = "message";
            mapData.page_name = "\u6d88\u606f\u4e2d\u5fc3";
            mapData.cli_res_type = "news";
            // Group rows are identified by their type and title, message rows by id with an empty
            // name.
            if ("msg_group".equals(item.getStyle())) {
                //组
                mapData.cli_res_id = item.getType();
                mapData.cli_res_name = item.getTitle();
            } else {
                //消息
                mapData.cli_res_id = item.getId();
                mapData.cli_res_name = "";
            }
            mapData.block_type = "tab";
            mapData.block_name = isViewAttached() ? getView().getGroupType() : "";
            // The publish time goes into the extra map, with an empty string when it is missing,
            // so the "time" key is always present.
            ArrayMap<String, String> mapEx = new ArrayMap<>();
            // 添加时间
            if (!TextUtils.isEmpty(item.getPublishTime())) {
                mapEx.put("time", item.getPublishTime());
            } else {
                mapEx.put("time", "");
            }
            mapData.ext = mapEx;
        } else {
            mapData.page_type = "news";
            mapData.page_name = title;
            mapData.page_key = groupType;
            mapData.cli_res_type = "news";
            mapData.cli_res_id = item.getId();
            mapData.cli_res_name = "";
        }
        Util.clickEvent(mapData);
    }

    /**
     * Opens the row's context menu at the touch coordinates; out-of-range positions and a detached
     * view are ignored.
     */
    public void onItemTouch(View v, int position, int x, int y) {
        if (position < 0 || position >= msgItems.size()) {
            return;
        }
        if (!isViewAttached()) {
            return;
        }
        getView().showMenu(v, position, x, y);
    }

    /**
     * Failure is ignored, so the row stays unread in the view.
     */
    private void setItemRead(final int position, String msgId, final int readState) {
        MessageApi api = new MessageApi();
        Map<String, String> map = new HashMap<>();
        map.put("moduleType", getModuleType());
        map.put("groupType", getGroupType());
        map.put("msgIds", msgId);
        api.sendWithParams("/zybk/api/message/setRead", map, new ActionCallback<Object>() {
            @Override
            public void onActionSuccess(Object a) {
                // Checked once on the callback thread and again inside the posted runnable,
                // because the view can detach before the runnable runs.
                if (!isViewAttached()) {
                    return;
                }
                IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isViewAttached()) {
                            return;
                        }
                        getView().setItemReadState(position, readState);
                    }
                });
            }

            @Override
            public void onActionFailed(Object o) {

            }
        });
    }

    /**
     * Shows a progress dialog, then on success removes the row at position on the UI thread; on
     * failure the view is told which position failed.
     */
    public void deleteMessages(final int position, String msgId) {
        clearUnreadCount();
        APP.showProgressDialog(APP.getString(R.string.message_delete_process));
        MessageApi api = new MessageApi();
        Map<String, String> map = new HashMap<>();
        map.put("moduleType", getModuleType());
        map.put("groupType", getGroupType());
        map.put("msgIds", msgId);
        api.sendWithParams("/zybk/api/message/delete", map, new ActionCallback<Object>() {
            @Override
            public void onActionSuccess(Object a) {
                IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isViewAttached()) {
                            return;
                        }
                        getView().removeItem(position);
                    }
                });
            }

            @Override
            public void onActionFailed(Object o) {
                if (!isViewAttached()) {
                    return;
                }
                getView().onDeleteFailed(position);
            }
        });
    }

    /**
     * Only zeroes the count when this fragment is nested in a parent fragment, so the outer
     * message-center counter drops for the current type.
     */
    private void clearUnreadCount() {
        if (!isViewAttached()) {
            return;
        }
        if (getView().getParentFragment() != null) {
            //减少外层消息条目计数
            PushManager2.getInstance().setUnreadCount(0, getCurrentType());
        }
    }

    /**
     * Sends a delete-all request with no parameters. On success the current type and the raw
     * response go to the view; on failure this method hides the dialog and shows a toast itself.
     */
    public void clearAllMessages() {
        clearUnreadCount();
        APP.showProgressDialog(APP.getString(R.string.message_clear_process));
        Map<String, String> map = new HashMap<>();
        map.put("type", "" + getTabType());
        BEvent.event("newsEmpty", map, false);
        new MessageApi().sendWithParams("?ca=ClientApi_Message.DelAll",
                null, new ActionCallback<Object>() {
                    @Override
                    public void onActionSuccess(final Object a) {
                        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!isViewAttached()) {
                                    return;
                                }
                                getView().onDeleteSuccess(getCurrentType(), a);
                            }
                        });
                    }

                    @Override
                    public void onActionFailed(Object o) {
                        APP.hideProgressDialog();
                        APP.showToast(APP.getString(R.string.message_clear_fail));
                    }
                });
    }

    /**
     * Loads an already-fetched body without a request. data and its message list must be non-null
     * because addAll is called on the list. Setting hasLoaded means refreshOnShow will then reload
     * only when there are unread messages.
     */
    public void setData(MsgBody data) {
        result = new ResultBean<>();
        result.body = data;
        msgItems.clear();
        msgItems.addAll(data.getMsgList());
        lastId = data.getLastId();
        hasLoaded = true;
    }

    public void setHasLoaded(boolean hasLoaded) {
        this.hasLoaded = hasLoaded;
    }

    public void setShowEventSent(boolean showEventSent) {
        this.showEventSent = showEventSent;
    }

    public boolean isShowEventSent() {
        return showEventSent;
    }

    public ResultBean<MsgBody> getResult() {
        return result;
    }

    /**
     * Drops local rows whose id is in the comma-separated list, e.g. "5,9" removes every row with
     * id 5 and then every row with id 9. Scanning backwards keeps indexes that have not been
     * visited yet valid after a removal.
     */
    private void removeItemsByIds(String ids) {
        if (TextUtils.isEmpty(ids)) {
            return;
        }
        String[] idsArray = ids.split(",");
        // Needed because ",".split(",") yields an empty array even though the input is not empty.
        if (idsArray.length < 1) {
            return;
        }
        for (String id : idsArray) {
            for (int i = msgItems.size() - 1; i >= 0; i--) {
                if (id.equals(String.valueOf(msgItems.get(i).getId()))) {
                    msgItems.remove(i);
                }
            }
        }
    }

    /**
     * Collects selected ids as "3,7," and trims the last comma to "3,7". Nothing is sent when no
     * item is selected.
     */
    public void deleteSelected() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < msgItems.size(); i++) {
            MsgItemData item = msgItems.get(i);
            if (item.isSelected()) {
                builder.append(item.getId());
                builder.append(",");
            }
        }
        if (TextUtils.isEmpty(builder.toString())) {
            return;
        }
        final String ids = builder.substring(0, builder.length() - 1);
        clearUnreadCount();
        Map<String, String> map = new HashMap<>();
        map.put("msgIds", ids);
        new MessageApi().sendWithParams("?ca=ClientApi_Message.DelBatch",
                map, new ActionCallback<Object>() {
                    @Override
                    public void onActionSuccess(final Object o) {
                        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!isViewAttached()) {
                                    return;
                                }
                                // The success object is cast to ResultBean, and only code 0 counts
                                // as deleted; any other code is reported as a failed batch delete.
                                if (((ResultBean) o).code == 0) {
                                    setSelectedCount(0);
                                    getView().deleteGroup(ids);
                                } else {
                                    getView().onBatchDeleteFailed();
                                }
                            }
                        });
                    }

                    @Override
                    public void onActionFailed(Object o) {
                        if (!isViewAttached()) {
                            return;
                        }
                        getView().onBatchDeleteFailed();
                    }
                });
    }

    /**
     * Walks only the leading run of items whose style name is "msg_group", updating each group's
     * read time, and stops at the first item that is not a group. Unparseable times are skipped
     * silently.
     */
    public void clearGroupNotifications() {
        if (this.msgItems != null && isViewAttached()) {
            for (int i = 0; i < this.msgItems.size(); ++i) {
                MsgItemData item = this.msgItems.get(i);
                if (!"msg_group".equals(item.getStyleName())) {
                    break;
                }
                try {
                    long ts = Long.valueOf(item.getPublishTime());
                    PushManager2.getInstance().updateReadTime(ts, item.getType());
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Sends setReadAll for the current module and group. On success only code 0 marks every row
     * read; other codes and transport failures both go to onMarkReadFailed.
     */
    public void markAllRead() {
        clearUnreadCount();
        MessageApi api = new MessageApi();
        Map<String, String> map = new HashMap<>();
        map.put("moduleType", getModuleType());
        map.put("groupType", getGroupType());
        api.sendWithParams("/zybk/api/message/setReadAll", map, new ActionCallback<Object>() {
            @Override
            public void onActionSuccess(final Object a) {
                IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isViewAttached()) {
                            return;
                        }
                        if (((ResultBean) a).code == 0) {
                            getView().markAllAsRead();
                        } else {
                            getView().onMarkReadFailed();
                        }
                    }
                });
            }

            @Override
            public void onActionFailed(Object o) {
                IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isViewAttached()) {
                            return;
                        }
                        getView().onMarkReadFailed();
                    }
                });
            }
        });
    }

    /**
     * Expects the response as a JSON string. With code 0, body.key.num becomes the new-message
     * count, e.g. {"code":0,"body":{"k":{"num":3}}} with key "k" gives 3. A missing body or key
     * throws and is caught, so the count falls back to 0.
     */
    public void checkNewMessages(final String key) {
        new MessageApi().send("/zybk/api/message/hasNew",
                new ActionCallback() {
                    @Override
                    public void onActionFailed(Object o) {
                        // The failure object is cast to String and only triggers resetting the
                        // count to 0.
                        handleFailure((String) o);
                    }

                    @Override
                    public void onActionSuccess(Object o) {
                        handleResponse((String) o);
                    }

                    public void handleResponse(final String response) {
                        //消息获取有新消息的请求回调
                        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!isViewAttached()) {
                                    return;
                                }
                                try {
                                    JSONObject decoded = new JSONObject(response);
                                    int code = decoded.optInt("code", -1);
                                    if (code == 0) {
                                        JSONObject body = decoded.optJSONObject("body");
                                        JSONObject ctx = body.optJSONObject(key);
                                        MessagePresenter.this.setNewMsgCount(ctx.optInt("num", 0));
                                        // A successful count calls onPresenterDataChanged, while
                                        // every zero-reset path calls onAdapterDataChanged
                                        // instead.
                                        getView().onPresenterDataChanged();
                                    } else {
                                        MessagePresenter.this.setNewMsgCount(0);
                                        getView().onAdapterDataChanged();
                                    }
                                } catch (Exception e) {
                                    LOG.E("log", e.getMessage());
                                    //json异常, 隐藏新消息条目
                                    MessagePresenter.this.setNewMsgCount(0);
                                    getView().onAdapterDataChanged();
                                }
                            }
                        });
                    }

                    public void handleFailure(final String msg) {
                        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!isViewAttached()) {
                                    return;
                                }
                                MessagePresenter.this.setNewMsgCount(0);
                                getView().onAdapterDataChanged();
                            }
                        });
                    }
                });
    }

    /**
     * 设置新消息数量
     */
    public void setNewMsgCount(int count) {
        // Negative counts are clamped, so -2 is stored as 0.
        newMsgCount = count < 0 ? 0 : count;
    }

    /**
     * 获取新消息总数
     */
    public int getNewMsgCount() {
        return newMsgCount;
    }

    /**
     * Handles the first-page response of requestList, in either mode, by replacing msgItems.
     */
    private class RefreshCallback implements ResponseCallback<ResultBean<MsgBody>> {

        /**
         * Defaults to a user refresh until requestList sets a type.
         */
        String refreshType = REFRESH_TYPE_BY_USER;
        String deleteIds;


        public String getRefreshType() {
            return refreshType;
        }

        public void setRefreshType(String refreshType) {
            this.refreshType = refreshType;
        }

        public void setDeleteIds(String deleteIds) {
            this.deleteIds = deleteIds;
        }


        @Override
        public void onSuccess(final ResultBean<MsgBody> result) {
            IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isViewAttached()) {
                        return;
                    }
                    MessagePresenter.this.result = result;
                    // A refresh replaces the list: old rows, including earlier load-more pages and
                    // the division marker, are cleared first.
                    msgItems.clear();

                    List<MsgItemData> list = MessagePresenter.this.result.body.getMsgList();
                    if (list != null) {
                        MessageHtmlFormatter.formatMessageHtml(list);
                        msgItems.addAll(list);
                        // In top-level mode a non-empty list gets one extra "division" item at the
                        // end, so msgItems holds one more entry than the response, e.g. 4 groups
                        // give 5 items. The view's loadMore is then requested.
                        if (!isGroupMode() && list.size() > 0) {
                            MsgItemData division = new MsgItemData();
                            division.setStyle("division");
                            msgItems.add(division);
                        }
                    }

                    // Group mode keeps the cursor for paging; top-level mode resets it so the
                    // following load starts from the beginning.
                    if (isGroupMode()) {
                        MessagePresenter.this.lastId = MessagePresenter.this.result.body.getLastId();
                        getView().onDataRefreshed(result, msgItems, refreshType, true);
                    } else {
                        MessagePresenter.this.lastId = "";
                        getView().onDataRefreshed(result, msgItems, refreshType, false);
                        getView().loadMore();
                    }
                    reportShowEvent();
                    getView().hideLoading();
                }
            });
        }

        /**
         * A user refresh reports the failure; a refresh after deletion drops the deleted ids
         * locally before reporting. Any other type only hides the loading state.
         */
        @Override
        public void onFailure(final Exception exception) {
            IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isViewAttached()) {
                        return;
                    }
                    if (REFRESH_TYPE_BY_USER.equals(refreshType)) {
                        getView().onRefreshFailed(exception);
                    } else if (REFRESH_TYPE_BY_DELETE.equals(refreshType)) {
                        removeItemsByIds(deleteIds);
                        getView().onCheckedDeleteFailed();
                    }
                    getView().hideLoading();
                }
            });
        }
    }

    public String getTitle() {
        return title;
    }

    public int getItemCount() {
        return msgItems.size();
    }

    /**
     * 0 before any response; otherwise the total reported by the last refresh, load-more page or
     * setData body.
     */
    public int getTotalCount() {
        if (result == null) {
            return 0;
        }
        return result.body.getTotalCount();
    }

    /**
     * Counts rows held by the view rather than msgItems, so it can differ after view-side
     * removals.
     */
    public int getVisibleCount() {
        if (isViewAttached()) {
            return getView().getDataCount();
        }
        return 0;
    }

    /**
     * 返回开头连续群消息中最后一条的位置, 没有则为0
     */
    public int getLeadingGroupCount() {
        // Example: style names [msg_group, msg_group, other] give 1, while [other, …] and a single
        // [msg_group] both give 0.
        int count = 0;
        if (this.msgItems != null) {
            for (int i = 0; i < this.msgItems.size(); ++i) {
                MsgItemData item = this.msgItems.get(i);
                if (!"msg_group".equals(item.getStyleName())) {
                    break;
                }
                count = i;
            }
        }
        return count;
    }

    public void selectAll() {
        setAllSelected(true);
    }

    public void deselectAll() {
        setAllSelected(false);
    }

    public void setSelectedCount(int selectedCount) {
        this.selectedCount = selectedCount;
    }

    public int getSelectedCount() {
        return selectedCount;
    }

    /**
     * The count becomes the full list size, which includes the division marker when it is present.
     */
    private void setAllSelected(boolean b) {
        for (int i = 0; i < msgItems.size(); i++) {
            MsgItemData item = msgItems.get(i);
            item.setSelected(b);
        }
        if (b) {
            setSelectedCount(msgItems.size());
        } else {
            setSelectedCount(0);
        }
    }

    /**
     * Sends at most one show event until showEventSent is reset. Group mode reports the group's
     * title and type; top-level mode reports the message-center page with the tab as block.
     */
    private void reportShowEvent() {
        if (showEventSent) {
            return;
        }

        EventMapData mapData = new EventMapData();
        if (isGroupMode()) {
            mapData.page_type = "news";
            mapData.page_name = title;
            mapData.page_key = groupType;
            mapData.cli_res_type = "show";
        } else {
            mapData.page_type = "message";
            mapData.page_name = "\u6d88\u606f\u4e2d\u5fc3";
            mapData.cli_res_type = "show";
            mapData.block_type = "tab";
            mapData.block_name = isViewAttached() ? getView().getGroupType() : "";
        }

        Util.showEvent(mapData);
        showEventSent = true;
    }

    /**
     * Flips one row's selection through setItemSelected so the counter is updated too; invalid
     * positions are ignored.
     */
    public void toggleItemSelected(int position) {
        if (msgItems == null) {
            return;
        }
        if (position >= msgItems.size() || position < 0) {
            return;
        }

        MsgItemData item = msgItems.get(position);
        boolean isSelected = item.isSelected();
        setItemSelected(position, !isSelected);
    }

    /**
     * The counter changes by one on each call, up for true and down for false; toggleItemSelected
     * passes the opposite of the row's current state.
     */
    public void setItemSelected(int position, boolean b) {
        if (msgItems == null) {
            return;
        }
        if (position >= msgItems.size() || position < 0) {
            return;
        }
        msgItems.get(position).setSelected(b);
        if (b) {
            setSelectedCount(getSelectedCount() + 1);
        } else {
            setSelectedCount(getSelectedCount() - 1);
        }
    }

    /**
     * Returns true only when the arguments request the hint, the stored "HasShowCloseTipHint" flag
     * is unset and PushManager2 reports community messages. Returning true also sets the flag, so
     * later calls return false.
     */
    public boolean checkAndMarkCloseTipHint() {
        if (isViewAttached() && getView().getArguments() != null) {
            boolean shouldShowHint = getView().getArguments().getBoolean("showCloseTipHint");
            boolean canShow = shouldShowHint
                    && !SPHelper.getInstance().getBoolean("HasShowCloseTipHint", false)
                    && PushManager2.getInstance().getNewCount("community") > 0L;
            if (canShow) {
                SPHelper.getInstance().setBoolean("HasShowCloseTipHint", true);
            }
            return canShow;
        }
        return false;
    }
}
