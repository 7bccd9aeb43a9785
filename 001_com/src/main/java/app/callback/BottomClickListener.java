package app.callback;

import android.view.View;

/**
 * Click on an item of the bookshelf's bottom bar or of a shelf menu; the item is told apart by the
 * view's Integer tag.
 */
public interface BottomClickListener {

    void onBottomClick(View view);
}
