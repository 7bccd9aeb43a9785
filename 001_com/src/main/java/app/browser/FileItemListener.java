/*
 * Callback receiving one selected FileItem together with an int mode value.
 */
package app.browser;

import com.torbedor.iReader.bookshelf.item.FileItem;

public interface FileItemListener {
    void onItemSelected(FileItem file, int mode);
}
