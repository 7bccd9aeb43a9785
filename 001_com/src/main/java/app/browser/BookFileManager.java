/*
 * Deletes or renames a book file together with its database record and the files derived from its
 * path. Both methods first build the cache path (PATH.getBookCachePathName plus ".cache") and, for
 * deletion, the cover path from the book path given.
 */
package app.browser;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.FILE;

/**
 * 对应文件的管理，删除，重命名
 * 
 */
public final class BookFileManager
{
    private DBAdapter dbAdapter;

    public BookFileManager()
    {
        dbAdapter = DBAdapter.getInstance();
        // Always false; only references Predicate
        if (Boolean.FALSE)
        {
            System.out.println(Predicate.class);
        }
    }

    /**
     * The return value reflects only the database delete. The book, cover and cache deletions
     * always run afterwards, and their outcome is ignored.
     */
    public boolean deleteBookAndFiles(String book)
    {
        String cachePath = PATH.getBookCachePathName(book) + ".cache";
        String coverPathName = PATH.getCoverPathName(book);
        boolean ret = dbAdapter.deleteBook(book);
        FILE.delete(book);
        FILE.delete(coverPathName);
        FILE.delete(cachePath);
        return ret;
    }

    public boolean renameBookAndFiles(String oldBook, String newBook)
    {
        String oldCachePathName = PATH.getBookCachePathName(oldBook) + ".cache";
        String newCachePathName = PATH.getBookCachePathName(newBook) + ".cache";
        PATH.getCoverPathName(oldBook);
        BookItem item = dbAdapter.queryBook(oldBook);
        // The cache file and the database record are touched only when the book file itself was
        // renamed. If that rename fails, false is returned and nothing else changes.
        boolean result = FILE.rename(oldBook, newBook);
        if (result)
        {
            // 重命名缓存文件
            FILE.rename(oldCachePathName, newCachePathName);
        }
        if (item != null && result)
        {
            // 更新数据库
            item.setFileName(newBook);
            // With no database record, the result is just the file rename's outcome. With a
            // record, it becomes whether updateBook reported at least one changed row.
            result = dbAdapter.updateBook(item) > 0;
        }
        return result;
    }
}
