/*
 * Fills a bookshelf recommendation card for a streamer from a DigestData record. The constructor
 * inflates the card layout into this FrameLayout and caches its child views. bind then sets a
 * placeholder avatar, replaces it when the remote image loads, sets the name and description text,
 * and shows, ends or hides the live indicator based on the data type and live status. Each bind
 * also reports an exposure event.
 */
package com.torbedor.iReader.sign;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.glide.ZyImageLoader;
import com.torbedor.iReader.cache.glide.ZyImageLoaderListener;
import com.torbedor.iReader.ui.view.widget.LivingStreamerView;

import data.ShelfRecStreamer;

import stat.StatisticsUtil;

import util.StringUtil;

public class ShelfRecStreamerView extends FrameLayout {
    public AvatarWithBorderView avatarView;
    public TextView nameView;
    public TextView descView;
    public LivingStreamerView livingView;
    /**
     * Set only when the context is an Activity; for any other context it stays null.
     */
    public Activity activity;

    public ShelfRecStreamerView(@NonNull Context context) {
        this(context, null);
    }

    public ShelfRecStreamerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShelfRecStreamerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The layout is attached to this view, which is why the findViewById calls below can find
        // its children; they must run after this line.
        inflate(getContext(), R.layout.shelf_digest_rec_streamer, this);
        avatarView = findViewById(R.id.id_shelf_rec_streamer_avatar);
        nameView = findViewById(R.id.id_shelf_rec_streamer_name);
        descView = findViewById(R.id.id_shelf_rec_streamer_desc);
        livingView = findViewById(R.id.living_view);
        if (getContext() instanceof Activity) {
            activity = (Activity) getContext();
        }
    }

    /**
     * A null digest returns at once, so the views keep their previous content and no exposure is
     * reported.
     */
    public void bind(DigestData digest) {
        if (null == digest) {
            return;
        }
        final int dataType = digest.mDataType;
        // Live items (dataType 6) get border style 2 and all others get style 1.
        avatarView.setBorderStyle(isLiveType(dataType) ? 2 : 1);
        ShelfRecStreamer mRec = digest.mBookShelfRecStreamer;
        // set default
        avatarView.setAvatar(VolleyLoader.getInstance().get(getContext(), R.drawable.subscribe_photo_cover), false);
        // set image
        if (!StringUtil.isEmpty(mRec.avatar)) {
            // The placeholder set just above stays visible until this load answers, and stays for
            // good when the avatar URL is empty; on error the placeholder is applied again.
            ZyImageLoader.getInstance().get(mRec.avatar, new ZyImageLoaderListener() {
                @Override
                public void onError(Exception e, String model, Drawable errorDrawable) {
                    avatarView.setAvatar(VolleyLoader.getInstance().get(getContext(), R.drawable.subscribe_photo_cover), false);
                }

                @Override
                public void onResponse(Bitmap bitmap, String model, boolean isImmediate) {
                    // A null or recycled bitmap is ignored and the placeholder remains; the second
                    // argument is true only when the response did not arrive immediately.
                    if (bitmap != null && !bitmap.isRecycled()) {
                        avatarView.setAvatar(bitmap, !isImmediate);
                    }
                }
            }, 0, 0, Bitmap.Config.ARGB_8888);
        }
        // set name and desc
        nameView.setText(mRec.name);
        descView.setText(mRec.desc);
        // set status
        if (isLiveType(dataType)) {
            // Only the exact status "living" starts the indicator; any other status, null
            // included, shows the ended label with playback stopped.
            if ("living".equals(mRec.liveStatus)) {
                showLiving();
            } else {
                showLiveEnded();
            }
        } else {
            hideLiving();
        }
        // expo
        StatisticsUtil.onStreamerExpose(mRec.expoType, mRec.expoId, mRec.expoExt);
    }

    private void showLiving() {
        livingView.setVisibility(VISIBLE);
        livingView.startPlay();
        livingView.setLivingStr("直播中");
    }

    private void hideLiving() {
        // INVISIBLE rather than GONE keeps the indicator's space in the layout.
        livingView.setVisibility(INVISIBLE);
        livingView.stopPlay();
    }

    private void showLiveEnded() {
        livingView.setVisibility(VISIBLE);
        livingView.stopPlay();
        livingView.setLivingStr("直播结束");
    }

    private boolean isLiveType(int dataType) {
        return dataType == 6;
    }
}
