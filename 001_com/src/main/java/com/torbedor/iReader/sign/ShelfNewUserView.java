/*
 * Shows the new-user gift entry on the bookshelf: a countdown tag, a task description with
 * enlarged numbers, and a progress button whose state, text and click depend on the task.
 * refresh() reads ShelfTaskData from the ShelfTaskManager singleton, picks the first item of one
 * section as currentTask, and binds the button by category and taskType. It then rebuilds the tag
 * and restarts a one-minute loop that only redraws the tag. Task runnables in this package reach
 * the private helpers through the static accessors at the end. The click actions they bind, like
 * the view's own, go through setClickAction's quick-click guard.
 */
package com.torbedor.iReader.sign;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;

import shelftask.ShelfTaskData;
import shelftask.ShelfTaskData.GiftPeriod;
import shelftask.ShelfTaskData.TaskSection;
import shelftask.ShelfTaskData.TaskSection.TaskItem;
import shelftask.ShelfTaskData.TaskSection.TaskItem.TaskAction;
import shelftask.ShelfTaskData.TaskSection.TaskItem.TaskInfo;
import shelftask.ShelfTaskManager;
import shelftask.SpanStyle;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import util.StringUtil;

/**
 * 新用户礼包入口
 */
@SuppressWarnings({"FieldCanBeLocal", "unused"})
public class ShelfNewUserView extends FrameLayout {

    /*-----------------------------------
     *----------TAG 内容设置---------
     *-----------------------------------*/
    public static long dayMillis = TimeUnit.DAYS.toMillis(1L);
    // Unit sizes used to split the countdown into days, hours and minutes; minuteMillis also sets
    // the tag refresh interval.
    public static long hourMillis = TimeUnit.HOURS.toMillis(1L);
    public static long minuteMillis = TimeUnit.MINUTES.toMillis(1L);

    /*-----------------------------------
     *----------TAG 属性---------
     *-----------------------------------*/

    @NonNull
    public TextView tagView;
    @NonNull
    public TextView descView;
    // Non-null only when the inflating context is itself an Activity; login, openUrl and
    // runAfterLogin do nothing while it is null.
    @Nullable
    public Activity activity;
    @NonNull
    public NewUserReadTimeProgressBar progressButton;

    // Each read goes through getTaskData() rather than a cached copy, so refreshes and handler
    // ticks see the manager's latest data.
    public ShelfTaskManager taskManager = ShelfTaskManager.getInstance();

    // The handler holds this view only weakly, so pending refresh messages do not keep a detached
    // view alive.
    public Handler handler = new RefreshHandler(this);

    // Item chosen by the last refreshTask, or null when none was found; updateTagText uses its
    // remaining count once the gift period has ended.
    @Nullable
    public TaskItem currentTask;

    // Both builders are reused and cleared before each rebuild instead of being reallocated.
    public SpannableStringBuilder tagBuilder;
    public SpannableStringBuilder descBuilder;

    /**
     * 时间格式化
     */
    public DecimalFormat timeFormat;

    // Holds the section day values that reportExposure has sent, so each section is reported at
    // most once for the life of this view.
    @NonNull
    public HashSet<Integer> exposedTaskIds = new HashSet<>();

    @NonNull
    public TextView buttonDescView;
    @NonNull
    public View buttonShadowView;

    // Matches a run of digits that does not start with zero, so "05" yields "5". setDescText
    // enlarges each match.
    public Pattern numberPattern;

    public ShelfNewUserView(@NonNull Context context) {
        this(context, null);
    }

    public ShelfNewUserView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShelfNewUserView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Inflates the layout into this FrameLayout itself, so every findViewById below depends on
        // this running first.
        View.inflate(getContext(), R.layout.shelf_new_user, this);
        tagView = findViewById(R.id.tvTag);
        descView = findViewById(R.id.tvDesc);
        progressButton = findViewById(R.id.progressButton);
        progressButton.setBackground(Util.getItemBackground());
        buttonDescView = findViewById(R.id.buttonDescText);
        buttonShadowView = findViewById(R.id.buttonShadow);
        // A context that merely wraps an Activity fails this check and leaves activity null.
        if (getContext() instanceof Activity) {
            activity = (Activity) getContext();
        }
        tagBuilder = new SpannableStringBuilder();
        timeFormat = new DecimalFormat("00");
        descBuilder = new SpannableStringBuilder();
        numberPattern = Pattern.compile("([1-9]\\d*)");
    }

    // Does nothing when the manager has no data yet, leaving the current display and any running
    // refresh loop as they are.
    public void refresh() {
        ShelfTaskData data = taskManager.getTaskData();
        if (data == null) {
            return;
        }
        refreshTask(data);
        // Must follow refreshTask, because the fallback text after the gift period depends on the
        // currentTask chosen there.
        updateTagText();
        scheduleRefresh();
    }

    /**
     * 如果上个任务已完成，查找下个任务，查找下个任务的逻辑如下：
     * <ul>
     *     <li>1.查找上个任务的索引{@link ShelfTaskManager#findLastSection(ShelfTaskData)}</li>
     *     <li>2.上个任务的索引是否存在，存在且已完成则+1，否则从任务列表中查找距离当天的阅读时间的任务</li>
     * </ul>
     */
    private void refreshTask(ShelfTaskData data) {
        // Cleared first so every early return below leaves no stale task for updateTagText.
        currentTask = null;
        List<TaskSection> sectionList = data.sections;
//      任务为空，不刷新任务
        if (sectionList == null || sectionList.isEmpty()) {
            return;
        }
        // The last section is located with indexOf, so it must be an element of data.sections; if
        // not, the index is -1 and selection falls back to findTaskIndex.
        TaskSection section = ShelfTaskManager.findLastSection(data);
        int currentIndex = -1;
//      有上一个任务时取其索引
        if (section != null) {
            currentIndex = data.sections.indexOf(section);
        }
        int newIndex = currentIndex;
        if (currentIndex != -1) {
            // Advances only when the last section's first item is finished, completed and no
            // longer claimable. Example: with 3 sections and the last section at index 2 done,
            // min(3, 2) keeps index 2, so the final task stays on screen.
            if (isFirstTaskReady(section)) {
//              保证结尾更新为最后一个任务
                newIndex = Math.min(currentIndex + 1, data.sections.size() - 1);
            }
        } else {
            // No last section: take the first section whose day has been reached.
            newIndex = findTaskIndex(data);
        }
        // A -1 index binds nothing, so the description and button keep whatever the previous
        // binding left.
        if (newIndex > -1) {
            TaskSection sec = data.sections.get(newIndex);
            if (sec.items != null && !sec.items.isEmpty()) {
                // Only the first item of each section is ever shown or bound.
                TaskItem task = sec.items.get(0);
                currentTask = task;
                if (task.info != null) {
                    setDescText(task.info.title);
                    reportExposure(task.info, sec.day);
                }
                // firstTask is true only when the index did not move. That happens when the last
                // section is still in progress, or when the clamp kept the final section. A
                // section reached by advancing or by findTaskIndex gets the disabled "not yet"
                // button.
                bindTask(currentIndex == newIndex, sec, task);
            }
        }
    }

    /**
     * 查找第一个满足时间的任务
     */
    private int findTaskIndex(ShelfTaskData data) {
        // A negative currentDay means the day is unknown, so no section is chosen. Example:
        // section days [1, 2, 3] with currentDay 2 give index 1; with currentDay 5 nothing matches
        // and -1 is returned.
        if (data.sections != null && data.currentDay > -1) {
            for (int i = 0; i < data.sections.size(); i++) {
                TaskSection task = data.sections.get(i);
                if (task.day >= data.currentDay) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * 绑定任务
     */
    private void bindTask(boolean firstTask, @NonNull TaskSection section, @NonNull TaskItem task) {
        // Without both info and action there is nothing to show or claim, so the button is hidden
        // rather than left with old state.
        if (task.info == null || task.action == null) {
            progressButton.setVisibility(GONE);
            buttonDescView.setVisibility(GONE);
            return;
        }
        // Hidden by default on every bind; only setupBrowseTask turns it back on.
        buttonDescView.setVisibility(GONE);
//      当前任务按类型绑定，否则显示未到领取时间
        if (firstTask) {
            if ("vip".equals(task.info.category)) {
                bindVipTask(section, task.info, task.action);
            } else if ("graduation".equals(task.info.category)) {
                bindGraduationTask(section, task.info, task.action);
            } else if ("welfare".equals(task.info.category)) {
                bindWelfareTask(section, task.info, task.action);
            } else if ("task".equals(task.info.category)) {
                if ("read".equals(task.info.taskType)) {
                    bindReadTask(section, task.info, task.action);
                } else if ("login".equals(task.info.taskType)) {
                    bindLoginTask(section, task.info, task.action);
                } else if ("editUserInfo".equals(task.info.taskType)) {
                    bindEditUserInfoTask(section, task.info, task.action);
                } else if ("browseDetails".equals(task.info.taskType) || "addBookshelf".equals(task.info.taskType) || "browse".equals(task.info.taskType)) {
                    setupBrowseTask(section, task.info, task.action);
                } else {
                    bindUnsupportedTask(section, task.info, task.action);
                }
            } else {
                bindUnsupportedTask(section, task.info, task.action);
            }
        } else {
            // The button stays visible but disabled, and a click only toasts that the reward is
            // not yet available.
            progressButton.setButtonState(NewUserReadTimeProgressBar.ButtonState.DISABLE);
            progressButton.setButtonText(task.action.buttonText);
            setClickAction(new Runnable() {
                @Override
                public void run() {
                    APP.showToast("未到领取时间");
                }
            });
            buttonDescView.setVisibility(GONE);
        }

        // The shadow follows whatever state the chosen binder left. The VIP "opened" case is still
        // ENABLE and keeps its shadow.
        if (progressButton.getButtonState() == NewUserReadTimeProgressBar.ButtonState.ENABLE) {
            buttonShadowView.setVisibility(VISIBLE);
        } else {
            buttonShadowView.setVisibility(GONE);
        }
    }

    // A claimable action still gets the normal claim click. Only a non-claimable, unfinished task
    // falls through to the "unsupported" toast.
    private void bindUnsupportedTask(@NonNull TaskSection section, @NonNull TaskInfo info, @NonNull TaskAction action) {
        bindTaskButton(section, info, action, new Runnable() {
            @Override
            public void run() {
                progressButton.setButtonState(NewUserReadTimeProgressBar.ButtonState.ENABLE);
                progressButton.setButtonText(action.buttonText);
                setClickAction(new Runnable() {
                    @Override
                    public void run() {
                        APP.showToast("不支持的任务");
                    }
                });
            }
        });
    }

    // Shared binder with three outcomes. A claimable action gets an enabled button that claims the
    // reward. A finished task gets a disabled button with its action text and no new click action.
    // Any other case runs defaultRun, if given, to set the type-specific state.
    private void bindTaskButton(@NonNull final TaskSection section, final @NonNull TaskInfo info, final @NonNull TaskAction action, @Nullable Runnable defaultRun) {
        if (action.canReceive) {
            progressButton.setButtonState(NewUserReadTimeProgressBar.ButtonState.ENABLE);
            progressButton.setButtonText(action.buttonText);
            setClickAction(new Runnable() {
                @Override
                public void run() {
                    // Combo rewards are claimed without login; other rewards send a logged-out
                    // user to login instead of claiming. The click is reported in both cases.
                    if ("combo".equals(action.rewardType) || PluginRely.isLoginSuccess()) {
                        taskManager.receiveReward(section, info, action);
                    } else {
                        login();
                    }
//                  上报
                    reportClick(info);
                }
            });
        } else {
            // finished is checked before defaultRun, so a finished task never shows the
            // type-specific state.
            if (info.finished) {
                progressButton.setButtonState(NewUserReadTimeProgressBar.ButtonState.DISABLE);
                progressButton.setButtonText(action.buttonText);
            } else if (defaultRun != null) {
                defaultRun.run();
            }
        }
    }

    private void bindReadTask(@NonNull final TaskSection section, final @NonNull TaskInfo info, final @NonNull TaskAction action) {
        bindTaskButton(section, info, action, new Runnable() {
            @Override
            public void run() {
                progressButton.setButtonState(NewUserReadTimeProgressBar.ButtonState.PROGRESS);
                // When target is 0 or less, progress and maxProgress keep whatever values an
                // earlier binding set.
                if (info.target > 0) {
                    progressButton.progress = info.progress;
                    progressButton.maxProgress = info.target;
                }
                // Example: target 30, progress 10 gives "再读20分钟可领", read 20 more minutes; with
                // progress 0 the text is "读30分钟可领", read 30 minutes.
                if (info.progress == 0) {
                    progressButton.setButtonText("读" + info.target + "分钟可领");
                } else {
                    progressButton.setButtonText("再读" + (info.target - info.progress) + "分钟可领");
                }
                setClickAction(new Runnable() {
                    @Override
                    public void run() {
                        // progress is read from info when the click happens; once reading has
                        // started the click does nothing.
                        if (info.progress == 0) {
                            APP.showToast("开始免费阅读吧");
                        }
                    }
                });
            }
        });
    }

    // Ignores canReceive. The button is always enabled, and only vipStatus 0 gets a click action
    // that opens the VIP page.
    private void bindVipTask(@NonNull TaskSection section, @NonNull TaskInfo task, @NonNull TaskAction action) {
        progressButton.setButtonState(NewUserReadTimeProgressBar.ButtonState.ENABLE);
        if (task.vipStatus == 0) {
            progressButton.setButtonText("去开通");
            setClickAction(new VipTaskRunnable(this, task));
        } else {
            progressButton.setButtonText("已开通");
            // Removing the listener leaves no click action for a user who already has VIP.
            progressButton.setOnClickListener(null);
        }
    }

    // Always enabled with the action's text, whatever the claim state; the runnable opens the task
    // URL after login.
    private void bindGraduationTask(@NonNull TaskSection section, @NonNull TaskInfo task, @NonNull TaskAction action) {
        progressButton.setButtonState(NewUserReadTimeProgressBar.ButtonState.ENABLE);
        progressButton.setButtonText(action.buttonText);
        setClickAction(new GraduationTaskRunnable(this, task, action));
    }

    // The text depends on canReceive only at bind time. WelfareClaimRunnable checks canReceive
    // again after login to choose between claiming and opening the welfare page.
    private void bindWelfareTask(@NonNull TaskSection section, @NonNull TaskInfo task, @NonNull TaskAction action) {
        progressButton.setButtonState(NewUserReadTimeProgressBar.ButtonState.ENABLE);
        if (action.canReceive) {
            progressButton.setButtonText("立即领取");
        } else {
            progressButton.setButtonText("去使用");
        }
        setClickAction(new WelfareTaskRunnable(this, action, section, task));
    }

    // LoginTaskRunnable runs only when the reward is not claimable and the task is unfinished.
    private void bindLoginTask(@NonNull TaskSection section, @NonNull TaskInfo info, @NonNull TaskAction action) {
        bindTaskButton(section, info, action, new LoginTaskRunnable(this, action, info));
    }

    private void bindEditUserInfoTask(@NonNull TaskSection section, @NonNull TaskInfo info, @NonNull TaskAction action) {
        bindTaskButton(section, info, action, new EditUserInfoRunnable(this, action, info));
    }

    private void setupBrowseTask(@NonNull TaskSection section, @NonNull TaskInfo info, @NonNull TaskAction action) {
        // A progress line such as "2/5" is shown only for detail browsing and add-to-shelf tasks
        // with a positive target; a plain browse task never shows it.
        if (info.target > 0 && !"browse".equals(info.taskType)) {
            buttonDescView.setVisibility(VISIBLE);
            buttonDescView.setText(getContext().getString(R.string.new_user_gift_task_desc_progress, info.progress, info.target));
        } else {
            buttonDescView.setVisibility(GONE);
        }
        bindTaskButton(section, info, action, new BrowseTaskRunnable(this, action, info));
    }

    private void setDescText(@Nullable String text) {
        descBuilder.clear();
        if (!StringUtil.isEmpty(text)) {
            descBuilder.append(text);
            Matcher matcher = numberPattern.matcher(text);
            // The search start moves past each match, so repeated numbers map to successive
            // positions. Example: in "Read 10, get 10" the first "10" spans 5 to 7, and the next
            // search from 7 finds the second at 13.
            int indexOf = 0;
            while (matcher.find()) {
                String group = matcher.group(1);
                if (group != null) {
                    int start = text.indexOf(group, indexOf);
                    indexOf = start + group.length();
                    if (start > -1) {
                        // The second argument makes 24 a dip value, not pixels.
                        descBuilder.setSpan(new AbsoluteSizeSpan(24, true), start, indexOf, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
        }
        // Null or empty text leaves the builder empty, which hides the view.
        if (descBuilder.length() == 0) {
            descView.setVisibility(GONE);
        } else {
            descView.setVisibility(VISIBLE);
            descView.setText(descBuilder);
        }
    }


    // Replaces any earlier listener. Util.inQuickClick drops rapid repeat taps before the action
    // runs.
    private void setClickAction(@NonNull final Runnable task) {
        progressButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Util.inQuickClick()) {
                    return;
                }
                task.run();
            }
        });
    }

    // Runs from refresh and from each handler tick, so it re-reads the manager's data every time.
    private void updateTagText() {
        if (taskManager.getTaskData() == null || taskManager.getTaskData().giftPeriod == null) {
            tagView.setVisibility(GONE);
            return;
        }

        GiftPeriod gift = taskManager.getTaskData().giftPeriod;

        tagBuilder.clear();
//      时间未到
        long targetMillis = gift.endTime * 1000L;

        if (targetMillis > Util.getServerTimeOrPhoneTime()) {
            tagBuilder.append("新人限免还剩");
            // The clock is read a second time here, so diff may be a few milliseconds smaller than
            // the check above implied.
            long diff = targetMillis - Util.getServerTimeOrPhoneTime();
            // Example: a diff of 1 day 3 h 25 min 40 s gives day 1, hour 3 and minute 25, shown as
            // "01天03时25分". Seconds are dropped.
            long day = diff / dayMillis;
            diff -= day * dayMillis;
            long hour = diff / hourMillis;
            diff -= hour * hourMillis;
            long minute = diff / minuteMillis;

            String dayString = timeFormat.format(day);
            tagBuilder.append(dayString);
            // The day string's own length is used because "00" only pads: 100 or more days give
            // three digits, while hours and minutes always fit in two.
            tagBuilder.setSpan(createTimeSpan(), tagBuilder.length() - dayString.length(), tagBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tagBuilder.append("天");
            tagBuilder.append(timeFormat.format(hour));
            tagBuilder.setSpan(createTimeSpan(), tagBuilder.length() - 2, tagBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tagBuilder.append("时");
            tagBuilder.append(timeFormat.format(minute));
            tagBuilder.setSpan(createTimeSpan(), tagBuilder.length() - 2, tagBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tagBuilder.append("分");
        } else if (currentTask != null && currentTask.action != null && currentTask.action.canReceive && currentTask.action.remainCount > -1) {
//          时间已到，显示剩余卡数
            tagBuilder.append(getContext().getString(R.string.new_user_gift_remain_card, currentTask.action.remainCount));
        }

        // Empty means the period is over and there is no claimable current task with a remaining
        // count of 0 or more.
        if (tagBuilder.length() == 0) {
            tagView.setVisibility(GONE);
        } else {
            tagView.setVisibility(VISIBLE);
            tagView.setText(tagBuilder);
        }
    }

    /**
     * 设置前景色样式
     */
    private SpanStyle createTimeSpan() {
        // A new span per call is needed, since setting one span object on a second range would
        // move it rather than add another.
        SpanStyle spanStyle = new SpanStyle();
        spanStyle.textColor = getResources().getColor(R.color.item_h2_text_color);
        spanStyle.backgroundColor = Color.parseColor("#FDFDFD");
        spanStyle.typeface = Util.getNumberTypeFace();
        return spanStyle;
    }

    /**
     * 跳转登录
     */
    private void login() {
        if (activity != null) {
            PluginRely.login(activity);
        }
    }

    // Skips a missing Activity or empty URL; otherwise extra parameters are appended to the URL
    // before it opens.
    private void openUrl(@Nullable String url) {
        if (activity != null && !StringUtil.isEmpty(url)) {
            PluginRely.startActivityOrFragment(activity, PluginRely.appendURLParam(url), null);
        }
    }

    /**
     * 判断第一个（新人）任务是否准备完成，这时可以开始加载下一个任务
     */
    private boolean isFirstTaskReady(@NonNull TaskSection section) {
        // All of finished, completed and not canReceive are required, so an unclaimed reward keeps
        // the section on screen.
        if (section.items == null || section.items.isEmpty()) {
            return false;
        }
        TaskItem task = section.items.get(0);
        return task.info != null && task.action != null && task.info.finished && task.action.completed && !task.action.canReceive;
    }

    private void runAfterLogin(Runnable runnable) {
        if (activity != null) {
            PluginRely.doAfterLogin(activity, runnable);
        }
    }

    private void scheduleRefresh() {
        // The message is obtained before removeMessages, so only older queued messages are cleared
        // and just one refresh loop runs. The new message is sent with no delay, so the first tick
        // also redraws the tag.
        Message message = handler.obtainMessage(REFRESH_WHAT);
        handler.removeMessages(REFRESH_WHAT);
        handler.sendMessage(message);
    }

    private void cancelRefresh() {
        handler.removeMessages(REFRESH_WHAT);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the loop on detach. Only another refresh() call starts it again.
        cancelRefresh();
    }

    public static final int REFRESH_WHAT = 1;

    public static class RefreshHandler extends Handler {

        public final WeakReference<ShelfNewUserView> viewRef;

        public RefreshHandler(ShelfNewUserView view) {
            viewRef = new WeakReference<>(view);
        }

        @SuppressWarnings("all")
        @Override
        public void handleMessage(Message msg) {
            ShelfNewUserView view = viewRef.get();
            if (view == null) {
                return;
            }
            // When the gift period has ended, no new message is sent and the loop stops.
            if (msg.what == REFRESH_WHAT && view.isNewUserActive()) {
                view.updateTagText();
                // Each tick schedules exactly one follow-up, one minute later.
                sendMessageDelayed(obtainMessage(REFRESH_WHAT), getRefreshInterval());
            }
        }
    }

    public static long getRefreshInterval() {
        return minuteMillis;
    }

    // Same test as the countdown branch of updateTagText, so the loop runs only while the
    // countdown is shown.
    private boolean isNewUserActive() {
        return taskManager.getTaskData() != null
                && taskManager.getTaskData().giftPeriod != null
                && taskManager.getTaskData().giftPeriod.endTime * 1000L > Util.getServerTimeOrPhoneTime();
    }

    public void reportExposure(@Nullable TaskInfo taskInfo, int sectionId) {
        // The section is marked only after showEvent returns, so a thrown exception lets a later
        // refresh report it again.
        if (taskInfo != null && !exposedTaskIds.contains(sectionId)) {
            try {
                EventMapData eventMapData = new EventMapData();
                eventMapData.page_type = "bookshelf";
                eventMapData.page_name = "书架页";
                eventMapData.cli_res_type = "expose";
                eventMapData.block_type = "new_task";
                eventMapData.block_id = StringUtil.emptyIfNull(taskInfo.id);
                eventMapData.block_name = StringUtil.emptyIfNull(taskInfo.title);
                Util.showEvent(eventMapData, true);
                exposedTaskIds.add(sectionId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Sent on every call with no de-duplication, unlike exposure.
    public void reportClick(@Nullable TaskInfo task) {
        if (task == null) {
            return;
        }
        try {
            EventMapData eventMapData = new EventMapData();
            eventMapData.page_type = "bookshelf";
            eventMapData.page_name = "书架页";
            eventMapData.cli_res_type = "draw";
            eventMapData.cli_res_id = StringUtil.emptyIfNull(task.id);
            eventMapData.cli_res_name = StringUtil.emptyIfNull(task.title);
            eventMapData.ext = new HashMap<>();
            eventMapData.ext.put("activity", "new_task");
            Util.clickEvent(eventMapData, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * 供任务点击回调类使用的访问方法
     */
    public static NewUserReadTimeProgressBar getProgressBar(ShelfNewUserView view) {
        return view.progressButton;
    }

    // WelfareClaimRunnable uses this to claim welfare rewards through the same manager the view
    // reads.
    public static ShelfTaskManager getTaskManager(ShelfNewUserView view) {
        return view.taskManager;
    }

    public static void loginFor(ShelfNewUserView view) {
        view.login();
    }

    // Lets runnables rebind the button's click while keeping the quick-click guard.
    public static void bindClickAction(ShelfNewUserView view, Runnable runnable) {
        view.setClickAction(runnable);
    }

    public static void openUrlFor(ShelfNewUserView view, String url) {
        view.openUrl(url);
    }

    public static Activity getActivity(ShelfNewUserView view) {
        return view.activity;
    }

    // Forwards to PluginRely.doAfterLogin; nothing runs when the view has no Activity.
    public static void doAfterLogin(ShelfNewUserView view, Runnable runnable) {
        view.runAfterLogin(runnable);
    }

}
