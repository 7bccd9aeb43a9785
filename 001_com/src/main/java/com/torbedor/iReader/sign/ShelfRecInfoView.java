/*
 * Shows a bookshelf recommendation card, inflated from a layout: a cover, a name, a description
 * and an optional tip taken from the ShelfRecInfo inside a DigestData. bindData sets the texts at
 * once and loads the cover asynchronously through ZyImageLoader. Each bind also sends an exposure
 * statistic through StatisticsUtil. The three constructors do the same inflation and view lookup,
 * so the card works whether it is built in code or from XML.
 */
package com.torbedor.iReader.sign;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.batch.ui.view.CoverView;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.glide.ZyImageLoader;
import com.torbedor.iReader.cache.glide.ZyImageLoaderListener;

import dd.ShelfRecInfo;

import s7.StatisticsUtil;

import yd.StringUtil;

public class ShelfRecInfoView extends FrameLayout {

    public CoverView coverView;
    public TextView  nameView;
    public TextView  descView;
    public TextView  tipView;

    public ShelfRecInfoView(Context context) {
        super(context);
        inflate(getContext(), R.layout.shelf_digest_rec_info, this);
        coverView = findViewById(R.id.id_shelf_rec_info_img);
        nameView = findViewById(R.id.id_shelf_rec_info_name);
        descView = findViewById(R.id.id_shelf_rec_info_desc);
        tipView = findViewById(R.id.id_shelf_rec_info_tip);
    }

    public ShelfRecInfoView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        inflate(getContext(), R.layout.shelf_digest_rec_info, this);
        coverView = findViewById(R.id.id_shelf_rec_info_img);
        nameView = findViewById(R.id.id_shelf_rec_info_name);
        descView = findViewById(R.id.id_shelf_rec_info_desc);
        tipView = findViewById(R.id.id_shelf_rec_info_tip);
    }

    public ShelfRecInfoView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(getContext(), R.layout.shelf_digest_rec_info, this);
        coverView = findViewById(R.id.id_shelf_rec_info_img);
        nameView = findViewById(R.id.id_shelf_rec_info_name);
        descView = findViewById(R.id.id_shelf_rec_info_desc);
        tipView = findViewById(R.id.id_shelf_rec_info_tip);
    }

    /**
     * A null DigestData leaves the card as it was.
     */
    public void bindData(DigestData data) {
        if (data == null) {
            return;
        }
        ShelfRecInfo info = data.mBookShelfRecInfo;
        // The default cover is set before any load starts, so a reused view never keeps the
        // previous item's cover while the new one loads. When the URL is empty the default simply
        // stays.
        coverView.setCover(VolleyLoader.getInstance().get(getContext(), R.drawable.cover_default_2), false);
        if (!StringUtil.isEmpty(info.coverUrl)) {
            ZyImageLoader.getInstance().get(info.coverUrl, new ZyImageLoaderListener() {
                @Override
                public void onError(Exception exception, String url, Drawable resp) {
                    coverView.setCover(VolleyLoader.getInstance().get(ShelfRecInfoView.this.getContext(), R.drawable.cover_default_2), false);
                }

                @Override
                public void onResponse(Bitmap resp, final String url, final boolean isCache) {
                    // A missing or recycled bitmap is ignored, which leaves the default cover
                    // showing. The second argument is true only when the image did not come from
                    // the cache.
                    if (resp != null && !resp.isRecycled()) {
                        coverView.setCover(resp, !isCache);
                    }
                }
            }, 0, 0, Bitmap.Config.ARGB_8888);
        }
        nameView.setText(info.name);
        descView.setText(info.desc);
        // INVISIBLE rather than GONE, so the tip keeps its space and the rest of the card does not
        // shift between items with and without a tip.
        if (StringUtil.isEmpty(info.tip)) {
            tipView.setVisibility(INVISIBLE);
        } else {
            tipView.setVisibility(VISIBLE);
            tipView.setText(info.tip);
        }
        // Sent on every bind, so rebinding the same item reports it again.
        StatisticsUtil.showShelfRecInfoEvent(info.name, info.desc);
    }
}
