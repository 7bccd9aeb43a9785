/*
 * Inserts shelf books with and without mAutoOrder, opens ActivitySettingAutoBuy and reads its list
 * through the adapter. It then turns one row's switch off and checks FeeManager's view of which
 * books still buy automatically. A second test walks the real settings screens with MeTab.tap and
 * matches the opened screen's visible title against the title of the preference row that opened
 * it. Books are keyed by path and removed by the same paths after each test.
 */
package com.torbedor.iReader.setting.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceFragment;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.message.MeTab;
import com.torbedor.iReader.read.Book.BookItem;
import com.vellelor.xincao.likan.R;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The auto-buy settings list the books that buy on, and a switch turned off stops a book's auto-buy. */
@RunWith(RobolectricTestRunner.class)
public class ActivitySettingAutoBuyTest {

    @Rule
    public MeTab me = new MeTab();

    /**
     * The /sdcard/books path is only the row's key; no file is created.
     */
    private static void book(int id, String name, int autoOrder) {
        BookItem book = new BookItem("/sdcard/books/" + name + ".epub");
        book.mBookID = id;
        book.mName = name;
        book.mAutoOrder = autoOrder;
        DBAdapter.getInstance().insertBook(book);
    }

    @After
    public void removeBooks() {
        for (String name : new String[] {"first", "second", "third"}) DBAdapter.getInstance().deleteBook("/sdcard/books/" + name + ".epub");
    }

    @Test
    public void switchOffStopsAutoBuy() {
        book(101, "first", 1);
        book(102, "second", 0);
        book(103, "third", 1);
        ActivitySettingAutoBuy screen = Robolectric.buildActivity(ActivitySettingAutoBuy.class).setup().get();
        ListView list = findList(screen.getWindow().getDecorView());
        // Only the two books with mAutoOrder 1 are listed; the one set to 0 is left out.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        String name = ((TextView) row.findViewById(R.id.text_id)).getText().toString();
        // The list order is not assumed: the first row's name picks its id, 101 for "first",
        // otherwise 103.
        int id = "first".equals(name) ? 101 : 103;
        SwitchCompat on = row.findViewById(R.id.switch_button);
        assertTrue(on.isChecked());
        // setChecked alone stops the book's auto-buy; no click or looper idle is needed.
        on.setChecked(false);
        assertFalse(FeeManager.isAutoOrderBook(id));
        assertTrue(FeeManager.isAutoOrderBook(id == 101 ? 103 : 101));
        // One book is left in the JSON: two were listed, minus the one turned off.
        assertEquals(1, FeeManager.getAutoOrderBooksJson().length());

        FeeManager.clearAllAutoOrder();
        // After clearing, the id list asked for with arguments 10 and 1 is an empty string.
        assertEquals("", FeeManager.getAutoOrderBookIds(10, 1));
    }

    /** From the launcher: Me, Settings, Advanced settings, then the auto-buy row; the list's title bar bears the row's title. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void theListBearsTheTitleOfTheRowThatOpensIt() throws Exception {
        Activity advanced = MeTab.tap(MeTab.settings(), R.string.setting_key_advance_setting);
        Activity screen = MeTab.tap(advanced, R.string.setting_key_read_auto_buy);
        assertTrue(screen instanceof ActivitySettingAutoBuy);
        // The advanced screen's rows live in a PreferenceFragment in R.id.activity_setting, so the
        // expected title is read from the row itself.
        PreferenceFragment rows = (PreferenceFragment) advanced.getFragmentManager().findFragmentById(R.id.activity_setting);
        CharSequence row = rows.findPreference(advanced.getString(R.string.setting_key_read_auto_buy)).getTitle();
        ArrayList<View> title = new ArrayList<>();
        // findViewsWithText matches any view whose text contains the row title, ignoring case, so
        // the exact text is checked below.
        screen.getWindow().getDecorView().findViewsWithText(title, row, View.FIND_VIEWS_WITH_TEXT);
        // isShown requires the title view and all its ancestors to be visible.
        assertTrue(title.get(0).isShown());
        assertEquals(row.toString(), ((TextView) title.get(0)).getText().toString());
    }

    /**
     * Depth-first search returning the first ListView in the tree, or null.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
