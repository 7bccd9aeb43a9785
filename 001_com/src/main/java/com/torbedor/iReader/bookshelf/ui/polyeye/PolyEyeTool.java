/*
 * Static helpers for the pull-down second-level screen. They cover null-guarded view, animation
 * and video calls, and fetching poly-eye data through the AdProxy that ProxyFactory creates. They
 * also keep a per-user display status in SPHelper and look up locally cached video files.
 * isSupportPolyEyes registers a listener and, when the SCREEN switch is on, also sends a fetch
 * transaction; replies from both paths go through notify to the caller's updatePolyEyesData. The
 * APP account-change flag is only changed once sIsPolyEyesCreated is true, and
 * mVideoDownloadDirectory is resolved on first use and then reused.
 */
package com.torbedor.iReader.bookshelf.ui.polyeye;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.ui.polyeye.level.base.BaseTwoLevel;
import com.torbedor.iReader.cache.glide.ZyImageLoaderListener;
import com.torbedor.iReader.module.idriver.Callback;
import com.torbedor.iReader.module.idriver.ad.AdUtil;
import com.torbedor.iReader.module.idriver.video.IVideoView;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.plugin.PluginRely;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

import r7.e_2;

import y8.h0_2;

public class PolyEyeTool {

    /**
     * Key suffix for the stored display status; hasShowPolyEyes and isShowPolyEyes put the current
     * user name in front of it, so each account keeps its own value.
     */
    public final static String POLY_EYES_SHOW = "_is_show_poly_eyes_screen";

    /**
     * Values stored under that key; isShowPolyEyes returns POLY_EYES_SHOW_NONE when nothing has
     * been stored yet.
     */
    public final static int POLY_EYES_SHOW_NONE = 0;
    public final static int POLY_EYES_SHOW_BOOK_SHELF = 1;
    public final static int POLY_EYES_SHOW_BOOK_STORE = 2;

    public static final String VIDEO_PRE_CACHE_CHILD_FILE_DIR = "videoprecache";

    /**
     * Gate for changeAccountStatus: while false, account-change requests are ignored; nothing in
     * this class sets it.
     */
    public static boolean sIsPolyEyesCreated;

    /**
     * Holds the result of getDownloadDirectory after its first call; later calls reuse it whatever
     * context they pass.
     */
    public static File mVideoDownloadDirectory;

    public static final String STYLE_POLY_EYE = "polyEye";

    public static final String STYLE_DELAY = "delay";

    public static final int TWO_LEVEL_DOWN_TRANSITION_DURATION = 250;

    public static final float STATUS_ALPHA_TRANSPARENT = 0f;

    public static final int TWO_LEVEL_PUSH_TOTAL_DURATION = 280;

    public static final int TWO_LEVEL_MID_TRANSTION_DURATION = 0;

    public static final int TWO_LEVEL_LAST_TRANSTION_DURATION = 30;

    public static final int TWO_LEVEL_PULL_TOTAL_DURATION = 280;

    public static final int TWO_LEVEL_MID_TRANSITION_DURATION = 30;

    public static final int TWO_LEVEL_UP_DELAY = 1500;

    public static final int DAMP_BACK_DURATION = 300;

    public static final float DAMP_FACTOR = 0.6f;

    public static final int TWO_LEVEL_UP_TRANSTION_DURATION = 250;

    /**
     * States of the pull gesture, starting from IDLE at -1 and going up to TWO_LEVEL at 3.
     */
    public final static int IDLE = -1;

    public final static int PULL_TO_REFRESH = 0;

    public final static int RELEASE_TO_TWO_LEVEL = 1;

    public final static int BACK_TO_FIRST_LEVEL = 2;

    public final static int TWO_LEVEL = 3;

    public static final String PLOY_EYE_TYPE_5_3 = "5-3";

    public static final String PLOY_EYE_TYPE_5_4 = "5-4";

    public static final String PLOY_EYE_TYPE_5_5 = "5-5";

    public static final String PLOY_EYE_TYPE_5_6 = "5-6";

    /**
     * Bytes win over the URL: only a null or zero-length array falls back to loading picUrl, and
     * no callback fires on this path.
     */
    public static void setImageView(ImageView imageView, byte[] rawBytes, String picUrl,IUpdateTwoLevelAdPicBytes callback) {
        if(imageView == null) return;
        if (rawBytes != null && rawBytes.length > 0) {
            imageView.setImageBitmap(BitmapFactory.decodeByteArray(rawBytes, 0, rawBytes.length));
        } else {
            setImageView(imageView,picUrl,callback);
        }
    }

    /**
     * Loads asynchronously, so the image and callback are set later; an empty URL or null view
     * does nothing.
     */
    public static void setImageView(final ImageView imageView, final String picUrl,final IUpdateTwoLevelAdPicBytes callback) {
        if(imageView == null || TextUtils.isEmpty(picUrl)) return;
        PluginRely.loadImage(picUrl, new ZyImageLoaderListener() {
            @Override
            public void onResponse(Bitmap bitmap, String url, boolean isCache) {
                // Ignores responses for any other URL and null bitmaps; loader errors leave the
                // view unchanged because onError is empty.
                if (picUrl.equals(url) && bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                    if(callback != null){
                        // The callback gets the bitmap re-encoded as JPEG at quality 100, not the
                        // downloaded bytes; passing them back into the byte overload later skips
                        // the network load.
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                        byte[] bytes = baos.toByteArray();
                        callback.updateSecFloor(bytes);
                    }
                }
            }

            @Override
            public void onError(Exception e, String url, Drawable errorDrawable) {

            }
        },0,0,null);
    }

    public static void rotateArrow(View view, float angle) {
        if (view == null) return;
        view.setRotation(angle);
    }

    public static void autoToFirstLevelFromTwoLevel(TwoLevel twoLevel) {
        if (twoLevel == null) return;
        twoLevel.autoToFirstLevelFromTwoLevel();
    }

    public static <T extends BaseTwoLevel> void autoToFirstLevelFromTwoLevel(T twoLevel) {
        if (twoLevel == null) return;
        twoLevel.autoToFirstLevelFromTwoLevel();
    }

    /**
     * Compares screen coordinates, so x and y must be raw screen positions; edges count as inside.
     * Example: a view at (100,200) measuring 50x40 accepts x from 100 to 150 and y from 200 to
     * 240.
     */
    public static boolean isTouchPointInView(View view, int x, int y) {
        if (view == null) return false;
        int[] viewLocation = new int[2];
        view.getLocationOnScreen(viewLocation);
        int left = viewLocation[0];
        int top = viewLocation[1];
        int right = left + view.getMeasuredWidth();
        int bottom = top + view.getMeasuredHeight();
        boolean yInRange = (y >= top) && (y <= bottom);
        boolean xInRange = (x >= left) && (x <= right);
        return yInRange && xInRange;
    }

    /**
     * Animates translationY over DAMP_BACK_DURATION (300 ms) and runs animEndCallBack from
     * onAnimationEnd.
     */
    public static void dampBack(final View view, float startX, float endX, final Runnable animEndCallBack) {
        if (view == null) return;
        view.animate().setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (animEndCallBack != null) {
                    animEndCallBack.run();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        }).translationYBy(startX).translationY(endX).setDuration(DAMP_BACK_DURATION).start();
    }

    /**
     * Makes the view VISIBLE first, so fading in a GONE or INVISIBLE view actually shows it.
     */
    public static void setAlpha(View view, float alpha) {
        if(view == null) return;
        if(view.getVisibility() != View.VISIBLE){
            view.setVisibility(View.VISIBLE);
        }
        view.setAlpha(alpha);
    }

    public static void setClickable(View view, boolean isClickable) {
        if(view == null) return;
        view.setClickable(isClickable);
    }

    public static void setViewVisibility(View view, int visibility) {
        if (view == null) return;
        view.setVisibility(visibility);
    }

    public static void translationY(View view, float y) {
        if (view == null) return;
        view.setTranslationY(y);
    }

    /**
     * True when the first tab index reported by PluginRely is 0.
     */
    public static boolean isFirstEnterBookShelf() {
        return PluginRely.getFirstEnterTabIndext() == 0;
    }


    public static void playVideo(IVideoView videoView) {
        if (videoView == null) return;
        // Skips play() while already playing so playback is not restarted.
        if (!videoView.isPlaying()) {
            videoView.play();
        }
    }

    public static void pauseVideo(IVideoView videoView) {
        if (videoView == null) return;
        videoView.pause();
    }

    public static void releaseVideo(IVideoView videoView) {
        if (videoView == null) return;
        videoView.release();
    }

    public static boolean videoIsPlaying(IVideoView videoView) {
        if (videoView == null) return false;
        return videoView.isPlaying();
    }

    public static boolean isChangeAccount() {
        return APP.isChangeAccount();
    }

    public static void resetAccountStatus() {
        APP.accountStatusChange(false);
    }

    /**
     * With true, the APP flag is set only if it is not already set; with false it is cleared; both
     * do nothing before sIsPolyEyesCreated.
     */
    public static void changeAccountStatus(boolean isChangeAccount) {
        if (!sIsPolyEyesCreated) return;
        if (isChangeAccount) {
            if (!isChangeAccount()) {
                APP.accountStatusChange(true);
            }
        } else {
            resetAccountStatus();
        }
    }

    /**
     * Without a proxy the caller is told right away with (false, null).
     */
    public static void isSupportPolyEyes(final h0_2 iFetchPolyEye) {
        final AdProxy adProxy = ProxyFactory.createProxy(AdProxy.class);
        if (adProxy == null) {
            if (iFetchPolyEye != null) {
                iFetchPolyEye.updatePolyEyesData(false, null);
            }
            return;
        }
        // The "bookshelf" listener is registered before the switch check, so it stays registered
        // even when the fetch is skipped and the caller has already received (false, null).
        adProxy.registerPolyEyeTwoLevelListener("bookshelf", new IPolyEyeListener() {
            @Override
            public void updatePolyEyeTwoLevel(Bundle bundle) {
                PolyEyeTool.notify(bundle, iFetchPolyEye);
            }
        });
        Bundle bundleAdProxy = new Bundle();
        bundleAdProxy.putString("transact_command", "POLYEYESSCREEN");
        bundleAdProxy.putString("action", "fetchData");
        // The fetch is only sent when the SCREEN switch is on; otherwise the caller gets (false,
        // null).
        if (AdUtil.isSwitchAd(adProxy, "SCREEN")) {
            adProxy.transact(bundleAdProxy, new Callback() {
                @Override
                public void onReply(Bundle bundle, Object... objects) {
                    PolyEyeTool.notify(bundle, iFetchPolyEye);
                }
            });
        } else {
            if (iFetchPolyEye != null) {
                iFetchPolyEye.updatePolyEyesData(false, null);
            }
        }
    }

    /**
     * A null bundle maps to (false, null); otherwise the support flag comes from "polyEyeSupport",
     * which Bundle.getBoolean reads as false when absent, and the bundle is passed along.
     */
    public static void notify(final Bundle bundle, h0_2 iFetchPolyEye) {
        if (bundle != null) {
            if (iFetchPolyEye != null) {
                iFetchPolyEye.updatePolyEyesData(bundle.getBoolean("polyEyeSupport"), bundle);
            }
        } else if (iFetchPolyEye != null) {
            iFetchPolyEye.updatePolyEyesData(false, null);
        }
    }

    /**
     * Example: user "u1" stores the status under "u1_is_show_poly_eyes_screen".
     */
    public static void hasShowPolyEyes(int status) {
        SPHelper.getInstance().setInt(PluginRely.getUserName() + POLY_EYES_SHOW, status);
    }

    /**
     * Sends a JUMP transaction for the given UUID; an empty UUID or missing proxy sends nothing,
     * and the reply is ignored.
     */
    public static void handleClickEvent(String uuid) {
        AdProxy adProxy = ProxyFactory.createProxy(AdProxy.class);
        if (adProxy != null && !TextUtils.isEmpty(uuid)) {
            Bundle bundle = new Bundle();
            bundle.putString("transact_command", "POLYEYESSCREEN");
            bundle.putString("polyEyeUUID", uuid);
            bundle.putString("action", "JUMP");
            adProxy.transact(bundle, new Callback() {
                @Override
                public void onReply(Bundle bundle, Object... objects) {

                }
            });
        }
    }

    /**
     * Clears both the per-user display status and the APP account-change flag.
     */
    public static void resetShowPolyEyes() {
        hasShowPolyEyes(POLY_EYES_SHOW_NONE);
        resetAccountStatus();
    }

    public static int isShowPolyEyes() {
        return SPHelper.getInstance().getInt(PluginRely.getUserName() + POLY_EYES_SHOW, POLY_EYES_SHOW_NONE);
    }

    public static void reportPolyEyesFullBIClick(String eventId, String adStatus) {
        e_2.e(eventId, adStatus);
    }

    public static void reportPolyEyesFullBIExpose(String eventId, String adStatus) {
        e_2.f(eventId, adStatus);
    }

    public static void reportPolyEyesFloorBIClick(String eventId, String adStatus) {
        e_2.c(eventId, adStatus);
    }

    public static void reportPolyEyesFloorBIExpose(String eventId, String adStatus) {
        e_2.d(eventId, adStatus);
    }

    public static void handleEvent(String event, int value) {
        e_2.a(event, value);
    }

    public static boolean isInBookShelf() {
        return PluginRely.isInBookShelf();
    }

    /**
     * Same animation as the other dampBack, without an end callback.
     */
    public static void dampBack(View view, float startX, float endX) {
        if (view == null) return;
        view.animate().translationYBy(startX).translationY(endX).setDuration(DAMP_BACK_DURATION).start();
    }

    /**
     * Returns "" for an empty source URL, a file URI when a completed cache entry's file exists,
     * and the source URL in every other case. Example: cachedData listing sourceUrl with
     * localCacheFileName "a.mp4" and the file present gives a file URI to videoprecache/a.mp4
     * under the download directory.
     */
    public static String getCachedVideoUrl(String cachedData, String sourceUrl) {
        if (TextUtils.isEmpty(sourceUrl)) return "";
        String exitFilePath = null;
        if (!TextUtils.isEmpty(cachedData)) {
            String localCacheFileName = parserCachedVideoFileName(cachedData, sourceUrl);
            if (!TextUtils.isEmpty(localCacheFileName)) {
                // The cache file sits in the videoprecache child folder of the download directory.
                File cacheFile = new File(getDownloadDirectory(PluginRely.getAppContext()), VIDEO_PRE_CACHE_CHILD_FILE_DIR + File.separator + localCacheFileName);
                if (cacheFile.exists()) {
                    exitFilePath = Uri.fromFile(cacheFile).toString();
                }
            }
        }
        if (!TextUtils.isEmpty(exitFilePath)) {
            return exitFilePath;
        } else {
            return sourceUrl;
        }
    }

    /**
     * Uses external app storage and falls back to internal files when getExternalFilesDir returns
     * null.
     */
    public static File getDownloadDirectory(Context context) {
        if (mVideoDownloadDirectory == null) {
            mVideoDownloadDirectory = context.getExternalFilesDir(null);
            if (mVideoDownloadDirectory == null) {
                mVideoDownloadDirectory = context.getFilesDir();
            }
        }
        return mVideoDownloadDirectory;
    }


    /**
     * cachedData must be a JSON array of objects with "url", "downloadComplete" and
     * "localCacheFileName". URLs match ignoring case. The first matching entry that is complete
     * and has a non-empty name wins. Incomplete matches are skipped and the scan continues.
     */
    public static String parserCachedVideoFileName(String cachedData, String sourceUrl) {
        String localVideoCacheFileName = null;
        try {
            JSONArray preCacheVideos = new JSONArray(cachedData);
            int lenght = preCacheVideos.length();
            if (lenght > 0) {
                for (int i = 0; i < lenght; i++) {
                    JSONObject preCachedVideo = preCacheVideos.getJSONObject(i);
                    String sourceUrlJson = preCachedVideo.optString("url");
                    boolean isDownLoadComplete = preCachedVideo.optBoolean("downloadComplete");
                    if (sourceUrl.equalsIgnoreCase(sourceUrlJson)) {
                        if (isDownLoadComplete) {
                            String localCacheFileName = preCachedVideo.optString("localCacheFileName");
                            if (!TextUtils.isEmpty(localCacheFileName)) {
                                return localCacheFileName;
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
        }
        // Reached when nothing matches or when parsing throws. A null sourceUrl throws inside the
        // try, so it also ends here with null.
        return localVideoCacheFileName;

    }

}
