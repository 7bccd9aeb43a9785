/*
 * Shows a book's images in a full-screen swipeable gallery over the reader, loading the tapped
 * image's chapter first and then growing the list with neighbouring chapters. show() inflates the
 * pager, adds it to the activity and loads the start chapter, from the per-chapter cache or on a
 * background task. When the pager settles, prefetchChapters walks forwards and backwards through
 * chapters on a worker thread, collecting image lists in pending buffers. It then posts them to
 * the UI thread, which splices them into the shared images list while keeping the visible picture
 * in place. The adapter shares that same list, and dismissing or closing moves the reader to the
 * current image and calls reset().
 */
package com.torbedor.ReadComponent.ReadModule.Tools.ext;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.JNI.engine.JNIImageInfo;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import reader.BookController;

import cache.CacheKeyUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import stats.StatsReporter;

import task.TaskRunner;

import image.BitmapUtil;

/**
 * Holds the gallery state: images is the list the adapter pages over, the loading flags and
 * pending buffers serve the background prefetch, and the start fields drive the opening animation.
 */
public class PictureTransferManager {
    /**
     * Once a prefetch pass has gathered this many images in one direction it stops and appends
     * them; a batch can exceed it, since a whole chapter is added before the check.
     */
    public static final int MAX_PRELOAD_IMAGES = 20;

    public final Activity_BookBrowser_TXT activity;
    public final LayoutCore layoutCore;
    public final BookController callback;

    /**
     * Same list object as the adapter's images field, so changes here are what the pager shows
     * after notifyDataSetChanged.
     */
    public final ArrayList<JNIImageInfo> images = new ArrayList<>();
    public GalleryPagerAdaper adapter;

    // chapterIndex -> images 缓存
    public final Map<Integer, ArrayList<JNIImageInfo>> chapterImageCache = Collections.synchronizedMap(new HashMap<Integer, ArrayList<JNIImageInfo>>());

    /**
     * Both are created in show() and set to null by reset() once the container is detached, so
     * most methods check them for null.
     */
    public ViewPager viewPager;
    public FrameLayout container;

    public String startImagePath;
    public boolean needAnimOnShow = true;
    public boolean hasOpenAnim = true;
    public int startChapterIndex;
    public int currentIndex = 0;
    /**
     * True while a worker-thread pass over following or preceding chapters is running;
     * prefetchChapters skips starting a new pass while either is set.
     */
    public boolean loadingNext = false;
    public boolean loadingPrev = false;

    public Rect startRect;
    public boolean showing;
    /**
     * Chapters whose images are already in images or in a pending buffer, so a walk stops instead
     * of adding them twice; reset() clears it but not chapterImageCache.
     */
    public Set<Integer> loadedChapters = Collections.synchronizedSet(new LinkedHashSet<Integer>());
    /**
     * Buffers filled on the worker thread and copied by appendImages; the previous buffer is kept
     * in reading order by inserting each earlier chapter at its front.
     */
    public ArrayList<JNIImageInfo> pendingNextImages = new ArrayList<>();
    public ArrayList<JNIImageInfo> pendingPrevImages = new ArrayList<>();

    public PictureTransferManager(Activity_BookBrowser_TXT activity,
                                  LayoutCore layoutCore,
                                  BookController callback) {
        this.activity = activity;
        this.layoutCore = layoutCore;
        this.callback = callback;
    }

    /**
     * Points the book browser's catalog at the given entry; the scroll-idle handler passes the
     * 0-based catalog index plus one.
     */
    private void jumpToCatalog(int catalogIndex) {
        if (activity != null && activity.getBookBrowserFragment() != null) {
            activity.getBookBrowserFragment().setCatalogIndex(catalogIndex);
        }
    }

    /**
     * Returns 1 when either requested size is zero or the image already fits. Otherwise it starts
     * from the ratio of the shorter side and grows until the decoded pixel count fits. Example:
     * 4000x3000 against 1080x1920 gives round(3000/1920)=2; 12,000,000/4 is still above 2,073,600,
     * so it goes to 3, where 12,000,000/9 fits.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int h = options.outHeight;
        int w = options.outWidth;
        int inSampleSize = 1;

        if (reqHeight != 0 && reqWidth != 0) {
            if (h > reqHeight || w > reqWidth) {
                if (w > h) {
                    inSampleSize = Math.round((float) h / (float) reqHeight);
                } else {
                    inSampleSize = Math.round((float) w / (float) reqWidth);
                }

                float totalPixels = w * h;
                float reqPixels = reqWidth * reqHeight;
                while (totalPixels / (inSampleSize * inSampleSize) > reqPixels) {
                    inSampleSize++;
                }
            }
        }
        return inSampleSize;
    }

    /**
     * Falls back to catalog index 0 when no layout core is set.
     */
    private int getCatalogIndex(int chapterIndex) {
        if (layoutCore != null) {
            return layoutCore.getCatalogIndexByChapterIndexThreadSafety(chapterIndex);
        }
        return 0;
    }

    /**
     * Returns the position of the first image with this path; an empty path or no match both give
     * 0, so the gallery then opens on the first image.
     */
    private int findImageIndex(String path) {
        if (TextUtils.isEmpty(path)) return 0;
        int index = 0;
        for (JNIImageInfo pi : images) {
            if (pi.imagePath.equals(path)) {
                index = images.indexOf(pi);
                break;
            }
        }
        return index;
    }

    /**
     * Tries the memory cache first under the key "path_1". On a miss it reads the bounds, then
     * decodes from the same stream, resetting it each time. Sample sizes go from 1 up to the
     * computed limit and stop at the first valid bitmap, so exceptions and out-of-memory errors
     * just move on to a smaller decode.
     */
    private Bitmap loadBitmap(String path) {
        String key = buildCacheKey(path, 1);
        Bitmap bitmap = VolleyLoader.getInstance().get(key, 0, 0);
        if (BitmapUtil.isInvalid(bitmap)) {
            InputStream inputStream = null;
            try {
                inputStream = layoutCore.createResStream(path);
            } catch (IOException e) {
                LOG.e(e);
                return null;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Bounds-only pass: fills outWidth and outHeight without allocating pixels, which lets
            // zero-size or undecodable images return null.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, options);
            if (options.outWidth >= 1 && options.outHeight >= 1) {
                DisplayMetrics dm = APP.getAppContext().getResources().getDisplayMetrics();
                int inSampleSize = calculateInSampleSize(options, dm.widthPixels, dm.heightPixels);
                options.inSampleSize = 1;
                options.inJustDecodeBounds = false;
                for (int i = 1; BitmapUtil.isInvalid(bitmap) && i <= inSampleSize; i++) {
                    options.inSampleSize = i;
                    try {
                        inputStream.reset();
                        bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                    } catch (Exception ignored) {
                    } catch (OutOfMemoryError ignored) {
                    }
                }
                FILE.close(inputStream);
                if (!BitmapUtil.isInvalid(bitmap)) {
                    // Caches under the key built from the same base key and zero sizes that the
                    // lookup above uses, so the next page build of this image hits the cache.
                    VolleyLoader.getInstance().addCache(CacheKeyUtils.buildKey(key, 0, 0), bitmap);
                }
                if (bitmap != null && !bitmap.isRecycled()) {
                    return bitmap;
                }
            }
            FILE.close(inputStream);
            return null;
        }
        return bitmap;
    }

    /**
     * Appends the type to the path, for example "img.png" with 1 gives "img.png_1"; a null or
     * empty path yields an empty string.
     */
    private String buildCacheKey(String imagePath, int type) {
        if (!TextUtils.isEmpty(imagePath)) {
            return imagePath + '_' + type;
        } else {
            return "";
        }
    }

    /**
     * Wires the adapter to the shared images list; selecting a page syncs the chapter selector,
     * and reaching idle triggers prefetch, catalog sync and a flip event.
     */
    private void setupViewPager() {
        adapter = new GalleryPagerAdaper(images);
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                currentIndex = position;
                if (layoutCore != null && currentIndex < images.size()
                        && images.get(currentIndex) != null) {
                    if (activity.getBookBrowserFragment() != null) {
                        activity.getBookBrowserFragment().getChapterSelector().onChapterSelected(images.get(currentIndex).chapterIndex);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                switch (state) {
                    // Work is done only when scrolling stops, not on every page change, so a fast
                    // fling starts one prefetch around the chapter where it lands.
                    case ViewPager.SCROLL_STATE_IDLE:
                        if (layoutCore != null && currentIndex < images.size()
                                && images.get(currentIndex) != null) {
                            prefetchChapters(images.get(currentIndex).chapterIndex);
                            jumpToCatalog(getCatalogIndex(images.get(currentIndex).chapterIndex) + 1);
                            if (activity.getBookBrowserFragment() != null) {
                                reportEvent("1068", activity.getBookBrowserFragment().getPageKey(), "click_flip_reading_pic_content", String.valueOf(getCatalogIndex(images.get(currentIndex).chapterIndex) + 1));
                            }
                        }
                        break;
                }
            }
        });
    }

    private void dismissCurrentView() {
        PinchImageView iv = getCurrentView();
        if (iv != null && iv.isShown()) {
            iv.dismiss();
        }
    }

    /**
     * Clears the lists under the same lock the prefetch task holds, so a running pass cannot
     * interleave with the clearing; UI-thread appends still in the queue will run afterwards.
     */
    public void reset() {
        synchronized (this) {
            pendingNextImages.clear();
            pendingPrevImages.clear();
            loadedChapters.clear();
            images.clear();
            loadingNext = loadingPrev = false;
        }
        // Re-arms the opening animation so the first page built by the next show() animates again.
        hasOpenAnim = true;
        showing = false;
        // The container is detached and the view references dropped only when it still has a
        // parent.
        if (container != null) {
            ViewParent pv = container.getParent();
            if (pv != null) {
                ((ViewGroup) pv).removeView(container);
                container = null;
                viewPager = null;
            }
        }
    }

    /**
     * Ignored while already showing. The start path, rect and animation flag must be set before
     * setupViewPager, because instantiateItem reads them when the first page is built.
     */
    public void show(Rect bounds, boolean needAnim, String startImagePath, int startChapterIndex) {
        if (showing)
            return;
        currentIndex = 0;
        needAnimOnShow = needAnim;
        startRect = bounds;
        showing = true;
        this.startImagePath = startImagePath;
        this.startChapterIndex = startChapterIndex;
        // Inflated without a parent and then added over the activity content at full size, so it
        // covers the reader until reset() removes it.
        container = (FrameLayout) View.inflate(activity, R.layout.picture_transfer_viewpager, null);
        viewPager = (ViewPager) container.findViewById(R.id.gallery_viewpager);
        setupViewPager();
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        activity.addContentView(container, p);
        loadCurrentChapter();
    }

    /**
     * 加载当前章节
     */
    private void loadCurrentChapter() {
        // Does nothing without a layout core or callback, which leaves the gallery empty but still
        // marked showing.
        if (layoutCore == null || callback == null)
            return;
        // A cached non-empty list is used at once on the calling thread; an empty cached list
        // falls through and the chapter is queried again.
        if (chapterImageCache.get(startChapterIndex) != null
                && chapterImageCache.get(startChapterIndex).size() > 0) {
            images.clear();
            loadedChapters.add(startChapterIndex);
            images.addAll(Objects.requireNonNull(chapterImageCache.get(startChapterIndex)));
            refreshGallery();
            prefetchChapters(startChapterIndex);
        } else {
            TaskRunner.execute(new Runnable() {
                @Override
                public void run() {
                    final ArrayList<JNIImageInfo> chapterImages = new ArrayList<>();
                    // Runs on a worker thread; a failed query tears the gallery down on the UI
                    // thread, since nothing can be shown.
                    if (!layoutCore.getChapterImageInfoList(startChapterIndex, chapterImages)) {
                        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                reset();
                                showing = false;
                            }
                        });
                        return;
                    }
                    IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The result is cached even when empty, and only then is the empty
                            // case closed; the list is applied on the UI thread because the
                            // adapter reads images there.
                            chapterImageCache.put(startChapterIndex, chapterImages);
                            if (chapterImages.size() == 0) {
                                reset();
                                showing = false;
                                return;
                            }
                            loadedChapters.add(startChapterIndex);
                            images.addAll(chapterImages);
                            refreshGallery();
                            prefetchChapters(startChapterIndex);
                        }
                    });
                }
            });
        }
    }

    /**
     * 加载下一章节图片
     */
    private void loadNextChapters(int currentChapterIndex) {
        // Runs on the prefetch worker thread inside the lock and recurses chapter by chapter.
        // Example: following chapters with 8, 0 and 15 images give 8 pending, skip the empty one,
        // then 23, which reaches the threshold and is appended as one batch.
        loadingNext = true;
        int nextChapterIndex = layoutCore.getNextChapterIndex(currentChapterIndex, false);
        // A negative index means there is no following chapter, so whatever has been gathered is
        // flushed and the pass ends.
        if (nextChapterIndex < 0) {
            if (pendingNextImages.size() > 0) {
                appendImages(pendingNextImages, false);
            }
            loadingNext = false;
            return;
        }
        // Reaching a chapter already loaded ends the walk, which keeps repeated prefetches from
        // adding the same images again.
        if (loadedChapters.contains(nextChapterIndex)) {
            loadingNext = false;
            return;
        }
        if (chapterImageCache.get(nextChapterIndex) != null) {
            // Empty chapters are passed over and the walk continues past them without marking them
            // loaded.
            if (chapterImageCache.get(nextChapterIndex).size() == 0) {
                loadNextChapters(nextChapterIndex);
            } else {
                loadedChapters.add(nextChapterIndex);
                pendingNextImages.addAll(chapterImageCache.get(nextChapterIndex));
                if (pendingNextImages.size() >= MAX_PRELOAD_IMAGES) {
                    appendImages(pendingNextImages, false);
                    loadingNext = false;
                    return;
                } else {
                    loadNextChapters(nextChapterIndex);
                }
            }
            return;
        }
        ArrayList<JNIImageInfo> chapterImages = new ArrayList<>();
        if (layoutCore.getChapterImageInfoList(nextChapterIndex, chapterImages)) {
            chapterImageCache.put(nextChapterIndex, chapterImages);
            if (chapterImages.size() > 0) {
                loadedChapters.add(nextChapterIndex);
                pendingNextImages.addAll(chapterImages);
                if (pendingNextImages.size() >= MAX_PRELOAD_IMAGES) {
                    appendImages(pendingNextImages, false);
                    loadingNext = false;
                } else {
                    loadNextChapters(nextChapterIndex);
                }
                return;
            }
            loadNextChapters(nextChapterIndex);
            return;
        }
        // The core could not list this chapter, so the walk ends here and flushes what it has.
        if (pendingNextImages.size() > 0) {
            appendImages(pendingNextImages, false);
        }
        loadingNext = false;
    }

    /**
     * 加载上一章节图片
     */
    private void loadPrevChapters(int currentChapterIndex) {
        // Mirror of loadNextChapters that walks backwards. Example: from chapter 5, chapter 4 with
        // [a,b] then chapter 3 with [c] leave the buffer as [c,a,b], because each earlier chapter
        // is inserted at index 0.
        loadingPrev = true;
        int prevChapterIndex = layoutCore.getPrevChapterIndex(currentChapterIndex, false);
        if (prevChapterIndex < 0) {
            if (pendingPrevImages.size() > 0) {
                appendImages(pendingPrevImages, true);
            }
            loadingPrev = false;
            return;
        }
        if (loadedChapters.contains(prevChapterIndex)) {
            loadingPrev = false;
            return;
        }
        if (chapterImageCache.get(prevChapterIndex) != null) {
            if (chapterImageCache.get(prevChapterIndex).size() == 0) {
                loadPrevChapters(prevChapterIndex);
            } else {
                loadedChapters.add(prevChapterIndex);
                pendingPrevImages.addAll(0, chapterImageCache.get(prevChapterIndex));
                if (pendingPrevImages.size() >= MAX_PRELOAD_IMAGES) {
                    appendImages(pendingPrevImages, true);
                    loadingPrev = false;
                } else {
                    loadPrevChapters(prevChapterIndex);
                }
            }
            return;
        }
        ArrayList<JNIImageInfo> chapterImages = new ArrayList<>();
        if (layoutCore.getChapterImageInfoList(prevChapterIndex, chapterImages)) {
            chapterImageCache.put(prevChapterIndex, chapterImages);
            if (chapterImages.size() > 0) {
                loadedChapters.add(prevChapterIndex);
                pendingPrevImages.addAll(0, chapterImages);
                if (pendingPrevImages.size() >= MAX_PRELOAD_IMAGES) {
                    appendImages(pendingPrevImages, true);
                    loadingPrev = false;
                } else {
                    loadPrevChapters(prevChapterIndex);
                }
            } else {
                loadPrevChapters(prevChapterIndex);
            }
        } else {
            if (pendingPrevImages.size() > 0) {
                appendImages(pendingPrevImages, true);
            }
            loadingPrev = false;
        }
    }

    /**
     * 追加图片到列表
     */
    private void appendImages(final ArrayList<JNIImageInfo> pendingImages, final boolean atHead) {
        // The pending buffer is copied before posting, because the worker thread may clear or
        // refill it before the UI runnable runs.
        if (adapter == null || viewPager == null)
            return;
        final ArrayList<JNIImageInfo> newImages = new ArrayList<>(pendingImages);
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adapter == null || viewPager == null)
                    return;
                // Notes the visible image by path before inserting. A head insert shifts every
                // position, so the pager is moved back to that path afterwards without animation.
                String curImagePath = images.get(viewPager.getCurrentItem()).imagePath;
                if (atHead) {
                    images.addAll(0, newImages);
                } else {
                    images.addAll(newImages);
                }
                // getItemPosition returns POSITION_NONE, so this rebuilds every live page rather
                // than just the new ones.
                adapter.notifyDataSetChanged();
                // 保持当前显示的图片不变
                currentIndex = findImageIndex(curImagePath);
                viewPager.setCurrentItem(currentIndex, false);
            }
        });
    }

    /**
     * 刷新图片库视图
     */
    private void refreshGallery() {
        // Used once the start chapter's images are in place: it selects the tapped image, falling
        // back to 0 if it is not found, and reports the open event with the current chapter id.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (viewPager == null) {
            return;
        }
        currentIndex = findImageIndex(startImagePath);
        viewPager.setCurrentItem(currentIndex, false);
        if (activity.getBookBrowserFragment() != null) {
            reportEvent("1067", activity.getBookBrowserFragment().getPageKey(), "click_reading_pic_content", String.valueOf(activity.getBookBrowserFragment().getCurrentChapterId()));
        }
    }

    /**
     * Builds the stats payload with fixed page, position, block and page-type fields plus a single
     * picture content item; any failure is logged and not rethrown.
     */
    private void reportEvent(String pointId, int pageKey, String from, String cid) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("pointId", pointId);
            jsonObject.put("page", "\u9605\u8bfb\u5668");
            jsonObject.put("position", "none");
            jsonObject.put("block", "none");
            jsonObject.put("page_type", "reading");
            jsonObject.put("page_key", pageKey);
            jsonObject.put("cid", cid);
            JSONArray jsonArray = new JSONArray();
            JSONObject jsonObjectItem = new JSONObject();
            jsonObjectItem.put("content_type", "picture");
            jsonArray.put(jsonObjectItem);
            jsonObject.put("contents", jsonArray);
            StatsReporter.report(from, jsonObject);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * 预加载相邻章节
     */
    private void prefetchChapters(final int currentChapterIndex) {
        // Runs on a worker thread and holds the manager's lock so it cannot overlap reset(). If
        // either direction is already loading the call is dropped. Otherwise each buffer is
        // cleared before its walk so old batches are not appended again.
        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (PictureTransferManager.this) {
                    if (!loadingNext && !loadingPrev) {
                        pendingNextImages.clear();
                        loadNextChapters(currentChapterIndex);
                        pendingPrevImages.clear();
                        loadPrevChapters(currentChapterIndex);
                    }
                }
            }
        });
    }

    /**
     * 应用图片显示区域
     */
    private void applyStartRect(Rect bounds, PinchImageView view) {
        // Gives the view its starting rectangle and centre; with a bitmap drawable the initial
        // scale is the rect width over the bitmap width, for example 300 over 1200 gives 0.25.
        if (bounds == null || view == null) {
            return;
        }
        view.setImageViewRect(bounds);
        view.setStartingPosition(bounds.centerX(), bounds.centerY());
        if (view.getDrawable() instanceof BitmapDrawable) {
            float scale = (float) bounds.width()
                    / ((BitmapDrawable) view.getDrawable()).getBitmap()
                    .getWidth();
            view.setInitalScale(scale);
        }
    }

    /**
     * 更新图片原始显示区域
     */
    private void updateStartRect() {
        // Chooses where the dismiss animation returns to. The tapped image goes back to the
        // original rect; any other image goes to the render rect the core reports, with its float
        // edges truncated to ints. When no rect is reported the view is left as it is.
        if (layoutCore == null || currentIndex >= images.size()
                || images.get(currentIndex) == null) {
            return;
        }
        PinchImageView currentView = findPageView(currentIndex);
        if (images.get(currentIndex).imagePath.equals(startImagePath)) {
            applyStartRect(startRect, currentView);
        } else {
            RectF renderRect = layoutCore.getImageRenderRect(images.get(currentIndex).imagePath);
            Rect bounds = null;
            if (renderRect != null) {
                bounds = new Rect((int) renderRect.left, (int) renderRect.top, (int) renderRect.right,
                        (int) renderRect.bottom);
            }
            applyStartRect(bounds, currentView);
        }
    }

    /**
     * Moves the reader to the current image's position when that position is off the current page,
     * then tears the gallery down at once with no dismiss animation.
     */
    public void close() {
        if (layoutCore != null && currentIndex < images.size()
                && !layoutCore.isPositionInCurPage(images.get(currentIndex).imagePos)) {
            layoutCore.onGotoPosition(images.get(currentIndex).imagePos);
        }
        reset();
    }

    public PinchImageView getCurrentView() {
        return findPageView(currentIndex);
    }

    /**
     * Looks pages up by view id, which instantiateItem sets to the adapter position when it builds
     * each page.
     */
    public PinchImageView findPageView(int index) {
        if (viewPager != null && viewPager.findViewById(index) != null
                && viewPager.findViewById(index) instanceof PinchImageView) {
            return (PinchImageView) viewPager.findViewById(index);
        }
        return null;
    }

    public boolean isShowing() {
        return showing;
    }

    /**
     * Back and Menu start the animated dismiss of the current page while it is showing; Search and
     * the volume keys are consumed while showing so they don't reach the reader.
     */
    public boolean onKeyEvent(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_MENU:
                if (showing && viewPager != null) {
                    dismissCurrentView();
                    return true;
                }
                return false;
            case KeyEvent.KEYCODE_SEARCH:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (showing)
                    return true;
                return false;
            default:
                return false;
        }
    }

    /**
     * Forwards the event straight to the pager and returns false when no pager exists.
     */
    public boolean dispatchTouch(MotionEvent ev) {
        if (viewPager != null) {
            return viewPager.onTouchEvent(ev);
        }
        return false;
    }

    /**
     * Builds one zoomable image view per position from the shared images list and destroys it when
     * the pager drops the page.
     */
    public class GalleryPagerAdaper extends PagerAdapter {

        public ArrayList<JNIImageInfo> images;

        public GalleryPagerAdaper(ArrayList<JNIImageInfo> images) {
            this.images = images;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            return POSITION_NONE;
        }

        @Override
        @NonNull
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Decodes or reads from the cache on the UI thread as the pager asks for the page, so
            // the bitmap is ready before the view is added.
            Bitmap bitmap = loadBitmap(images.get(position).imagePath);
            PinchImageView iv = new PinchImageView(activity);
            iv.setisHasOpenAnim(hasOpenAnim);
            // Only the first page built after show() or reset() gets the opening animation; the
            // flag is then cleared for later pages.
            if (hasOpenAnim) {
                hasOpenAnim = false;
                iv.setisNeedAnimationOnShow(needAnimOnShow);
            }
            // Only the tapped image starts from its on-page rect and initial scale, so the opening
            // zoom begins at that rect.
            if (startImagePath.equals(images.get(position).imagePath)) {
                iv.setImageViewRect(startRect);
                iv.setStartingPosition(startRect.centerX(), startRect.centerY());
                if (bitmap != null) {
                    float scale = (float) startRect.width() / bitmap.getWidth();
                    iv.setInitalScale(scale);
                }
            }
            iv.setonImageViewStateChangeListener(new PinchImageView.OnImageStateChangeListener() {
                @Override
                public void onDismissed() {
                    // Fires when the dismiss animation finishes, which removes the whole gallery.
                    reset();
                }

                @Override
                public void onOpenStart() {

                }

                @Override
                public void onOpenEnd() {

                }

                @Override
                public boolean onDismissStart() {
                    // Before the dismiss animation starts, the reader is moved to the image's page
                    // and the target rect is refreshed, so the image shrinks back to where it now
                    // appears.
                    if (layoutCore != null && currentIndex < images.size()
                            && !layoutCore.isPositionInCurPage(images.get(currentIndex).imagePos)) {
                        layoutCore.onGotoPosition(images.get(currentIndex).imagePos);
                    }
                    updateStartRect();
                    return true;
                }

                @Override
                public void onDismissCancel() {

                }
            });
            // The id equals the position, which is how findPageView and getCurrentView find this
            // page later.
            iv.setId(position);
            iv.setImageBitmap(bitmap);
            container.addView(iv);
            return iv;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            view.clearAnimation();
            container.removeView(view);
        }

        @Override
        public int getCount() {
            // A null list counts as no pages.
            return images == null ? 0 : images.size();
        }
    }

}
