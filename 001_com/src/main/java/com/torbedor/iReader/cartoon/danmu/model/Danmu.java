/*
 * Builds the styled text and rounded background for one on-screen comment item from inherited
 * fields (type, content, userNick, avatar). formatContent parses the HTML-like content into a span
 * builder, with emoticons capped at a fixed pixel size. getContent caches a final CharSequence
 * built from that result. For types 1 and 2 the final text starts with a placeholder character
 * covered by a circular avatar image span, followed by a colored nickname prefix. Other types show
 * the parsed content alone, and getBackground yields a rounded shape only for types 1 to 3.
 */
package com.torbedor.iReader.cartoon.danmu.model;

import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.CircleCrossfadeDrawable;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;

import app.util.media.CenteredImageSpan;
import app.util.media.ReaderUtils;

public class Danmu extends BaseDanmu {
    private static final int sRadius = Util.dipToPixel(APP.getAppContext(), 33.3f);
    private static final int sPhotoMarginRight = Util.dipToPixel(APP.getAppContext(), 5);
    private static final int DANMU_MAX_SIZE_EMOT = Util.dipToPixel2(APP.getAppContext(), 30);

    public  Drawable  background;

    private SpannableStringBuilder finalText;
    private SpannableStringBuilder formatContnt;
    private CircleCrossfadeDrawable userDrawable;
    private int mBackgroundColor = APP.getResources().getColor(R.color.danmu_bg_color);
    private int mAuthorColor = APP.getResources().getColor(R.color.danmu_author_color);

    public Drawable getBackground() {
        // Types outside 1–3 get no background, and the cached drawable is cleared so a later type
        // change to 1–3 builds a fresh one.
        if (type != 1 && type != 2 && type != 3) {
            background = null;
        } else if (background == null) {
            // Built once and reused, using corner radius sRadius and the danmu_bg_color resource
            // as fill.
            background = Util.getShapeRoundBg(0, 0,sRadius, mBackgroundColor);
        }
        return background;
    }

    public void formatContent() {
        formatContnt = (SpannableStringBuilder) ZyEditorHelper.fromHtml(content, 1, DANMU_MAX_SIZE_EMOT);

    }

    public CharSequence getContent() {
        // When content has been emptied after formatting, both caches are dropped so the stale
        // styled text is not returned; the code below then reformats from the current content.
        if (TextUtils.isEmpty(content) && !TextUtils.isEmpty(formatContnt)) {
            finalText = null;
            formatContnt = null;
        }

        if (formatContnt == null) {
            formatContent();
        }
        if (type != 1 && type != 2) {
            if (finalText == null) {
                finalText = new SpannableStringBuilder();
            }
            finalText = formatContnt;

        } else {

            // The prefixed text is built only while finalText is empty, so later calls reuse it
            // along with the avatar drawable already being loaded.
            if (TextUtils.isEmpty(finalText)) {
                userDrawable = new CircleCrossfadeDrawable();
                // The default user photo is the overlay shown until loadIconAsync delivers the
                // image for avatar into the same drawable.
                userDrawable.setOverlayBitmap(VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.icon_user_photo));
                ReaderUtils.loadIconAsync(userDrawable, avatar);
                finalText = new SpannableStringBuilder(formatContnt);
                // The leading ":" is the character the image span on range 0..1 covers, so the
                // avatar replaces it; for type 2 and nick "abc" the text reads ":abc：" followed by
                // the content, and type 1 also gets a bracketed label before the nick.
                String userInfo = ":"
                        + (type == 1 ? "「作者」" : "")
                        + userNick + "：";
                finalText.insert(0, userInfo);
                ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(mAuthorColor);
                // EXCLUSIVE_INCLUSIVE lets text inserted at the end of the prefix take the author
                // color too.
                finalText.setSpan(foregroundColorSpan, 0, userInfo.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

                CenteredImageSpan span = new CenteredImageSpan(userDrawable, 0);
                // Only type 2 gets the sPhotoMarginRight gap after the avatar; type 1 gets none.
                span.setPadding(0, type == 1 ? 0 : sPhotoMarginRight);
                finalText.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        return finalText;
    }

    public int getType() {
        return type;
    }

    /**
     * DanmuRenderer uses this to choose horizontal padding and the content's left offset.
     */
    boolean isShowUserPhoto() {
        return type == 1 || type == 2;
    }

}
