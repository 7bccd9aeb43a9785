/*
 * load tags the view with its URL, requests the bitmap from VolleyLoader under a key derived from
 * that URL, and passes a usable result to a Target that sets it in the way the view type needs. A
 * later load for the same view replaces the tag, so the older answer is dropped.
 */
package message.center;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.message.data.MessageApi;
import com.torbedor.iReader.message.data.MessageHttpRequest;
import com.torbedor.iReader.ui.view.AnimImageView;

/**
 * Loads the pictures of message rows (covers, banners, avatars) through the app's image cache; a
 * late answer for a view that now shows another URL is dropped.
 */
public class MessageViewHelper {

    /** Asks the server to set up the message centre's data (its init request) before the reminders list loads. */
    public static void initMessageData() {
        new MessageApi().sendWithParams(MessageHttpRequest.PATH_INIT, null, null);
    }

    public static void loadAnimImage(final AnimImageView view, String url, int width, int height) {
        load(view, url, width, height, new Target() {
            @Override
            public void show(Bitmap bitmap, boolean immediate) {
                // The second argument is the opposite of isImmediate, so the view gets false for a
                // result delivered at once and true for one that arrived later.
                view.setImageBitmap(bitmap, !immediate);
            }
        });
    }

    public static void loadImage(final ImageView view, String url, int width, int height) {
        load(view, url, width, height, new Target() {
            @Override
            public void show(Bitmap bitmap, boolean immediate) {
                view.setImageBitmap(bitmap);
            }
        });
    }

    private interface Target {
        void show(Bitmap bitmap, boolean immediate);
    }

    private static void load(final View view, final String url, int width, int height, final Target target) {
        if (view == null || TextUtils.isEmpty(url)) {
            return;
        }
        // Set before the request so that an answer delivered during get itself already matches.
        view.setTag(url);
        VolleyLoader.getInstance().get(url, FileDownloadConfig.getDownloadFullIconPathHashCode(url), new ImageListener() {
            @Override
            public void onResponse(ImageContainer response, boolean isImmediate) {
                Bitmap bitmap = response.mBitmap;
                // A recycled bitmap can't be drawn, and a tag that changed means the view now
                // wants another picture, as with a reused list row.
                if (bitmap != null && !bitmap.isRecycled() && url.equals(view.getTag())) {
                    target.show(bitmap, isImmediate);
                }
            }

            // Errors are ignored; the view keeps whatever it showed.
            @Override
            public void onErrorResponse(ErrorVolley error) {
            }
        }, width, height);
    }
}
