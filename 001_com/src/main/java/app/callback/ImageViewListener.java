/*
 * Notified with a book image view and its position when shown or hidden.
 */
package app.callback;

import com.torbedor.iReader.bookshelf.ui.BookImageView;

public interface ImageViewListener {

    void onImageShown(BookImageView imageView, int position);

    void onImageHidden(BookImageView imageView, int position);
}
