/*
 * Shows reading-reward tasks in a dialog as a horizontal list, lets the user claim rewards that
 * are ready, and reports clicks and exposure to StatManager. The list lives in taskList. bindState
 * turns it into summary fields and header texts, refreshView pushes it to the adapter and scrolls,
 * and each ReadTaskViewHolder draws one task's progress segment, reward and status. showWindow or
 * postShowWindow must store the activity before show() inflates the layout, because initViews has
 * to find the views before bindState writes into them. Click handlers and the dialog's dismiss
 * listener all report through statCallback, which adds the current title to each report.
 */
package com.torbedor.iReader.ui.window;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;

import d6.StatItem;
import d6.StatManager;

import d9.WindowBase2;

import com.torbedor.iReader.app.APP;

import ie.TaskRequester;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import je.ReadTaskInfo;

import jh.j1_2;

import org.json.JSONException;
import org.json.JSONObject;

import zh.l_2;

/**
 * Window shown through WindowBase2; most fields below are rebuilt by resetState and bindState on
 * every refresh and are only valid after show() has inflated the views.
 */
public class WindowReadTask extends WindowBase2<BaseFragment> {

    /**
     * 最后一个已完成或已领取任务的位置
     */
    public int lastReadyIndex = -1;
    public ReadTaskAdapter readTaskAdapter;
    public TaskRequester taskRequester;
    public ZYDialog dialog;
    public TextView titleView;
    public TextView subTitleView;
    public TextView subTitle1View;
    public TextView subTitle2View;
    public RecyclerView recyclerView;
    public TextView moreButton;
    public TextView btnContinue;
    public ImageView closeView;
    /**
     * Held by reference and replaced by setListBeans; the adapter keeps its own copy, so changes
     * here reach the screen only through refreshView.
     */
    public List<ReadTaskInfo.ReadTaskItem> taskList;

    public String bookId;

    /**
     * Weak, so a destroyed activity can be collected; show() returns without doing anything once
     * the reference is cleared.
     */
    public WeakReference<Activity> activityRef;
    public OnDismissListener dismissListener;
    public onReceiveListener receiveListener;
    public onMoreListener moreListener;
    /**
     * Set only by postShowWindow; the click handlers read it to choose postDismiss over dismiss.
     */
    public boolean shown;
    /**
     * Set by the button handlers before they close the window, so the dialog's dismiss listener
     * can tell a button close from a back press or an outside touch.
     */
    public boolean closedByUser;
    public boolean hasVip;//记录全部领取里面是否包括会员
    public boolean hasCoupon;//记录全部领取里面是否包括代金券
    public int vipDays;//累加全部领取中的会员总天数
    public int couponTotal;//累加全部领取中的代金券总金额
    public boolean hasActive;//记录是否有已完成或已领取的任务
    public int firstReadyIndex = -1;//第一个可领取的任务的位置（用于自动滚动）
    /**
     * Every task whose status is neither 1 nor 2 overwrites this, so after bindState it holds the
     * highest such index, not the lowest.
     */
    public int firstLockedIndex = -1;//最后一个未满足条件的任务的位置（用于自动滚动）
    public boolean allDone = true;//任务是否全部已领取
    /**
     * Assigned in bindState, so it stays null until the views have been bound once; every click
     * and expose report passes it along.
     */
    public l_2<? super JSONObject, j1_2> statCallback;
    /**
     * joinReportedIds reads this set; being a HashSet, it keeps no insertion order and holds each
     * id once.
     */
    public HashSet<String> reportedIds = new HashSet<>();

    /**
     * Converted from dp to pixels once, when the window is built; bindView reuses them for the
     * status label padding.
     */
    public int smallPadding = Util.dipToPixel2(2);
    public int largePadding = Util.dipToPixel2(10);

    /**
     * Stores the data only; no view exists until show() runs initViews.
     */
    public WindowReadTask(BaseFragment fragment, String bookId, List<ReadTaskInfo.ReadTaskItem> list) {
        super(fragment);
        this.taskList = list;
        this.bookId = bookId;
    }

    /**
     * Joins the ids with commas, e.g. {"a","b"} gives "a,b" (in HashSet order) and an empty set
     * gives an empty string.
     */
    private String joinReportedIds() {
        Iterator<String> it = reportedIds.iterator();
        StringBuilder sb = new StringBuilder();
        while (it.hasNext()) {
            if (sb.length() == 0)//第一个不加逗号
                sb.append(it.next());
            else sb.append("," + it.next());
        }
        return sb.toString();
    }

  /*
  当任务列表变化的时候需要重新计算的状态
   */

    private void resetState() {
        allDone = true;
        hasActive = false;
        hasCoupon = false;
        hasVip = false;
        couponTotal = 0;
        vipDays = 0;
        lastReadyIndex = -1;
        firstReadyIndex = -1;
        firstLockedIndex = -1;
    }

    /**
     * set subTitle,couponTotal and vipDays
     * 每次更新任务列表的时候调用
     */
    private void bindState() {
        resetState();
        for (int i = 0; i < taskList.size(); i++) {
            ReadTaskInfo.ReadTaskItem bean = taskList.get(i);
            //  任务的标题部分内容
            if (bean.status != 2) allDone = false;
            if (bean.status == 1 || bean.status == 2) {//2 已领取 1 已完成
                hasActive = true;
                lastReadyIndex = i;//最后一个已完成或已领取的index
                // Only the first status-1 task is kept; status-2 tasks move lastReadyIndex but
                // never this.
                if (bean.status == 1 && firstReadyIndex < 0) firstReadyIndex = i;
            } else {//最后一个未满足条件的index，用于自动滚动
                firstLockedIndex = i;
            }
            //统计代金券总数，会员总天数
            //计算下面标题的部分内容
            if (bean.reward != null) {
                // Totals count every task, claimed or not, so the "最高可领" subtitle shows the whole
                // day's maximum.
                if (bean.reward.type == 9047) {//代金券
                    // couponCount is a string, so it is parsed here; a non-numeric value throws
                    // NumberFormatException and stops the bind.
                    couponTotal = couponTotal + Integer.parseInt(bean.reward.couponCount);
                    hasCoupon = true;
                } else if (bean.reward.type == 742) {//会员
                    vipDays = vipDays + bean.reward.days;
                    hasVip = true;
                }

            }
        }
        // INVISIBLE keeps subTitle2View's space in the layout, while GONE removes it, so the
        // header height depends on which branch runs.
        if (allDone) {
            titleView.setText("今日奖励已经领完");
            if (Util.isLocalBookByBookId(bookId)) {//本地书
                subTitle1View.setVisibility(View.VISIBLE);
                subTitle2View.setVisibility(View.GONE);
            } else {
                subTitle1View.setVisibility(View.GONE);
                subTitle2View.setVisibility(View.INVISIBLE);//不可见但占位
            }
        } else {
            if (Util.isLocalBookByBookId(bookId)) {//本地书
                titleView.setText("阅读本地书，领奖励");
                subTitle1View.setVisibility(View.VISIBLE);
            } else {
                titleView.setText("阅读领奖励");
                subTitle1View.setVisibility(View.GONE);
            }
            subTitle2View.setVisibility(View.VISIBLE);
        }
        // If neither total is above zero, or neither flag is set, subTitleView keeps whatever text
        // it already had from the layout or an earlier refresh.
        if (!allDone) {//未全部领取
            if (couponTotal > 0 && vipDays > 0) {
                subTitleView.setText("最高可领" + couponTotal + "代金券+" + vipDays + "天会员");
            } else if (couponTotal > 0) {
                subTitleView.setText("最高可领" + couponTotal + "代金券");
            } else if (vipDays > 0) {
                subTitleView.setText("最高可领" + vipDays + "天会员");
            }
        } else {//全部领取
            if (hasCoupon) {//有代金券
                subTitleView.setText("代金券可直接购买书籍，不花钱看好书");
            } else if (hasVip) {//只有会员
                subTitleView.setText("代金券可直接购买书籍，不花钱看好书");
            }
        }

        // Reads the title when a report is sent, not when the callback is built, so reports carry
        // the latest title; a JSONException is printed and the report goes on without the field.
        statCallback = (stat) -> {
            try {
                stat.put("window_name", titleView.getText().toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        };
    }

    /**
     * Call only after initViews. Scrolling prefers the first claimable task. Otherwise it goes to
     * the last locked task only when that task comes right after the last ready one: [2,2,0]
     * scrolls to 2, but [2,0,0] gives lastReadyIndex 0 and firstLockedIndex 2, so it does not
     * scroll.
     */
    public void refreshView() {
        bindState();
        readTaskAdapter.setListBeans(taskList);
        // setListBeans on the adapter only copies the data, so this notify is what redraws the
        // rows.
        recyclerView.getAdapter().notifyDataSetChanged();
        if (firstReadyIndex >= 0) {//优先滚动到可领取的
            recyclerView.smoothScrollToPosition(firstReadyIndex);
        } else if (lastReadyIndex >= 0 && lastReadyIndex + 1 == firstLockedIndex) {//如果没有可领取的，有未激活，滚动到未激活的
            recyclerView.smoothScrollToPosition(firstLockedIndex);
        }
    }

    /**
     * Looks up every view first and calls refreshView last, because bindState writes into
     * titleView and the subtitle views.
     */
    private void initViews(final View contentView) {
        Drawable drawable = PluginRely.getDrawable(R.drawable.icon_local_book_read_task_warning);
        // Bounds must be set by hand, because setCompoundDrawables draws nothing for a drawable
        // with empty bounds; the same 11dp drawable is shared by both subtitles.
        drawable.setBounds(0, 0, Util.dipToPixel2(11), Util.dipToPixel2(11));
        titleView = (TextView) contentView.findViewById(R.id.tv_title);
        subTitleView = (TextView) contentView.findViewById(R.id.tv_sub_title);
        subTitle1View = (TextView) contentView.findViewById(R.id.tv_sub_title1);
        subTitle1View.setCompoundDrawables(drawable, null, null, null);
        subTitle1View.setCompoundDrawablePadding(Util.dipToPixel2(3));
        subTitle2View = (TextView) contentView.findViewById(R.id.tv_sub_title2);
        subTitle2View.setCompoundDrawablePadding(Util.dipToPixel2(3));
        subTitle2View.setCompoundDrawables(drawable, null, null, null);
        recyclerView = (RecyclerView) contentView.findViewById(R.id.rv_read_task);
        // A custom manager so that smoothScrollToPosition lines the target up with the list's left
        // edge instead of scrolling the least distance.
        final LinearLayoutManager linearLayoutManager = new TopLayoutManager(contentView.getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        readTaskAdapter = new ReadTaskAdapter(contentView.getContext());
        recyclerView.setAdapter(readTaskAdapter);
        moreButton = (TextView) contentView.findViewById(R.id.btn_more);
        if (Util.isLocalBookByBookId(bookId)) {//本地书
            moreButton.setText("去书城读书");
        }
        btnContinue = (TextView) contentView.findViewById(R.id.btn_continue);
        closeView = (ImageView) contentView.findViewById(R.id.iv_read_task_close);
        moreButton.setOnClickListener(moreClickListener);
        btnContinue.setOnClickListener(continueClickListener);
        // The close icon shares the continue handler, which tells the two apart by comparing the
        // clicked view with btnContinue.
        closeView.setOnClickListener(continueClickListener);
        refreshView();
    }

    /**
     * Reports the click every time, but closes the window only when a moreListener is set; with no
     * listener the window stays open.
     */
    public View.OnClickListener moreClickListener = v -> {
        ArrayList<StatItem> stats = new ArrayList<>();
        // Local books are reported under the fixed label "去书城" instead of the button text set in
        // initViews.
        stats.add(new StatItem(Util.isLocalBookByBookId(bookId) ? "去书城" : moreButton.getText().toString(), "", "", "button"));
        StatManager.Companion.reportClick("", bookId, stats, statCallback);
        if (moreListener != null) {
            moreListener.onMore();
            // Closes through the base class's postDismiss when the window was opened with
            // postShowWindow, and directly otherwise.
            if (shown) postDismiss();
            else dismiss();
        }
    };

    public View.OnClickListener continueClickListener = v -> {
        // Set before the window closes so the dismiss listener in show() does not report a second
        // "关闭" click.
        closedByUser = true;
        if (v == btnContinue) {
            ArrayList<StatItem> stats = new ArrayList<>();
            stats.add(new StatItem(btnContinue.getText().toString(), "", "", "button"));
            StatManager.Companion.reportClick("", bookId, stats, statCallback);
        } else {//closeButton
            ArrayList<StatItem> stats = new ArrayList<>();
            stats.add(new StatItem("关闭", "", "", "button"));
            StatManager.Companion.reportClick("", bookId, stats, statCallback);
        }
        if (shown) postDismiss();
        else dismiss();
    };

    public class TopLayoutManager extends LinearLayoutManager {

        public TopLayoutManager(Context context) {
            super(context);
        }

        public TopLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }

        public TopLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
        }

        /**
         * Replaces the default scroller so every programmatic smooth scroll aligns the target with
         * the start edge.
         */
        @Override
        public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
            RecyclerView.SmoothScroller smoothScroller = new TopSmoothScroller(recyclerView.getContext());
            smoothScroller.setTargetPosition(position);
            startSmoothScroll(smoothScroller);
        }

        public class TopSmoothScroller extends LinearSmoothScroller {
            public TopSmoothScroller(Context context) {
                super(context);
            }

            @Override
            public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
                return (boxStart - viewStart);
            }
        }
    }

    public interface OnDismissListener {
        void onDismiss();
    }

    /**
     * Keeps its own list copy; positions given to the holder index into this copy, not into
     * taskList.
     */
    public class ReadTaskAdapter extends RecyclerView.Adapter<ReadTaskViewHolder> {

        public List<ReadTaskInfo.ReadTaskItem> beans = new ArrayList<>();
        public Context context;

        public ReadTaskAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return beans.size();
        }

        /**
         * Copies without notifying; refreshView calls notifyDataSetChanged right after.
         */
        public void setListBeans(List<ReadTaskInfo.ReadTaskItem> beans) {
            this.beans.clear();
            this.beans.addAll(beans);
        }

        @Override
        public void onBindViewHolder(ReadTaskViewHolder holder, final int position) {
            // Passes the whole list because bindView needs its size to decide the last segment's
            // fill.
            holder.bindView(position, beans);
        }

        @Override
        public ReadTaskViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(this.context).inflate(R.layout.item_read_task, parent, false);
            return new ReadTaskViewHolder(view);
        }
    }

    public class ReadTaskViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout progressLayout;
        public TextView giftView;
        public ImageView progressIcon;
        public ProgressBar giftProgress;
        public TextView statusView;

        public ReadTaskViewHolder(View itemView) {
            super(itemView);
            progressLayout = (LinearLayout) itemView.findViewById(R.id.ll_read_task_progress);
            giftView = (TextView) itemView.findViewById(R.id.tv_read_task_gift);
            progressIcon = (ImageView) itemView.findViewById(R.id.iv_read_task_progress);
            giftProgress = (ProgressBar) itemView.findViewById(R.id.pb_gift);
            statusView = (TextView) itemView.findViewById(R.id.tv_status);
        }

        /**
         * Every branch sets progress, status style and margins again, because holders are recycled
         * and would otherwise keep the previous task's look.
         */
        public void bindView(final int position, final List<ReadTaskInfo.ReadTaskItem> listBean) {
            final ReadTaskInfo.ReadTaskItem taskBean = listBean.get(position);
            // A null item leaves the holder exactly as its previous binding left it.
            if (taskBean == null) return;


            // Fill per segment: if lastReadyIndex is 0, position 0 gets 44. Otherwise, with
            // lastReadyIndex 3 of 10, positions 0–2 get 100, position 3 gets 50 and positions 4
            // and up get 0. If lastReadyIndex is the final index, every segment gets 100.
            if (position <= getLastReadyIndex()) {
                progressIcon.setSelected(true);
                giftView.setSelected(true);
                if (getLastReadyIndex() == 0) {
                    this.giftProgress.setProgress(44);
                } else if (position < getLastReadyIndex()) {
                    this.giftProgress.setProgress(100);
                } else if (getLastReadyIndex() == listBean.size() - 1) {
                    this.giftProgress.setProgress(100);
                } else {
                    this.giftProgress.setProgress(50);
                }
            } else {
                giftView.setSelected(false);
                progressIcon.setSelected(false);
                this.giftProgress.setProgress(0);
            }

            // When reward is null, giftView keeps its old text; an unknown reward type sets empty
            // text.
            String rewardText = "";
            if (taskBean.reward != null) {
                if (taskBean.reward.type == 9047) {//代金券
                    rewardText = "<b><tt>" + taskBean.reward.couponCount + "</tt></b><br>代金券";
                } else if (taskBean.reward.type == 742) {//会员
                    rewardText = "<b><tt>" + taskBean.reward.days + "</tt></b>天<br>会员";
                }
                giftView.setText(Html.fromHtml(rewardText));
            }

            //设置任务状态
            if (taskBean.status == 0) {//0 已锁定
                statusView.setText(taskBean.minutes + "分钟可领");
                statusView.setBackground(null);
                statusView.setPadding(0, getSmallPadding(), 0, getSmallPadding());
                statusView.setTextColor(Color.parseColor("#A6222222"));
            } else if (taskBean.status == 2) {
                statusView.setText("已领取");
                statusView.setBackground(null);
                statusView.setPadding(0, getSmallPadding(), 0, getSmallPadding());
                statusView.setTextColor(Color.parseColor("#59222222"));
            } else {//已满足条件
                statusView.setText("可领取");
                statusView.setPadding(getLargePadding(), getSmallPadding(), getLargePadding(), getSmallPadding());
                statusView.setBackgroundResource(R.drawable.bg_read_task_gift_complete);
                statusView.setTextColor(Color.parseColor("#ffffff"));
            }

            //第一个和第十个使用单独的进度条样式
            if (position == 0) {//第一个位置左margin 8
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) giftProgress.getLayoutParams();
                layoutParams.leftMargin = Util.dipToPixel2(8);
                layoutParams.rightMargin = 0;
                giftProgress.setLayoutParams(layoutParams);
                giftProgress.setProgressDrawable(giftProgress.getResources().getDrawable(R.drawable.bg_read_task_left_progress));
            } else if (position == 9) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) giftProgress.getLayoutParams();
                layoutParams.rightMargin = Util.dipToPixel2(8);
                layoutParams.leftMargin = 0;
                giftProgress.setLayoutParams(layoutParams);
                giftProgress.setProgressDrawable(giftProgress.getResources().getDrawable(R.drawable.bg_read_task_right_progress));
            } else {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) giftProgress.getLayoutParams();
                layoutParams.leftMargin = 0;
                layoutParams.rightMargin = 0;
                giftProgress.setLayoutParams(layoutParams);
                giftProgress.setProgressDrawable(giftProgress.getResources().getDrawable(R.drawable.bg_read_task_progress));
            }

            // Acts only when the task's status is 1 at click time. Nothing here changes
            // taskBean.status, so new state reaches the screen only when the owner calls
            // setListBeans again.
            View.OnClickListener rewardListener = v -> {
                if (taskBean.status == 1) {//可领取
                    //领取
                    if (taskRequester == null) taskRequester = new TaskRequester();
                    taskRequester.receiveReward(taskBean.id + "", new TaskRequester.TaskLoadCallback() {
                        @Override
                        public void onLoadSuccess() {
                            // The listener is called straight from the callback, while the toast
                            // is posted through runOnUiThread.
                            if (getReceiveListener() != null) getReceiveListener().onReceive(true);
                            PluginRely.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (taskBean.reward != null) {
                                        if (taskBean.reward.type == 9047) {//代金券
                                            APP.showToast(taskBean.reward.couponCount + "代金券已到帐");
                                        } else if (taskBean.reward.type == 742) {//会员
                                            APP.showToast(taskBean.reward.days + "天会员已到帐");
                                        }
                                    }
                                }
                            });
                        }

                        @Override
                        public void onLoadFail(String message) {
                            // An empty message shows no toast, but the listener is still told the
                            // claim failed.
                            if (!TextUtils.isEmpty(message)) {
                                PluginRely.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        APP.showToast(message);
                                    }
                                });
                            }
                            if (getReceiveListener() != null) getReceiveListener().onReceive(false);
                        }
                    });

                    // Reported as soon as the request is sent, before success or failure is known.
                    ArrayList<StatItem> stats = new ArrayList<>();
                    String content = "";
                    if (taskBean.reward != null) {
                        if (taskBean.reward.type == 9047) {//代金券
                            content = taskBean.reward.couponCount + "代金券";
                        } else if (taskBean.reward.type == 742) {//会员
                            content = taskBean.reward.days + "天会员";
                        }
                    }
                    stats.add(new StatItem(content, "", taskBean.id + "", "task"));
                    StatManager.Companion.reportClick("", bookId, stats, statCallback);
                }
            };
            giftView.setOnClickListener(rewardListener);
            statusView.setOnClickListener(rewardListener);
        }
    }


    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }

    @Override
    public int getPriority() {
        return 4;
    }

    @Override
    public boolean isShowing() {
        return dialog == null ? false : dialog.isShowing();
    }

    @Override
    public boolean canShow() {
        return !isShowing();
    }

    @Override
    public void postShow() {
        super.postShow();
    }

    @Override
    public void postDismiss() {
        super.postDismiss();
    }

    /**
     * 显示弹窗
     */
    @Override
    public void show() {
        Activity activity = activityRef.get();
        if (activity == null) return;
        View contentView = View.inflate(activity, R.layout.window_read_task, null);
        initViews(contentView);
        dialog = ZYDialog.newDialog(activity)
                .setTheme(R.style.DialogYesDimEnabled)
                .setRootView(contentView)
                .setSupportDiffScreen(true)
                .setCanceledOnTouchOutside(true)
                .setCancelable(true)
                .create();
        // Shows the dialog before closedByUser is reset; the dismiss listener is attached right
        // after.
        dialog.show();
        closedByUser = false;
        // The dialog is cancelable and closes on an outside touch, so those paths land here with
        // closedByUser false and are reported as a "关闭" click.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                //非用户点击按钮引起
                if (!closedByUser) {
                    ArrayList<StatItem> stats = new ArrayList<>();
                    stats.add(new StatItem("关闭", "", "", "button"));
                    StatManager.Companion.reportClick("", bookId, stats, statCallback);
                }
            }
        });
    }

    public void setOnDismissListener(OnDismissListener onDismissListener) {
        this.dismissListener = onDismissListener;
    }

    /**
     * While hidden the list is only stored; initViews binds it on the next show().
     */
    public void setListBeans(List<ReadTaskInfo.ReadTaskItem> list) {
        this.taskList = list;
        if (isShowing()) refreshView();
    }

    /**
     * report expose event
     */
    public void reportExposeEvent(String fromSource) {
        ArrayList<StatItem> stats = new ArrayList<>();
        int n = recyclerView.getAdapter().getItemCount();
        for (int i = 0; i < n; i++) {
            ReadTaskInfo.ReadTaskItem bean = taskList.get(i);
            String content = bean.status == 0 ? bean.minutes + "分钟可领" : (bean.status == 2 ? "已领取" : "可领取");
            stats.add(new StatItem(content, "", bean.id + "", "task"));
        }
        StatManager.Companion.reportExpose("", fromSource, stats, statCallback);
    }

    public void showWindow(Activity activity) {
        if (activity == null)
            return;
        activityRef = new WeakReference<>(activity);
        show();
    }

    /**
     * Unlike showWindow, this goes through the base class's postShow and marks the window as
     * shown, so later closes use postDismiss.
     */
    public void postShowWindow(Activity activity) {
        if (activity == null) return;
        activityRef = new WeakReference<>(activity);
        shown = true;
        postShow();
    }

    @Override
    public void dismiss() {
        if (dialog != null) dialog.dismiss();
        if (dismissListener != null) dismissListener.onDismiss();
        dialog = null;
    }

    private int getLastReadyIndex() {
        return lastReadyIndex;
    }

    private int getSmallPadding() {
        return smallPadding;
    }

    private int getLargePadding() {
        return largePadding;
    }

    private onReceiveListener getReceiveListener() {
        return receiveListener;
    }

    /**
     * Called with true after a successful claim and false after a failed one.
     */
    public interface onReceiveListener {
        void onReceive(boolean success);
    }

    public interface onMoreListener {
        void onMore();
    }

    public void setOnReceiveListener(onReceiveListener listener) {
        this.receiveListener = listener;
    }

    public void setOnMoreListener(onMoreListener listener) {
        this.moreListener = listener;
    }
}
