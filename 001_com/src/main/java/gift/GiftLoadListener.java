/*
 * Receives a parsed gift together with its loaded picture.
 */
package gift;

import android.graphics.Bitmap;

public interface GiftLoadListener {

    void onGiftLoaded(GiftInfo gift, Bitmap bitmap);

}
