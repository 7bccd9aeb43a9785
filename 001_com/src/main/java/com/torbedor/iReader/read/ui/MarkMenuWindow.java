/*
 * Builds and shows the reader's more-menu sheet for one book. show reads the book id, works out
 * the comments count from the stored recent-circle count, hands every entry flag to
 * WindowReadMoreMenu and registers a tap handler. The handler closes the sheet through
 * WindowControl and then tells the menu bar listener, after turning the tapped item id into an
 * action code through toMenuBarCode. A null book, or one without a book item, gives id 0, and the
 * comments entry is then hidden.
 */
package com.torbedor.iReader.read.ui;

import android.app.Activity;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.window.ListenerMenuBar;
import com.torbedor.iReader.ui.window.ListenerSite;
import com.torbedor.iReader.ui.window.WindowControl;
import com.torbedor.iReader.ui.window.WindowReadMoreMenu;

import knowledge.KnowledgeManager;

/**
 * The reader's "more" menu, opened from the menu bar: the sheet of WindowReadMoreMenu with the
 * entries that the book allows (bookmark, search, comments, reward, update notice, ideas,
 * knowledge, details, report, share). A tap on an entry is handed back to the menu bar's listener
 * under the action code that the listener handles for it.
 */
public class MarkMenuWindow {

    /** Window id under which the sheet is shown, and which the listener is told. */
    public static final int WINDOW_ID = 900000009;

    private final BaseBook book;

    public MarkMenuWindow(BaseBook book) {
        this.book = book;
    }

    /** The number shown on the comments entry: the unread posts, none below zero. */
    public static int getRedPointCount(int unreadCount) {
        // A stored count of -3 shows as 0, and 5 stays 5.
        return Math.max(unreadCount, 0);
    }

    /**
     * The sheet sits at the bottom of the screen, so the anchor position that the menu bar passes
     * (anchorX, offsetX) does not move it.
     */
    public void show(Activity activity, final WindowControl control, final ListenerMenuBar listener,
                     boolean updateNotify, boolean updateNotifyOn, boolean search, boolean idea,
                     int anchorX, int offsetX, boolean hasMark, boolean share, boolean reward, boolean detail) {
        // A missing book or book item gives 0, which the next step reads as a book without
        // comments.
        int bookId = book == null || book.getBookItem() == null ? 0 : book.getBookItem().mBookID;
        // -1 hides the comments entry, which only an online book has.
        int comments = bookId == 0 ? -1
                : getRedPointCount(SPHelper.getInstance().getInt("circle_recent_count" + bookId, 0));
        WindowReadMoreMenu window = new WindowReadMoreMenu(activity);
        // The argument order differs from show's parameters: share and reward come before hasMark,
        // then the comments count, the knowledge switch and detail.
        window.resetMenuStatus(updateNotify, updateNotifyOn, search, idea, share, reward, hasMark, comments,
                KnowledgeManager.getInstance().isKnowledgeEnabled(), detail);
        window.setListenerSite(new ListenerSite() {
            @Override
            public void onSite(MenuItem item) {
                // The close entry (id -1) only closes the sheet, which the window does itself.
                if (item == null || item.mId < 0) {
                    return;
                }
                // Dismissing first, under the same id the sheet was shown with, means the
                // listener's action runs with the sheet already gone.
                control.dissmiss(WINDOW_ID);
                // The window id tells the listener which menu sent the code; the last two
                // arguments are always 0 here.
                listener.onMenuBar(WINDOW_ID, toMenuBarCode(item.mId), 0, 0);
            }
        });
        control.show(WINDOW_ID, window);
    }

    /** The menu entry ids (those of ReadMoreMenu) turned into the menu bar's action codes. */
    private static int toMenuBarCode(int itemId) {
        // Ids not listed pass through unchanged, so an id the listener already knows keeps
        // working; 30 maps to the plain code 10 rather than to a named constant.
        switch (itemId) {
            case 16: return ListenerMenuBar.MENU_BAR_BOOKDETAIL;
            case 20: return ListenerMenuBar.MENU_BAR_SEARCH;
            case 21: return ListenerMenuBar.MENU_BAR_MARK;
            case 24: return ListenerMenuBar.MENU_BAR_NOTIFY;
            case 25: return ListenerMenuBar.MENU_BAR_REWARD;
            case 26: return ListenerMenuBar.MENU_BAR_CLOSE_IDEA;
            case 27: return ListenerMenuBar.MENU_BAR_OPEN_IDEA;
            case 28: return ListenerMenuBar.MENU_BAR_DEL_MARK;
            case 30: return 10; // the reader's report page
            case 32: return ListenerMenuBar.MENU_BAR_BBS;
            case 33: return ListenerMenuBar.MENU_BAR_KNOWLEDGE;
            case 34: return ListenerMenuBar.MENU_BAR_DRIFT_BOTTLE;
            default: return itemId;
        }
    }
}
