/*
 * Builds the bookshelf header panel. It holds a sign-in row with scrolling tips, plus an area that
 * shows either a rotating digest entry (a quote with a picture, a calendar card or a smart
 * recommendation) or a card for a recommended book. Content comes from the SignController
 * singleton; the recommended book's id, name, type and description are read from SPHelperTemp
 * preferences. Callers drive refreshes through applyVisibilityFlags, which redraws the sign row,
 * the digest area or both; the recommended-book card takes priority over digests and pauses
 * SignController while it is up. Clicks on the inner views all go to one listener set with
 * setViewClickListener, which tells them apart by the views the getters return.
 */
package com.torbedor.iReader.sign;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Entrance.OnlineNavigator;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BlockRes;
import com.torbedor.iReader.Platform.Collection.behavior.BookEventReporter;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.Platform.Collection.behavior.ExposeBlock;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.manager.CloudBookshelfSync;
import com.torbedor.iReader.bookshelf.ui.BookCoverImageView;
import com.torbedor.iReader.business.rewardVideo.RewardVideoPreloader;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.apk.ApkAutoDownloadHelper;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.module.idriver.Callback;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.BitmapUtil2;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.RoundImageView;

import app.evnelix.RecVoiceDrawable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements OnClickListener so the children bound in bindClickListeners all report to this view,
 * which hands the click on to viewClickListener.
 */
public class DigestLayoutCopy extends LinearLayout implements View.OnClickListener {

    /**
     * Receives every bound child's click; while it is null, those clicks are dropped.
     */
    private View.OnClickListener viewClickListener;

    private TextView signText;
    private LinearLayout signLayout;
    private LinearLayout titleLayout;
    private TextView digestText;
    private RoundImageView digestMedia;
    private RelativeLayout calendarLayout;
    private ImageView firstNumImage;
    private ImageView secondNumImage;
    private ImageView todayImage;
    private ImageView rightArrow;
    private FrameLayout imageContainer;
    private RelativeLayout recBookLayout;
    private RelativeLayout recCoverLayout;
    private BookCoverImageView recBookCover;
    private ImageView voiceTag;
    private TextView recBookTitle;
    private TextView recBookDesc;
    private TextView recBookRead;
    /**
     * True while the recommended-book card is built and displayed. refreshRecBook uses it to fill
     * the card only once, refreshDigest clears it when falling back to digests, and async
     * callbacks check it before touching the card.
     */
    private boolean recBookShowing;
    /**
     * Animated background of the voice tag. It is set only for book types 26 and 27 and nulled
     * otherwise, so updateVoiceAnimation can skip when no audio book is shown.
     */
    private RecVoiceDrawable recVoiceDrawable;

    private ImageView signIcon;// 打卡图标
    private AutoScrollTextView signTip;// 动态签到提醒
    private RelativeLayout signBottomLayout;// 打卡底部
    private View divider;

    /**
     * When set, the next refreshRecBook requests the description again even if a cached one
     * exists; requestRecBookDesc clears it.
     */
    private boolean needRefreshRecDes;

    /**
     * All three constructors call initView, so inflation and listener binding are the same whether
     * the view is created in code or from XML.
     */
    public DigestLayoutCopy(Context context) {
        super(context);
        initView(context);
    }

    public DigestLayoutCopy(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public DigestLayoutCopy(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * The order matters: the layout must be inflated into this view before bindViews can find the
     * children, and bindViews must run before bindClickListeners or the fields would still be
     * null.
     */
    private void initView(Context context) {
        setOrientation(VERTICAL);
        inflate(context, R.layout.bookshelf_digest_layout, this);
        bindViews();
        bindClickListeners();
    }

    private void bindViews() {
        signLayout = (LinearLayout) findViewById(R.id.sign_layout);
        signBottomLayout = (RelativeLayout)findViewById(R.id.sign_bottom_layout_id);
        divider = findViewById(R.id.line);
        signIcon = (ImageView) findViewById(R.id.sign_icon);
        signText = (TextView) findViewById(R.id.sign_view);
        signTip = (AutoScrollTextView) findViewById(R.id.sign_tip);
        digestText = (TextView) findViewById(R.id.digest_text);
        titleLayout = (LinearLayout) findViewById(R.id.ll_title);
        rightArrow = (ImageView) findViewById(R.id.right_go);
        digestMedia = (RoundImageView) findViewById(R.id.digest_media);
        digestMedia.setType(2);
        // This is a static call on the RoundImageView class, not on digestMedia, so the value set
        // here is class-level rather than tied to this instance.
        RoundImageView.setBoderShadowWidth(Util.dipToPixel2(12));
        firstNumImage = (ImageView) findViewById(R.id.iv_first_num);
        secondNumImage = (ImageView) findViewById(R.id.iv_sec_num);
        todayImage = (ImageView) findViewById(R.id.iv_today);
        calendarLayout = (RelativeLayout) findViewById(R.id.rl_calendar);
        imageContainer = (FrameLayout) findViewById(R.id.fl_image);
        recBookLayout = (RelativeLayout) findViewById(R.id.rl_rec_book);
        recCoverLayout = (RelativeLayout) findViewById(R.id.rl_rec_cover);
        recBookCover = (BookCoverImageView) findViewById(R.id.iv_rec_book);
        voiceTag = (ImageView) findViewById(R.id.iv_voice_tag);
        recBookTitle = (TextView) findViewById(R.id.tv_rec_book_title);
        recBookDesc = (TextView) findViewById(R.id.tv_rec_book_desc);
        recBookRead = (TextView) findViewById(R.id.tv_rec_book_read);
    }

    /**
     * Only these eight children forward taps here; signTip gets its own listener in setSignData
     * instead.
     */
    private void bindClickListeners() {
        digestText.setOnClickListener(this);
        digestMedia.setOnClickListener(this);
        signLayout.setOnClickListener(this);
        titleLayout.setOnClickListener(this);
        calendarLayout.setOnClickListener(this);
        recBookLayout.setOnClickListener(this);
        recBookRead.setOnClickListener(this);
        recBookCover.setOnClickListener(this);
    }

    public TextView getSignText() {
        return signText;
    }

    public LinearLayout getSignLayout() {
        return signLayout;
    }

    public LinearLayout getTitleLayout() {
        return titleLayout;
    }

    public TextView getDigestText() {
        return digestText;
    }

    public ImageView getDigestMedia() {
        return digestMedia;
    }

    public RelativeLayout getCalendarLayout() {
        return calendarLayout;
    }

    public RelativeLayout getRecBookLayout() {
        return recBookLayout;
    }

    public TextView getRecBookRead() {
        return recBookRead;
    }

    public View getRecBookCover() {
        return recBookCover;
    }

    /**
     * Bit value 4 refreshes the sign row and bit value 1 the digest area, and each bit is tested
     * on its own, so a value of 5 does both, sign row first. In free mode with 5, the first block
     * makes the divider visible and the second hides it again, so the divider ends up gone and the
     * title row and image container stay hidden.
     */
    public void applyVisibilityFlags(int notReadyFlags) {
        if ((notReadyFlags & 4) == 4) {
            // Outside free mode this block only forces the divider visible; the digest block below
            // decides whether the title row shows.
            if (!FreeControl.getInstance().isCurrentFreeMode()) {
                divider.setVisibility(VISIBLE);
            } else {
                divider.setVisibility(VISIBLE);
                titleLayout.setVisibility(GONE);
                imageContainer.setVisibility(GONE);
            }

            // Shows the bottom sign area (and the divider, outside free mode) before filling it
            // from the controller's current sign data.
            setBottomVisibility(VISIBLE);
            refreshSign();
        }
        if ((notReadyFlags & 1) == 1) {
            // In free mode refreshDigest is not called, so nextDigest is not consumed and the
            // rotation does not advance.
            if (!FreeControl.getInstance().isCurrentFreeMode()) {
                titleLayout.setVisibility(VISIBLE);
                divider.setVisibility(VISIBLE);
                refreshDigest();
            } else {
                divider.setVisibility(GONE);
                titleLayout.setVisibility(GONE);
                imageContainer.setVisibility(GONE);
            }
        }
    }

    /**
     * If the controller returns null SignData, the row keeps its old content, because setSignData
     * returns early on null.
     */
    private void refreshSign() {
        SignData signData = SignController.getInstance().getSignData();
        setSignData(signData);
    }

    /**
     * Tries the recommended-book card first. While the card shows, digest rotation in
     * SignController is paused and no digest is consumed.
     */
    private void refreshDigest() {
        if (refreshRecBook()) {
            titleLayout.setVisibility(GONE);
            SignController.getInstance().setPaused(true);
            return;
        }
        // Falling back to digests resets recBookShowing, so a later refreshRecBook rebuilds the
        // card from scratch instead of assuming it is still filled.
        recBookShowing = false;
        SignController.getInstance().setPaused(false);
        recBookLayout.setVisibility(GONE);
        titleLayout.setVisibility(VISIBLE);
        DigestData data = SignController.getInstance().nextDigest();
        // With no digest available, the title row stays visible with whatever text it already had.
        if (data == null) return;
        LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) titleLayout.getLayoutParams();
        String digest;
        // The default entry shows plain text only. It uses a no-network message when the net type
        // is unknown and the default sign text otherwise, hides the picture, the arrow and the
        // image container, and switches to the icon-less margins.
        if (data.isDefault) {
            if (Device.getNetType() == DeviceInfor.NET_UNKNOW){
                digestText.setText(APP.getString(R.string.book_shelf_digest_no_network));
                digestText.setTextColor(getResources().getColor(R.color.color_common_text_tertiary));
            } else {
                digestText.setText(APP.getString(R.string.sign_default_text1));
                digestText.setTextColor(getResources().getColor(R.color.color_common_text_primary));
            }
            ll.leftMargin = (int) APP.getResources().getDimension(R.dimen.shelf_digest_linear_layout_margin_left_without_icon);
            ll.rightMargin = Util.dipToPixel2(16);
            digestMedia.setVisibility(GONE);
            rightArrow.setVisibility(GONE);
            digestMedia.setImageBitmap(VolleyLoader.getInstance().get(getContext(), R.drawable.digest_media_default));
            imageContainer.setVisibility(GONE);
        } else {
            // Data type 1 is a calendar card, type 2 a smart recommendation, and any other value a
            // plain digest with a picture. A missing payload for type 1 or 2 returns before the
            // margins and text are applied.
            if (data.mDataType == 1) {
                if (null == data.mCalendar) return;
                // Newlines are stripped from the description so the combined "title: description"
                // text stays on one line; a null description becomes empty.
                String des = data.mCalendar.desc != null ? data.mCalendar.desc.replaceAll("\n", "") : "";
                calendarLayout.setVisibility(VISIBLE);
                digest = data.mCalendar.title + ": " + des;
                String day = data.mCalendar.day;
                // The day is drawn as two digit images: a one-character day such as "7" shows "0"
                // then "7", and "25" shows "2" then "5". For longer strings only the first two
                // characters are used, and an empty or non-numeric day leaves the previous digit
                // images in place.
                if (!StringUtil.isEmpty(day) && StringUtil.isNumeric(day)) {
                    if (day.length() < 2) {
                        firstNumImage.setImageResource(DIGIT_ICONS.get("0"));
                        secondNumImage.setImageResource(DIGIT_ICONS.get(day));
                    } else {
                        firstNumImage.setImageResource(DIGIT_ICONS.get(String.valueOf(day.toCharArray()[0])));
                        secondNumImage.setImageResource(DIGIT_ICONS.get(String.valueOf(day.toCharArray()[1])));
                    }
                }
                // 设置宜忌背景跟icon
                if ("宜".equals(data.mCalendar.type)) {
                    calendarLayout.setBackgroundColor(0xFFF9D4D2);
                    todayImage.setImageResource(CALENDAR_ICONS[1]);
                } else if ("忌".equals(data.mCalendar.type)) {
                    calendarLayout.setBackgroundColor(0xFFD7E7F9);
                    todayImage.setImageResource(CALENDAR_ICONS[0]);
                }
                // A type other than the two checked above keeps the background and icon of the
                // previous calendar entry. The calendar image and the book cover are fetched with
                // a null listener, which warms the image cache without drawing anything here.
                if (!StringUtil.isEmpty(data.mCalendar.image)) {
                    String md5 = FileDownloadConfig.getDownloadFullIconPath(data.mCalendar.image);
                    VolleyLoader.getInstance().get(data.mCalendar.image, md5, null);
                }
                if (null != data.mCalendar.book && !StringUtil.isEmpty(data.mCalendar.book.image)) {
                    String md5 = FileDownloadConfig.getDownloadFullIconPath(data.mCalendar.book.image);
                    VolleyLoader.getInstance().get(data.mCalendar.book.image, md5, null);
                }
            } else if (data.mDataType == 2) {
                if (null == data.mIntelligentRecData) return;
                // The recommendation text is read from field c, and its picture is always the
                // fixed local drawable. Each time this entry is shown, an exposure is reported
                // through SignController.
                digest = data.mIntelligentRecData.c;
                digestMedia.setImageBitmap(VolleyLoader.getInstance().get(getContext(), R.drawable.img_magical_rec_def));
                calendarLayout.setVisibility(GONE);
                digestMedia.setVisibility(VISIBLE);
                SignController.getInstance().reportDailyRecExpose(data);
            } else {
                digest = data.mDigest;
                calendarLayout.setVisibility(GONE);
                digestMedia.setVisibility(VISIBLE);
                // The default picture is set first so the previous digest's image does not linger
                // while the new one loads. loadImage replaces it only if the download arrives for
                // the same URL.
                digestMedia.setImageBitmap(VolleyLoader.getInstance().get(getContext(), R.drawable.digest_media_default));
                String downloadKey = FileDownloadConfig.getDownloadFullIconPath(data.mPic);
                loadImage(digestMedia, data.mPic, downloadKey);
            }
            imageContainer.setVisibility(VISIBLE);
            digestText.setText(digest);
            digestText.setTextColor(getResources().getColor(R.color.color_common_text_primary));
            rightArrow.setVisibility(VISIBLE);
            ll.leftMargin = (int) APP.getResources().getDimension(R.dimen.shelf_digest_linear_layout_margin_left);
            ll.rightMargin = 0;
        }
        // The margins were edited on the existing params object and are reapplied here so the next
        // layout pass uses the new left and right values.
        titleLayout.setLayoutParams(ll);
    }

    /**
     * The URL is stored as a tag on the view before the request. The response is applied only if
     * its request URL still matches that tag and the bitmap is not recycled, so a slow response
     * for an earlier digest cannot overwrite a newer one. On error the placeholder stays.
     */
    private void loadImage(final RoundImageView imageView, String url, String downloadKey) {
        imageView.setTag(R.id.bitmap_str_key, url);
        VolleyLoader.getInstance().get(url, downloadKey, new ImageListener() {
            @Override
            public void onResponse(ImageContainer response, boolean isCache) {
                if (!BitmapUtil2.isRecycled(response.mBitmap) && response.getRequestUrl().equals(imageView.getTag(R.id.bitmap_str_key))) {
                    imageView.setImageBitmap(response.mBitmap);
                }
            }

            @Override
            public void onErrorResponse(ErrorVolley error) {
            }
        });
    }

    public void setViewClickListener(View.OnClickListener listener) {
        this.viewClickListener = listener;
    }

    /**
     * Forwards each bound child's click; the outside listener compares v with the views the
     * getters return to choose an action.
     */
    @Override
    public void onClick(View v) {
        if (viewClickListener != null) viewClickListener.onClick(v);
    }

    /**
     * A button text from the data overrides the built-in signed or unsigned label in both states.
     * The icon is the welfare image when signed and the gold animation when not;
     * startSignAnimation acts only if the icon's drawable is an AnimationDrawable.
     */
    public void setSignData(final SignData signData) {
        if (signData == null) return;
        if (signData.is_signed) {
            signText.setText(!TextUtils.isEmpty(signData.buttonText) ? signData.buttonText : APP.getString(R.string.sign_signed));
            signIcon.setImageResource(R.drawable.get_welf);
        } else {
            signIcon.setImageResource(R.drawable.gold_animation);
            signText.setText(!TextUtils.isEmpty(signData.buttonText) ? signData.buttonText : APP.getString(R.string.sign_unsigned));
        }
        signTip.setStrList(signData.getTipShowList());
        int index = signData.getRewardTipIndex();
        // The tip at the reward index is drawn in a highlight colour so the reward-video tip
        // stands out in the scrolling list.
        signTip.setSpecailTextColor(index, getResources().getColor(R.color.barcode_light_on_color));

        // The bookshelf reward video is preloaded here, so a later tap on a type 1001 tip can play
        // it without waiting for a load.
        RewardVideoPreloader.getInstance().preloadRewardVideo("video_bookshelf");
        signTip.setEventData(signData.tipList);

        // A custom icon is loaded only in the signed state. The tag holds the download path, and
        // each response is matched against its cache key, so a response for an older icon URL is
        // dropped once a newer one has been requested.
        if (!TextUtils.isEmpty(signData.buttonIconUrl) && signData.is_signed) {
            String key = FileDownloadConfig.getDownloadFullIconPath(signData.buttonIconUrl);
            signIcon.setTag(R.id.bitmap_str_key, key);
            VolleyLoader.getInstance().get(signData.buttonIconUrl, key, new ImageListener() {
                @Override
                public void onResponse(ImageContainer response, boolean isCache) {
                    if (!BitmapUtil2.isRecycled(response.mBitmap) && response.mCacheKey.equals(signIcon.getTag(R.id.bitmap_str_key))) {
                        signIcon.setImageBitmap(response.mBitmap);
                    }
                }

                @Override
                public void onErrorResponse(ErrorVolley error) {
                }
            });
        }

        // A new listener is set on every call and captures this signData, so taps always act on
        // the latest data. The tapped tip is the one the scrolling text currently shows; an index
        // past the end of tipList, or a null entry, does nothing.
        signTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Util.inQuickClick()) {
                    return;
                }


                List<SignData.SignTip> tipList = signData.tipList;
                int index = signTip.getIndex();
                if (tipList != null && index < tipList.size()) {
                    SignData.SignTip selectTip = tipList.get(index);
                    if (selectTip == null) {
                        return;
                    }
                    // Type 1001 asks the ad proxy to play the bookshelf reward video (action code
                    // 100); when the proxy replies, SignController advances the reward tip. The
                    // click is reported even if no proxy could be created.
                    if (selectTip.type == 1001) {
                        // 激励视频按钮
                        AdProxy adProxy = ProxyFactory.createProxy(AdProxy.class);
                        if (adProxy != null) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("reward_video_action", 100);
                            bundle.putString("reward_video_position", "video_bookshelf");

                            adProxy.transact(bundle, new Callback() {
                                @Override
                                public void onReply(Bundle bundle, Object... main) {
                                    SignController.getInstance().tickRewardTip();
                                }
                            });

                        }

                        EventMapData mapData = new EventMapData();
                        mapData.page_type = "bookshelf";
                        mapData.page_name = "书架页";
                        mapData.cli_res_type = "ad";
                        mapData.cli_res_id = "";
                        mapData.cli_res_name = "观看视频";
                        HashMap<String, String> ext = new HashMap<>();
                        BookEventReporter.putAdSource(ext, "video_bookshelf");
                        mapData.ext = ext;
                        Util.clickEvent(mapData);
                    } else {
                        // 动态tip配置
                        String url = selectTip.url;
                        // Every other tip needs a URL; without one the tap is ignored and nothing
                        // is reported.
                        if (TextUtils.isEmpty(url)){
                            return;
                        }
                        Map<String, String> map = new ArrayMap<>();
                        // A tipId of "-1" opens the URL through PluginRely and is reported with an
                        // empty id and a fixed name. Any other tip opens as an online page with
                        // the app's URL parameters appended and reports its own id and name.
                        if ("-1".equals(selectTip.tipId)){
                            PluginRely.startActivityOrFragment(APP.getCurrActivity(), url, null);
                            map.put("cli_res_id", "");
                            map.put("cli_res_name", "降价提醒");
                        } else {
                            OnlineNavigator.startOnlineUrlWithRightStr(URL.appendURLParam(url), "");
                            map.put("cli_res_id", selectTip.tipId);
                            map.put("cli_res_name", selectTip.name);
                        }


                        map.put("page_type", "digest");
                        map.put("page_name", "书摘");
                        map.put("cli_res_type", "link");
                        BEvent.clickEvent(map, true, null);
                    }
                }
            }
        });
    }

    /**
     * Only an AnimationDrawable icon is started or stopped; once a bitmap icon has replaced it,
     * both methods do nothing.
     */
    public void startSignAnimation() {
        Drawable drawable = signIcon.getDrawable();
        if (drawable instanceof AnimationDrawable) {
            ((AnimationDrawable) drawable).start();
        }
    }

    public void stopSignAnimation() {
        Drawable drawable = signIcon.getDrawable();
        if (drawable instanceof AnimationDrawable) {
            ((AnimationDrawable) drawable).stop();
        }
    }

    /**
     * The divider follows the bottom row only outside free mode; in free mode it keeps whatever
     * visibility applyVisibilityFlags gave it. The null checks make the call harmless if either
     * view is missing from the layout.
     */
    public void setBottomVisibility(int visibility){
        if(signBottomLayout != null){
            signBottomLayout.setVisibility(visibility);
        }
        if(divider != null && !FreeControl.getInstance().isCurrentFreeMode()){
            divider.setVisibility(visibility);  // 免流状态下隐藏divide
        }
    }

    /**
     * Marks the recommended book's description as stale, so the next refreshRecBook fetches it
     * again.
     */
    public void setNeedRefreshRecDes(boolean need) {
        needRefreshRecDes = need;
    }

    /**
     * Returns true when the recommended-book card should be shown. It returns false when
     * SignController says the book was not shown recently, when the stored id is not positive or
     * the name is empty, or when the book is already on the shelf. The last two cases also clear
     * the stored recommendation so it is not checked again.
     */
    private boolean refreshRecBook() {
        if (!SignController.getInstance().isRecBookRecentlyShown()) return false;
        final int bookId = SPHelperTemp.getInstance().getInt("sp_rec_book_id", 0);
        final String bookName = SPHelperTemp.getInstance().getString("sp_rec_book_name", "");
        if (bookId <= 0 || TextUtils.isEmpty(bookName)) {
            ApkAutoDownloadHelper.clearRecommendBook();
            return false;
        }
        final int bookType = SPHelperTemp.getInstance().getInt("sp_rec_book_type", 0);
        boolean isExist;
        // Types 26 and 27 are looked up through PluginRely; every other type is looked up by book
        // id in the local database.
        if (26 == bookType || 27 == bookType) {
            isExist = PluginRely.isExistInBookshelf(bookType, bookId);
        } else {
            isExist = DBAdapter.getInstance().queryBookIDIsExist(bookId);
        }
        if (isExist) {
            ApkAutoDownloadHelper.clearRecommendBook();
            return false;
        }
        // The card is filled only on the first call after it appears; later calls go straight to
        // the description refresh and the exposure report.
        if (!recBookShowing) {
            recBookShowing = true;
            recBookLayout.setVisibility(VISIBLE);
            titleLayout.setVisibility(GONE);
            imageContainer.setVisibility(GONE);
            // Id, type and name are tagged on the card, the cover and the read button, so the
            // outside click listener can open the book from whichever view was tapped. The read
            // button also gets the enc string later, in showRecBookDesc.
            recBookLayout.setTag(R.id.tag_key, bookId);
            recBookLayout.setTag(R.id.tag_book_type, bookType);
            recBookLayout.setTag(R.id.tag_book_name, bookName);
            recBookCover.setTag(R.id.tag_key, bookId);
            recBookCover.setTag(R.id.tag_book_type, bookType);
            recBookCover.setTag(R.id.tag_book_name, bookName);
            recBookRead.setTag(R.id.tag_key, bookId);
            recBookRead.setTag(R.id.tag_book_type, bookType);
            // Types 26 and 27 show the voice tag with an animated drawable and the listen label;
            // other types hide the tag and use the read label.
            if (26 == bookType || 27 == bookType) {
                voiceTag.setVisibility(VISIBLE);
                recVoiceDrawable = new RecVoiceDrawable(voiceTag, 1.0f);
                voiceTag.setBackgroundDrawable(recVoiceDrawable);
                voiceTag.setTag(R.id.tag_key, bookId);
                recBookRead.setText("免费试听");
            } else {
                recVoiceDrawable = null;
                voiceTag.setVisibility(GONE);
                recBookRead.setText("免费试读");
            }
            recBookTitle.setText(bookName);

            int verPad = Util.dipToPixel(getContext(), 4);
            int horPad = Util.dipToPixel(getContext(), 4);
            int imgWidth;
            int imgHeight;
            // Type 27 uses a square 50 dp cover, and other types use a 100:133 ratio at 43.33 by
            // 57.67 dp. In both cases the cover's frame is 4 dp larger than the image in each
            // direction; for example, a 50 dp image gets a 54 dp square frame.
            if (27 == bookType) {
                recBookCover.setWH(1, 1);
                imgWidth = Util.dipToPixel(getContext(), 50);
                imgHeight = imgWidth;
                recBookCover.setHeight(imgWidth);
                recCoverLayout.getLayoutParams().width = horPad + imgWidth;
                recCoverLayout.getLayoutParams().height = verPad + imgHeight;
            } else {
                recBookCover.setWH(100, 133);
                imgWidth = Util.dipToPixel(getContext(), 43.33f);
                imgHeight = Util.dipToPixel(getContext(), 57.67f);
                recBookCover.setHeight(imgHeight);
                recCoverLayout.getLayoutParams().width = horPad + imgWidth;
                recCoverLayout.getLayoutParams().height = verPad + imgHeight;
            }
            // For type 27 an extra query parameter asks for a square cover. The cover is requested
            // at the computed pixel size, and the response is drawn only while the card is still
            // showing.
            String url = CloudBookshelfSync.getCoverUrl(bookType, bookId);
            if (27 == bookType) {
                url += "&isSquare=1";
            }
            VolleyLoader.getInstance().get(url, null, new ImageListener() {
                @Override
                public void onResponse(ImageContainer response, boolean isCache) {
                    if (!BitmapUtil2.isRecycled(response.mBitmap) && recBookShowing) {
                        recBookCover.setImageBitmap(response.mBitmap);
                    }
                }

                @Override
                public void onErrorResponse(ErrorVolley error) {
                }
            }, imgWidth, imgHeight);

            // The cached description is used only if both the text and the enc string are stored;
            // if either is empty, both are requested again.
            String encStr = SPHelperTemp.getInstance().getString("sp_rec_book_enc", "");
            String desStr = SPHelperTemp.getInstance().getString("sp_rec_book_desc", "");
            if (TextUtils.isEmpty(encStr) || TextUtils.isEmpty(desStr)) {
                requestRecBookDesc(bookId, bookType);
            } else {
                showRecBookDesc(false, desStr, encStr);
            }
        }
        // Without this check a stale description would stay until the card was rebuilt. The
        // request runs even when the card was just filled from the cache.
        if (needRefreshRecDes) {
            requestRecBookDesc(bookId, bookType);
        }
        // The exposure is reported on every call that returns true, not only when the card is
        // first built.
        reportBlockExpose(bookId, bookName);
        return true;
    }

    /**
     * The flag is cleared before the request, so a failed request is not retried until
     * setNeedRefreshRecDes is called again. A failure leaves the current text in place.
     */
    private void requestRecBookDesc(int bookId, int bookType) {
        needRefreshRecDes = false;
        SignController.getInstance().requestRecBook(bookId, bookType, new SignController.RecBookCallback() {
            @Override
            public void onSuccess(String des, String enc, Task20OtherData data) {
                showRecBookDesc(true, des, enc);
            }

            @Override
            public void onFailure() {
            }
        });
    }

    /**
     * Responses that arrive after the card was replaced by digests are dropped. Only freshly
     * fetched text is written back to preferences, so values read from the cache are not
     * rewritten.
     */
    private void showRecBookDesc(boolean isNew, String des, String enc) {
        if (!recBookShowing || null == recBookDesc) return;
        recBookDesc.setText(des);
        recBookRead.setTag(R.id.tag_enc_str, enc);
        if (isNew) {
            SPHelperTemp.getInstance().setString("sp_rec_book_desc", des);
            SPHelperTemp.getInstance().setString("sp_rec_book_enc", enc);
        }
    }

    // 书架页埋点相关
    private void reportBlockExpose(int bookId, String bookName) {
        // Builds one exposure block holding a single book resource and sends it as a show event
        // for the bookshelf page.
        EventMapData mapData = new EventMapData();
        ExposeBlock block = new ExposeBlock();
        block.id = "booth";
        block.name = "每日推荐位";
        block.type = "booth_id";
        block.pos = "";
        block.res = new ArrayList<>();
        BlockRes res = new BlockRes();
        res.id = String.valueOf(bookId);
        res.name = bookName;
        res.type = "bk";
        res.pos = "";
        block.res.add(res);
        mapData.blocks = new ArrayList<>();
        mapData.blocks.add(block);
        mapData.page_type = "bookshelf";
        mapData.page_name = "书架";
        mapData.cli_res_type = "expose";
        mapData.station_uid = "S15548796681129";
        Util.showEvent(mapData);
    }

    /**
     * Reports a button click inside the recommended-book block; the caller supplies the button's
     * name.
     */
    public void reportButtonClick(String cli_res_name) {
        EventMapData mapData = new EventMapData();
        mapData.page_type = "bookshelf";
        mapData.page_name = "书架";
        mapData.cli_res_type = "btn";
        mapData.cli_res_id = "";
        mapData.cli_res_name = cli_res_name;
        mapData.cli_res_pos = "";
        mapData.block_type = "booth";
        mapData.block_name = "每日推荐位";
        mapData.block_id = "booth_id";
        mapData.block_pos = "";
        mapData.station_uid = "S155487983905424";
        Util.clickEvent(mapData);
    }

    /**
     * Reports a tap on the recommended book itself, using its id and name as the clicked resource.
     */
    public void reportBookClick(int bookId, String bookName) {
        EventMapData mapData = new EventMapData();
        mapData.page_type = "bookshelf";
        mapData.page_name = "书架";
        mapData.cli_res_type = "bk";
        mapData.cli_res_id = String.valueOf(bookId);
        mapData.cli_res_name = bookName;
        mapData.cli_res_pos = "";
        mapData.block_type = "booth";
        mapData.block_name = "每日推荐位";
        mapData.block_id = "booth_id";
        mapData.block_pos = "";
        mapData.station_uid = "S155487745496629";
        Util.clickEvent(mapData);
    }

    // 传入的bookId需要正在显示中，否则忽略
    public void updateVoiceAnimation(int bookId, boolean isPlaying) {
        // Does nothing unless the card is showing an audio book with its voice tag visible.
        if (!recBookShowing || null == recVoiceDrawable || null == voiceTag || voiceTag.getVisibility() != VISIBLE)
            return;
        Object obj = voiceTag.getTag(R.id.tag_key);
        int voiceBookId = obj instanceof Integer ? (Integer) obj : 0;
        // A different book id stops the animation, so only the book on the card can animate;
        // invalidate redraws the tag in its stopped state.
        if (bookId != voiceBookId) {
            recVoiceDrawable.stop();
            voiceTag.invalidate();
            return;
        }
        if (isPlaying) {
            recVoiceDrawable.start();
        } else {
            recVoiceDrawable.stop();
            voiceTag.invalidate();
        }
    }

    /**
     * Flattens the panel's styling: it hides the shadow, removes the side margins and the
     * divider's top margin, and gives the parent a mostly opaque white background (alpha 0xD9 out
     * of 0xFF). Each view is null-checked because its id may not be in the layout.
     */
    public void resetLayoutMargins() {
        View shadow = findViewById(R.id.shadow);
        if (shadow != null) {
            shadow.setVisibility(View.GONE);
        }

        View digestParent = findViewById(R.id.bookshelf_digest_parent);
        if (digestParent != null) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) digestParent.getLayoutParams();
            lp.leftMargin = 0;
            digestParent.setLayoutParams(lp);
            digestParent.setBackgroundColor(0xD9FFFFFF);
        }

        if (null != signLayout) {
            RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) signLayout.getLayoutParams();
            rp.rightMargin = 0;
            signLayout.setLayoutParams(rp);
        }

        if (null != divider) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) divider.getLayoutParams();
            lp.topMargin = 0;
            divider.setLayoutParams(lp);
        }

    }

    // 今日宜忌图片
    public static final int[] CALENDAR_ICONS = new int[]{
            R.drawable.calendar_icon_avoid,  //忌
            R.drawable.calendar_icon_appropriate //宜
    };


    // 存储今日宜忌上面的数字图片
    public static final Map<String, Integer> DIGIT_ICONS = new HashMap<String, Integer>() {{
        // Keys are the single-character strings "0" to "9", the form refreshDigest produces when
        // it splits the day into characters. CALENDAR_ICONS is indexed separately: 0 is the avoid
        // icon and 1 is the appropriate icon.
        put("0", R.drawable.calendar_icon_zero);
        put("1", R.drawable.calendar_icon_one);
        put("2", R.drawable.calendar_icon_two);
        put("3", R.drawable.calendar_icon_three);
        put("4", R.drawable.calendar_icon_four);
        put("5", R.drawable.calendar_icon_five);
        put("6", R.drawable.calendar_icon_six);
        put("7", R.drawable.calendar_icon_seven);
        put("8", R.drawable.calendar_icon_eight);
        put("9", R.drawable.calendar_icon_nine);
    }};

    /**
     * These hold the same labels that refreshRecBook writes to the read button for the read and
     * listen cases.
     */
    public static final String FREE_READ_TEXT = "免费试读";
    public static final String FREE_LISTEN_TEXT = "免费试听";
}
