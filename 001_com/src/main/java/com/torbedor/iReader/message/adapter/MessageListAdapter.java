/*
 * Shows a mixed message list in a RecyclerView, where each item's style name picks a view type and
 * each view type gets its own holder class. getItemViewType looks the style up in a map built once
 * per adapter, and onCreateViewHolder turns the type into a holder. Binding passes the item and
 * its position to that holder, either in full or with change payloads. The context and presenter
 * given to the constructor are handed to every holder it creates.
 */
package com.torbedor.iReader.message.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.torbedor.iReader.message.data.BaseHolderBean;
import com.torbedor.iReader.ui.presenter.BasePresenter;

import message.holder.DividerHolder;
import message.holder.MsgAuthorHolder;
import message.holder.MsgBannerHolder;
import message.holder.MsgCircleHolder;
import message.holder.MsgCommunityHolder;
import message.holder.MsgGroupHolder;
import message.holder.MsgItemHolder;
import message.holder.MsgNotificationHolder;
import message.holder.MsgReadHolder;
import message.holder.MsgSubscribeHolder;

import java.util.HashMap;
import java.util.List;

public class MessageListAdapter<E extends BaseHolderBean> extends RecyclerView.Adapter {

    /**
     * Style names as returned by getStyleName on an item; the first three are public, and the rest
     * are used only inside this adapter.
     */
    public static final String STYLE_MSG_GROUP = "msg_group"; // 消息合集
    public static final String STYLE_DIVISION = "division"; // 分割线
    public static final String STYLE_SUBSCRIBE = "subscribe"; // 订阅
    private static final String STYLE_ACTIVITY = "activity"; // 运营活动（banner）
    private static final String STYLE_BOOK = "book"; // 书籍
    private static final String STYLE_CIRCLE = "circle"; // 圈子
    private static final String STYLE_AUTHOR = "author"; // 作者
    private static final String STYLE_NOTIFICATION = "notification"; // 系统消息（默认）
    private static final String STYLE_INTERACTION = "interaction"; // 互动消息
    private static final String STYLE_GENERAL = "general"; // 通用消息

    /**
     * Distinct view type ids, one per style; only their inequality matters here.
     */
    private static final int VIEW_TYPE_MSG_GROUP = 1000;
    private static final int VIEW_TYPE_DIVISION = 1001;
    private static final int VIEW_TYPE_SUBSCRIBE = 1002;
    private static final int VIEW_TYPE_ACTIVITY = 1003;
    private static final int VIEW_TYPE_BOOK = 1004;
    private static final int VIEW_TYPE_CIRCLE = 1005;
    private static final int VIEW_TYPE_AUTHOR = 1006;
    private static final int VIEW_TYPE_NOTIFICATION = 1007;
    private static final int VIEW_TYPE_INTERACTION = 1008;
    private static final int VIEW_TYPE_GENERAL = 1009;

    private Context context;
    private List<E> items;
    private BasePresenter presenter;
    private HashMap<String, Integer> styleMap;

    public MessageListAdapter(Context context, BasePresenter presenter, List<E> basePresents) {
        this.context = context;
        // The list is kept by reference, so outside changes show up after a notify call.
        this.items = basePresents;
        this.presenter = presenter;
        styleMap = buildStyleMap();
    }

    public MsgItemHolder newViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
        case VIEW_TYPE_MSG_GROUP:
            return new MsgGroupHolder(context, presenter);
        case VIEW_TYPE_DIVISION:
            return new DividerHolder(context, presenter);
        case VIEW_TYPE_SUBSCRIBE:
            return new MsgSubscribeHolder(context, presenter);
        case VIEW_TYPE_ACTIVITY:
            return new MsgBannerHolder(context, presenter);
        case VIEW_TYPE_BOOK:
            return new MsgReadHolder(context, presenter);
        case VIEW_TYPE_CIRCLE:
            return new MsgCircleHolder(context, presenter);
        case VIEW_TYPE_AUTHOR:
            return new MsgAuthorHolder(context, presenter);
        case VIEW_TYPE_NOTIFICATION:
            return new MsgNotificationHolder(context, presenter);
        case VIEW_TYPE_INTERACTION:
        // Interaction and general styles share one holder type.
        case VIEW_TYPE_GENERAL:
            return new MsgCommunityHolder(context, presenter);
        default:
            // Unknown styles arrive here as -1 from getItemViewType and are shown as system
            // notifications. For example, "general" maps to 1009 and a community holder, while a
            // style missing from styleMap falls to this default.
            return new MsgNotificationHolder(context, presenter);
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return newViewHolder(parent, viewType);
    }

    @Override
    public int getItemViewType(int position) {
        // The item list must be non-null here, which holds whenever getItemCount is above zero.
        if (styleMap.containsKey(items.get(position).getStyleName())) {
            return styleMap.get(items.get(position).getStyleName());
        } else {
            return -1;
        }
    }

    public void bindViewHolder(MsgItemHolder holder, int position) {

        // newViewHolder never returns null, but this check covers direct callers.
        if (holder != null) {
            holder.bind(items.get(position), position);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder from newViewHolder is a MsgItemHolder, so this cast holds for holders this
        // adapter created.
        bindViewHolder((MsgItemHolder) holder, position);
    }

    public void bindViewHolderWithPayloads(MsgItemHolder holder, int position, List<Object> payloads) {
        // No payloads means a full rebind; otherwise the holder applies only the partial change.
        if (payloads == null || payloads.isEmpty()) {
            bindViewHolder(holder, position);
        } else {
            holder.bindPayloads(items.get(position), position, payloads);
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
        bindViewHolderWithPayloads((MsgItemHolder) holder, position, payloads);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return (items == null) ? 0 : items.size();
    }

    public boolean isEmpty() {
        return getItemCount() == 0;
    }


    /**
     * Built once in the constructor; each style name maps to exactly one view type.
     */
    private HashMap<String, Integer> buildStyleMap() {

        HashMap<String, Integer> styleMap = new HashMap<>();

        styleMap.put(STYLE_MSG_GROUP, VIEW_TYPE_MSG_GROUP);
        styleMap.put(STYLE_DIVISION, VIEW_TYPE_DIVISION);
        styleMap.put(STYLE_SUBSCRIBE, VIEW_TYPE_SUBSCRIBE);
        styleMap.put(STYLE_ACTIVITY, VIEW_TYPE_ACTIVITY);
        styleMap.put(STYLE_BOOK, VIEW_TYPE_BOOK);
        styleMap.put(STYLE_CIRCLE, VIEW_TYPE_CIRCLE);
        styleMap.put(STYLE_AUTHOR, VIEW_TYPE_AUTHOR);
        styleMap.put(STYLE_NOTIFICATION, VIEW_TYPE_NOTIFICATION);
        styleMap.put(STYLE_INTERACTION, VIEW_TYPE_INTERACTION);
        styleMap.put(STYLE_GENERAL, VIEW_TYPE_GENERAL);

        return styleMap;
    }
}
