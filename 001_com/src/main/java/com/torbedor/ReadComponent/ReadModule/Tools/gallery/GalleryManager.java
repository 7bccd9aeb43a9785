/*
 * Shows the images of one book gallery in a ViewPager added over the reading activity, either
 * sized and placed over the image's rectangle on the page (inline) or filling the screen with
 * zoomable PinchImageView pages and a caption panel (fullscreen). open() fetches the gallery info
 * from LayoutCore, inflates the layout, attaches the adapter and page listener, and adds the view;
 * close() removes it and resets the open state. The adapter decodes each page with decodeToRect or
 * decodeToScreen, which share calculateInSampleSize and a bitmap cache keyed by source and sample
 * size. An inline page switches to fullscreen by closing and reopening the same gallery. Each
 * settled swipe pushes the current index back to LayoutCore and refreshes the page, and the static
 * accessors let the inner listener and adapter classes read and write the manager's fields.
 */
package com.torbedor.ReadComponent.ReadModule.Tools.gallery;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.ReadComponent.ReadModule.Tools.ext.PinchImageView;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.JNIGalleryImageInfo;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

import util.BitmapUtil;

/****************************************************
 * 预览相册，两种方式：在图片矩形区域内显示与全屏显示，都可以滑动切换
 * 1.矩形区域内点击图片或双指按下，打开全屏大图及图片文字，参考{@link #bindClickListener(View, int)}
 * 2.全屏大图使用{@link PinchImageView}显示
 ****************************************************/
public class GalleryManager implements View.OnClickListener {

    /**
     * Gallery data from LayoutCore for the open gallery; null until open() finds it, and onClick
     * and updateBottomInfo return early while it is null.
     */
    public JNIGalleryImageInfo galleryInfo;
    public static final int MODE_INLINE = 1;
    public static final int MODE_FULLSCREEN = 2;
    /**
     * isTouchInRect answers only in MODE_INLINE and handleKeyEvent only in MODE_FULLSCREEN; the
     * adapter also picks the page type and decode size from it.
     */
    public int mode = MODE_INLINE;
    /**
     * Image rectangle on the reading page: it sizes and places the inline pager, bounds touch
     * tests, sets the inline decode target, and gives each fullscreen page its start rect, start
     * point and initial scale.
     */
    public Rect imageRect;
    public boolean needAnimation = true;
    /**
     * Id of the gallery last opened; open() closes the current gallery first when a different id
     * is requested.
     */
    public int galleryId;

    public ViewPager viewPager;
    public Activity_BookBrowser_TXT activity;
    /** 下一个创建的全屏页面是否带打开动画 */
    public boolean hasOpenAnim = true;
    public long lastEventTime = 0;
    /** 全屏相册时的底部信息 */
    public View bottomLayout;
    public TextView bottomTitle;
    public ScrollView bottomScrollView;
    public TextView bottomContent;
    public TextView bottomIndex;
    public TextView bottomCount;
    public LayoutCore layoutCore;
    /**
     * Loaded only for fullscreen opens and handed to each PinchImageView as its frame; cleared by
     * close().
     */
    public Bitmap frameBackground;
    /**
     * Zero-based current page, updated from onPageSelected and shown one-based in the badge and
     * caption.
     */
    public int index = 0;
    public int pageCount;
    /**
     * True from a successful open() until close(); a second open() with the same gallery id
     * returns early while it is set.
     */
    public boolean opened;
    public GalleryRelativeLayout galleryLayout;

    public GalleryManager(Activity_BookBrowser_TXT activity, LayoutCore layoutCore) {
        this.activity = activity;
        this.layoutCore = layoutCore;
    }

    public boolean isOpened() {
        return opened;
    }

    /**
     * 判断触摸点是否在图片rect区域内，此处小图片为显示矩形框，手势范围正好为图片rect区域
     */
    public boolean isTouchInRect(MotionEvent event) {
        // Touches only count in inline mode; the fullscreen pager covers the whole screen instead.
        if (mode != MODE_INLINE) {
            return false;
        }
        boolean result = false;
        // finger X,Y coordinate
        float fingerX = event.getX();
        float fingerY = event.getY();
        if (viewPager != null) {
            // Bounds are exclusive, so a touch exactly on an edge is outside; with imageRect
            // (0,0,100,50), x = 100 returns false. With no pager open the result stays false.
            result = (fingerX > imageRect.left && fingerX < imageRect.right)
                    && (fingerY > imageRect.top && fingerY < imageRect.bottom);
        }
        return result;
    }

    public boolean handleKeyEvent(int keyCode, KeyEvent event) {
        if (mode != MODE_FULLSCREEN) {
            return false;

        }
        // Menu and back dismiss the current fullscreen image and consume the key when a pager
        // exists; search and volume keys are swallowed while open so they don't reach the reader;
        // any other key is reported as unhandled.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                if (opened && viewPager != null) {
                    dismissPinchView();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_BACK:
                if (opened && viewPager != null) {
                    dismissPinchView();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_SEARCH:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (opened) {
                    return true;
                }
                break;
        }
        return false;
    }

    public boolean dispatchPagerTouch(MotionEvent ev) {
        // Lets the host forward touches it has routed to the gallery, for example after
        // isTouchInRect, straight to the pager.
        if (viewPager != null) {
            return viewPager.onTouchEvent(ev);
        }
        return false;
    }

    @SuppressLint("RtlHardcoded")
    public void open(Rect rect, int mode, int index, int galleryId, boolean needAnimation) {
        // Asking for another gallery id tears down the current one so the opened check below
        // doesn't block it; the same id while open is a no-op.
        if (this.galleryId != galleryId) {
            close();
        }
        if (opened) {
            return;
        }
        this.galleryInfo = layoutCore.getCurGalleryInfo(galleryId);
        // If LayoutCore has no info for this id nothing is changed or shown and opened stays
        // false.
        if (galleryInfo == null) {
            return;
        }
        this.needAnimation = needAnimation;
        this.index = index;
        this.mode = mode;
        this.galleryId = galleryId;
        this.imageRect = rect;
        // State is set before inflating because bindBottomViews and the adapter read mode, index
        // and imageRect.
        opened = true;
        galleryLayout = (GalleryRelativeLayout) View.inflate(activity, R.layout.gallery_viewpager, null);
        viewPager = (ViewPager) galleryLayout.findViewById(R.id.gallery_viewpager);
        List<String> imageSrcs = galleryInfo.getGalleryImages();
        pageCount = imageSrcs.size();
        // Must follow the field updates: the caption views are bound and filled for the starting
        // index only in fullscreen mode.
        bindBottomViews(galleryLayout);
        if (this.mode == MODE_INLINE) {
            // Inline pagers keep two pages on each side alive, draw the one-based page badge over
            // a black background; fullscreen opens load the frame bitmap instead.
            viewPager.setOffscreenPageLimit(2);
            galleryLayout.setShowIndicator(true);
            galleryLayout.setPage(index + 1, pageCount);
            galleryLayout.setBackgroundColor(Color.BLACK);
        } else {
            frameBackground = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.image_frame_bg);
        }
        GalleryPagerAdaper adapter = new GalleryPagerAdaper(imageSrcs);
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int currentIndex) {
                // Only inline swipes are reported as the "readingSlide" event.
                if (getMode(GalleryManager.this) == MODE_INLINE) {
                    BEvent.event("readingSlide");
                }
                // Selecting position 2 of 5 stores index 2 and redraws the badge as "3 / 5".
                setIndex(GalleryManager.this, currentIndex);
                getGalleryLayout(GalleryManager.this).setPage(getIndex(GalleryManager.this) + 1,
                        getPageCount(GalleryManager.this));
                getGalleryLayout(GalleryManager.this).postInvalidate();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Caption and LayoutCore are updated only when scrolling settles, so the layout
                // engine records the shown image and redraws the page behind once per swipe rather
                // than during it.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    refreshBottomInfo(GalleryManager.this, getIndex(GalleryManager.this));
                    getLayoutCore(GalleryManager.this).setGalleryIndex(getGalleryId(GalleryManager.this),
                            getIndex(GalleryManager.this));
                    getLayoutCore(GalleryManager.this).onRefreshPage(false);
                }
            }
        });
        // Set after the adapter and listener are attached so the pager starts on the requested
        // image.
        viewPager.setCurrentItem(index);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        if (mode == MODE_INLINE) {
            // Inline: the view exactly covers the rect, placed by margins from the top-left of the
            // content area; fullscreen keeps match-parent on both axes.
            layoutParams = new FrameLayout.LayoutParams(rect.width(), rect.height());
            layoutParams.leftMargin = rect.left;
            layoutParams.topMargin = rect.top;
            layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        }
        activity.addContentView(galleryLayout, layoutParams);
    }

    // 直接点击矩形图片打开pinch图
    private void bindClickListener(View imageView, final int position) {
        // Only inline pages get a click handler; fullscreen pages handle their own taps inside
        // PinchImageView.
        if (mode != MODE_INLINE)
            return;

        imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Closing first clears opened so the fullscreen open isn't skipped; the same
                // galleryId is passed, so open() does not close again, and the tapped position
                // becomes the start page.
                close();
                open(getImageRect(GalleryManager.this), MODE_FULLSCREEN, position,
                        getGalleryId(GalleryManager.this), true);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (galleryInfo == null || galleryInfo.getGalleryImages() == null) {
            return;
        }
        String src = galleryInfo.getGalleryImages().get(index);
    }

    public void close() {
        // Re-arming hasOpenAnim makes the first fullscreen page of the next open animate again.
        hasOpenAnim = true;
        frameBackground = null;
        opened = false;
        if (galleryLayout != null) {
            // The layout is removed from the parent addContentView gave it, and the pager and
            // layout references are dropped together with that removal.
            ViewParent vp = galleryLayout.getParent();
            if (vp != null) {
                ((ViewGroup) vp).removeView(galleryLayout);
                galleryLayout = null;
                viewPager = null;
            }
        }
    }

    public PinchImageView getCurrentPinchView() {
        return getPinchViewAt(index);
    }

    public PinchImageView getPinchViewAt(int position) {
        // Pages are found by view id because instantiateItem sets each page's id to its position;
        // inline ImageViews and pages the pager isn't holding give null.
        if (viewPager != null && viewPager.findViewById(position) != null
                && viewPager.findViewById(position) instanceof PinchImageView) {
            return (PinchImageView) viewPager.findViewById(position);
        }
        return null;
    }

    /**
     * One page per image source; instantiateItem creates a fresh view each time and destroyItem
     * pushes removed views onto recycledViews.
     */
    public class GalleryPagerAdaper extends PagerAdapter {

        public List<String> imageSrcs;
        public LinkedList<View> recycledViews = new LinkedList<View>();

        public GalleryPagerAdaper(List<String> files) {
            imageSrcs = files;
            recycledViews.clear();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
            recycledViews.push(view);
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return imageSrcs == null ? 0 : imageSrcs.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        public int resolveItemPosition(int position, Object object) {
            // Positions inside 0..getCount()-1 map to POSITION_UNCHANGED, others to POSITION_NONE;
            // with 4 images, 3 is unchanged and 4 is none.
            return position >= 0 && position < getCount() ? POSITION_UNCHANGED : POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View view = null;
            Bitmap decodeImage = null;
            if (getMode(GalleryManager.this) == MODE_FULLSCREEN) {
                // Fullscreen pages decode against the screen size and use a zoomable view.
                decodeImage = getScreenBitmap(GalleryManager.this, imageSrcs.get(position));
                final PinchImageView pinchImageView = new PinchImageView(getActivity(GalleryManager.this));
                pinchImageView.setisHasOpenAnim(hasOpenAnimOf(GalleryManager.this));
                // Only the first page created after an open gets the opening animation; the flag
                // is cleared so neighbouring pages built next appear without it, until close()
                // re-arms it.
                if (hasOpenAnimOf(GalleryManager.this)) {
                    setHasOpenAnim(GalleryManager.this, false);
                    pinchImageView.setisNeedAnimationOnShow(isNeedAnimation(GalleryManager.this));
                }
                pinchImageView.setImageViewRect(getImageRect(GalleryManager.this));
                pinchImageView.setImageViewBgNinePath(getFrameBackground(GalleryManager.this));
                pinchImageView.setStartingPosition(getImageRect(GalleryManager.this).centerX(),
                        getImageRect(GalleryManager.this).centerY());
                // The initial scale maps the decoded width onto the rect width so the image starts
                // at its on-page size; rect width 300 and a 1200-wide bitmap give 0.25. Skipped
                // when decoding failed.
                if (decodeImage != null) {
                    pinchImageView
                            .setInitalScale((float) getImageRect(GalleryManager.this).width() / decodeImage.getWidth());
                }
                pinchImageView.setonImageViewStateChangeListener(new PinchImageView.OnImageViewStateChangeListener() {

                    @Override
                    public void onScaleChanged() {
                        // Zooming hides the caption only for the page currently shown, since the
                        // pager also builds neighbouring pages that fire the same callbacks.
                        if (getBottomLayout(GalleryManager.this) != null
                                && getBottomLayout(GalleryManager.this).getVisibility() != View.GONE
                                && position == getIndex(GalleryManager.this)) {
                            getBottomLayout(GalleryManager.this).setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onDismissed() {
                        GalleryManager.this.close();
                    }

                    @Override
                    public void onStateChanged() {
                    }

                    @Override
                    public boolean interceptEvent() {
                        return false;
                    }

                    @Override
                    public void onScaleReset() {
                        // The caption returns once the shown page is back at its starting scale.
                        if (getBottomLayout(GalleryManager.this) != null
                                && getBottomLayout(GalleryManager.this).getVisibility() != View.VISIBLE
                                && position == getIndex(GalleryManager.this)) {
                            getBottomLayout(GalleryManager.this).setVisibility(View.VISIBLE);
                        }
                    }
                });
                view = pinchImageView;
            } else {
                decodeImage = getRectBitmap(GalleryManager.this, imageSrcs.get(position));
                final ImageView imageView = new ImageView(getActivity(GalleryManager.this));
                imageView.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // ACTION_MASK strips the pointer index so a second finger down reads as
                        // ACTION_POINTER_DOWN; exactly two pointers switch to fullscreen at the
                        // current index. Returning false leaves single taps to the click listener.
                        int action = event.getAction() & MotionEvent.ACTION_MASK;
                        int count = event.getPointerCount();
                        if (count > 1 && action == MotionEvent.ACTION_POINTER_DOWN && count == 2) {
                            GalleryManager.this.close();
                            open(getImageRect(GalleryManager.this), MODE_FULLSCREEN, getIndex(GalleryManager.this),
                                    getGalleryId(GalleryManager.this), true);
                        }
                        return false;
                    }
                });
                view = imageView;
            }
            // The id equals the position so getPinchViewAt can look the page up later.
            view.setId(position);
            ((ImageView) view).setImageBitmap(decodeImage);
            // Attaches the inline click-to-fullscreen handler; it returns without effect for
            // fullscreen pages.
            bindClick(GalleryManager.this, view, position);
            container.addView(view);
            return view;
        }
    }

    public static int getMode(GalleryManager galleryManager) {
        return galleryManager.mode;
    }

    public static int getIndex(GalleryManager galleryManager) {
        return galleryManager.index;
    }

    public static boolean isNeedAnimation(GalleryManager galleryManager) {
        return galleryManager.needAnimation;
    }

    public static int setIndex(GalleryManager galleryManager, int index) {
        return galleryManager.index = index;
    }

    public static Rect getImageRect(GalleryManager galleryManager) {
        return galleryManager.imageRect;
    }

    public static Bitmap getFrameBackground(GalleryManager galleryManager) {
        return galleryManager.frameBackground;
    }

    public static View getBottomLayout(GalleryManager galleryManager) {
        return galleryManager.bottomLayout;
    }

    public static Bitmap getRectBitmap(GalleryManager galleryManager, String imgSrc) {
        return galleryManager.decodeToRect(imgSrc);
    }

    public static void bindClick(GalleryManager galleryManager, View view, int position) {
        galleryManager.bindClickListener(view, position);
    }

    public static int getPageCount(GalleryManager galleryManager) {
        return galleryManager.pageCount;
    }

    public static GalleryRelativeLayout getGalleryLayout(GalleryManager galleryManager) {
        return galleryManager.galleryLayout;
    }

    public static void refreshBottomInfo(GalleryManager galleryManager, int index) {
        galleryManager.updateBottomInfo(index);
    }

    public static int getGalleryId(GalleryManager galleryManager) {
        return galleryManager.galleryId;
    }

    public static LayoutCore getLayoutCore(GalleryManager galleryManager) {
        return galleryManager.layoutCore;
    }

    public static Bitmap getScreenBitmap(GalleryManager galleryManager, String imgSrc) {
        return galleryManager.decodeToScreen(imgSrc);
    }

    public static Activity_BookBrowser_TXT getActivity(GalleryManager galleryManager) {
        return galleryManager.activity;
    }

    public static boolean hasOpenAnimOf(GalleryManager galleryManager) {
        return galleryManager.hasOpenAnim;
    }

    public static boolean setHasOpenAnim(GalleryManager galleryManager, boolean hasAnim) {
        return galleryManager.hasOpenAnim = hasAnim;
    }

    /**
     * Returns 1 when either requested side is 0 or the image already fits; otherwise the ratio of
     * the image's smaller side to the matching requested side, raised until the sampled pixel
     * count fits the requested area. For 4000x3000 into 1000x800: width > height, so
     * round(3000/800) = 4, and 12,000,000/16 = 750,000 ≤ 800,000, giving 4.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (reqHeight == 0 || reqWidth == 0) {
            return inSampleSize;
        }

        if (height > reqHeight || width > reqWidth) {

            // Ratio of the smaller dimension to the requested size
            if (width > height) {
                inSampleSize = Math.round((float) height / (float) reqHeight);
            } else {
                inSampleSize = Math.round((float) width / (float) reqWidth);
            }

            // An image with a strange aspect ratio may still have too many
            // pixels, so keep sampling down until the total pixels fit within
            // the requested area.
            final float totalPixels = width * height;

            final float totalReqPixelsCap = reqWidth * reqHeight;

            while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
                inSampleSize++;
            }
        }
        return inSampleSize;
    }

    private Bitmap decodeToRect(final String imgSrc) {
        // Reads the bounds first to size the inline image against imageRect, then uses a cached
        // bitmap for this source and sample size or decodes and caches a new one. Returns null
        // when the stream can't be opened or the bounds are empty.
        Bitmap bitmap = null;
        InputStream inputStream = null;
        try {
            inputStream = layoutCore.createResStream(imgSrc);
        } catch (IOException e) {
            LOG.e(e);
            return null;
        }
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(inputStream, null, options);
        if (options.outWidth < 1 || options.outHeight < 1) {
            FILE.close(inputStream);
            return null;
        }
        // With no rect the sizes stay 0 and the sample size is 1, so the image decodes at full
        // resolution.
        int width = 0;
        int height = 0;
        if (imageRect != null) {
            width = imageRect.width();
            height = imageRect.height();
        }
        options.inSampleSize = calculateInSampleSize(options, width, height);
        options.inJustDecodeBounds = false;
        try {
            if (inputStream != null) {
                // The bounds pass consumed the stream; reset rewinds it for the real decode, which
                // relies on the stream supporting mark/reset.
                inputStream.reset();
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        String key = buildCacheKey(imgSrc, options.inSampleSize);
        bitmap = VolleyLoader.getInstance().get(key, 0, 0);
        if (BitmapUtil.isInvalid(bitmap)) {
            bitmap = BitmapUtil.decodeStream(inputStream, options);
        }
        FILE.close(inputStream);
        // The result is stored back under the same key even when it came from the cache.
        VolleyLoader.getInstance().addCache(key, bitmap);
        if (bitmap == null) {
            return null;
        }
        return bitmap;
    }

    private Bitmap decodeToScreen(final String imgSrc) {
        // BitmapOptions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap bitmap = null;
        InputStream inputStream = null;
        try {
            inputStream = layoutCore.createResStream(imgSrc);
        } catch (IOException e) {
            LOG.e(e);
            return null;
        }

        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(inputStream, null, options);
        if (options.outWidth < 1 || options.outHeight < 1) {
            FILE.close(inputStream);
            return null;
        }
        DisplayMetrics dm = APP.getAppContext().getResources().getDisplayMetrics();
        // maxSize is the sample size that fits the screen, used only as the upper bound for
        // retries; decoding itself starts at full resolution.
        int maxSize = calculateInSampleSize(options, dm.widthPixels, dm.heightPixels);
        options.inSampleSize = 1;
        options.inJustDecodeBounds = false;
        // The key is built with sample size 1, so the fullscreen bitmap is looked up and stored
        // under "<src>_1" whatever sample size the decode ends up using.
        String key = buildCacheKey(imgSrc, options.inSampleSize);
        bitmap = VolleyLoader.getInstance().get(key, 0, 0);
        // Tries sample sizes 1, 2, … up to maxSize and stops at the first valid bitmap; an
        // exception or OutOfMemoryError moves to the next size, so maxSize 3 allows at most three
        // attempts. A cache hit skips the loop.
        for (int i = 1; BitmapUtil.isInvalid(bitmap) && i <= maxSize; ++i) {
            try {
                options.inSampleSize = i;
                inputStream.reset();
                bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            } catch (Exception | OutOfMemoryError e) {
                continue;
            }
        }
        FILE.close(inputStream);
        if (!BitmapUtil.isInvalid(bitmap)) {
            VolleyLoader.getInstance().addCache(key, bitmap);
        }
        // A recycled bitmap is reported as null.
        if (bitmap == null || bitmap.isRecycled()) {
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * "img/a.png" with sample size 2 gives "img/a.png_2".
     */
    private String buildCacheKey(String raw, int sampleSize) {
        StringBuilder key = new StringBuilder();
        if (!TextUtils.isEmpty(raw)) {
            key.append(raw).append("_").append(sampleSize);
        }
        return key.toString();
    }

    private void bindBottomViews(View parent) {
        // Caption views are looked up and filled only in fullscreen mode; in inline mode the
        // fields keep whatever they held before.
        if (mode == MODE_FULLSCREEN) {
            bottomLayout = parent.findViewById(R.id.gallery_bottom_ll);
            bottomTitle = (TextView) parent.findViewById(R.id.gallery_bottom_title);
            bottomContent = (TextView) parent.findViewById(R.id.gallery_bottom_content);
            bottomIndex = (TextView) parent.findViewById(R.id.gallery_bottom_index);
            bottomCount = (TextView) parent.findViewById(R.id.gallery_bottom_count);
            bottomScrollView = (ScrollView) parent.findViewById(R.id.gallery_bottom_scrollview);
            updateBottomInfo(index);
        }
    }
    @SuppressLint("SetTextI18n")
    private void updateBottomInfo(int curIndex) {
        if (mode != MODE_FULLSCREEN || bottomLayout == null || galleryInfo == null) {
            return;
        }
        // The caption is shown only when the page sits at its starting scale, matching
        // onScaleChanged and onScaleReset; if the page view isn't found its visibility is left as
        // it is.
        PinchImageView pinchImageView = getPinchViewAt(curIndex);
        if (pinchImageView != null) {
            if (pinchImageView.mScaleAdjust == pinchImageView.mStartingScale) {
                bottomLayout.setVisibility(View.VISIBLE);
            } else {
                bottomLayout.setVisibility(View.GONE);
            }
        }
        // Index 0 in a gallery of 7 images shows "1" and " / 7".
        bottomIndex.setText(String.valueOf((curIndex + 1)));
        bottomCount.setText(" / " + galleryInfo.getGalleryImages().size());
        String title = galleryInfo.getGalleryMainTitles().get(index);
        String content = galleryInfo.getGallerySubTitles().get(index);
        // When the reading config's language flag is set, both strings go through
        // convertStrFanJian before display.
        if (ConfigMgr.getInstance().getReadConfig().mLanguage) {
            title = core.convertStrFanJian(title, 1);
            content = core.convertStrFanJian(content, 1);
        }
        // The title line appears only when both title and content exist; a title alone is moved
        // into the scrolling content area, and with neither both views are hidden.
        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(content)) {
            bottomTitle.setVisibility(View.GONE);
        } else {
            bottomTitle.setVisibility(View.VISIBLE);
            bottomTitle.setText(title);
        }

        if (TextUtils.isEmpty(content)) {
            bottomScrollView.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(title)) {
                bottomScrollView.setVisibility(View.VISIBLE);
                bottomContent.setText(title);
            }
        } else {
            bottomScrollView.setVisibility(View.VISIBLE);
            bottomContent.setText(content);
        }
    }

    private void dismissPinchView() {
        // Only a found and shown fullscreen page is asked to dismiss; with none, handleKeyEvent
        // still consumes the key.
        PinchImageView pinchImageView = getCurrentPinchView();
        if (pinchImageView != null && pinchImageView.isShown()) {
            pinchImageView.dismiss();
        }
    }
}
