/*
 * Builds the bookshelf item table from existing book rows, normally only once. ensureShelfItems
 * checks a stored preference flag and whether the table exists, and only when both are absent does
 * it run createShelfItems. createShelfItems creates the table, sets the flag, then walks booklist,
 * inserting one shelf item per ungrouped book, one item per group, and one member item per grouped
 * book.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.bookshelf.manager.InternalBookManager;
import com.torbedor.iReader.tools.LOG;

import java.util.LinkedHashMap;
import java.util.Map;

public class BookshelfItemInitializer
{
    public BookshelfItemInitializer()
    {
        if (Boolean.FALSE)
        {
            System.out.println(Predicate.class);
        }
    }

    /**
     * Returns at once when the flag is set, and only records the flag when the table already
     * exists. With force true, addBooksToShelf runs after createShelfItems even if that method
     * returned early because table creation failed.
     */
    public static void ensureShelfItems(boolean force)
    {
        boolean shelfItemCreate = SPHelperTemp.getInstance().getBoolean("bookshelfItemCreate", false);
        if (!shelfItemCreate)
        {
            boolean shelfItemTableExist = DBAdapter.getInstance().queryShelfItemTableExist();
            if (shelfItemTableExist)
            {
                SPHelperTemp.getInstance().setBoolean("bookshelfItemCreate", true);
            }
            else
            {
                BookshelfItemInitializer creator = new BookshelfItemInitializer();
                creator.createShelfItems();
                if (force)
                {
                    InternalBookManager.getInstance().addBooksToShelf();
                }
            }
        }
    }

    /**
     * The flag is written only after the table is created, so a failed creation leaves it unset
     * and a later ensureShelfItems call tries again. Any query or insert exception is logged and
     * ends the loop, keeping the items already inserted.
     */
    public void createShelfItems()
    {
        boolean createShelfItem = DBAdapter.getInstance().createShelfItem();
        if (!createShelfItem)
        {
            return;
        }
        SPHelperTemp.getInstance().setBoolean("bookshelfItemCreate", true);
        Cursor cursor = null;
        ContentValues cValues = null;
        Map<String, Integer> booksGroupIdMap = new LinkedHashMap<>();
        try
        {
            // Because rows come newest-read first, the most recently read books receive the
            // smallest booksIndex values.
            cursor = DBAdapter.getInstance().execRawQuery("select * from booklist order by readlasttime desc");
            cValues = new ContentValues();
            if (cursor != null && cursor.getCount() > 0)
            {
                // One counter is shared by ungrouped books and group items, so the first of either
                // to be inserted gets 1000001.
                int booksIndex = 1000000;
                while (cursor.moveToNext())
                {
                    String groupName = cursor.getString(cursor.getColumnIndex("class"));
                    // An empty class, "0", or either of the two escaped labels all mean the book
                    // is ungrouped.
                    if (TextUtils.isEmpty(groupName) || ("\u5168\u90e8\u56fe\u4e66".equals(groupName) || "0".equals(groupName)) || ("\u4e66\u67b6".equals(groupName)))
                    {
                        // <editor-fold defaultstate="collapsed" desc="ungrouped book, placed directly on the shelf.">
                        int bookId = cursor.getInt(cursor.getColumnIndex("id"));
                        int bookType = cursor.getInt(cursor.getColumnIndex("type"));
                        // Skipping books that already have a shelf item keeps a rerun from
                        // inserting duplicates.
                        if (DBAdapter.getInstance().queryShelfItemIsExistById(bookId))
                        {
                            // already on the shelf
                            continue;
                        }
                        cValues.put("shelfItemId", bookId);
                        cValues.put("shelfItemClass", "\u4e66\u67b6");
                        int type = 1;
                        int itemIndex;
                        // A type 13 book gets item type 5 and the fixed index 100000000 without
                        // advancing booksIndex; any other book gets type 1 and the next counter
                        // value, for example 1000002 after one earlier item.
                        if (bookType == 13)
                        {
                            type = 5;
                            itemIndex = 100000000;
                        }
                        else
                        {
                            booksIndex++;
                            itemIndex = booksIndex;
                        }
                        DBAdapter.getInstance().insertShelfItem(bookId, type, itemIndex, -1, "\u4e66\u67b6");
                        continue;
                        // </editor-fold>
                    }
                    // <editor-fold desc="grouped book.">
                    if (!booksGroupIdMap.containsKey(groupName))
                    {
                        // first book of this group: create the group's own shelf item
                        booksIndex++;
                        // A group name absent from the map marks the group's first book, so a type
                        // 2 group item with id -1 takes the next booksIndex first.
                        DBAdapter.getInstance().insertShelfItem(-1L, 2, booksIndex, -1, groupName);
                    }
                    int bookId = cursor.getInt(cursor.getColumnIndex("id"));
                    groupName = cursor.getString(cursor.getColumnIndex("class"));
                    // Each group keeps its own member counter: the first book gets 1000000, the
                    // second 1000001, and so on.
                    Integer groupId = booksGroupIdMap.get(groupName);
                    if (groupId == null)
                    {
                        groupId = 1000000;
                    }
                    else
                    {
                        groupId++;
                    }
                    // Member items use type 3 and index -1, tied to their group by groupName and
                    // the member counter.
                    DBAdapter.getInstance().insertShelfItem(bookId, 3, -1, groupId, groupName);
                    booksGroupIdMap.put(groupName, groupId);
                    // </editor-fold>
                }
            }
        }
        catch (Exception exin)
        {
            LOG.e(exin);
        }
        finally
        {
            // Closes the cursor on every path, including after a logged exception.
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }
}
