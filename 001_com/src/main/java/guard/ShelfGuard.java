/*
 * Returns true to stop an open from the bookshelf and false to let it go on, with the checks in a
 * fixed order.
 */
package guard;

import android.app.Activity;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.vellelor.xincao.likan.R;

import java.io.File;

/**
 * The last check before the bookshelf opens a book: the screen must still be there, and a book
 * read from a file must still have the file that it names (as checkOpenable asks). A downloaded
 * cartoon goes by its book id and the audio albums (types 26 and 27) by their album id, so they
 * need none.
 */
public final class ShelfGuard {

    private ShelfGuard() {
    }

    /** True when the open must not go on; a missing file is told to the user. */
    public static boolean checkBlocked(Activity activity, int bookId, String filePath, int bookType, boolean isCartoon) {
        if (activity == null || activity.isFinishing()) {
            return true;
        }
        // This comes after the finishing check, so a closing screen blocks even cartoons and
        // albums.
        if (isCartoon || bookType == 26 || bookType == 27) {
            return false;
        }
        // A null or empty path passes; only a named file that is absent blocks, showing
        // tip_openbook_fail and returning true.
        if (!TextUtils.isEmpty(filePath) && !new File(filePath).exists()) {
            APP.showToast(R.string.tip_openbook_fail);
            return true;
        }
        return false;
    }
}
