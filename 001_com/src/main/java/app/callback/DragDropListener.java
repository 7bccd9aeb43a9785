/*
 * Notified with the dragged bookshelf item and its drag view on drop.
 */
package app.callback;

import com.torbedor.iReader.bookshelf.item.BookItem2;
import com.torbedor.iReader.bookshelf.ui.BookDragView;

public interface DragDropListener {

    void onDragDrop(BookItem2 book, BookDragView dragView);
}
