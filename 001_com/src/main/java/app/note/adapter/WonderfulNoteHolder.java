/*
 * Shows a note posted by a user in the chapter note list, with avatar, name, VIP and level marks,
 * date, author badge, content, quoted chapter text, and like and reply counts. bind keeps the Note
 * that every click handler reads: a row or reply tap opens the note's page, a header tap opens the
 * user's page, and a like tap runs the like flow. That flow first switches the like views to the
 * expected state and posts a form to the praise URL. The answer is posted to the main thread,
 * where onLikeResult updates the model on success or restores the views from it on failure.
 * Colours come from the panel's font and background colours with scaled alpha.
 */
package app.note.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.BaseAccountLogin;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.idea.bean.IdeaItem;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.idea.bean.Note;
import com.torbedor.iReader.idea.bean.Quotation;
import com.torbedor.iReader.idea.bean.User;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.dync.PageRouter;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.tools.BitmapUtil2;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.AnimateCircleImageView;
import com.torbedor.iReader.ui.view.widget.FixedImageView;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpChannelListener;
import com.torbedor.net.HttpRequestTask;

import adapter.ChapterNotesPanel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * View holder for a wonderful note.
 */

public class WonderfulNoteHolder extends NoteViewHolder<IdeaItem> implements View.OnClickListener {

    /**
     * Used only for click logging; it is null without a panel, which turns logging off.
     */
    private BaseBook book;
    private int textColor;
    /**
     * Panel background colour. avatarMaskColor derives the tint for the avatar and badges from it,
     * and 0 means no tint.
     */
    private int avatarBaseColor;
    /**
     * Colour of the like count when the note is not liked; it is set by every applyTheme call, so
     * it holds a value only after the first bind.
     */
    private int normalTextColor;

    private View briefInfo;
    private AnimateCircleImageView avatar;
    private TextView name;
    private ImageView vipIcon;
    private TextView level;
    private TextView date;
    private FixedImageView authorBadge;
    private TextView content;
    private TextView chapterName;
    private TextView quotation;
    private View replyRoot;
    private TextView replyCount;
    private View likeRoot;
    private ImageView likeIcon;
    private TextView likeCount;
    private TextView likeCountPlus;
    private View divider;
    private View verticalDivider;

    /**
     * Read by every click handler, and by onLikeResult to tell whether the tapped note is still
     * the one shown.
     */
    private Note note;
    /**
     * Bound to the main looper, so the like answer is applied on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public WonderfulNoteHolder(Context context, View inFlaterView) {
        super(context, inFlaterView);
        if (Boolean.FALSE) { // never runs; keeps a reference to Predicate
            System.out.println(Predicate.class);
        }
    }

    /**
     * The views already exist when this body runs, because the delegated constructor calls
     * initViews.
     */
    public WonderfulNoteHolder(Context context, ChapterNotesPanel cfg) {
        this(context, View.inflate(context, R.layout.wonderful_note_item_layout, null));
        if (cfg != null) {
            this.book = cfg.getBookProvider();
            this.textColor = cfg.getFontColor2();
            this.avatarBaseColor = cfg.getBgColor2();
        }
        if (Boolean.FALSE) { // never runs; keeps a reference to Predicate
            System.out.println(Predicate.class);
        }
    }

    /**
     * Every clickable area shares this listener, and onClick tells them apart by view identity.
     * This runs from the base constructor before avatarBaseColor is copied, so avatarMaskColor
     * returns 0 here and the avatar mask is set to 0.
     */
    @Override
    protected void initViews(View inflaterView) {
        rootView.setOnClickListener(this);
        briefInfo = inflaterView.findViewById(R.id.brief_info);
        briefInfo.setOnClickListener(this);
        avatar = (AnimateCircleImageView) inflaterView.findViewById(R.id.avatar);
        avatar.setMaskColor(avatarMaskColor());
        avatar.setDefBitmap(R.drawable.icon_photo_cover);
        name = (TextView) inflaterView.findViewById(R.id.name);
        vipIcon = (ImageView) inflaterView.findViewById(R.id.vip);
        level = (TextView) inflaterView.findViewById(R.id.level);
        date = (TextView) inflaterView.findViewById(R.id.date);
        authorBadge = (FixedImageView) inflaterView.findViewById(R.id.is_author);
        content = (TextView) inflaterView.findViewById(R.id.content);
        chapterName = (TextView) inflaterView.findViewById(R.id.chapter_name);
        quotation = (TextView) inflaterView.findViewById(R.id.quotation);
        replyRoot = inflaterView.findViewById(R.id.reply_root);
        replyRoot.setOnClickListener(this);
        replyCount = (TextView) inflaterView.findViewById(R.id.reply_count);
        likeRoot = inflaterView.findViewById(R.id.like_root);
        likeRoot.setOnClickListener(this);
        likeIcon = (ImageView) inflaterView.findViewById(R.id.like_icon);
        likeCount = (TextView) inflaterView.findViewById(R.id.like_count);
        likeCountPlus = (TextView) inflaterView.findViewById(R.id.like_count_plus);
        divider = inflaterView.findViewById(R.id.divider);
        verticalDivider = inflaterView.findViewById(R.id.vertical_divider);
    }

    @Override
    public void bind(IdeaItem data, int position) {
        super.bind(data, position);
        // Data that is not a Note leaves the row and the note field as they were.
        if (data == null || !(data instanceof Note)) {
            return;
        }

        // Kept for the click handlers, which act on the most recently bound note.
        note = (Note) data;
        // Each view is set in both branches, so a recycled row does not keep the previous user's
        // name, VIP mark or level.
        if (note.getUser() != null) {
            User user = note.getUser();
            loadAvatar(user, avatar);
            name.setText(user.getNick());
            if (user.isVip()) {
                vipIcon.setVisibility(View.VISIBLE);
            } else {
                vipIcon.setVisibility(View.GONE);
            }
            // Level 0 or below hides the label; level 3 shows "LV3".
            if (user.getLevel() > 0) {
                level.setText("LV" + user.getLevel());
                level.setVisibility(View.VISIBLE);
            } else {
                level.setVisibility(View.GONE);
            }
        } else {
            name.setText(null);
            vipIcon.setVisibility(View.GONE);
            level.setVisibility(View.GONE);
        }

        // INVISIBLE rather than GONE keeps the date's space in the layout, and the author badge
        // below does the same.
        if (!TextUtils.isEmpty(note.getTs())) {
            date.setText(note.getTs());
            date.setVisibility(View.VISIBLE);
        } else {
            date.setVisibility(View.INVISIBLE);
        }

        if (note.isAuthor()) {
            authorBadge.setVisibility(View.VISIBLE);
        } else {
            authorBadge.setVisibility(View.INVISIBLE);
        }

        // Prefers the formatted remark and falls back to the raw content when none is set.
        content.setText(note.remarkFormat == null ? note.getContent() : note.remarkFormat);

        // The quotation block needs both an ext and its note; otherwise both texts are cleared.
        if (note.getExt() != null && note.getExt().getNote() != null) {
            Quotation quot = note.getExt().getNote();
            chapterName.setText(String.format(context.getResources().getString(R.string.book_brackets), quot.getChapterName()));
            quotation.setText(quot.getSummary());
        } else {
            chapterName.setText(null);
            quotation.setText(null);
        }

        // Icon and count colour follow the model's liked state. Each count is shown through
        // Util.getFormatNum only when above zero, so 0 likes shows no number.
        if (note.isLiked()) {
            likeIcon.setImageResource(R.drawable.up_press);
            likeCount.setTextColor(APP.getResources().getColor(R.color.color_common_text_accent));
        } else {
            likeIcon.setImageResource(R.drawable.unlike);
            likeCount.setTextColor(APP.getResources().getColor(R.color.color_common_text_secondary));
        }
        if (note.getLikeNum() > 0) {
            likeCount.setText(Util.getFormatNum(note.getLikeNum()));
            likeCount.setVisibility(View.VISIBLE);
        } else {
            likeCount.setVisibility(View.GONE);
        }
        if (note.getReplyNum() > 0) {
            replyCount.setText(Util.getFormatNum(note.getReplyNum()));
            replyCount.setVisibility(View.VISIBLE);
        } else {
            replyCount.setVisibility(View.GONE);
        }

        applyTheme();
    }

    /**
     * Clears the image first, so a recycled row never shows the previous avatar while loading. The
     * cache key comes from the avatar URL through PluginRely. A valid cached bitmap is shown at
     * once; otherwise the key goes into the view's tag and the bitmap is fetched through
     * VolleyLoader.
     */
    private void loadAvatar(User user, final AnimateCircleImageView avatar) {
        // The frame is changed only when the user has one.
        if (!TextUtils.isEmpty(user.getAvatarFrame())) {
            avatar.setFrame(user.getAvatarFrame());
        }
        avatar.setImageBitmap(null, false);
        final String fileName = PluginRely.getDownloadFullIconPathHashCode(user.getAvatar());
        Bitmap bmp = VolleyLoader.getInstance().getCachedBitmap(fileName);
        if (BitmapUtil2.isInvalid(bmp)) {
            avatar.setTag(fileName);
            VolleyLoader.getInstance().get(user.getAvatar(), fileName, new ImageListener() {
                {
                    if (Boolean.FALSE) { // never runs; keeps a reference to Predicate
                        System.out.println(Predicate.class);
                    }
                }

                // A failed load leaves the cleared image in place.
                @Override
                public void onErrorResponse(ErrorVolley ve) {
                }

                @Override
                public void onResponse(ImageContainer container, boolean arg1) {
                    // The tag holds the key of the user last bound to this view. A response whose
                    // mCacheKey differs belongs to an earlier bind of a recycled row and is
                    // dropped.
                    Object tag = avatar.getTag();
                    if (tag == null || !(tag instanceof String)) {
                        return;
                    }
                    String tag_name = (String) tag;
                    if (container.mCacheKey.equals(tag_name)) {
                        if (BitmapUtil2.isInvalid(container.mBitmap)) {
                            return;
                        }
                        avatar.setImageBitmap(container.mBitmap, true);
                    }
                }
            });
        } else {
            avatar.setTag(fileName);
            avatar.setImageBitmap(bmp, false);
        }
    }

    /**
     * Keeps the background's RGB and scales its alpha by 0.3: 0xFFF5F5F5 gives alpha 76, so
     * 0x4CF5F5F5. A base of 0 returns 0, which applyTheme reads as no tint.
     */
    private int avatarMaskColor() {
        if (avatarBaseColor == 0) {
            return avatarBaseColor;
        }
        int color = (int) ((avatarBaseColor >>> 24) * 0.3f);
        color = avatarBaseColor & 0xFFFFFF | (color << 24);
        return color;
    }

    @Override
    protected void applyTheme() {
        // Derives three alphas from the font colour: 0.7, 0.5 and 0.1 of it. For 0xFF222222 that
        // is 0xB2222222 for the name, chapter and counts, 0x7F222222 for the date and quotation,
        // and 0x19222222 for both dividers.
        if (textColor != 0) {
            int textColor2 = (int) ((textColor >>> 24) * 0.7f);
            int textColor3 = (int) ((textColor >>> 24) * 0.5f);
            int aliasLineColor = (int) ((textColor >>> 24) * 0.1f);

            textColor2 = textColor & 0xFFFFFF | (textColor2 << 24);
            textColor3 = textColor & 0xFFFFFF | (textColor3 << 24);
            aliasLineColor = textColor & 0xFFFFFF | (aliasLineColor << 24);
            name.setTextColor(textColor2);
            date.setTextColor(textColor3);
            content.setTextColor(textColor);
            chapterName.setTextColor(textColor2);
            quotation.setTextColor(textColor3);
            replyCount.setTextColor(textColor2);
            likeCount.setTextColor(textColor2);
            divider.setBackgroundColor(aliasLineColor);
            verticalDivider.setBackgroundColor(aliasLineColor);
            normalTextColor = textColor2;
        } else {
            // Without a theme, whatever colour the like count has at this moment becomes the
            // not-liked colour.
            normalTextColor = likeCount.getCurrentTextColor();
        }
        int maskColor = avatarMaskColor();
        // Tints the VIP icon, the author badge, the level background and the level text; a mask of
        // 0 leaves all of them untouched.
        if (maskColor != 0) {
            vipIcon.setColorFilter(maskColor);
            authorBadge.setColorFilter(maskColor);
            Drawable _bg = level.getBackground();
            if (_bg != null) {
                _bg.setColorFilter(maskColor, PorterDuff.Mode.SRC_ATOP);
                level.setBackgroundDrawable(_bg);
            }
            level.getPaint().setColorFilter(new PorterDuffColorFilter(maskColor, PorterDuff.Mode.SRC_ATOP));
        }
    }

    @Override
    public void onClick(View v) {
        // The row and the reply area both open the note page. Only row taps are logged, and only
        // when a book is set, because trackClick reads the book id.
        if (v == rootView) {
            openNoteDetail();
            if (book != null) {
                trackClick();
            }
        } else if (v == briefInfo) {
            openUserProfile();
        } else if (v == likeRoot) {
            toggleLike();
        } else if (v == replyRoot) {
            openNoteDetail();
        }
    }

    /**
     * Turns the adapter position into a position among these notes by subtracting the number of
     * local ideas in the book and then one more. With 3 local ideas and position 6, cli_res_pos is
     * 2 and block_pos is 4; with none and position 4, cli_res_pos is 3 and block_pos is 0.
     */
    private void trackClick() {
        ArrayList<LocalIdeaBean> localIdeaList = book.getIdeas();
        int localIdeaSize = 0;
        if (localIdeaList != null && localIdeaList.size() != 0) {
            localIdeaSize = localIdeaList.size();
        }

        int position = this.position;
        if (localIdeaSize != 0) {
            position -= localIdeaSize;
        }
        position--;
        int type = 0;
        if (localIdeaSize != 0) {
            type = localIdeaSize + 1;
        }

        ArrayMap<String, String> keyMap = new ArrayMap<>();
        keyMap.put("page_type", "read_note");
        keyMap.put("page_name", "阅读页目录想法");
        keyMap.put("page_key", String.valueOf(book.getBookItem().mBookID));
        keyMap.put("cli_res_type", "note");
        keyMap.put("cli_res_name", "");
        keyMap.put("cli_res_id", String.valueOf(note.getId()));
        keyMap.put("cli_res_pos", String.valueOf(position));
        keyMap.put("block_type", "note");
        keyMap.put("block_name", "精彩想法");
        keyMap.put("block_id", note.getCircle() == null ? "" : note.getCircle().getCircleCode());
        keyMap.put("block_pos", String.valueOf(type));
        BEvent.clickEvent(keyMap, true, null);
    }

    private void toggleLike() {
        // When getNetTypeImmediately returns -1, only a failure toast matching the current liked
        // state is shown and no request is made.
        if (DeviceInfor.getNetTypeImmediately(APP.getAppContext()) == -1) {
            if (note.isLiked()) {
                PluginRely.showToast(R.string.detail_vote_cancel_fail);
            } else {
                PluginRely.showToast(R.string.detail_vote_fail);
            }
            return;
        }
        if (note != null) {
            // The views switch to the expected state before the request; the model changes only
            // when the answer reports success.
            updateLikeUi();
            sendLikeRequest();
        }
    }

    private void sendLikeRequest() {
        // A note without a circle sends no request, since circleId comes from the circle.
        if (note.getCircle() != null) {
            // Captured so the answer applies to this note even if the holder is rebound to another
            // one in the meantime.
            final Note target = note;
            Map<String, String> map = new HashMap<>();
            map.put("circleId", note.getCircle().getCircleCode());
            map.put("topicId", note.getId() + "");
            BaseAccountLogin.signParams(map);
            HttpChannel chan = new HttpChannel();
            chan.setListener(new HttpChannelListener() {
                {
                    if (Boolean.FALSE) { // never runs; keeps a reference to Predicate
                        System.out.println(Predicate.class);
                    }
                }

                @Override
                public void onHttpEvent(HttpRequestTask mission, int eventId, Object param) {
                    // Re-enabled on every event, which undoes the disable done in updateLikeUi.
                    likeRoot.setClickable(true);
                    // Event 0 is handled as a failed like. Event 5 carries the response body as a
                    // String and is parsed below. Other events only re-enable the like area.
                    if (eventId == 0) {
                        handler.post(new Runnable() {
                            {
                                if (Boolean.FALSE) { // never runs; keeps a reference to Predicate
                                    System.out.println(Predicate.class);
                                }
                            }

                            @Override
                            public void run() {
                                onLikeResult(target, false);
                            }
                        });
                    } else if (eventId == 5) {
                        if (param != null) {
                            final String data = (String) param;
                            handler.post(new Runnable() {
                                {
                                    if (Boolean.FALSE) { // never runs; keeps a reference to Predicate
                                        System.out.println(Predicate.class);
                                    }
                                }

                                @Override
                                public void run() {
                                    int code = 0;
                                    try {
                                        JSONObject result = new JSONObject(data);
                                        // optInt gives 0 when code is absent, so a body without
                                        // code counts as success; a body that is not JSON counts
                                        // as failure.
                                        code = result.optInt("code");
                                        if (code == 0) {
                                            onLikeResult(target, true);
                                        } else {
                                            onLikeResult(target, false);
                                        }
                                    } catch (JSONException e) {
                                        LOG.e(e);
                                        onLikeResult(target, false);
                                    }
                                }
                            });
                        }
                    }
                }
            });
            chan.postForm(URL.appendURLParamNoSign(URL.URL_PRAISE_IDEA), map);
        }
    }

    /**
     * Applies a like answer to the note that was tapped. When the holder now shows another note,
     * only the tapped note's model is updated and the views are left alone.
     */
    private void onLikeResult(Note target, boolean success) {
        if (target == note) {
            if (success) {
                onLikeSucceeded();
            } else {
                onLikeFailed();
            }
            return;
        }
        if (success) {
            // Points note at the tapped note just long enough for onLikeSucceeded to flip its
            // liked flag and count, then puts the shown note back, so this row's views are left
            // alone.
            Note current = note;
            note = target;
            onLikeSucceeded();
            note = current;
        } else {
            // The toast is chosen from the tapped note's liked flag, which is unchanged.
            APP.showToast(target.isLiked() ? R.string.detail_vote_cancel_fail : R.string.detail_vote_fail);
        }
    }

    /**
     * The model still holds the state from before the tap, so the count text, icon and colour are
     * set back from it.
     */
    private void onLikeFailed() {
        likeCount.setText(Util.getFormatNum(note.getLikeNum()));
        if (note.isLiked()) {
            likeIcon.setImageResource(R.drawable.up_press);
            likeCount.setTextColor(APP.getResources().getColor(R.color.color_common_text_accent));
            APP.showToast(R.string.detail_vote_cancel_fail);
        } else {
            likeIcon.setImageResource(R.drawable.unlike);
            likeCount.setTextColor(normalTextColor);
            APP.showToast(R.string.detail_vote_fail);
        }
    }

    /**
     * Updates only the model and shows a toast; the views already show this state from
     * updateLikeUi. For example, a liked note with 12 likes becomes unliked with 11.
     */
    private void onLikeSucceeded() {
        if (note.isLiked()) {
            note.setLiked(false);
            APP.showToast(R.string.detail_vote_cancel_success);
            note.setLikeNum(note.getLikeNum() - 1);
        } else {
            note.setLiked(true);
            APP.showToast(R.string.detail_vote_success);
            note.setLikeNum(note.getLikeNum() + 1);
        }
    }

    /**
     * Disables the like area until an HTTP event arrives. An unlike shows the count minus one; a
     * like shows the count plus one and animates the plus label.
     */
    private void updateLikeUi() {
        likeRoot.setClickable(false);
        if (note.isLiked()) {
            likeIcon.setImageResource(R.drawable.unlike);
            likeCount.setTextColor(normalTextColor);
            likeCount.setText(Util.getFormatNum(note.getLikeNum() - 1));
        } else {
            likeCountPlus.setVisibility(View.VISIBLE);
            likeCount.setVisibility(View.VISIBLE);
            likeCount.setTextColor(APP.getResources().getColor(R.color.color_common_text_accent));
            likeCount.setText(Util.getFormatNum(note.getLikeNum() + 1));
            likeIcon.setImageResource(R.drawable.up_press);
            // Over 300 ms the plus label rises 20 dp and fades out, so halfway through it is 10 dp
            // up at alpha 0.5. At the end it is made INVISIBLE, so the next like can show it
            // again.
            final int offset = Util.dipToPixel2(APP.getAppContext(), 20);
            ValueAnimator anim = ValueAnimator.ofFloat(0, 1);
            anim.setDuration(300);
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                {
                    if (Boolean.FALSE) { // never runs; keeps a reference to Predicate
                        System.out.println(Predicate.class);
                    }
                }

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    likeCountPlus.setTranslationY(-offset * (Float) animation.getAnimatedValue());
                    likeCountPlus.setAlpha(1 - (Float) animation.getAnimatedValue());
                }
            });
            anim.addListener(new AnimatorListenerAdapter() {
                {
                    if (Boolean.FALSE) { // never runs; keeps a reference to Predicate
                        System.out.println(Predicate.class);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    likeCountPlus.setVisibility(View.INVISIBLE);
                }
            });
            anim.start();
        }
    }

    /**
     * Needs an Activity context to start a page, and does nothing when the note has no user.
     */
    private void openUserProfile() {
        if (note == null || context == null || !(context instanceof Activity)) {
            return;
        }
        if (note.getUser() != null) {
            Bundle args = new Bundle();
            args.putString("userName", note.getUser().getName());
            args.putString("userIcon", note.getUser().getAvatar());
            args.putString("avatarFrame", note.getUser().getAvatarFrame());
            PageRouter.startPage((Activity) context, PageRouter.pluginUrl("pluginwebdiff_bookdetail") + "/PersonalFragment", args, -1, true);
        }
    }

    private void openNoteDetail() {
        if (note == null || context == null || !(context instanceof Activity)) {
            return;
        }
        // The note's rel value is used directly as the page route.
        PageRouter.startPage((Activity) context, note.getRel(), null, -1, true);
    }
}
