/*
 * Pairs a file item with a mutable selection flag.
 */
package app.browser;

import com.torbedor.iReader.bookshelf.item.FileItem;

public class SelectableItem {
    public FileItem item;
    public boolean selected;
}
