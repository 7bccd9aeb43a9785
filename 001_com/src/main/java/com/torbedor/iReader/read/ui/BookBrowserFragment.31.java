package com.torbedor.iReader.read.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.BaseAccountLogin;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.chaprec.BookRecCard;
import com.torbedor.iReader.idea.bean.BaseIdea;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.Book;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Tts.TtsController;
import com.torbedor.iReader.tools.ImageUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.VipUtil;
import com.torbedor.iReader.ui.extension.view.AnimateCircleImageView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ReadFeePresenter;
import com.torbedor.iReader.ui.view.DrawableCover;
import com.torbedor.iReader.uploadicon.AvatarFrameManager;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpChannelListener;
import com.torbedor.net.HttpRequestTask;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;

public class BookBrowserFragment extends BaseFragment<ReadFeePresenter> implements JNIChapterGraphKeywordCallback, JNIEventCallback,
        JNITokenLoader, GlobalObserver.EpubFontSwitchObserver, BookBrowserCallback {

    public ConfigChanger configChanger;
    public Book book;
    public BookView bookView;
    public static final String DICT_DIR = "dict";
    public static final String DICT_FILE_NAME = "dict.utf8.xdb";
    public String bookPath2;
    public BookRecCard chapterRecord;
    private TtsController ttsController;
    public MotionEvent lastMotionEvent = null;
    public boolean mFlagB;
    public static boolean sFlagA;
    public static boolean sFlagC;
    private boolean isPaused;
    private boolean mNeedRefresh;
    public LayoutCore layoutCore;
    public String bookId = "";

    class CallbackKeys {
        static final String CALLBACK_KEY = "callback";
        static final String DATA_KEY = "data";

        static final String BEFORE_CLOSE_KEY = "before_close";

        static final String LOCATION_KEY = "location";

        CallbackKeys() {
        }
    }

    /**
     * Caches one row's child views. It is stored as the row view's tag, so a recycled view skips
     * the findViewById calls. avatarPath records which image this row currently expects.
     */
    private static class IdeaItemHolder {
        public ImageView closeButton;
        public AnimateCircleImageView avatar;
        public TextView text;
        public TextView titleText;
        public TextView levelText;
        public TextView buttonText;
        public ImageView leftIcon;
        public ImageView arrowIcon;
        public ImageView authorIcon;
        public View divider;
        public ViewGroup container;
        public String avatarPath;
        public TextView countAnimText;

        private IdeaItemHolder() {
        }
    }

    static class ButtonBrightnessHelper {
        private static Field buttonBrightnessField;

        ButtonBrightnessHelper() {
        }

        /**
         * Looks up the public buttonBrightness field of WindowManager.LayoutParams by reflection
         * and caches it statically. Later calls return true at once. Returns false, and leaves the
         * field null, when the platform lacks the class or field.
         */
        static boolean initButtonBrightnessField() {
            if (buttonBrightnessField != null) {
                return true;
            }

            try {
                Class<?> layoutParamsClazz = Class.forName("android.view.WindowManager$LayoutParams");
                buttonBrightnessField = layoutParamsClazz.getField("buttonBrightness");
                return true;
            } catch (ClassNotFoundException e) {
                LOG.e(e);
            } catch (NoSuchFieldException e) {
                LOG.e(e);
            }
            return false;
        }

        /**
         * Does nothing unless initButtonBrightnessField succeeded earlier. Reflection errors are
         * only logged, so the window parameters stay as they were.
         */
        static void setButtonBrightness(WindowManager.LayoutParams wlp, float value) {
            if (buttonBrightnessField == null) {
                return;
            }

            try {
                buttonBrightnessField.setFloat(wlp, value);
            } catch (IllegalArgumentException e) {
                LOG.e(e);
            } catch (IllegalAccessException e) {
                LOG.e(e);
            }
        }
    }

    class ReaderKeyListener implements View.OnKeyListener {

        ReaderKeyListener() {
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // While a popup window or a highlight view is showing, volume keys return false. They
            // are not consumed and fall through to default handling instead of reaching
            // layoutCore.
            if (mControl.hasShowWindow() || null != mHighLightView) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_VOLUME_UP:
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        return false;
                }
            }

            // Every other key is converted to the layout engine's code and action. The engine's
            // return value decides whether the key was consumed.
            int keyCode2 = Util.getJNIKeyEventCode(event);
            int keyAction = Util.getJNIKeyEventAction(event);
            return layoutCore.onKey(keyCode2, keyAction);
        }
    }

    public class IdeaListAdapter extends BaseAdapter {

        private UserClickListener userClickListener = new UserClickListener();
        private ArrayList<BaseIdea> ideas;
        private boolean mShowAll;
        private boolean mIsReadOnly;

        @Override
        public View getView(final int pos, View convertView, ViewGroup parent) {
            View convertViewTemp = null;
            final BaseIdea idea = ideas.get(pos);
            IdeaItemHolder holder = null;
            // A new row inflates the layout and stores a holder in its tag through initViews. A
            // recycled row must already carry such a tag, or the cast fails.
            if (convertView == null) {
                holder = new IdeaItemHolder();
                convertViewTemp = View.inflate(getActivity(), R.layout.list_item_idea, null);
                initViews(holder, convertViewTemp);
            } else {
                holder = (IdeaItemHolder) convertView.getTag();
                convertViewTemp = convertView;
            }

            // mShowAll switches the name and content text to the dark palette. Otherwise the
            // common palette is used.
            if (mShowAll) {
                VipUtil.setNameColor(holder.text, idea.userVipStatus, APP.getResources().getColor(
                        R.color.color_dark_text_tertiary));
                holder.buttonText.setTextColor(APP.getResources().getColor(R.color.color_dark_text_secondary));
            } else {
                VipUtil.setNameColor(holder.text, idea.userVipStatus, APP.getResources().getColor(
                        R.color.color_common_text_tertiary));
                holder.buttonText.setTextColor(APP.getResources().getColor(R.color.color_common_text_primary));
            }

            holder.closeButton.setVisibility(idea.isPrivate() ? View.VISIBLE : View.INVISIBLE);

            // Like, level and VIP controls appear only for non-private ideas in read-only mode. In
            // every other case they are all hidden below.
            if (!idea.isPrivate() && mIsReadOnly) {
                holder.arrowIcon.setVisibility(View.VISIBLE);
                holder.levelText.setVisibility(idea.level > 0 ? View.VISIBLE : View.INVISIBLE);
                RelativeLayout.LayoutParams layoutParamsVIP = (RelativeLayout.LayoutParams) holder.arrowIcon
                        .getLayoutParams();
                if (!TextUtils.isEmpty(idea.userVipStatus)) {
                    // A VIP status of "1" is treated like an empty status: no icon and no right
                    // margin.
                    if (!idea.userVipStatus.equals("1")) {
                        VipUtil.setVipIcon(holder.arrowIcon, idea.userVipStatus);
                        layoutParamsVIP.rightMargin = Util.dipToPixel2(getActivity(), 5);
                    } else {
                        holder.arrowIcon.setImageDrawable(null);
                        layoutParamsVIP.rightMargin = 0;
                    }
                } else {
                    holder.arrowIcon.setImageDrawable(null);
                    layoutParamsVIP.rightMargin = 0;
                }
                holder.levelText.setText("LV" + idea.level);
                // The like controls need both the circle id and the topic id, because those two
                // are the parameters the like request sends.
                if (TextUtils.isEmpty(idea.getCycleId()) || TextUtils.isEmpty(idea.getTopicId())) {
                    holder.leftIcon.setVisibility(View.INVISIBLE);
                    holder.titleText.setVisibility(View.INVISIBLE);
                    if (idea.isAuthor) {
                        holder.authorIcon.setVisibility(View.VISIBLE);
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.authorIcon
                                .getLayoutParams();
                        // With the like icon hidden, the author badge aligns to the parent's right
                        // edge.
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    } else {
                        holder.authorIcon.setVisibility(View.INVISIBLE);
                    }
                } else {
                    holder.leftIcon.setVisibility(View.VISIBLE);
                    holder.titleText.setVisibility(View.VISIBLE);
                    if (idea.isAuthor) {
                        holder.authorIcon.setVisibility(View.VISIBLE);
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.authorIcon
                                .getLayoutParams();
                        // Passing 0 removes ALIGN_PARENT_RIGHT, which a recycled row may still
                        // carry, so LEFT_OF can place the badge before the like icon.
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                        layoutParams.addRule(RelativeLayout.LEFT_OF, holder.leftIcon.getId());
                    } else {
                        holder.authorIcon.setVisibility(View.INVISIBLE);
                    }
                    if (idea.liked) {
                        holder.leftIcon.setImageResource(R.drawable.up_press);
                        holder.titleText.setTextColor(getResources().getColor(R.color.color_common_text_accent));
                    } else {
                        holder.leftIcon.setImageResource(R.drawable.up_default);
                        holder.titleText.setTextColor(getResources().getColor(R.color.color_common_text_secondary));
                    }
                    holder.leftIcon.setClickable(true);
                    // Sets a fresh click listener on every bind. A recycled row therefore always
                    // acts on its current idea and position.
                    bindLikeButton(holder.leftIcon, holder.titleText, holder.countAnimText, idea, pos);
                    holder.titleText.setText(Util.getFormatNum(idea.likeNum));
                    holder.levelText.setTag(idea);
                    holder.arrowIcon.setTag(idea);
                    holder.levelText.setOnClickListener(userClickListener);
                    holder.arrowIcon.setOnClickListener(userClickListener);
                }
            } else {
                holder.leftIcon.setVisibility(View.INVISIBLE);
                holder.titleText.setVisibility(View.INVISIBLE);
                holder.authorIcon.setVisibility(View.INVISIBLE);
                holder.arrowIcon.setVisibility(View.INVISIBLE);
                holder.levelText.setVisibility(View.INVISIBLE);
            }

            holder.text.setText(idea.getNickName());
            // The formatted remark takes priority over the raw remark when it exists.
            holder.buttonText.setText(idea.getRemarkFormat() != null ? idea.getRemarkFormat() : idea.getRemark());
            // The divider is hidden only under the last row, and only when the list holds fewer
            // than 15 items.
            holder.divider.setVisibility(pos == getCount() - 1 && getCount() < 15 ? View.INVISIBLE : View.VISIBLE);

            bindAvatar(holder, idea);

            holder.text.setTag(idea);
            holder.avatar.setTag(idea);

            holder.text.setOnClickListener(userClickListener);
            holder.avatar.setOnClickListener(userClickListener);

            holder.container.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openIdea(idea, pos);
                }
            });
            return convertViewTemp;
        }

        private void initViews(IdeaItemHolder holder, View convertView) {
            holder.container = (ViewGroup) convertView.findViewById(R.id.layoutRoot);
            holder.text = (TextView) convertView.findViewById(R.id.tv_user);

            holder.avatar = (AnimateCircleImageView) convertView.findViewById(R.id.iv_avatar);
            holder.closeButton = (ImageView) convertView.findViewById(R.id.iv_permission);
            holder.titleText = (TextView) convertView.findViewById(R.id.tv_up);
            holder.leftIcon = (ImageView) convertView.findViewById(R.id.iv_up);
            holder.arrowIcon = (ImageView) convertView.findViewById(R.id.iv_vip);
            holder.levelText = (TextView) convertView.findViewById(R.id.tv_level);
            holder.authorIcon = (ImageView) convertView.findViewById(R.id.iv_author);
            holder.buttonText = (TextView) convertView.findViewById(R.id.tv_content);
            holder.divider = convertView.findViewById(R.id.divide_line);
            holder.countAnimText = (TextView) convertView.findViewById(R.id.tv_count_anim);
            // Until bindAvatar runs, the avatar shows the default picture wrapped in a
            // DrawableCover.
            Bitmap frameBitmap = VolleyLoader.getInstance().get(getActivity(), R.drawable.idea_default_avatar);
            DrawableCover drawableCover = new DrawableCover(getActivity(), null, frameBitmap, null, -1);
            holder.avatar.setImageDrawable(drawableCover);
            convertView.setTag(holder);
        }

        private void bindAvatar(IdeaItemHolder holder, BaseIdea idea) {
            String avatarUrl;
            // Ideas from other users carry their own icon and frame. The reader's own idea uses
            // the account avatar and the currently selected frame.
            if (idea.isOrthersIdea()) {
                avatarUrl = idea.getUserIcon();
            } else {
                avatarUrl = Account.getInstance().getAvatar();
            }
            String frameUrl;
            if (idea.isOrthersIdea()) {
                frameUrl = idea.getUserAvatarUrl();
            } else {
                frameUrl = AvatarFrameManager.getInstance().getCurrentFrame().frameUrl;
            }

            holder.avatarPath = PATH.getUsrHeadPicPath(avatarUrl);
            // Resets to the placeholder before any load starts, so a recycled row never keeps the
            // previous user's picture while the new one downloads.
            holder.avatar.setImageResource(R.drawable.idea_default_avatar);
            holder.avatar.setFrame(frameUrl);

            // No download happens for an empty URL, or for the reader's own idea when the account
            // has no session. The row then keeps the placeholder.
            if (StringUtil.isEmpty(avatarUrl) || (!idea.isOrthersIdea() && !Account.getInstance().hasSession()))
                return;
            VolleyLoader.getInstance().get(avatarUrl, holder.avatarPath, new ImageListener() {

                @Override
                public void onErrorResponse(ErrorVolley arg0) {
                }

                @Override
                public void onResponse(ImageContainer container, boolean flag) {
                    // Rows are recycled, and each bind overwrites holder.avatarPath. A late
                    // response for an earlier idea no longer matches the cache key, so it is
                    // dropped instead of drawing the wrong user. Recycled bitmaps are skipped too.
                    if (!ImageUtil.isRecycle(container.mBitmap)
                            && container.mCacheKey.equals(holder.avatarPath)) {
                        holder.avatar.setImageBitmap(container.mBitmap);
                    }
                }
            });
        }

        private void bindLikeButton(final ImageView iv_like, final TextView tv_like, final TextView tvCountAnim,
                                    final BaseIdea idea, final int pos) {
            iv_like.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A network type of -1 stops the click before the button is disabled or the UI
                    // is changed, so nothing needs rolling back.
                    if (DeviceInfor.getNetTypeImmediately(APP.getAppContext()) == -1) {
                        APP.showToast(APP.getString(R.string.booklist_detail_do_like_fail));
                        return;
                    }
                    iv_like.setClickable(false);
                    if (idea.liked) {
                        tv_like.setText(Util.getFormatNum(idea.likeNum - 1));
                        iv_like.setImageResource(R.drawable.up_default);
                        tv_like.setTextColor(getResources().getColor(R.color.color_common_text_secondary));
                    } else {
                        tvCountAnim.setVisibility(View.VISIBLE);
                        tv_like.setText(Util.getFormatNum(idea.likeNum + 1));
                        iv_like.setImageResource(R.drawable.up_press);
                        tv_like.setTextColor(getResources().getColor(R.color.color_common_text_accent));
                        // The "+1" label rises 20dp and fades out over 300 ms. For example, at
                        // animated value 0.5 it sits 10dp up at alpha 0.5. It is hidden again when
                        // the animation ends.
                        final int distance = Util.dipToPixel2(APP.getAppContext(), 20);
                        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
                        valueAnimator.setDuration(300);
                        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                tvCountAnim.setTranslationY(-distance * (float) animation.getAnimatedValue());
                                tvCountAnim.setAlpha(1 - (float) animation.getAnimatedValue());
                            }
                        });
                        valueAnimator.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                tvCountAnim.setVisibility(View.INVISIBLE);
                            }
                        });
                        valueAnimator.start();
                    }

                    Map<String, String> params = new HashMap<>();
                    params.put("circleId", idea.getCycleId());
                    params.put("topicId", idea.getTopicId());
                    // The circle id and topic id are signed into the request parameters before
                    // they are posted.
                    BaseAccountLogin.signParams(params);
                    HttpChannel channel = new HttpChannel();
                    channel.setListener(new HttpChannelListener() {
                        @Override
                        public void onHttpEvent(final HttpRequestTask task, int msg, Object obj) {
                            // 0 reports a failed request, 5 a finished response
                            if (msg != 0) {
                                if (msg == 5) {
                                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                        public void run() {
                                            iv_like.setClickable(true);
                                        }
                                    });
                                    if (null != obj) {
                                        final String response = (String) obj;
                                        // The JSON is parsed inside the posted runnable, so idea
                                        // fields and the row's views change on the handler's
                                        // thread and not on the network callback thread.
                                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                            public void run() {
                                                try {
                                                    JSONObject json = new JSONObject(response);
                                                    // Only code 0 commits the toggle into the idea. The
                                                    // pre-click value of idea.liked picks the branch,
                                                    // because nothing changed it before this point.
                                                    if (json.optInt("code") == 0) {
                                                        if (idea.liked) {
                                                            idea.liked = false;
                                                            APP.showToast(R.string.detail_vote_cancel_success);
                                                            // This decrements exactly once: the prefix decrement
                                                            // writes the field, and the assignment stores that
                                                            // same value back.
                                                            idea.likeNum = --idea.likeNum;

                                                            ArrayMap<String, String> positionMap = new ArrayMap<>();
                                                            positionMap.put("page_type", "reading");
                                                            positionMap.put("page_name", "书籍阅读页");
                                                            positionMap.put("page_key", String.valueOf(book.getBookItem().mBookID));
                                                            positionMap.put("cli_res_type", "unlike");
                                                            positionMap.put("cli_res_name", "取消点赞");
                                                            positionMap.put("cli_res_id", idea.getId());
                                                            positionMap.put("cli_res_pos", String.valueOf(pos));
                                                            positionMap.put("block_type", "window");
                                                            positionMap.put("block_name", "想法弹窗");
                                                            BEvent.clickEvent(positionMap, true, null);
                                                        } else {
                                                            idea.liked = true;
                                                            APP.showToast(R.string.detail_vote_success);
                                                            idea.likeNum = ++idea.likeNum;

                                                            ArrayMap<String, String> positionMap = new ArrayMap<>();
                                                            positionMap.put("page_type", "reading");
                                                            positionMap.put("page_name", "书籍阅读页");
                                                            positionMap.put("page_key", String.valueOf(book.getBookItem().mBookID));
                                                            positionMap.put("cli_res_type", "like");
                                                            positionMap.put("cli_res_name", "点赞");
                                                            positionMap.put("cli_res_pos", String.valueOf(pos));
                                                            positionMap.put("cli_res_id", idea.getId());
                                                            positionMap.put("block_type", "window");
                                                            positionMap.put("block_name", "想法弹窗");
                                                            BEvent.clickEvent(positionMap, true, null);
                                                        }
                                                    } else {
                                                        tv_like.setText(Util.getFormatNum(idea.likeNum));
                                                        if (idea.liked) {
                                                            iv_like.setImageResource(R.drawable.up_press);
                                                            tv_like.setTextColor(getResources()
                                                                    .getColor(R.color.color_common_text_accent));
                                                            APP.showToast(R.string.detail_vote_cancel_fail);
                                                        } else {
                                                            iv_like.setImageResource(R.drawable.up_default);
                                                            tv_like.setTextColor(getResources().getColor(
                                                                    R.color.color_common_text_secondary));
                                                            APP.showToast(R.string.detail_vote_fail);
                                                        }
                                                    }
                                                } catch (Exception e) {
                                                    tv_like.setText(Util.getFormatNum(idea.likeNum));
                                                    if (idea.liked) {
                                                        iv_like.setImageResource(R.drawable.up_press);
                                                        tv_like.setTextColor(getResources().getColor(
                                                                R.color.color_common_text_accent));
                                                        APP.showToast(R.string.detail_vote_cancel_fail);
                                                    } else {
                                                        iv_like.setImageResource(R.drawable.up_default);
                                                        tv_like.setTextColor(getResources().getColor(
                                                                R.color.color_common_text_secondary));
                                                        APP.showToast(R.string.detail_vote_fail);
                                                    }
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                            else {
                                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                    public void run() {
                                        iv_like.setClickable(true);
                                    }
                                });
                                if (idea.liked) {
                                    PluginRely.showToast(R.string.detail_vote_cancel_fail);
                                } else {
                                    PluginRely.showToast(R.string.detail_vote_fail);
                                }
                            }
                        }
                    });
                    channel.post(URL.appendURLParamNoSign(URL.URL_PRAISE_IDEA), params);
                }
            });
        }

    }

}
