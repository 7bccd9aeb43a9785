/*
 * Single shared holder of per-chapter entity word lists for the book being read. getEntities
 * serves a chapter from memory, then from KnowledgeDao rows for three chapters. When a chapter is
 * missing or a row is older than a day, it starts a request for up to three chapters. Responses
 * are parsed, then posted to the application handler, which fills entityCache and pendingBeans and
 * calls the EntityListener with the current chapter's list. saveCachedBeans later writes
 * pendingBeans to the database. The bookId, chapterIndex and chapterCount fields set by
 * getEntities are read again by those later callbacks. The class also keeps the switch and dialog
 * flags in shared preferences, shows the tips and lead dialogs, and keeps one scaled snapshot
 * bitmap.
 */
package knowledge;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.BaseAccountLogin;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.knowledge.bean.KnowledgeDbBean;
import com.torbedor.iReader.knowledge.widget.dialog.KnowledgeLeadLayout;
import com.torbedor.iReader.knowledge.widget.dialog.KnowledgeTipsLayout;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.PluginRely.IPluginHttpCacheListener;
import com.torbedor.iReader.plugin.PluginRely.IPluginHttpListener;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;

import app.knowledge.KnowledgeDao;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KnowledgeManager {

    /**
     * Instance initializers run before this body, so the maps already exist when the preference
     * flags are read. The body runs once, on the first getInstance call.
     */
    private KnowledgeManager() {
        // 从SP读取相关数据
        loadSwitchState();
    }

    private Bitmap cachedBitmap;

    /**
     * 日期控制在一天内
     */
    private static final long ONE_DAY_MILLIS = 24 * 3600 * 1000;

    private String bookId;
    private EntityListener listener;
    /**
     * 总共的章节数
     */
    private int chapterCount;
    /**
     * 当前阅读的章节
     */
    private int chapterIndex;
    private boolean knowledgeEnabled;
    private static final int PREFETCH_COUNT = 2;

    /**
     * Returns null both for a chapter never seen and for one that buildChapterList marked as
     * requested but that has no data yet.
     */
    private List<String> getEntityListCache(int chapterIndex) {
        return entityCache.get(chapterIndex);
    }

    private void putEntityListCache(int chapterIndex, List<String> entities) {
        entityCache.put(chapterIndex, entities);
    }

    /**
     * 解析后即缓存
     *
     * @param bookId 书籍id
     * @param chapterCaching 章节下标
     * @param bean 待写入Db的数据
     */
    private void putKnowledgeDbBeanCache(String bookId, int chapterCaching, KnowledgeDbBean bean) {
        // The bean is keyed by chapter index alone, so a later bean for the same chapter replaces
        // the earlier one until saveCachedBeans runs.
        pendingBeans.put(chapterCaching, bean);
    }

    private void clearEntityCache() {
        if (entityCache != null) {
            entityCache.clear();
        }
    }

    private void cancelRequest() {
        if (httpRequest != null) {
            httpRequest.cancel();
        }
    }

    /**
     * 缓存即将阅读的2章
     *
     * @param chapterIndex 当前章节
     * @return 是否发起了请求
     */
    private boolean prefetchChapter(int chapterIndex) {
        // containsKey also counts null placeholders, so chapters already requested are not
        // requested again while a response is pending. Example with chapterCount 10: if chapter 4
        // is absent, "4,5,6" is fetched. If 4 is present but 5 is absent, "5,6,7" is fetched. At
        // the last chapter, 9, only the first check applies. A true result tells getEntities that
        // a request already started.
        if (!entityCache.containsKey(chapterIndex)) {
            fetchEntities(buildChapterList(chapterIndex));
            return true;
        }
        if (chapterIndex < chapterCount - 1 && !entityCache.containsKey(chapterIndex + 1)) {
            fetchEntities(buildChapterList(chapterIndex + 1));
            return true;
        }
        return false;
    }

    /**
     * Holder idiom: INSTANCE is created when the nested class is first initialized, on the first
     * getInstance call, and the JVM runs that initialization once.
     */
    private static class KnowledgeManagerHolder {
        public static KnowledgeManager INSTANCE = new KnowledgeManager();
    }

    public static KnowledgeManager getInstance() {
        return KnowledgeManagerHolder.INSTANCE;
    }

    /**
     * 缓存章节-实体列表
     */
    private ArrayMap<Integer, List<String>> entityCache = new ArrayMap<>();
    /**
     * 即将插入到Db的数据
     */
    private ArrayMap<Integer, KnowledgeDbBean> pendingBeans = new ArrayMap<>();

    /**
     * 实体服务，默认关闭
     */
    private boolean entityEnabled = false;
    /**
     * 上次显示，用户操作的状态，默认跟knowledgeEnabled为相同状态
     */
    private boolean switchForUser;

    public boolean isEntityEnabled() {
        return entityEnabled;
    }

    /**
     * When KEY_SWITCH_FOR_USER was never stored, switchForUser starts equal to the stored
     * knowledge switch.
     */
    public void loadSwitchState() {
        knowledgeEnabled = SPHelperTemp.getInstance().getBoolean(KnowledgeKeys.KEY_SWITCH, false);
        switchForUser = SPHelperTemp.getInstance().getBoolean(KnowledgeKeys.KEY_SWITCH_FOR_USER,
                knowledgeEnabled);
        leadDialogShown = SPHelperTemp.getInstance().getBoolean(KnowledgeKeys.KEY_IS_LEAD_DIALOG_SHOW,
                false);
    }

    /**
     * Drops the activity reference, empties both caches, recycles the snapshot, and then
     * broadcasts INTENT_FILTER_CLEAR_RECOVER_DATA to any registered receivers. bookId is left
     * unchanged.
     */
    public void clear() {
        if (activityRef != null) {
            activityRef.clear();
        }
        activityRef = null;

        if (entityCache != null) {
            entityCache.clear();
        }
        if (pendingBeans != null) {
            pendingBeans.clear();
        }
        clearCachedBitmap();
        // 发送清除数据的广播
        Intent intent = new Intent(KnowledgeKeys.INTENT_FILTER_CLEAR_RECOVER_DATA);
        APP.getAppContext().sendBroadcast(intent);
    }

    // ------------------------------------- network command -------------------------------------
    private PluginRely.HttpChannelContainer httpRequest;

    // ------------------------------------- entity fetch first begin -------------------------------------
    private static final String ENTITY_URL = PluginRely.URL_BASE_PHP
            + "/zybk/api/recommend/knowledge/entity?";
    private boolean leadDialogShown;
    private WeakReference<Activity> activityRef;

    /**
     * 构建缓存的章节列表
     *
     * @param chapterIndex 起始章节
     * @return 以逗号分隔的章节下标
     */
    private String buildChapterList(int chapterIndex) {
        // Marks up to three chapters from chapterIndex and returns them comma separated. With
        // chapterCount 10, start 3 gives "3,4,5". Start 8 marks and returns "8,9". Start 9
        // returns "9".
        StringBuffer stringBuffer = new StringBuffer();
        // 阅读页，最多缓存3章
        for (int i = 0; i < 3; i++) {
            int chartIndexIns = chapterIndex + i;
            // Marking each chapter with null before the request returns is what lets
            // prefetchChapter skip chapters already in flight.
            entityCache.put(chartIndexIns, null);
            stringBuffer.append(chartIndexIns).append(",");
            // The loop stops early only when an index equals chapterCount - 1 exactly. Otherwise
            // it always marks three chapters.
            if (chartIndexIns == chapterCount - 1) {
                // 最后一章
                break;
            }
        }
        // The loop runs at least once, so there is always a trailing comma to remove.
        if (stringBuffer.length() > 0) {
            stringBuffer.deleteCharAt(stringBuffer.length() - 1);
        }

        return stringBuffer.toString();
    }

    /**
     * Returns null for an empty bookId or a negative chapter, and also when nothing is cached yet
     * for the chapter. In that case the list arrives later through EntityListener. Each call
     * records the chapter and chapter count that the fetch and parse callbacks read later.
     */
    public List<String> getEntities(String bookId, int chapterIndex, int chapterCount) {
        if (TextUtils.isEmpty(bookId) || chapterIndex < 0) {
            return null;
        }

        // 书籍发生变化，清除当前缓存
        if (!TextUtils.equals(bookId, this.bookId)) {
            // Only entityCache is cleared on a book change. pendingBeans keeps beans from the
            // previous book until they are saved or cleared.
            clearEntityCache();

            this.bookId = bookId;
        }

        this.chapterIndex = chapterIndex;
        this.chapterCount = chapterCount;

        // 首先读缓存
        List<String> entities = getEntityListCache(chapterIndex);
        boolean needFetch = false;
        // Reads rows for chapterIndex, +1 and +2 without checking them against chapterCount. Only
        // non-empty lists are cached, so a chapter with an empty row stays absent and
        // prefetchChapter will request it. An expired row is still cached and returned now;
        // needFetch only schedules a refresh.
        if (entities == null) {
            // 缓存3章
            for (int i = 0; i < 3; i++) {
                // 读数据库
                KnowledgeDbBean dbBean = KnowledgeDao.getInstance().queryBean(bookId,
                        String.valueOf(chapterIndex + i));
                if (dbBean != null) {
                    // 解析
                    List<String> list = dbBean.getEntityList();
                    // 缓存
                    if (list != null && list.size() > 0) {
                        putEntityListCache(chapterIndex + i, list);
                    }
                    if (isExpired(dbBean)) {
                        needFetch = true;
                    }
                }
            }

            // 重新获取
            entities = getEntityListCache(chapterIndex);
        }

        // 缓存即将阅读的2章
        boolean flag = prefetchChapter(chapterIndex);

        // 数据过期，重新拉取
        if (!flag && needFetch) {
            // Refreshes three chapters from the current one. This rebuild also marks them as
            // requested, replacing the expired lists in entityCache with null until the response
            // arrives.
            fetchEntities(buildChapterList(chapterIndex));
        }

        return entities;
    }

    /**
     * 检测数据是否过期
     *
     * @param knowledgeEntity 数据库中的数据
     * @return 是否过期
     */
    private boolean isExpired(KnowledgeDbBean knowledgeEntity) {
        // 默认不过期
        boolean expired = false;
        if (knowledgeEntity != null && !TextUtils.isEmpty(knowledgeEntity.time)) {
            // time is written as System.currentTimeMillis() text when a response is parsed. A
            // non-numeric value makes Long.valueOf throw NumberFormatException, which is not
            // caught here. Example: stored 1,000 and now 86,401,000 gives a difference of exactly
            // 86,400,000, which counts as expired because the test is >=.
            long timeStamp = Long.valueOf(knowledgeEntity.time);
            // 时间差 >= 一天则过期
            expired = (System.currentTimeMillis() - timeStamp) >= ONE_DAY_MILLIS;
        }
        return expired;
    }

    private void fetchEntities(String chapterIndexStr) {
        if (TextUtils.isEmpty(bookId)) {
            return;
        }
        // The book id is captured when the request is built. The callbacks compare it with the
        // current bookId and drop the result if the reader moved to another book.
        final String requestBookId = bookId;
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("usr", Account.getInstance().getUserName());
        params.put("bookId", bookId);
        BaseAccountLogin.signParams(params);
        // chap is added after signParams runs, so that call sees only usr and bookId.
        params.put("chap", chapterIndexStr);
        IPluginHttpListener listener = new IPluginHttpListener() {
            @Override
            public <T> void onHttpEvent(int id, Object message, Object... parameters) {
                // Only event id 5 with a String message is parsed. Every other event, including
                // any failure event, is ignored and leaves the null placeholders in entityCache.
                switch (id) {
                    case 5:
                        if (message != null && message instanceof String) {
                            try {
                                JSONObject jsonRoot = new JSONObject((String) message);
                                if (jsonRoot != null && jsonRoot.optInt("code") == 0
                                        && TextUtils.equals(requestBookId, bookId)) {
                                    JSONObject jsonBody = jsonRoot.optJSONObject("body");
                                    parseEntities(jsonBody);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        IPluginHttpCacheListener cacheListener = new IPluginHttpCacheListener() {
            @Override
            public <T> boolean isCacheAvailable(String url, Object... cacheParams) {
                if (!TextUtils.isEmpty(url)) {
                    try {
                        JSONObject jsonRoot = new JSONObject(url);
                        if (jsonRoot != null && jsonRoot.optInt("code") == 0
                                && TextUtils.equals(requestBookId, bookId)) {
                            JSONObject jsonBody = jsonRoot.optJSONObject("body");
                            parseEntities(jsonBody);
                            return true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return false;
            }
        };
        // Each call replaces httpRequest, so cancelRequest reaches only the most recent request.
        httpRequest = PluginRely.getUrlString(true, ENTITY_URL + Util.getUrledParamStr(params, ""),
                listener, cacheListener);
    }

    private void parseEntities(JSONObject jsonBody) {
        if (jsonBody != null) {
            // entityEnabled is overwritten by every parsed body. A missing flag reads as false,
            // and then no data is cached at all.
            entityEnabled = jsonBody.optBoolean("enableEntity");
            // 实体服务未开启则不处理
            if (!entityEnabled) {
                return;
            }
            final JSONArray dataArray = jsonBody.optJSONArray("data");
            // bookId is captured at parse time and checked again inside the posted task, because
            // the reader can switch books before the handler runs it.
            final String parsedBookId = bookId;
            if (dataArray != null && dataArray.length() > 0) {
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (!TextUtils.equals(parsedBookId, bookId)) {
                            return;
                        }
                        if (dataArray != null && dataArray.length() > 0) {
                            int size = dataArray.length();
                            JSONObject jsonItem;
                            for (int i = 0; i < size; i++) {
                                jsonItem = dataArray.optJSONObject(i);
                                if (jsonItem != null) {
                                    int chap = jsonItem.optInt("chap");
                                    JSONArray entities = jsonItem.optJSONArray("entities");
                                    if (entities != null && entities.length() > 0) {
                                        KnowledgeDbBean dbBean = new KnowledgeDbBean();
                                        // bookId must be numeric here, or Integer.valueOf throws
                                        // NumberFormatException. It is the book the response
                                        // was parsed for.
                                        dbBean.bookId = Integer.valueOf(parsedBookId);
                                        dbBean.chapterIndex = chap;
                                        dbBean.entity = entities.toString();
                                        dbBean.time = String.valueOf(System.currentTimeMillis());
                                        // 缓存
                                        putKnowledgeDbBeanCache(parsedBookId, chap, dbBean);

                                        // Empty strings are dropped. A list left empty is still
                                        // cached as non-null, so that chapter is treated as loaded
                                        // and not requested again.
                                        List<String> list = new ArrayList<>();
                                        int entityCount = entities.length();
                                        String entity;
                                        for (int j = 0; j < entityCount; j++) {
                                            entity = entities.optString(j);
                                            if (!TextUtils.isEmpty(entity)) {
                                                list.add(entity);
                                            }
                                        }
                                        // 缓存
                                        putEntityListCache(chap, list);
                                    }
                                }
                            }
                            // The listener receives the list for the chapter being read now, not
                            // the chapters in this response, so it may be null if the response did
                            // not cover that chapter.
                            if (listener != null) {
                                listener.onEntitiesLoaded(getEntityListCache(chapterIndex));
                            }
                        }
                    }
                });
            }
        }
    }

    public void setListener(EntityListener listener) {
        this.listener = listener;
    }

    // ------------------------------------- entity fetch first end -------------------------------------

    public boolean isSwitchForUser() {
        return switchForUser;
    }

    public boolean isLeadDialogShown() {
        return leadDialogShown;
    }

    /**
     * Ignored on a quick repeated click or a finishing activity. Otherwise switchForUser flips on
     * every call. The tips dialog appears only while neither the lead flag nor the stored
     * knowledge switch is set; after that a toast is shown instead. The toast text comes from the
     * value before the flip: true shows the close message and false the open message.
     */
    public void showTipsDialog(Activity activity) {
        if (Util.inQuickClick()) {
            return;
        }
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (activityRef != null) {
            activityRef.clear();
        }
        activityRef = new WeakReference<>(activity);
        if (leadDialogShown || knowledgeEnabled) {
            APP.showToast(switchForUser ? R.string.knowledge_switch_close
                    : R.string.knowledge_switch_open);
        } else {
            final KnowledgeTipsLayout layout = new KnowledgeTipsLayout(activityRef.get());
            final View bottomBtn = layout.findViewById(R.id.id_knowledge_dialog_bottom_btn);
            final View closeBtn = layout.findViewById(R.id.id_knowledge_dialog_close_btn);

            // 展示提示弹窗
            final ZYDialog dialog = ZYDialog.newDialog(activityRef.get())
                    .setContent(layout)
                    .setWindowWidth(
                            DeviceInfor.DisplayWidth() - Util.dipToPixel(activityRef.get(), 50))
                    .setBackgroundResource(R.drawable.shape_knowledge_dialog_bg)
                    .setGravity(Gravity.CENTER)
                    .create();
            dialog.show();
            if (bottomBtn != null) {
                bottomBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });
            }
            if (closeBtn != null) {
                closeBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });
            }

            // Stored under KEY_IS_LEAD_DIALOG_SHOW, which loadSwitchState reads back, so the tips
            // dialog is not shown again after a restart.
            leadDialogShown = true;
            SPHelperTemp.getInstance().setBoolean(KnowledgeKeys.KEY_IS_LEAD_DIALOG_SHOW,
                    leadDialogShown);
        }

        // The toggle is saved right away. saveCachedBeans checks this flag before it writes
        // anything.
        switchForUser = !switchForUser;
        SPHelperTemp.getInstance().setBoolean(KnowledgeKeys.KEY_SWITCH_FOR_USER, switchForUser);
    }

    public void showLeadDialog(Activity activity) {
        // 首次进入实体，显示引导Dialog
        // 将status置为false
        if (SPHelperTemp.getInstance().getBoolean(KnowledgeKeys.KEY_FIRST_OPEN_ENTITY, true)) {
            SPHelperTemp.getInstance().setBoolean(KnowledgeKeys.KEY_FIRST_OPEN_ENTITY, false);

            if (Util.inQuickClick()) {
                return;
            }

            if (activity == null || activity.isFinishing()) {
                return;
            }
            if (activityRef != null) {
                activityRef.clear();
            }
            activityRef = new WeakReference<>(activity);

            final KnowledgeLeadLayout layout = new KnowledgeLeadLayout(activityRef.get());

            final ZYDialog dialog = ZYDialog.newDialog(activityRef.get())
                    .setContent(layout)
                    .setWindowWidth(
                            DeviceInfor.DisplayWidth() - Util.dipToPixel(activityRef.get(), 50))
                    .setBackgroundResource(R.drawable.shape_knowledge_dialog_bg)
                    .setGravity(Gravity.CENTER)
                    .create();
            dialog.show();

            View.OnClickListener listener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            };
            layout.closeButton.setOnClickListener(listener);
            layout.bottomButton.setOnClickListener(listener);
        }
    }

    public boolean isFirstShow() {
        // Defaults to true until setFirstShow stores a value.
        return SPHelperTemp.getInstance().getBoolean(KnowledgeKeys.KEY_FIRST_SHOW, true);
    }

    public void setFirstShow(boolean firstShow) {
        SPHelperTemp.getInstance().setBoolean(KnowledgeKeys.KEY_FIRST_SHOW, firstShow);
    }

    public boolean isKnowledgeEnabled() {
        return knowledgeEnabled;
    }

    /**
     * 同步缓存到Db
     */
    public void saveCachedBeans() {
        // While switchForUser is false, nothing is written and pendingBeans keeps its beans for a
        // later call.
        if (!switchForUser) {
            return;
        }
        if (pendingBeans != null && pendingBeans.size() > 0) {
            for (Map.Entry<Integer, KnowledgeDbBean> entry : pendingBeans.entrySet()) {
                KnowledgeDbBean dbBean = entry.getValue();
                // Tries an update first and inserts only when update2 reports zero or fewer rows
                // affected, so each chapter gets one row instead of duplicates.
                if (KnowledgeDao.getInstance().update2(dbBean) <= 0) {
                    KnowledgeDao.getInstance().insert2(dbBean);
                }
            }
            pendingBeans.clear();
        }
    }

    public interface EntityListener {
        void onEntitiesLoaded(List<String> list);
    }

    /**
     * The field keeps pointing at the recycled bitmap, so getCachedBitmap can return a bitmap
     * whose isRecycled() is true until captureView stores a new one.
     */
    public void clearCachedBitmap() {
        recycleBitmap(cachedBitmap);
    }

    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * 截取View并缩小1.5倍后缓存
     *
     * @param view 要截取的View
     */
    public void captureView(View view) {
        // Returns with no change before layout, when a measured size is zero.
        if (view == null || view.getMeasuredWidth() <= 0 || view.getMeasuredHeight() <= 0) {
            return;
        }

        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();

        // Integer truncation after dividing by 1.5: a 1080x1920 view gives 720x1280, and 1000
        // gives 666.
        int targetWidth = (int) (view.getMeasuredWidth() / 1.5f);
        int targetHeight = (int) (view.getMeasuredHeight() / 1.5f);
        // The previous snapshot is recycled before the new one is made, so at most one snapshot is
        // held.
        recycleBitmap(cachedBitmap);

        Bitmap cache = view.getDrawingCache();
        cachedBitmap = Bitmap.createScaledBitmap(cache, targetWidth, targetHeight, true);

        // The drawing-cache bitmap is recycled once the scaled copy exists. Then the cache is
        // turned off and destroyed to leave the view as it was.
        recycleBitmap(cache);

        view.setDrawingCacheEnabled(false);
        view.destroyDrawingCache();
    }

    public Bitmap getCachedBitmap() {
        return cachedBitmap;
    }
}
