/*
 * Runs on its own thread to insert each selected cloud book that is not yet on the shelf into the
 * shelf database as a BookItem. The listener gets 0 before the loop, then 1 when a cancel is seen
 * or 2 after the loop finishes, so an empty list produces 0 then 2.
 */
package cloudsync;

import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.cloud3.ui.CloudFragment;
import com.torbedor.iReader.cloud3.vo.CloudBook;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.FILE;

import java.util.List;
import java.util.UUID;

/**
 * 将云书架中选中且未在书架上的书籍保存到书架数据库的线程
 */
public class AddToShelfThread extends Thread {
    /**
     * 回调
     */
    private CloudFragment.OnBookOperationListener listener;

    protected List<CloudBook> books;
    private boolean cancelled = false;

    public AddToShelfThread(final CloudFragment.OnBookOperationListener listener, final List<CloudBook> books) {
        this.listener = listener;
        this.books = books;
        this.cancelled = false;
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    public void run() {
        super.run();
        //准备同步操作
        if (listener != null)
            listener.onOperationResult(0);

        // A null list is treated as having no books.
        int size = books == null ? 0 : books.size();
        for (int i = 0; i < size; ++i) {
            //线程被取消
            if (cancelled) {
                if (listener != null)
                    listener.onOperationResult(1);
                return;
            }

            //不选择或者已经添加到书架
            CloudBook book = books.get(i);
            if (book.mSelect == false || book.mIsInBookShelf) {
                continue;
            }

            BookItem bookItem = new BookItem();
            bookItem.mBookID = book.mBookId;
            bookItem.mName = book.getBookName();
            // A missing or absent file path is replaced with a random UUID string, so the item
            // still gets its own file value.
            if (TextUtils.isEmpty(book.mFilePath) || !FILE.isExist(book.mFilePath)) {
                bookItem.mFile = UUID.randomUUID().toString();
            } else {
                bookItem.mFile = book.mFilePath;
            }

            DBAdapter.getInstance().insertBook(bookItem);
        }

        //同步结束
        if (listener != null)
            listener.onOperationResult(2);
    }

    public void cancel() {
        this.cancelled = true;
    }
}
