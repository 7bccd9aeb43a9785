/*
 * Holds the constants shared by danmu lane layout and timing, with pixel sizes converted from dp
 * once when the class loads, plus a few small helpers. shuffledIndices produces the random lane
 * order, isExpired drives the choice of cache mode, and loadIconAsync fills a
 * CircleCrossfadeDrawable from the image cache or from the network.
 */
package app.util.media;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.BitmapUtil2;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.CircleCrossfadeDrawable;

import java.util.Random;

public class ReaderUtils {
    /**
     * DanmuManager creates this many lanes and drops any danmu whose arc falls outside this range.
     */
    public static final int LANE_COUNT = 6;
    public static final long DELAY_SHORT_MS = 4000;
    public static final long DELAY_LONG_MS = 6000;
    public static final long FADE_DURATION_MS = 500;

    public static final float FULL_CIRCLE_DEGREES = 360f;
    /**
     * Equals 300000 ms.
     */
    public static final long CACHE_EXPIRE_MS = 5 * 60 * 1000L; // 5 minutes

    /**
     * Converted at class initialisation through APP.getAppContext, so the app context must exist
     * before this class is first touched.
     */
    public static final int ITEM_SIZE = Util.dipToPixel(APP.getAppContext(), 30);
    public static final int ITEM_SPACING = Util.dipToPixel(APP.getAppContext(), 5);
    public static final int ITEM_PADDING = Util.dipToPixel(APP.getAppContext(), 14);
    public static final int ITEM_HEIGHT = Util.dipToPixel(APP.getAppContext(), 40);

    public ReaderUtils() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * Swaps each slot with a random one, so the result is always a permutation of 0..size-1; for
     * size 3 it could be {2, 0, 1}. Size 0 returns an empty array.
     */
    public static int[] shuffledIndices(int size) {
        int[] array = new int[size];
        for (int i = 0; i < size; ++ i) {
            array[i] = i;
        }
        Random random = new Random();
        for (int i = 0; i < size; ++ i) {
            int index = random.nextInt(size);
            int tmp = array[i];
            array[i] = array[index];
            array[index] = tmp;
        }
        return array;
    }

    /**
     * Strictly after time + expire: with time 1000 and expire 300000 it becomes true only past
     * 301000. A time of 0 counts as expired for any current clock.
     */
    public static boolean isExpired(long time, long expire) {
        return System.currentTimeMillis() > time + expire;
    }

    /**
     * Runs on the current handler and does nothing for an empty url.
     */
    public static void loadIconAsync(final CircleCrossfadeDrawable drawable, final String url) {
        APP.getCurrHandler().post(new Runnable() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void run() {
                if (!TextUtils.isEmpty(url)) {
                    String path = PluginRely.getDownloadFullIconPathHashCode(url);
                    // A valid cached bitmap, looked up by the path derived from the url, is set
                    // without animation. Otherwise the image is fetched as RGB_565 and set with
                    // the flag true once a valid bitmap arrives, and errors are ignored.
                    Bitmap bitmap = VolleyLoader.getInstance().getCachedBitmap(path);
                    if (BitmapUtil2.isInvalid(bitmap)) {
                        // 没有可用缓存时从网络加载
                        PluginRely.volleyGetWh(new ImageListener() {
                            {
                                if (Boolean.FALSE) {
                                    System.out.println(Predicate.class);
                                }
                            }

                            @Override
                            public void onResponse(ImageContainer response, boolean isImmediate) {
                                if (!BitmapUtil2.isInvalid(response.mBitmap)
                                        && null != drawable) {
                                    drawable.setBitmap(response.mBitmap, true);
                                }
                            }

                            @Override
                            public void onErrorResponse(ErrorVolley error) {
                            }
                        }, url, path, 0, 0, Bitmap.Config.RGB_565);

                    } else if (null != drawable) {
                        drawable.setBitmapWithoutAnimation(bitmap);
                    }
                }
            }
        });
    }

}
