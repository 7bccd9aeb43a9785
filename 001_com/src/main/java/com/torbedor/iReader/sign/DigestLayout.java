/*
 * Builds the bookshelf header: a sign-in row with a scrolling tip line, a head content area that
 * shows either a recommended book card or a digest excerpt, and a pull view that opens a digest
 * list. updateVisibility drives refreshes through bit flags. Bit 4 reloads sign data from
 * SignController, and bit 1 chooses between the recommended book and the next digest. Recommended
 * book details come from SPHelperTemp keys starting with sp_rec_book_, either from those cached
 * values or from SignController.requestRecBook, whose success writes the cache back.
 * recBookPending and needRefreshRecDes carry state between refreshes and the asynchronous fetch
 * callbacks.
 */
package com.torbedor.iReader.sign;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BlockRes;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.Platform.Collection.behavior.ExposeBlock;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.manager.CloudBookshelfSync;
import com.torbedor.iReader.bookshelf.ui.DampView;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.module.idriver.Callback;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.RoundImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Clicks on the sign row and the head content go to this view first and are passed on to the
 * listener given to setViewClickListener. The three constructors all end in init, so XML inflation
 * and code construction produce the same children.
 */
public class DigestLayout extends LinearLayout implements View.OnClickListener
{

    public static final String TEXT_OPTION_A = "免费试读";
    public static final String TEXT_OPTION_B = "免费试听";
    private AutoScrollTextView signTipView;
    private SignContentView headContentView;
    private ImageView signIcon;
    private View.OnClickListener viewClickListener;
    private View line;
    private RelativeLayout signBottomLayout;
    private DampView dampView;
    private LinearLayout signLayout;
    private TextView signView;
    /**
     * Set to true when the recommended book card is first filled, and set back to false only in
     * the digest branch of refreshRecBookData. While it stays true, later refreshes skip
     * rebuilding the card and skip the cache-or-request step.
     */
    private boolean recBookPending; // 防止推书重复请求
    /**
     * Set to true when a fetch fails or returns no extra data, and cleared at the start of each
     * requestRecBook. When true, the next tryShowRecBook fetches again even if the card is already
     * filled.
     */
    private boolean needRefreshRecDes;

    public DigestLayout(Context context)
    {
        super(context);
        init(context);
    }

    public DigestLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public DigestLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * The order matters: inflate must run before bindViews because findViewById searches the
     * inflated children, and setListeners needs the views that bindViews assigned.
     */
    private void init(Context context)
    {
        setOrientation(VERTICAL);
        inflate(context, R.layout.bookshelf_digest_layout_new, this);

        bindViews();
        setListeners();
    }

    private void bindViews()
    {
        dampView = (DampView) findViewById(R.id.damp_view);
        headContentView = (SignContentView) findViewById(R.id.bookshelf_head_content);
        signLayout = (LinearLayout) findViewById(R.id.sign_layout);
        signBottomLayout = (RelativeLayout) findViewById(R.id.sign_bottom_layout_id);
        line = findViewById(R.id.line);
        signIcon = (ImageView) findViewById(R.id.sign_icon);
        signView = (TextView) findViewById(R.id.sign_view);
        signTipView = (AutoScrollTextView) findViewById(R.id.sign_tip);
    }

    private void setListeners()
    {
        signLayout.setOnClickListener(this);
        headContentView.setOnClickListener(this);
        // Pulling the damp view opens the digest list for a result with request code 123. This
        // only happens when the context is an Activity; otherwise the pull does nothing.
        dampView.setListener(new DampView.DampListener()
        {
            @Override
            public void onDampTriggered()
            {
                if (getContext() instanceof Activity)
                {
                    PluginRely.startActivityOrFragmentForResult(
                            (Activity) getContext(),
                            PluginRely.appendURLParam("plugin://pluginwebdiff_bookshelfcard/DigestListFragment"),
                            null,
                            123,
                            false);
                }
            }
        });
    }

    public TextView getSignView()
    {
        return signView;
    }

    public LinearLayout getSignLayout()
    {
        return signLayout;
    }

    /**
     * Always returns null, so any caller has to handle a null view.
     */
    public View getRecBookView()
    {
        return null;
    }

    /**
     * Each head getter returns null when headContentView was not found, and otherwise returns the
     * matching child of SignContentView as named in its return expression.
     */
    public View getHeadTitleView()
    {
        return headContentView != null ? headContentView.getSingleBookView() : null;
    }

    public View getHeadSubView()
    {
        return headContentView != null ? headContentView.getBookDigestView() : null;
    }

    public View getHeadTipView()
    {
        return headContentView != null ? headContentView.getChannelBookView() : null;
    }

    public View getHeadButtonView()
    {
        return headContentView != null ? headContentView.getShelfRecBookView() : null;
    }

    /**
     * Both the content view and its shelf recommendation child are null-checked before the click
     * target is read.
     */
    public View getHeadRecBookView()
    {
        return headContentView != null && headContentView.getShelfRecBookView() != null
                ? headContentView.getShelfRecBookView().getClickTarget() : null;
    }

    public View getHeadRewardView()
    {
        return headContentView != null ? headContentView.getReadButton() : null;
    }

    public View getHeadContentView()
    {
        return headContentView;
    }

    public View getHeadRecCoverView()
    {
        return headContentView != null && headContentView.getDefaultView() != null
                ? headContentView.getDefaultView().getClickTarget() : null;
    }

    /**
     * changeFlag is tested bit by bit. For example, 5 (4|1) first reloads sign data and then
     * refreshes the head content. 4 only reloads sign data, and 2 does nothing.
     */
    public void updateVisibility(int changeFlag)
    {
        if ((changeFlag & 4) == 4)
        {
            boolean isFreeMode = FreeControl.getInstance().isCurrentFreeMode();

            if (!isFreeMode)
            {
                line.setVisibility(View.VISIBLE);
            } else
            {
                line.setVisibility(View.VISIBLE);
            }
            // Shows the bottom sign layout. The line is changed here only outside free mode, as
            // setBottomVisibility checks.
            setBottomVisibility(View.VISIBLE);
            loadSignData();
        }

        // Outside free mode this shows the line and refreshes the head content. In free mode it
        // hides the line and skips the refresh, so the head keeps whatever it last showed.
        if ((changeFlag & 1) == 1)
        {
            if (!FreeControl.getInstance().isCurrentFreeMode())
            {
                line.setVisibility(View.VISIBLE);
                refreshRecBookData();
            } else
            {
                line.setVisibility(View.GONE);
            }
        }

    }

    public void onStateChange(int state, boolean showData)
    {

    }

    /**
     * Takes the current SignData from the SignController singleton. A null value leaves every sign
     * view unchanged, because setSignData returns early.
     */
    private void loadSignData()
    {
        SignData signData = SignController.getInstance().getSignData();
        setSignData(signData);
    }

    /**
     * If tryShowRecBook accepts the recommended book, the card is shown and digest rotation is
     * paused. Otherwise pending is cleared, rotation resumes and the next digest is shown.
     */
    private void refreshRecBookData()
    {
        if (headContentView == null)
        {
            return;
        }

        if (tryShowRecBook(headContentView))
        {
            // 展示推书内容
            headContentView.showShelfRecBook();
            // 推书展示期间暂缓切换摘录
            SignController.getInstance().setPaused(true);
        } else
        {
            // 不需要展示推书展示摘录内容
            recBookPending = false;
            SignController.getInstance().setPaused(false);
            // Each bit-1 refresh that does not show the card advances the controller by one
            // digest. A null digest leaves the previous head content in place.
            DigestData data = SignController.getInstance().nextDigest();
            if (data == null)
            {
                return;
            }

            if (headContentView != null)
            {
                headContentView.updateData(data);
            }
        }
    }

    /**
     * The URL is stored as a view tag, and the callback applies the bitmap only when the response
     * URL still equals that tag. A response for an earlier URL on the same view is therefore
     * dropped. Errors are ignored, so the view keeps its current image.
     */
    private void loadCoverImage(final RoundImageView imageView, String url, String path)
    {
        imageView.setTag(R.id.bitmap_str_key, url);
        VolleyLoader.getInstance().get(url, path,
                new ImageListener()
                {
                    @Override
                    public void onErrorResponse(ErrorVolley error)
                    {
                    }

                    @Override
                    public void onResponse(ImageContainer response,
                                           boolean isImmediate)
                    {
                        if (!BitmapUtil.isInvalid(response.mBitmap) && response.getRequestUrl().equals(imageView.getTag(R.id.bitmap_str_key)))
                        {
                            imageView.setImageBitmap(response.mBitmap);
                        }
                    }
                });
    }

    public void setViewClickListener(View.OnClickListener listener)
    {
        viewClickListener = listener;
    }

    /**
     * Clicks that arrive before setViewClickListener, or after it was given null, are ignored.
     */
    @Override
    public void onClick(View v)
    {
        if (viewClickListener != null)
        {
            viewClickListener.onClick(v);
        }
    }

    /**
     * Nothing happens for null data. Otherwise the label and default icon are always set to the
     * signed state, and the remote icon replaces the default only when buttonIconUrl is non-empty
     * and is_signed is true.
     */
    public void setSignData(final SignData signData)
    {
        if (signData == null)
        {
            return;
        }
        signView.setText(APP.getString(R.string.sign_signed));
        signIcon.setImageResource(R.drawable.get_welf);

        signTipView.setStrList(signData.getTipShowList());

        int rewardTipIndex = signData.getRewardTipIndex();
        // The tip at rewardTipIndex is drawn in a separate color.
        signTipView.setSpecailTextColor(rewardTipIndex, getResources().getColor(R.color.barcode_light_on_color));

        // Asks the reward video preloader to prepare the "video_bookshelf" position whenever sign
        // data is applied.
        com.torbedor.iReader.business.rewardVideo.RewardVideoPreloader.getInstance().preloadRewardVideo("video_bookshelf");

        // The click handler below reads signData.tipList at signTipView.getIndex(), so it relies
        // on the scroll view's current index pointing into this same list.
        signTipView.setEventData(signData.tipList);

        if (!TextUtils.isEmpty(signData.buttonIconUrl) && signData.is_signed)
        {
            String path = FileDownloadConfig.getDownloadFullIconPath(signData.buttonIconUrl);
            // The tag is the local download path, and the callback compares it with
            // response.mCacheKey. A later setSignData with another icon URL changes the tag, so
            // responses for the earlier icon are dropped.
            signIcon.setTag(R.id.bitmap_str_key, path);
            VolleyLoader.getInstance().get(signData.buttonIconUrl, path,
                    new ImageListener()
                    {
                        @Override
                        public void onErrorResponse(ErrorVolley error)
                        {
                        }

                        @Override
                        public void onResponse(ImageContainer response,
                                               boolean isImmediate)
                        {
                            if (!BitmapUtil.isInvalid(response.mBitmap) && response.mCacheKey.equals(signIcon.getTag(R.id.bitmap_str_key)))
                            {
                                signIcon.setImageBitmap(response.mBitmap);
                            }
                        }
                    });
        }

        // Each setSignData call replaces the previous listener, and the new one captures the
        // latest signData.
        signTipView.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // Repeated clicks within the quick-click window are discarded before any lookup.
                if (Util.inQuickClick())
                    return;

                List<SignData.SignTip> tipList = signData.tipList;

                int index = signTipView.getIndex();

                // An index past the end, for example index 3 with three tips, is ignored, and so
                // is a null tip list.
                if (tipList != null && index < tipList.size())
                {
                    SignData.SignTip tip = tipList.get(index);
                    if (tip == null)
                    {
                        return;
                    }

                    // 激励视频打点
                    if (tip.type == 1001)
                    {
                        // The proxy is called with action 100 and position "video_bookshelf". Its
                        // reply ticks the reward tip in SignController whatever the result bundle
                        // contains. The click event below is reported even when no proxy is
                        // available.
                        AdProxy adProxy = ProxyFactory.createProxy(AdProxy.class);
                        if (adProxy != null)
                        {
                            Bundle bundle = new Bundle();
                            bundle.putInt("reward_video_action", 100);
                            bundle.putString("reward_video_position", "video_bookshelf");

                            adProxy.transact(bundle, new Callback()
                            {
                                @Override
                                public void onReply(Bundle result, Object... param)
                                {
                                    SignController.getInstance().tickRewardTip();
                                }
                            });
                        }
                        // Reported on the bookshelf page as an ad click, with the ad source
                        // "video_bookshelf" added to ext.
                        EventMapData mapData = new EventMapData();
                        mapData.page_type = "bookshelf";
                        mapData.page_name = "书架页";
                        mapData.cli_res_type = "ad";
                        mapData.cli_res_id = "";
                        mapData.cli_res_name = "观看视频";
                        HashMap<String, String> ext = new HashMap<>();
                        com.torbedor.iReader.Platform.Collection.behavior.BookEventReporter.putAdSource(ext, "video_bookshelf");
                        mapData.ext = ext;
                        Util.clickEvent(mapData);
                    } else
                    {
                        // A tip without a URL ends here with no navigation and no click report.
                        String url = tip.url;
                        if (TextUtils.isEmpty(url))
                        {
                            return;
                        }
                        // Each branch below first fills the id and name entries, and then the
                        // shared page and type keys are added.
                        Map<String, String> reportMap = new ArrayMap<>();

                        // Tip id "-1" opens through the plugin on the current activity and is
                        // reported with an empty id. Other tips open through OnlineNavigator with the
                        // common URL parameters appended.
                        if ("-1".equals(tip.tipId))
                        {
                            // 降价提醒
                            PluginRely.startActivityOrFragment(APP.getCurrActivity(), url, null);
                            reportMap.put("cli_res_id", "");
                            reportMap.put("cli_res_name", "降价提醒");
                        } else
                        {
                            com.torbedor.iReader.Entrance.OnlineNavigator.startOnlineUrlWithRightStr(URL.appendURLParam(url), "");
                            reportMap.put("cli_res_id", tip.tipId);
                            reportMap.put("cli_res_name", tip.name);
                        }

                        // Tip link clicks use the digest page values, while the ad branch above
                        // reports under the bookshelf page.
                        reportMap.put("page_type", "digest");
                        reportMap.put("page_name", "书摘");
                        reportMap.put("cli_res_type", "link");
                        BEvent.clickEvent(reportMap, true, null);
                    }
                }
            }
        });

    }

    /**
     * Starts only when the current drawable is an AnimationDrawable. After setSignData loads a
     * network bitmap the drawable is a BitmapDrawable, so this does nothing.
     */
    public void startIconAnimation()
    {
        Drawable drawable = signIcon.getDrawable();
        if (drawable instanceof AnimationDrawable)
        {
            ((AnimationDrawable) drawable).start();
        }
    }

    public void stopIconAnimation()
    {
        Drawable drawable = signIcon.getDrawable();
        if (drawable instanceof AnimationDrawable)
        {
            ((AnimationDrawable) drawable).stop();
        }
    }

    /**
     * The bottom layout always takes the given visibility. The line takes it only outside free
     * mode, so in free mode the line keeps what updateVisibility set.
     */
    public void setBottomVisibility(int visibility)
    {
        if (signBottomLayout != null)
        {
            signBottomLayout.setVisibility(visibility);
        }
        if (line != null && !FreeControl.getInstance().isCurrentFreeMode())
        {
            line.setVisibility(visibility);
        }
    }

    /**
     * Setting this to true makes the next tryShowRecBook fetch the card description again.
     */
    public void setNeedRefreshRecDes(boolean need)
    {
        needRefreshRecDes = need;
    }

    /**
     * Returns true when the recommended book card should be shown. It returns false when the view
     * is null, when the controller reports false, when the stored id is 0 or less or the name is
     * empty, when the book is already on the shelf, or when the card is not visible after being
     * shown. Two of these cases also clear the stored recommendation: the empty id or name, and
     * the book already being on the shelf.
     */
    private boolean tryShowRecBook(final SignContentView contentView)
    {
        if (contentView == null)
        {
            return false;
        }
        if (!SignController.getInstance().isRecBookRecentlyShown())
        {
            return false;
        }

        final int id = SPHelperTemp.getInstance().getInt("sp_rec_book_id", 0);
        final String name = SPHelperTemp.getInstance().getString("sp_rec_book_name", "");
        if (id <= 0 || TextUtils.isEmpty(name))
        {
            com.torbedor.iReader.fileDownload.apk.ApkAutoDownloadHelper.clearRecommendBook();
            return false;
        }

        final int type = SPHelperTemp.getInstance().getInt("sp_rec_book_type", 0);
        int listenBookId = SPHelperTemp.getInstance().getInt("sp_rec_book_listen_book_id", 0);

        boolean exist;
        // For types 26 and 27, shelf membership is checked through the plugin, and the stored and
        // local listen book id are both reset to 0. Every other type is looked up by id in the
        // database.
        if (26 == (type) || 27 == (type))
        {
            exist = PluginRely.isExistInBookshelf(type, id);
            SPHelperTemp.getInstance().setInt("sp_rec_book_listen_book_id", 0);
            listenBookId = 0;
        } else
        {
            exist = DBAdapter.getInstance().queryBookIDIsExist(id);
        }

        // 跳过已上架推书
        if (exist)
        {
            com.torbedor.iReader.fileDownload.apk.ApkAutoDownloadHelper.clearRecommendBook();
            return false;
        }

        // Runs only on the first accepted refresh. Type 27 covers get "&isSquare=1" appended to
        // the cover URL.
        if (!recBookPending)
        {
            recBookPending = true;
            String coverUrl = CloudBookshelfSync.getCoverUrl(type, id);
            if (type == 27)
            {
                coverUrl += "&isSquare=1";
            }

            // The card is shown before the visibility check. If the card is missing or not
            // VISIBLE, the false return sends refreshRecBookData to its digest branch, which sets
            // recBookPending back to false.
            contentView.showShelfRecBook();

            if (contentView.getShelfRecBookView() == null || contentView.getShelfRecBookView().getVisibility() != VISIBLE)
            {
                return false;
            }

            headContentView.getShelfRecBookView().applyStyle(type);

            // The id, type and name are stored as tags on the card view. Name and cover are set
            // right away, before any description arrives.
            contentView.getShelfRecBookView().setTag(R.id.tag_key, id);
            contentView.getShelfRecBookView().setTag(R.id.tag_book_type, type);
            contentView.getShelfRecBookView().setTag(R.id.tag_book_name, name);
            contentView.getShelfRecBookView().setCover(coverUrl);
            contentView.getShelfRecBookView().setBookName(name);

            // 数据全部缓存了走缓存数据
            final String readEncCache = SPHelperTemp.getInstance().getString("sp_rec_book_enc", "");
            final String descCache = SPHelperTemp.getInstance().getString("sp_rec_book_desc", "");
            final String authorCache = SPHelperTemp.getInstance().getString("sp_rec_book_author", "");
            final String tagCache = SPHelperTemp.getInstance().getString("sp_rec_book_tag", "");
            // The cache counts as complete when enc, desc and author are non-empty and the tag is
            // non-empty. The tag is not required for type 27. In that case saveRecBookCache is
            // called with force false, which returns at once, so nothing is written.
            if (!TextUtils.isEmpty(readEncCache) && !TextUtils.isEmpty(descCache) &&
                    !TextUtils.isEmpty(authorCache) && (27 == type || !TextUtils.isEmpty(tagCache)))
            {
                saveRecBookCache(false, descCache, readEncCache, authorCache, tagCache, listenBookId);
                fillRecBookView(descCache, readEncCache, authorCache, tagCache, listenBookId, contentView.getShelfRecBookView());
            } else
            {
                requestRecBook(id, type, contentView.getShelfRecBookView());
            }
        }

        // Runs on every accepted refresh, pending or not. A failed earlier fetch or an empty
        // description is therefore retried on a later refresh.
        if (needRefreshRecDes || contentView.getShelfRecBookView().isDescEmpty())
        {
            requestRecBook(id, type, contentView.getShelfRecBookView());
        }

        // The exposure is reported on every call that returns true, which means once per refresh
        // while the card is shown.
        reportRecBookExpose(id, name);

        return true;
    }

    /**
     * The flag is cleared before the request, and a failure or null extra data sets it again so a
     * later refresh retries. On success the cache is written with force true and the captured card
     * view is filled.
     */
    private void requestRecBook(int id, int type, final SignContentView.ShelfRecBookView recBookView)
    {
        needRefreshRecDes = false;

        SignController.getInstance().requestRecBook(id, type, new SignController.RecBookCallback()
        {
            @Override
            public void onSuccess(String readEnc, String recommendText, Task20OtherData otherData)
            {
                if (otherData == null)
                {
                    needRefreshRecDes = true;
                    return;
                }

                saveRecBookCache(true, readEnc, recommendText, otherData.author, otherData.category, otherData.listenBookId);
                fillRecBookView(readEnc, recommendText, otherData.author, otherData.category, otherData.listenBookId, recBookView);
            }

            @Override
            public void onFailure()
            {
                needRefreshRecDes = true;
            }
        });
    }

    /**
     * Nothing is done when the card view is null. The listen indicator is shown only for a
     * listenBookId above 0; for example, 0 hides it.
     */
    private void fillRecBookView(String readEnc, String recommendText, String author, String category, int listenBookId, SignContentView.ShelfRecBookView recBookView)
    {
        if (recBookView == null)
        {
            return;
        }

        recBookView.setBookTag(category);
        recBookView.setBookPopularity(readEnc);
        recBookView.setReadEnc(recommendText);
        recBookView.setTag(R.id.tag_book_enc, recommendText);
        recBookView.setBookListen(listenBookId > 0);
    }

    /**
     * Writes only when force is true. It stores the five keys that tryShowRecBook reads when it
     * checks for a complete cache.
     */
    private void saveRecBookCache(boolean force, String readEnc, String recommendText, String author, String category, int listenBookId)
    {
        if (!force)
        {
            return;
        }
        SPHelperTemp.getInstance().setString("sp_rec_book_desc", readEnc);
        SPHelperTemp.getInstance().setString("sp_rec_book_enc", recommendText);
        SPHelperTemp.getInstance().setString("sp_rec_book_author", author);
        SPHelperTemp.getInstance().setString("sp_rec_book_tag", category);
        SPHelperTemp.getInstance().setInt("sp_rec_book_listen_book_id", listenBookId);
    }

    /**
     * Builds one exposure block holding a single resource of type "bk", with the book id as a
     * string, and sends it as a show event.
     */
    private void reportRecBookExpose(int id, String name)
    {
        EventMapData msg = new EventMapData();
        ExposeBlock block = new ExposeBlock();
        block.id = "booth";
        block.name = "每日推荐位";
        block.type = "booth_id";
        block.pos = "";
        block.res = new ArrayList<>();
        BlockRes res = new BlockRes();
        res.id = String.valueOf(id);
        res.name = name;
        res.type = "bk";
        res.pos = "";
        block.res.add(res);
        msg.blocks = new ArrayList<>();
        msg.blocks.add(block);

        msg.page_type = "bookshelf";
        msg.page_name = "书架";
        msg.cli_res_type = "expose";
        msg.station_uid = "S15548796681129";
        Util.showEvent(msg);
    }

    /**
     * The caller supplies the name. The page and block fields stay fixed for every sign click.
     */
    public void reportSignClick(String name)
    {
        EventMapData msg = new EventMapData();
        msg.page_type = "bookshelf";
        msg.page_name = "书架";
        msg.cli_res_type = "btn";
        msg.cli_res_id = "";
        msg.cli_res_name = name;
        msg.cli_res_pos = "";
        msg.block_type = "booth";
        msg.block_name = "每日推荐位";
        msg.block_id = "booth_id";
        msg.block_pos = "";
        msg.station_uid = "S155487983905424";
        Util.clickEvent(msg);
    }

    /**
     * Sends the same page and block fields as the sign click, with the resource type "bk" and the
     * book id as a string.
     */
    public void reportRecBookClick(int id, String name)
    {
        EventMapData msg = new EventMapData();
        msg.page_type = "bookshelf";
        msg.page_name = "书架";
        msg.cli_res_type = "bk";
        msg.cli_res_id = String.valueOf(id);
        msg.cli_res_name = name;
        msg.cli_res_pos = "";
        msg.block_type = "booth";
        msg.block_name = "每日推荐位";
        msg.block_id = "booth_id";
        msg.block_pos = "";
        msg.station_uid = "S155487745496629";
        Util.clickEvent(msg);
    }

    /**
     * Flattens the header. It hides the shadow and the head content, removes margins and padding,
     * and sets the digest parent to white at alpha 0xd9. Every view lookup is checked, so a view
     * that is absent is simply skipped.
     */
    public void resetLayoutMargins()
    {
        View shadowView = findViewById(R.id.shadow);
        if (shadowView != null)
        {
            shadowView.setVisibility(View.GONE);
        }
        View digestParentView = findViewById(R.id.bookshelf_digest_parent);
        if (digestParentView != null && digestParentView.getLayoutParams() instanceof MarginLayoutParams)
        {
            MarginLayoutParams digestParentLayoutParams = (MarginLayoutParams) digestParentView.getLayoutParams();
            digestParentLayoutParams.leftMargin = 0;
            digestParentView.setPadding(0, 0, 0, 0);
            digestParentView.setLayoutParams(digestParentLayoutParams);
            digestParentView.setBackgroundColor(0xd9ffffff);
        }
        View damp = findViewById(R.id.damp_view);
        if (damp instanceof DampView)
        {
            ((DampView) damp).resetStyle();
        }
        View dampContainer = findViewById(R.id.damp_container);
        if (dampContainer != null && dampContainer.getLayoutParams() instanceof MarginLayoutParams)
        {
            ((MarginLayoutParams) dampContainer.getLayoutParams()).leftMargin = 0;
            ((MarginLayoutParams) dampContainer.getLayoutParams()).rightMargin = 0;
        }
        // With the head content hidden, later refreshes still update the recommended book or
        // digest, but none of it is visible.
        View head = findViewById(R.id.bookshelf_head_content);
        if (head != null)
        {
            head.setVisibility(View.GONE);
        }
        if (signLayout != null && signLayout.getLayoutParams() instanceof MarginLayoutParams)
        {
            MarginLayoutParams lp = (MarginLayoutParams) signLayout.getLayoutParams();
            lp.rightMargin = 0;
            signLayout.setLayoutParams(lp);
        }
        if (line != null && line.getLayoutParams() instanceof MarginLayoutParams)
        {
            MarginLayoutParams lp = (MarginLayoutParams) line.getLayoutParams();
            lp.topMargin = 0;
            line.setLayoutParams(lp);
        }
    }
}
