/*
 * Checks, under Robolectric, that the price-drop list page shows a shelf book whose price fell.
 * The server answers two paths with one book record. The test opens the shelf and hands the
 * reminder cache a shelf book bought at 100. Once the cache holds reminders, it opens the list
 * page through PluginRely. It then checks for a hint row followed by one item row naming the book.
 * The @After method nulls the cache singleton's fields, since that singleton outlives each test.
 */
package com.torbedor.iReader.bookshelf.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.torbedor.iReader.app.StandInServer;
import com.torbedor.iReader.bookshelf.item.AddShelfBookInfo;
import com.torbedor.iReader.bookshelf.manager.PriceRemindCache;
import com.torbedor.iReader.bookshelf.ui.view.PriceRemindItem;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.ui.activity.ActivityContainer;
import com.vellelor.iReader.ui.activity.Launcher;
import com.vellelor.xincao.likan.R;

import java.util.Collections;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** J15: the price-drop list (page://main/PriceRemindFragment) shows the shelf's dropped books under its hint. */
@RunWith(RobolectricTestRunner.class)
public class PriceRemindFragmentTest {

    @Rule
    public StandInServer server = new StandInServer();

    @Test
    public void theListShowsADroppedBookUnderTheHint() throws Exception {
        // One record answers both paths, so the shelf's price query and the list's details agree
        // on book 7001, its name and its price of 60.
        String book = "{\"body\":{\"msg\":\"\",\"bookLists\":[{\"bookId\":7001,\"bookName\":\"Falling Price\","
                + "\"price\":60,\"feeUnit\":10,\"isAsset\":false,\"buyStr\":\"buy\",\"readStr\":\"read\"}]}}";
        server.answer("/zyapi/bookstore/getBookDetail", book); // the shelf's price query
        server.answer("/zybk/api/book/detail", book); // the list's details
        Activity shelf = Robolectric.buildActivity(ActivityBookShelf.class, new Intent()).setup().get();
        // a shelf book bought at 100, now 60: a drop of 40%
        PriceRemindCache.getInstance().requestShelfBatch(Collections.singletonList(
                new AddShelfBookInfo(7001, 100f, 10, false, System.currentTimeMillis(), 100f, true)), 0);
        // Polls up to 100 rounds of 50 ms (about 5 s) until the cache has reminders, so the list
        // is opened only after that or once the rounds run out.
        for (int i = 0; i < 100 && PriceRemindCache.getInstance().getRemindBooks() == null; i++) Launcher.run(shelf, 50, null);

        PluginRely.startActivityOrFragment(shelf, "page://main/PriceRemindFragment", null);
        // Runs the shelf for up to 5 s until the page comes up inside an ActivityContainer, which
        // is returned.
        Activity list = Launcher.run(shelf, 5000, ActivityContainer.class);
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.recyclerView);
        assertNotNull(rows);
        // Rows are bound after layout, so this polls up to 100 × 50 ms until both are there.
        for (int i = 0; i < 100 && rows.getChildCount() < 2; i++) Launcher.run(list, 50, null);
        assertEquals(2, rows.getChildCount());
        // Row 0 is the plain hint text, row 1 the single dropped book.
        assertEquals(list.getString(R.string.price_remind_hint), ((TextView) rows.getChildAt(0)).getText().toString());
        assertTrue(rows.getChildAt(1) instanceof PriceRemindItem);
        assertEquals("Falling Price", ((PriceRemindItem) rows.getChildAt(1)).nameView.getText().toString());
    }

    /** The cache is one for the process: the next test starts with no reminders. */
    @After
    public void forgetReminders() {
        PriceRemindCache cache = PriceRemindCache.getInstance();
        // All five cache fields are cleared, so that no list, batch or callback from this test
        // reaches the next one.
        for (String field : new String[] {"remindBooks", "remindTagBooks", "resultBooks", "remindBatches", "callback"}) {
            ReflectionHelpers.setField(cache, field, null);
        }
    }
}
