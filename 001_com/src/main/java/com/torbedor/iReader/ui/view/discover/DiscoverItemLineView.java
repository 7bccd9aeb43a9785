/*
 * Item row that loads its left icon asynchronously from a path and shows it only if the view still
 * expects that image when the load finishes.
 */
package com.torbedor.iReader.ui.view.discover;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.tools.BitmapUtil2;
import com.torbedor.iReader.ui.view.widget.ItemLineView;

public class DiscoverItemLineView extends ItemLineView {
    public DiscoverItemLineView(Context context) {
        super(context);
    }

    public DiscoverItemLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 设置左侧icon图片
     * */
    public void setLeftIcon(String iconPath) {
        // An empty path leaves whatever icon is already shown.
        if (TextUtils.isEmpty(iconPath)) {
            return;
        }
        final String path = FileDownloadConfig.getDownloadFullIconPathHashCode(iconPath);
        // The tag records the latest requested key, and each newer call overwrites it.
        setTag(R.id.bitmap_str_key, path);
        VolleyLoader.getInstance().get(iconPath, path, new ImageListener() {
            @Override
            public void onErrorResponse(ErrorVolley error) {
            }

            @Override
            public void onResponse(ImageContainer response, boolean isImmediate) {
                // Invalid bitmaps are skipped. A response whose cache key no longer matches the
                // tag belongs to an earlier request, so it is dropped rather than replacing the
                // newer icon.
                if (!BitmapUtil2.isInvalidBitmap(response.mBitmap)
                    && response.mCacheKey.equals(getTag(R.id.bitmap_str_key))) {
                    setIconDrawable(new BitmapDrawable(response.mBitmap));
                }
            }
        });

    }
}
