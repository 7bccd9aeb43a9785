/*
 * Shows a chapter's illustrations over the reading activity in one of two modes. MODE_SLIDE is a
 * small pager laid exactly over the illustration's rect on the page; MODE_PINCH is a full-screen
 * pager of zoomable PinchImageViews with a caption bar. open asks the engine for the chapter's
 * image info, inflates GalleryRelativeLayout, builds a GalleryPagerAdaper that decodes each page
 * from engine resource streams, and adds the layout to the activity; close detaches it. In slide
 * mode, a click or a second finger reopens the same page in pinch mode. When paging settles, the
 * chosen page is written back through engine.setGalleryIndex and the reader page is refreshed.
 */
package com.torbedor.iReader.read.ui;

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

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.JNIGalleryImageInfo;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.BitmapUtil2;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.extension.view.PinchImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

public class GalleryManager implements View.OnClickListener {
    public static final int MODE_SLIDE = 1;
    public static final int MODE_PINCH = 2;

    private int mode = MODE_SLIDE;

    public GalleryManager(Activity_BookBrowser_TXT activity, core engine) {
        this.activity = activity;
        this.engine = engine;
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    private ViewPager viewPager;
    private GalleryRelativeLayout layout;

    private TextView titleView;
    private TextView contentView;
    private TextView indexView;
    private TextView countView;
    private View bottomBar;
    private ScrollView bottomScrollView;
    private int chapterIndex;
    private int pageCount;
    private int pageIndex = 0;
    private Rect imageRect;
    /**
     * 界面是否已经打开
     */
    private boolean opened;
    private Activity_BookBrowser_TXT activity;
    private core engine;
    private JNIGalleryImageInfo imageInfo;
    private Bitmap frameBackground;

    private boolean needAnimation = true;
    /**
     * 动画只在打开时做一次，若连续切换两个插图不做动画
     */
    private boolean firstOpen = true;
    /**
     * Set to 0 here and not read or written by any method shown.
     */
    private long lastEventTime = 0;

    /**
     * 打开图集
     *
     * @param rect           图片所在位置
     * @param mode           当前模式 MODE_SLIDE/MODE_PINCH
     * @param pageIndex      图片索引
     * @param chapterIndex   章节索引
     * @param needAnimation  是否需要动画，只在初次打开时生效
     */
    @SuppressLint("RtlHardcoded")
    public void open(Rect rect, int mode, int pageIndex, int chapterIndex, boolean needAnimation) {
        // chapterIndex starts at 0, so the first open for chapter 0 skips this close. Opening
        // another chapter tears down the current gallery first, so the opened check below cannot
        // keep stale views. Opening the same chapter again while it is open does nothing.
        if (this.chapterIndex != chapterIndex) {
            close();
        }

        if (opened) {
            return;
        }

        // When the engine has no gallery for the chapter, opened stays false and nothing is added
        // to the activity.
        imageInfo = engine.getCurGalleryInfo(chapterIndex);
        if (imageInfo == null) {
            return;
        }
        this.needAnimation = needAnimation;
        this.pageIndex = pageIndex;
        this.mode = mode;
        this.chapterIndex = chapterIndex;
        this.imageRect = rect;
        // opened is set before any view exists, so a nested open call for the same chapter during
        // setup returns early.
        opened = true;
        layout = (GalleryRelativeLayout) View.inflate(activity, R.layout.gallery_viewpager, null);
        viewPager = (ViewPager) layout.findViewById(R.id.gallery_viewpager);

        List<String> list = imageInfo.getGalleryImages();
        pageCount = list.size();
        // Runs before the adapter is set. In pinch mode, getImageViewAt therefore finds no page
        // yet, and only the texts are filled; the bar's visibility is left as the layout has it.
        bindBottomViews(layout);
        if (this.mode == MODE_SLIDE) {
            // Keeps two pages on each side alive. The badge takes a 1-based index, so pageIndex 0
            // of 5 draws "1 / 5".
            viewPager.setOffscreenPageLimit(2);
            layout.setShowIndex(true);
            layout.setIndex(pageIndex + 1, pageCount);
            layout.setBackgroundColor(Color.BLACK);
        } else {
            // Only pinch pages use this frame bitmap. close drops the reference, and the next
            // pinch open loads it again.
            frameBackground = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.image_frame_bg);
        }

        GalleryPagerAdaper adapter = new GalleryPagerAdaper(list);
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (GalleryManager.this.mode == MODE_SLIDE) {
                    BEvent.event("readingSlide");
                }
                // pageIndex is shared with updateBottomInfo, getCurrentImageView and the adapter's
                // share callbacks, so it must track the visible page.
                GalleryManager.this.pageIndex = position;
                layout.setIndex(GalleryManager.this.pageIndex + 1, pageCount);
                // setIndex only stores values, so a redraw is requested to repaint the badge.
                layout.postInvalidate();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // The engine is told about the new page once, after the swipe settles, rather than
                // on every intermediate selection.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    updateBottomInfo(GalleryManager.this.pageIndex);
                    engine.setGalleryIndex(GalleryManager.this.chapterIndex, GalleryManager.this.pageIndex);
                    engine.onRefreshPage(false);
                }
            }
        });
        // Called after setAdapter so the pager starts on the requested page instead of page 0.
        viewPager.setCurrentItem(pageIndex);


        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Slide mode sizes and places the layout at the illustration's rect with top-left margins,
        // so it covers the picture on the page. Pinch mode keeps the full-screen params.
        if (mode == MODE_SLIDE) {
            params = new FrameLayout.LayoutParams(rect.width(), rect.height());
            params.leftMargin = rect.left;
            params.topMargin = rect.top;
            params.gravity = Gravity.LEFT | Gravity.TOP;
        }

        activity.addContentView(layout, params);
    }

    @SuppressLint("SetTextI18n")
    private void updateBottomInfo(int index) {
        // Does nothing in slide mode or before bindBottomViews has found the bar.
        if (mode == MODE_PINCH && bottomBar != null && imageInfo != null) {
            PinchImageView imageView = getImageViewAt(index);
            if (imageView != null) {
                // The caption bar shows only while the image is at its starting scale, and hides
                // once the user has zoomed.
                if (imageView.mScaleAdjust == imageView.mStartingScale) {
                    bottomBar.setVisibility(View.VISIBLE);
                } else {
                    bottomBar.setVisibility(View.GONE);
                }
            }
            indexView.setText(String.valueOf(index + 1));
            countView.setText(" / " + imageInfo.getGalleryImages().size());
            // Title and subtitle are looked up by the pageIndex field, while the number shown
            // comes from the index argument.
            String title = imageInfo.getGalleryMainTitles().get(pageIndex);
            String content = imageInfo.getGallerySubTitles().get(pageIndex);
            // When the read config's mLanguage flag is set, both strings are passed through
            // core.convertStrFanJian before display.
            if (ConfigMgr.getInstance().getReadConfig().mLanguage) {
                title = core.convertStrFanJian(title, 1);
                content = core.convertStrFanJian(content, 1);
            }

            // The title line appears only when both strings are present. A title without content
            // is shown in the content area instead: title "A" with empty content hides titleView
            // and shows "A" in the scroll view. If both are empty, both views are hidden.
            if (TextUtils.isEmpty(title) || TextUtils.isEmpty(content)) {
                titleView.setVisibility(View.GONE);
            } else {
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(title);
            }

            String realContent;
            if (!TextUtils.isEmpty(content)) {
                realContent = content;
                bottomScrollView.setVisibility(View.VISIBLE);
                contentView.setText(realContent);
            } else {
                bottomScrollView.setVisibility(View.GONE);
                if (!TextUtils.isEmpty(title)) {
                    bottomScrollView.setVisibility(View.VISIBLE);
                    realContent = title;
                    contentView.setText(realContent);
                }
            }
        }
    }

    private void bindBottomViews(View view) {
        // The caption views exist only in pinch mode. In slide mode these fields are left
        // untouched, and updateBottomInfo ignores them because it checks mode.
        if (mode == MODE_PINCH) {
            bottomBar = view.findViewById(R.id.gallery_bottom_ll);
            titleView = (TextView) view.findViewById(R.id.gallery_bottom_title);
            contentView = (TextView) view.findViewById(R.id.gallery_bottom_content);
            indexView = (TextView) view.findViewById(R.id.gallery_bottom_index);
            countView = (TextView) view.findViewById(R.id.gallery_bottom_count);
            bottomScrollView = (ScrollView) view.findViewById(R.id.gallery_bottom_scrollview);
            updateBottomInfo(pageIndex);
        }
    }

    public boolean onKeyEvent(int keyCode, KeyEvent event) {
        // Slide mode never consumes keys, so the reader handles them as usual.
        if (mode != MODE_PINCH) return false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_MENU:
                if (opened && viewPager != null) {
                    // Back or Menu dismisses the visible pinch image and reports the key as
                    // handled.
                    dismissCurrent();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_SEARCH:
                // Volume and Search keys are reported as handled while the gallery is open.
                if (opened) {
                    return true;
                }
                break;
        }
        return false;
    }

    private void dismissCurrent() {
        PinchImageView view = getCurrentImageView();
        if (view != null && view.isShown()) {
            view.dismiss();
        }
    }

    public boolean handleTouchEvent(MotionEvent event) {
        // Returns false when no gallery is open, so the caller can handle the touch itself.
        return viewPager != null && viewPager.onTouchEvent(event);
    }

    /**
     * 判断触摸点是否在图片矩形中
     *
     * @return boolean    返回类型  true表示在图片矩形中  false表示不在图片矩形中
     */
    public boolean isTouchInRect(MotionEvent event) {

        if (mode != MODE_SLIDE)
            return false;

        float x = event.getX();
        float y = event.getY();
        // Uses strict comparisons, so a point exactly on the rect's edge counts as outside.
        // imageRect is read only after viewPager is known to be non-null, and open sets both
        // together.
        if (viewPager != null && x > imageRect.left && x < imageRect.right && y > imageRect.top && y < imageRect.bottom) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 获取当前显示的PinchImageView
     *
     * @return {@linkplain PinchImageView}
     */
    public PinchImageView getCurrentImageView() {
        return getImageViewAt(pageIndex);
    }

    /**
     * 获取某个位置的PinchImageView
     *
     * @param position 位置
     * @return {@linkplain PinchImageView}
     */
    public PinchImageView getImageViewAt(int position) {
        // Finds the page by view id, which instantiateItem sets to the page position. Returns null
        // for slide-mode ImageViews and for pages the pager has not instantiated or has destroyed.
        if (viewPager != null && viewPager.findViewById(position) != null
                && viewPager.findViewById(position) instanceof PinchImageView) {
            PinchImageView pinchImageView = (PinchImageView) viewPager.findViewById(
                    position);
            return pinchImageView;
        } else {
            return null;
        }
    }

    public void close() {
        // Resetting firstOpen makes the first page built after the next open get the opening
        // animation again.
        firstOpen = true;
        frameBackground = null;
        opened = false;
        // Only an attached layout is removed; imageInfo and the caption views keep their values.
        // Calling close twice is harmless because layout is null after the first removal.
        if (layout != null) {
            ViewParent parent = layout.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(layout);
                layout = null;
                viewPager = null;
                return;
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (imageInfo == null || imageInfo.getGalleryImages() == null) return;
        String path = imageInfo.getGalleryImages().get(pageIndex);
    }

    private void bindReopenClick(View view, final int pageIndex) {
        // Only slide pages reopen on click; pinch pages get no listener here.
        if (mode != MODE_SLIDE)
            return;
        view.setOnClickListener(new View.OnClickListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void onClick(View v) {
                close();
                // Reuses the slide rect as the pinch view's start rect and centre, so the zoom
                // appears to grow from the illustration on the page.
                open(imageRect, MODE_PINCH, pageIndex, chapterIndex, true);
            }
        });
    }

    /**
     * One page per path. Pinch mode builds a PinchImageView from a screen-sized bitmap; slide mode
     * builds a plain ImageView from a bitmap sampled to the slide rect.
     */
    public class GalleryPagerAdaper extends PagerAdapter {
        private List<String> paths;

        public GalleryPagerAdaper(List<String> paths) {
            super();
            this.paths = paths;
            // Destroyed page views are pushed onto this list in destroyItem; construction starts
            // it empty.
            recycledViews.clear();
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return paths == null ? 0 : paths.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
            recycledViews.push(view);
        }

        /**
         * In-range positions report POSITION_UNCHANGED and all others POSITION_NONE. Example: with
         * 5 paths, 4 gives UNCHANGED and 5 gives NONE.
         */
        public int resolvePosition(int position, Object object) {
            if (position >= 0 && position < getCount()) {
                return POSITION_UNCHANGED;
            } else {
                return POSITION_NONE;
            }
        }

        private LinkedList<View> recycledViews = new LinkedList<View>();

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View view = null;
            Bitmap bitmap = null;
            if (mode == MODE_PINCH) {
                bitmap = loadBitmap(paths.get(position));
                PinchImageView pinchImageView = new PinchImageView(activity);
                view = pinchImageView;
                // Only the first page built since construction or the last close gets the open
                // animation and the caller's needAnimation flag. Neighbour pages and later rebuilt
                // pages get false.
                pinchImageView.setisHasOpenAnim(firstOpen);
                if (firstOpen) {
                    firstOpen = false;
                    pinchImageView.setisNeedAnimationOnShow(needAnimation);
                }

                pinchImageView.setImageViewRect(imageRect);
                pinchImageView.setImageViewBgNinePath(frameBackground);
                pinchImageView.setStartingPosition(imageRect.centerX(), imageRect.centerY());
                //用背景图的宽除以图片的宽得到缩放的比例
                if (bitmap != null) {
                    // For example, a 300px-wide rect and a 1200px-wide bitmap give 0.25, so the
                    // image starts at the size it had on the page. A null bitmap leaves the scale
                    // unset.
                    pinchImageView.setInitalScale( ((float) imageRect.width() / (float) bitmap.getWidth()));
                }
                pinchImageView.setonImageViewStateChangeListener(new PinchImageView.onImageViewStateChangeListener() {
                    {
                        if (Boolean.FALSE) {
                            System.out.println(Predicate.class);
                        }
                    }

                    @Override
                    public void onImageViewShow() {
                    }

                    @Override
                    public void onImageViewDismiss() {
                        // Dismissing the pinch image ends the whole gallery.
                        close();
                    }

                    @Override
                    public void onShareShow() {
                        //只处理当前页，避免其他页的回调影响底部信息栏
                        if (bottomBar != null && bottomBar.getVisibility() != View.VISIBLE && position == pageIndex) {
                            bottomBar.setVisibility(View.VISIBLE);
                        }

                    }

                    @Override
                    public void onShareHide() {
                        //只处理当前页，避免其他页的回调影响底部信息栏
                        if (bottomBar != null && bottomBar.getVisibility() != View.GONE && position == pageIndex) {
                            bottomBar.setVisibility(View.GONE);
                        }

                    }
                });
            } else {
                // Slide pages are sampled down to the rect's size.
                bitmap = loadScaledBitmap(paths.get(position));

                ImageView imageView = new ImageView(activity);
                view = imageView;
                imageView.setOnTouchListener(new View.OnTouchListener() {
                    {
                        if (Boolean.FALSE) {
                            System.out.println(Predicate.class);
                        }
                    }

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        int action = event.getAction();
                        int count = event.getPointerCount();
                        int evtCommand = action & MotionEvent.ACTION_MASK;
                        if (count > 1) {
                            switch (evtCommand) {
                                case MotionEvent.ACTION_POINTER_DOWN:
                                    // Exactly the second finger going down switches to pinch mode
                                    // on the current pageIndex. Returning false lets the pager and
                                    // the click listener still receive the events.
                                    if (count == 2) {
                                        close();
                                        open(imageRect, MODE_PINCH, pageIndex, chapterIndex, true);
                                    }
                                    break;
                            }
                        }
                        return false;
                    }
                });
            }
            // The id must equal the position for getImageViewAt to work. A null bitmap leaves the
            // page blank.
            view.setId(position);
            ((ImageView) view).setImageBitmap(bitmap);
            bindReopenClick(view, position);
            container.addView(view);
            return view;
        }
    }

    /**
     * Reads the image size with a bounds-only decode, picks a sample size from the slide rect,
     * then rewinds the same stream for the real decode. Returns null when the stream cannot be
     * opened or reports no size. If reset throws, the error is printed and decoding goes on from
     * wherever the stream is.
     */
    private Bitmap loadScaledBitmap(String path) {
        InputStream inputStream = null;
        try {
            inputStream = engine.createResStream(path);
        } catch (IOException e) {
            LOG.e(e);
            return null;
        }

        BitmapFactory.Options opts = new BitmapFactory.Options();

        // 只读取图片的尺寸信息
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(inputStream, null, opts);
        Bitmap bmp = null;
        if (opts.outWidth < 1 || opts.outHeight < 1) {
            FILE.close(inputStream);
            return null;
        }
        //计算合适的inSampleSize
        opts.inSampleSize = calculateInSampleSize(opts, imageRect == null ? 0 : imageRect.width(),
                imageRect == null ? 0 : imageRect.height());
        // 对准备读取的图片进行设置
        opts.inJustDecodeBounds = false;

        // 根据设置的项目重新读取图片的信息
        try {
            if (inputStream != null) {
                inputStream.reset();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // "img/a.jpg" with sample size 2 gives "img/a.jpg_2", so the same image cached at
        // different sample sizes uses separate entries.
        String cacheKey = buildCacheKey(path, opts.inSampleSize);
        bmp = VolleyLoader.getInstance().get(cacheKey, 0, 0);
        // The stream is decoded only when the cached bitmap is reported as recycled by
        // BitmapUtil2.
        if (BitmapUtil2.isRecycled(bmp)) {
            bmp = BitmapUtil2.decodeStream(inputStream, opts);
        }
        FILE.close(inputStream);
        VolleyLoader.getInstance().addCache(cacheKey, bmp);

        if (bmp == null)
            return null;
        return bmp;
    }

    /**
     * 生成缓存key
     *
     * @param path       图片路径
     * @param sampleSize 采样率
     * @return String    路径为空时返回空串
     */
    private String buildCacheKey(String path, int sampleSize) {
        String key = "";
        if (!TextUtils.isEmpty(path)) {
            key = path + "_" + sampleSize;
        }
        return key;
    }

    /**
     * Returns 1 when either requested size is 0 or the source already fits. Otherwise it starts
     * from the shorter-side ratio and raises the value until the sampled pixel count fits the
     * target area. For a 2000×1000 source and a 500×400 target, round(1000/400) = 3; 2,000,000/9 ≈
     * 222,222 exceeds 200,000, so it becomes 4; 2,000,000/16 = 125,000 fits, so it returns 4.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // 源图片的高度和宽度
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (reqHeight == 0 || reqWidth == 0) {
            return 1;
        }
        if (height > reqHeight || width > reqWidth) {

            // 按较短的一边计算实际尺寸和目标尺寸的比率
            if (width > height) {
                inSampleSize = Math.round((float) height / (float) reqHeight);
            } else {
                inSampleSize = Math.round((float) width / (float) reqWidth);
            }
            float totalPixels = width * height;

            // 目标区域的像素数，如果采样后的像素数大于这个值，就继续增加inSampleSize
            float totalReqPixelsCap = reqWidth * reqHeight;

            while (totalPixels / (inSampleSize * inSampleSize) >
                    totalReqPixelsCap) {
                inSampleSize++;
            }
        }
        return inSampleSize;
    }

    public boolean isOpened() {
        return opened;
    }

    /**
     * Decodes for full-screen pinch viewing. The screen size sets an upper bound on the sample
     * size, and decoding starts at sample size 1.
     */
    private Bitmap loadBitmap(String path) {
        InputStream inputStream = null;

        try {
            inputStream = engine.createResStream(path);
        } catch (IOException e) {
            LOG.e(e);
            return null;
        }

        BitmapFactory.Options opts = new BitmapFactory.Options();
        int sampleSize = 1;
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(inputStream, null, opts);
        if (opts.outWidth < 1 || opts.outHeight < 1) {
            FILE.close(inputStream);
            return null;
        }
        int configSize = 0;
        DisplayMetrics metrics = APP.getAppContext().getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        configSize = calculateInSampleSize(opts, width, height);
        // The computed value is kept only as the loop's upper bound; the first attempt uses the
        // full resolution.
        opts.inSampleSize = 1;
        opts.inJustDecodeBounds = false;
        // The key is built with sample size 1 before the loop, so the entry is stored as "path_1"
        // whichever sample size finally decodes.
        String cacheKey = buildCacheKey(path, opts.inSampleSize);
        Bitmap bmp = VolleyLoader.getInstance().get(cacheKey, 0, 0);
        // 从采样率1开始逐步增大，直到解码成功
        while (BitmapUtil2.isRecycled(bmp) && sampleSize <= configSize) {
            opts.inSampleSize = sampleSize;
            sampleSize++;
            try {
                inputStream.reset();
                bmp = BitmapFactory.decodeStream(inputStream, null, opts);
            } catch (OutOfMemoryError e) {
            } catch (Exception e) {
            }
        }
        FILE.close(inputStream);
        // Only a live bitmap is cached; a failed load returns null and leaves the cache unchanged.
        if (!BitmapUtil2.isRecycled(bmp)) {
            VolleyLoader.getInstance().addCache(cacheKey, bmp);
        }
        if (bmp != null && !bmp.isRecycled()) {
            return bmp;
        }
        return null;
    }
}
