/*
 * Shows a full-screen audio player over the keyguard for whatever task PluginRely reports as
 * current. onCreate copies that task's ids and names into fields. onStart requests album details
 * over HTTP; the response is cached to a file keyed by book id, and that file is read back when
 * the request reports flag 0. The cover is then loaded, blurred into the background, and the
 * hidden content is revealed. Player events arrive through a weakly held listener that rewrites
 * the task fields and swaps the play/pause icon, while a broadcast receiver updates the clock and
 * closes the screen. Everything registered in onCreate is removed in onDestroy, which also
 * recycles the bitmaps.
 */
package com.torbedor.iReader.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.ui.BookCoverImageView;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.glide.ZyImageLoader;
import com.torbedor.iReader.cache.glide.ZyImageLoaderListener;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.view.LockScreenLayout;
import com.torbedor.iReader.ui.view.shimmer.ShimmerFrameLayout;
import com.torbedor.iReader.ui.view.widget.BitmapLoader;
import com.torbedor.iReader.ui.view.widget.LockScreenControlLayout;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.voice.media.VoicePlayer;
import com.torbedor.iReader.widget.ImageBlur;

import app.fee.ClubFeeHelper;
import app.fee.AudioRequestState;
import app.fee.callback.FeeActionListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LockScreenActivity extends ActivityBase implements View.OnClickListener {

    private int mType;//播放类型
    private int mBookId;//playTaskId
    private String mBookName;//播放任务名称
    /**
     * -1 marks no chapter; dataInvalid rejects it, as it rejects a book id of 0 or -1.
     */
    private int mChapterId = -1;//播放章节id
    private String mChapterName;//播放章节名称
    private String mAuthor;//专辑作者


    private static final String TAG = LockScreenActivity.class.getSimpleName();
    private LockScreenLayout mBackground;
    private LockScreenControlLayout mControlLayout;
    private TextView mTvSystemTime;
    private TextView mTvSystemDate;
    private TextView mTvSystemWeek;
    private TextView mTvChapterName;
    private TextView mTvAuthorName;
    private BookCoverImageView mIvCover;
    private ShimmerFrameLayout mShimmerFrameLayout;
    /**
     * Read once in onCreate and used only to dim the previous/next buttons at the ends of the
     * list.
     */
    private List<ChapterBean> mPlayList;
    private String mCoverUrl;
    private Bitmap mDefCoverBitmap;
    private Bitmap mCoverBitmap;
    /**
     * Built by applyBlurBackground from a downsampled copy of the cover and used as the background
     * drawable.
     */
    private Bitmap mBlurBitmap;
    private RelativeLayout mContentLayout;
    /**
     * True only between onResume and onPause; the screen-on branch of screenReceiver uses it to
     * decide between reporting a show and finishing.
     */
    private boolean mIsResume;
    /**
     * Set in setupImmersiveMode and read again by onWindowFocusChanged.
     */
    private int mSdkInt;
    /**
     * Held as Object and cast at registration and removal; null means no listener is registered
     * with PluginRely.
     */
    private Object mPlayStateChangedListener;


    /**
     * Receives the album request result. Flag 5 saves the raw text to the cache file and parses it
     * on the calling thread. Flag 0 replays the cached copy on the UI thread. Any other flag is
     * ignored.
     */
    class AlbumDetailListener implements PluginRely.IPluginHttpListener {
        AlbumDetailListener() {
        }

        public < T > void onHttpEvent(int flag, Object result, Object...objs) {
            switch (flag) {
                case 0:
                    runOnUiThread(new Runnable() {
                        public void run() {
                            loadLockData();
                        }
                    });
                    return;
                case 5:
                    // Saved before parsing, so loadLockData can reuse it later; parseAlbumInfo
                    // clears the file again if the body lacks a commonHeader.
                    saveCachedData(String.valueOf(result));
                    parseAlbumInfo(String.valueOf(result));
                    return;
                default:
                    return;
            }
        }
    }


    /**
     * Reaches the activity only through a WeakReference, so PluginRely's registration does not
     * keep a destroyed activity reachable. The callbacks that touch the activity do nothing once
     * the reference is cleared.
     */
    private static class WeakPlayStateListener implements PluginRely.OnPlayStateChangedListener {
        private WeakReference<LockScreenActivity> mWeakReference;

        public WeakPlayStateListener(LockScreenActivity context) {
            this.mWeakReference = new WeakReference(context);
        }

        public void onPlayerStateChanged(Bundle bundle, int code) {
            LockScreenActivity activity = this.mWeakReference.get();
            if (activity != null && bundle != null) {
                // The fields are copied before handlePlayerState runs, so updateChapterButtons and
                // later button actions see the new chapter; any missing int key reads as 0.
                activity.mBookId = bundle.getInt("mBookId");
                activity.mBookName = bundle.getString("mBookName");
                activity.mChapterId = bundle.getInt("mChapterId");
                activity.mChapterName = bundle.getString("mChapterName");
                activity.mType = bundle.getInt("mType");
                activity.handlePlayerState(bundle, code);
            }
        }

        public void onMediaError(int duration, int position, Exception error) {
            LockScreenActivity activity = this.mWeakReference.get();
            if (activity != null) {
                // This goes through dataInvalid, so an error arriving with no valid task is
                // ignored.
                activity.stopPlayback();
            }
        }

        public void onBufferingProgressChanged(Bundle bundle, int newPercent) {
        }

        public void onPlayPositionChanged(Bundle bundle, int newPosition) {
        }

        public void onMediaParepared(Bundle bundle, int duration) {
        }

        public void cancel(int bookId, int chapterId) {
            LockScreenActivity activity = this.mWeakReference.get();
            if (activity != null) {
                activity.showPlayIcon();
            }
        }

        public void loadPlayTasker(int taskerPosition, int taskType) {
        }

        public void loadPlayTaskerFinish(Bundle bundle) {
        }

        public void loadFeeTasker(Bundle bundle) {
        }
    }


    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent != null && context != null) {
                if ("android.intent.action.TIME_TICK".equals(intent.getAction())) {
                    // TIME_TICK arrives once a minute and rewrites the time, date and weekday
                    // together.
                    refreshTime();
                } else if ("notify_user_present".equals(intent.getAction())) {
                    finish();
                } else if ("android.intent.action.SCREEN_ON".equals(intent.getAction())) {
                    LOG.I(TAG, "screen_on");
                    // A screen-on while resumed counts as a new showing and is reported. If the
                    // activity is paused or stopped, it finishes instead.
                    if (mIsResume) {
                        reportShowEvent();
                    } else {
                        finish();
                    }
                }
            }
        }
    };
    private final FeeActionListener<AudioRequestState> actionListener = new FeeActionListener<AudioRequestState>() {
        public void onActionCancel(AudioRequestState info) {
        }

        public void onActionSuccess(AudioRequestState info) {
        }

        public void onActionFailed(AudioRequestState info) {
        }
    };


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupWindowFlags();
        setupImmersiveMode();
        setContentView(R.layout.activity_lock_screen);
        Bundle bundle = PluginRely.getCurPlayTaskerClub();
        // With no current task, the views and listeners are still set up. The fields stay at book
        // 0 and chapter -1, which dataInvalid rejects, so every control does nothing.
        if (bundle == null) {
            finish();
        } else {
            this.mType = bundle.getInt("mType", -1);
            this.mBookId = bundle.getInt("mBookId", -1);
            this.mBookName = bundle.getString("mBookName");
            this.mChapterId = bundle.getInt("mChapterId", -1);
            this.mChapterName = bundle.getString("mChapterName");
            this.mPlayList = PluginRely.getPlayList();
        }
        initViews();
        registerPlayStateCallback();
        registerActionListener();
        registerTimeReceiver();
        LOG.I(TAG, "onCreate..");
    }

    private void initViews() {
        this.mContentLayout = (RelativeLayout) findViewById(R.id.rl_content);
        this.mControlLayout = (LockScreenControlLayout) findViewById(R.id.ll_control);
        this.mShimmerFrameLayout = (ShimmerFrameLayout) findViewById(R.id.shimmer_view_container);
        this.mBackground = (LockScreenLayout) findViewById(R.id.background);
        this.mIvCover = (BookCoverImageView) findViewById(R.id.iv_cover);
        this.mTvSystemTime = (TextView) findViewById(R.id.tv_system_time);
        this.mTvSystemDate = (TextView) findViewById(R.id.tv_system_date);
        this.mTvSystemWeek = (TextView) findViewById(R.id.tv_system_weekday);
        this.mTvChapterName = (TextView) findViewById(R.id.tv_chapter_name);
        this.mTvAuthorName = (TextView) findViewById(R.id.tv_author_name);
        this.mTvSystemTime.setText(Util.getSystemTime());
        this.mTvSystemDate.setText(Util.getSystemDate());
        this.mTvSystemWeek.setText(Util.getWeekOfDate());
        updateCoverSize();
        this.mControlLayout.setViewClickListener(this);
        // State 3 is treated as playing here and in togglePlayPause, so in that state the button
        // starts with the pause image.
        boolean isPlaying = PluginRely.getPlayState(this.mBookId) == 3;
        this.mControlLayout.playButton.setImageResource(isPlaying ? R.drawable.lock_screen_pause : R.drawable.lock_screen_play);
        this.mControlLayout.playButton.setContentDescription(isPlaying ? "PlayButton/Play" : "PlayButton/Pause");
        updateChapterButtons(mChapterId);
        // Kept so onStart can show a cover before the real one arrives; onStart also compares
        // against it to tell whether loading has succeeded.
        this.mDefCoverBitmap = VolleyLoader.getInstance().get(this, R.drawable.cover_default_2);
        this.mIvCover.setOnClickListener(this);
    }

    /**
     * Dims the previous button when currentId is the first chapter in mPlayList and the next
     * button when it is the last. With ids 10, 11, 12 and currentId 10, previous is dimmed and
     * next stays active; a one-item list dims both. Dimming is only visual, since onClick never
     * checks it. A null or empty list leaves both buttons untouched.
     */
    private void updateChapterButtons(int currentId){
        if(mPlayList != null && !mPlayList.isEmpty()) {

            ChapterBean firstBean = mPlayList.get(0);
            ChapterBean endChapterBean = mPlayList.get(mPlayList.size() - 1);
            if (firstBean != null) {
                setPreButtonState(firstBean.getChapterId() == currentId);
            }
            if(endChapterBean != null){
                setNextButtonState(endChapterBean.getChapterId() == currentId);
            }
        }
    }

    /**
     * Type 27 passes 1 and 1 to setWH and every other type passes 124 and 165; showCover also
     * crops type 27 covers before blurring.
     */
    private void updateCoverSize() {
        if (this.mType == 27) {
            this.mIvCover.setWH(1, 1);
        } else {
            this.mIvCover.setWH(124, 165);
        }
    }

    protected void onStart() {
        super.onStart();
        // The request goes out again whenever either bitmap is missing or recycled, the author is
        // empty, or the cover is still the default. That is always the case on the first start.
        // Otherwise refreshTitleViews just redraws from the fields.
        if (this.mCoverBitmap == null || this.mCoverBitmap.isRecycled() || this.mBlurBitmap == null || this.mBlurBitmap.isRecycled() || StringUtil.isEmpty(this.mAuthor) || this.mCoverBitmap == this.mDefCoverBitmap) {
            this.mContentLayout.setVisibility(View.GONE);
            // The default is set first, so a failed or mismatched load still ends with a cover
            // shown.
            this.mCoverBitmap = this.mDefCoverBitmap;
            loadAlbumDetail();
            return;
        }
        refreshTitleViews();
    }

    protected void onResume() {
        super.onResume();
        this.mIsResume = true;
        this.mShimmerFrameLayout.startShimmerAnimation();
    }

    protected void onPause() {
        super.onPause();
        this.mIsResume = false;
        this.mShimmerFrameLayout.stopShimmerAnimation();
    }

    protected void onStop() {
        super.onStop();
        this.mIsResume = false;
    }

    protected void onDestroy() {
        super.onDestroy();
        LOG.I(TAG, "onDestroy..");
        unregisterPlayStateCallback();
        unregisterActionListener();
        unregisterTimeReceiver();
        // The player listener and the receiver are removed before the bitmaps are recycled, so
        // neither a player callback nor a broadcast reaches the activity afterwards.
        if (this.mBlurBitmap != null && !this.mBlurBitmap.isRecycled()) {
            this.mBlurBitmap.recycle();
            this.mBlurBitmap = null;
        }
        if (this.mCoverBitmap != null && !this.mCoverBitmap.isRecycled()) {
            this.mCoverBitmap.recycle();
            this.mCoverBitmap = null;
        }
        if (this.mDefCoverBitmap != null && !this.mDefCoverBitmap.isRecycled()) {
            this.mDefCoverBitmap.recycle();
            this.mDefCoverBitmap = null;
        }
    }

    /**
     * Sends the URL from buildAlbumUrl through PluginRely.getUrlString. The answer comes back in
     * AlbumDetailListener.
     */
    private void loadAlbumDetail() {
        String intact = null;
        String autoOrderSign = null;
        PluginRely.IPluginHttpListener listener = new AlbumDetailListener();
        String url = buildAlbumUrl() + "&a0=" + autoOrderSign + "&pk=" + intact;
        PluginRely.getUrlString(false, url, listener, null);
    }


    /**
     * Expects JSON carrying body.commonHeader. Empty content, any other shape or a JSONException
     * clears the cache file and finishes the activity. A bad response therefore closes the lock
     * screen, whether it came from the network or from the cache.
     */
    private void parseAlbumInfo(String content) {
        try {
            if (!StringUtil.isEmpty(content)) {
                JSONObject body = new JSONObject(content).optJSONObject("body");
                if (body != null) {
                    JSONObject header = body.optJSONObject("commonHeader");
                    if (header != null) {
                        applyAlbumHeader(header);
                        return;
                    }
                }
            }
        } catch (JSONException e) {
            LOG.E("log", e.getMessage());
        }
        saveCachedData(null);
        finish();
    }


    private void applyAlbumHeader(final JSONObject header) {
        // The header applies only when its id string equals mBookId; a mismatch clears the cache
        // and redraws the titles with what is already held.
        if (header.optString("id").equals(String.valueOf(this.mBookId))) {
            String tempAuthor = header.optString("author");
            String snapImage = header.optString("cover");
            String speakerName = header.optString("speakerName");
            if (!StringUtil.isEmpty(speakerName)) {
                // A non-empty speakerName replaces the author shown under the chapter name.
                tempAuthor = speakerName;
            }
            this.mAuthor = tempAuthor;
            tempAuthor = header.optString("coverSquare");
            this.mBookName = header.optString("name");
            // From here tempAuthor holds the square cover URL. Other types prefer the regular
            // cover and fall back to the square one. Type 27 prefers the square cover whenever it
            // is non-empty.
            if (this.mType != 27) {
                snapImage = !StringUtil.isEmpty(snapImage) ? snapImage : tempAuthor;
            } else if (!StringUtil.isEmpty(tempAuthor)) {
                snapImage = tempAuthor;
            }
            this.mCoverUrl = snapImage;
            // Posted with runOnUiThread because this method is also reached straight from the HTTP
            // callback in AlbumDetailListener.
            runOnUiThread(new Runnable() {
                public void run() {
                    ZyImageLoader.getInstance().get(mCoverUrl, new ZyImageLoaderListener() {
                        public void onResponse(Bitmap bitmap, String url, boolean isCache) {
                            if (bitmap != null && !bitmap.isRecycled()) {
                                mCoverBitmap = Bitmap.createBitmap(bitmap);
                                refreshTitleViews();
                            }
                        }

                        public void onError(Exception e, String url, Drawable errorDrawable) {
                            // On error the titles are drawn with the current cover, which onStart
                            // has set to the default.
                            refreshTitleViews();
                        }
                    }, 0, 0, Bitmap.Config.RGB_565);
                }
            });
            return;
        }
        saveCachedData("");
        runOnUiThread(new Runnable() {
            public void run() {
                refreshTitleViews();
            }
        });
    }


    /**
     * For book 42 and type 3 this gives VOICE_ALBUM_DETAIL_URL followed by
     * &id=42&albumId=42&type=2&hasHeader=1&pageSize=30&page=1&reqType=3&orderBy=0&onlyHeader=1&autoBuy=
     * plus the sign.
     */
    private String buildAlbumUrl() {
        String params1 = "&id=" + this.mBookId + "&albumId=" + this.mBookId;
        String param = new StringBuilder(CONSTANT.VOICE_ALBUM_DETAIL_URL).append(params1).append("&type=2").append("&hasHeader=1").append("&pageSize=").append(30).append("&page=").append(1).append("&reqType=").append(this.mType).append("&orderBy=").append(0).append("&onlyHeader=").append(1).toString();
        try {
            // If getAutoOrderSign throws, the error is logged and the URL is returned without
            // autoBuy.
            param = param + "&autoBuy=" + PluginRely.getAutoOrderSign(Integer.valueOf(this.mBookId));
        } catch (Throwable e) {
            LOG.E("log", e.getMessage());
        }
        return param;
    }

    /**
     * Every load path ends here. The texts come from the fields, and showCover rebuilds the
     * blurred background on each call.
     */
    private void refreshTitleViews() {
        this.mTvChapterName.setText(this.mChapterName);
        this.mTvAuthorName.setText(this.mAuthor);
        showCover(this.mCoverBitmap);
    }


    /**
     * Shrinks the image before blurring by encoding it to PNG bytes and decoding them with
     * inSampleSize 8, or 12 for type 27. For example, a 480 by 640 cover decodes at sample size 8
     * to 60 by 80 before ImageBlur runs with 8. Any Throwable, such as running out of memory,
     * finishes the activity.
     */
    private void applyBlurBackground(Bitmap originBitmap) {
        if (originBitmap != null && !originBitmap.isRecycled()) {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The quality argument has no effect for PNG, which is lossless.
                originBitmap.compress(Bitmap.CompressFormat.PNG, 0, baos);
                BitmapFactory.Options options = new BitmapFactory.Options();
                int sampleSize = 8;
                if (this.mType == 27) {
                    sampleSize = 12;
                }
                options.inSampleSize = sampleSize;
                this.mBlurBitmap = ImageBlur.blurBitmapWithContext(this, BitmapFactory.decodeStream(new ByteArrayInputStream(baos.toByteArray()), null, options), 8);
                this.mBackground.setBackgroundDrawable(new BitmapDrawable(this.mBlurBitmap));
            } catch (Throwable e) {
                LOG.e(e.getMessage());
                finish();
            }
        }
    }

    /**
     * The cover view always gets the uncropped bitmap. Only the background uses the widescreen
     * crop for type 27, and it falls back to the full bitmap when the crop returns null.
     */
    private void showCover(Bitmap bitmap) {
        this.mIvCover.setImageBitmap(bitmap);
        Bitmap cutBitmap = null;
        if (this.mType == 27) {
            cutBitmap = BitmapLoader.getInstance().cropToWidescreen(bitmap);
        }
        if (cutBitmap != null) {
            applyBlurBackground(cutBitmap);
        } else {
            applyBlurBackground(bitmap);
        }
        showContent();
    }

    private void showContent() {
        if (this.mContentLayout != null) {
            this.mContentLayout.setVisibility(View.VISIBLE);
        }
        if (this.mShimmerFrameLayout != null) {
            this.mShimmerFrameLayout.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Runs when the request reports flag 0. It parses the cached response for this book if there
     * is one, and otherwise shows the titles with the current cover.
     */
    private void loadLockData() {
        String content = readCachedData();
        if (StringUtil.isEmpty(content)) {
            refreshTitleViews();
        } else {
            parseAlbumInfo(content);
        }
    }

    private void setupWindowFlags() {
        // Together these flags let the activity appear above the keyguard and ask the system to
        // dismiss a keyguard that is not secure.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        setContentView(R.layout.activity_lock_screen);
    }

    private void setupImmersiveMode() {
        this.mSdkInt = Build.VERSION.SDK_INT;
        if (this.mSdkInt >= Build.VERSION_CODES.KITKAT) {
            // On KitKat and later, the flag set 4866 is applied, and the listener applies it again
            // whenever the system clears the fullscreen bit.
            getWindow().getDecorView().setSystemUiVisibility(4866);
            final View decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                public void onSystemUiVisibilityChange(int flags) {
                    if ((flags & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        decorView.setSystemUiVisibility(4866);
                    }
                }
            });
        }
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplies the same flag set each time the window regains focus.
        if (this.mSdkInt >= Build.VERSION_CODES.KITKAT && hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(4866);
        }
    }

    /**
     * Back is swallowed, so the screen closes only through the finish calls in this class, such as
     * on the notify_user_present broadcast.
     */
    public void onBackPressed() {
    }

    private void playNextChapter() {
        if (!this.dataInvalid()) {
            PluginRely.playNext();
            // mChapterId has not changed yet at this point. The code 5 player event updates it and
            // refreshes the buttons again through updateChapterTitle.
            updateChapterButtons(mChapterId);
            reportChapterSwitch(false);
        }
    }


    /**
     * true dims the button to half alpha and labels it Negative; false restores full alpha and
     * labels it Active. setPreButtonState does the same for the previous button.
     */
    private void setNextButtonState(boolean bApply) {
        if (this.mControlLayout == null) {
            return;
        }
        if (bApply) {
            this.mControlLayout.playNextButton.setAlpha(0.5f);
            this.mControlLayout.playNextButton.setContentDescription("NextButton/Negative");
            return;
        }
        this.mControlLayout.playNextButton.setAlpha(1.0f);
        this.mControlLayout.playNextButton.setContentDescription("NextButton/Active");
    }

    private void playPreviousChapter() {
        if (!this.dataInvalid()) {
            PluginRely.playPre();
            updateChapterButtons(mChapterId);
            reportChapterSwitch(true);
        }
    }


    private void setPreButtonState(boolean bApply) {
        if (this.mControlLayout == null) {
            return;
        }
        if (bApply) {
            this.mControlLayout.playPreButton.setAlpha(0.5f);
            this.mControlLayout.playPreButton.setContentDescription("PreButton/Negative");
            return;
        }
        this.mControlLayout.playPreButton.setAlpha(1.0f);
        this.mControlLayout.playPreButton.setContentDescription("PreButton/Active");
    }

    /**
     * Builds a one-off ChapterBean for the current chapter with seekBy 15000 and percent -1.0,
     * then hands it to VoicePlayer.seekOrPlay. seekBackward differs only in using -15000.
     */
    private void seekForward() {
        if (!this.dataInvalid()) {
            ChapterBean data = new ChapterBean();
            data.mBookId = this.mBookId;
            data.mChapterId = this.mChapterId;
            data.mType = this.mType;
            data.seekBy = 15000;
            data.percent = -1.0f;
            VoicePlayer.getInstance().seekOrPlay(data);
            reportSeekEvent(true);
        }
    }

    private void seekBackward() {
        if (!this.dataInvalid()) {
            ChapterBean data = new ChapterBean();
            data.mBookId = this.mBookId;
            data.mChapterId = this.mChapterId;
            data.mType = this.mType;
            data.seekBy = -15000;
            data.percent = -1.0f;
            VoicePlayer.getInstance().seekOrPlay(data);
            reportSeekEvent(false);
        }
    }

    private void stopPlayback() {
        if (!this.dataInvalid()) {
            PluginRely.stop();
        }
    }

    /**
     * State 3 pauses playback and also sends ACTION_CLICK_PAUSE through the app's
     * LocalBroadcastManager to in-process receivers. Any other state calls play with the stored
     * task fields.
     */
    private void togglePlayPause() {
        if (!this.dataInvalid()) {
            if (PluginRely.getPlayState(this.mBookId) == 3) {
                PluginRely.pause();
                LocalBroadcastManager.getInstance(APP.getAppContext()).sendBroadcast(new Intent("ACTION_CLICK_PAUSE"));
            } else {
                PluginRely.play(this.mBookId, this.mBookName, this.mChapterId, this.mChapterName, this.mType);
            }
            // reportPlayEvent reads the play state again after the call, so its act_type follows
            // whatever the player reports at that moment.
            reportPlayEvent();
        }
    }

    private boolean dataInvalid() {
        // 0 is the int default left when onCreate finds no task, and -1 is the default read from
        // the bundle and the initial chapter value.
        if (this.mBookId == 0 || this.mBookId == -1 || this.mChapterId == -1) {
            return true;
        }
        return false;
    }

    /**
     * Called by WeakPlayStateListener after it has copied the bundle into the fields. Codes 0 and
     * 4 show the play icon, 3 shows pause, 5 updates the chapter title, and any other code is
     * ignored.
     */
    public void handlePlayerState(Bundle bundle, int code) {
        switch (code) {
            case 0:
                showPlayIcon();
                return;
            case 3:
                showPauseIcon();
                return;
            case 4:
                showPlayIcon();
                return;
            case 5:
                updateChapterTitle(bundle);
                return;
            default:
                return;
        }
    }

    private void updateChapterTitle(Bundle bundle) {
        // The title is taken from the bundle, while the buttons use mChapterId, which the listener
        // has just set from the same bundle.
        this.mTvChapterName.setText(bundle.getString("mChapterName"));
        updateChapterButtons(mChapterId);
    }

    private void showPauseIcon() {
        if (this.mControlLayout != null) {
            this.mControlLayout.playButton.setImageResource(R.drawable.lock_screen_pause);
        }
    }

    private void showPlayIcon() {
        if (this.mControlLayout != null) {
            this.mControlLayout.playButton.setImageResource(R.drawable.lock_screen_play);
        }
    }

    public void onClick(View v) {
        // Clicks are ignored before the controls exist and whenever Util.inQuickClick() returns
        // true. A cover click only records an analytics event.
        if (this.mControlLayout != null && !Util.inQuickClick()) {
            switch (v.getId()) {
                case R.id.id_lock_screen_play:
                    togglePlayPause();
                    return;
                case R.id.id_lock_screen_play_next:
                    playNextChapter();
                    return;
                case R.id.id_lock_screen_play_pre:
                    playPreviousChapter();
                    return;
                case R.id.id_lock_screen_seek_next:
                    seekForward();
                    return;
                case R.id.id_lock_screen_seek_pre:
                    seekBackward();
                    return;
                case R.id.iv_cover:
                    reportCoverClick();
                    return;
                default:
                    return;
            }
        }
    }

    private void registerActionListener() {
        ClubFeeHelper.getInstance().addListener(this.actionListener);
    }

    private void unregisterActionListener() {
        ClubFeeHelper.getInstance().removeListener(this.actionListener);
    }

    private void registerPlayStateCallback() {
        // The null check prevents a second registration, and the stored instance is the one
        // removePlayStateCallback later receives.
        if (this.mPlayStateChangedListener == null) {
            this.mPlayStateChangedListener = new WeakPlayStateListener(this);
            PluginRely.addPlayStateCallback((PluginRely.OnPlayStateChangedListener) this.mPlayStateChangedListener);
        }
    }

    private void unregisterPlayStateCallback() {
        if (this.mPlayStateChangedListener != null) {
            PluginRely.removePlayStateCallback((PluginRely.OnPlayStateChangedListener) this.mPlayStateChangedListener);
            this.mPlayStateChangedListener = null;
        }
    }

    private void registerTimeReceiver() {
        try {
            IntentFilter filter = new IntentFilter("android.intent.action.TIME_TICK");
            filter.addAction("notify_user_present");
            filter.addAction("android.intent.action.SCREEN_ON");
            registerReceiver(screenReceiver, filter);
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
    }

    private void unregisterTimeReceiver() {
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that was never
            // registered, for example when registerTimeReceiver failed; the catch logs it.
            unregisterReceiver(screenReceiver);
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
    }

    private void refreshTime() {
        this.mTvSystemTime.setText(Util.getSystemTime());
        this.mTvSystemDate.setText(Util.getSystemDate());
        this.mTvSystemWeek.setText(Util.getWeekOfDate());
    }

    /**
     * A single file serves every book; readCachedData tells books apart by the id prefix that
     * saveCachedData writes.
     */
    static String cacheFilePath() {
        return PluginRely.getCacheDir() + "lock_screen_data.json";
    }

    /**
     * Returns the cached response only when the stored id prefix equals mBookId. For instance,
     * "42_{...}" with mBookId 42 yields "{...}". A missing or empty file, a different id, or an
     * unreadable layout all yield an empty string.
     */
    private String readCachedData() {
        String path = cacheFilePath();
        if (!FILE.isExist(path)) {
            return "";
        }
        String content = FILE.read(path);
        if (TextUtils.isEmpty(content)) {
            return "";
        }
        try {
            // A limit of 2 splits only at the first underscore, so underscores inside the JSON
            // survive. Content without an underscore makes split[1] throw, and the catch turns
            // that into an empty string.
            String[] split = content.split("_", 2);
            String id = split[0];
            String data = split[1];
            if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(data)) {
                if (id.equals(String.valueOf(this.mBookId))) {
                    return data;
                }
                return "";
            }
            return "";
        } catch (Throwable e) {
            LOG.E("log", e.getMessage());
            return "";
        }
    }


    /**
     * Deletes the file first, so null or an empty string just clears the cache. Otherwise it
     * writes the book id, an underscore and the data, e.g. 42_{...}.
     */
    public void saveCachedData(String data) {
        String path = cacheFilePath();
        FILE.delete(path);
        if (!StringUtil.isEmpty(data)) {
            FILE.writeFile((String.valueOf(this.mBookId) + "_" + data).getBytes(), path);
        }
    }

    /**
     * Every report method sets page_type to lock_detail, page_key to the book id and page_name to
     * the book name. They differ in result type and station id, and this is the only one sent as a
     * show event instead of a click.
     */
    private void reportShowEvent(){
        EventMapData eventMapData = new EventMapData();
        eventMapData.page_type = "lock_detail";
        eventMapData.page_key = String.valueOf(mBookId);
        eventMapData.page_name = mBookName;
        eventMapData.cli_res_type = "show";
        eventMapData.station_uid = "S155127308395174";
        Util.showEvent(eventMapData);
    }

    private void reportPlayEvent(){
        EventMapData eventData = new EventMapData();
        eventData.page_type = "lock_detail";
        eventData.page_key = String.valueOf(mBookId);
        eventData.page_name = mBookName;
        eventData.cli_res_type = "play";
        eventData.cli_res_id = "";
        eventData.cli_res_name = "播放";
        Map<String,String> map = new HashMap<>();
        map.put("act_type",PluginRely.getPlayState(mBookId) == 3 ? "pause" : "play");
        eventData.ext = map;
        eventData.station_uid = "S155168876850926";
        Util.clickEvent(eventData);
    }

    private void reportCoverClick(){
        EventMapData eventData = new EventMapData();
        eventData.page_type = "lock_detail";
        eventData.page_key = String.valueOf(mBookId);
        eventData.page_name = mBookName;
        eventData.cli_res_type = "bk";
        eventData.cli_res_id = String.valueOf(mBookId);
        eventData.cli_res_name = mBookName;
        eventData.cli_res_pos = "";
        eventData.block_pos = "";
        eventData.block_name = "";
        eventData.block_type = "";
        eventData.block_id = "";
        eventData.station_uid = "S155127373978239";
        Util.clickEvent(eventData);
    }

    /**
     * The direction flag picks the result type, the display name and the station id together;
     * reportSeekEvent follows the same pattern for forward and backward seeks.
     */
    private void reportChapterSwitch(boolean preChapter){
        EventMapData eventData = new EventMapData();
        eventData.page_type = "lock_detail";
        eventData.page_key = String.valueOf(mBookId);
        eventData.page_name = mBookName;
        eventData.cli_res_type = preChapter ? "prev" : "next";
        eventData.cli_res_id = "";
        eventData.cli_res_name = preChapter ? "上一集" : "下一集";
        eventData.station_uid = preChapter ? "S155168872540929" : "S155168912192658";
        Util.clickEvent(eventData);
    }

    private void reportSeekEvent(boolean forward){
        EventMapData eventData = new EventMapData();
        eventData.page_type = "lock_detail";
        eventData.page_key = String.valueOf(mBookId);
        eventData.page_name = mBookName;
        eventData.cli_res_type = forward ? "forward" : "backward";
        eventData.cli_res_id = "";
        eventData.cli_res_name = forward ? "快进15s" : "快退15s";
        eventData.station_uid = forward ? "S155168918273669" : "S155168990989664";
        Util.clickEvent(eventData);
    }
}
