/*
 * Drives the channel manager under Robolectric, either through the app's real start or a bare host
 * activity, by clicking and dragging in its two grids. It then checks the grids, the saved table
 * and what the server was asked. Each test first resets the ChannelManager singleton, since its
 * data lasts for the whole process. The idle helper advances the main looper's clock and then
 * sleeps, so posted work and other threads both get a turn. The order of steps is always open,
 * idle, then read the cover stack's top fragment.
 */
package com.torbedor.iReader.bookLibrary.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.torbedor.iReader.app.StandInServer;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.setting.ui.ActivitySettingAutoBuy;
import com.torbedor.iReader.sign.DigestLayoutTest;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.ui.fragment.BookLibraryFragment;
import com.torbedor.iReader.ui.fragment.ChannelManagerFragment;
import com.vellelor.iReader.ui.activity.Launcher;
import com.vellelor.xincao.likan.R;

import app.channel.ChannelManager2;
import app.channel.db.UserChannelTable;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The store page's "more channels" icon opens the channel manager on the app's default channels; a channel added there is saved when it closes; one dragged is moved. */
@RunWith(RobolectricTestRunner.class)
public class ChannelManagerTest {

    /**
     * Applied around each test method as a JUnit rule; tests set a reply body per path with answer
     * and read what the app sent with requests and awaitRequest.
     */
    @Rule
    public StandInServer server = new StandInServer();

    /** From the launcher, the store page's "more channels", then Edit with the app's default channels: edit mode. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void editOpensEditModeOnTheDefaultChannels() throws Exception {
        // Clears channel data an earlier test left in the singleton; the fixed
        // w360dp-h640dp-xxhdpi screen gives the grids a known layout for the child-view checks
        // below.
        ChannelManager.getInstance().resetData();
        Launcher.grantManifestPermissions();
        ActivityBookShelf shelf = (ActivityBookShelf) Launcher.run(Launcher.launch(), 20000, ActivityBookShelf.class, "我已阅读并同意");
        // no page of the program opens the native store page (the store tab is the absent plugin's), so it opens here
        shelf.getCoverFragmentManager().startFragment(new BookLibraryFragment());
        // Lets the fragment transaction and its layout run before the icon is looked up on the
        // activity.
        idle(500);
        shelf.findViewById(R.id.iv_more_channel).performClick();
        idle(500);
        // The manager is on the cover stack's top only after the click's work has been idled
        // through, so this read must follow the idle.
        ChannelManagerFragment manager = (ChannelManagerFragment) shelf.getCoverFragmentManager().getTopFragment();
        TextView edit = (TextView) manager.getView().findViewById(R.id.tv_edit);
        // The label is the mode check: Edit before the click, Done after it.
        assertEquals("Edit", edit.getText().toString());
        edit.performClick();
        idle(500);

        assertEquals("Done", edit.getText().toString());
        // in edit mode a channel of "more channels" tapped joins the user's, and the grid is made anew
        GridView mine = (GridView) manager.getView().findViewById(R.id.grid_my_channel);
        GridView more = (GridView) manager.getView().findViewById(R.id.grid_add_channel);
        // Clicks the first cell of the more grid; with the default channels it is the only one,
        // ch_publish, as addedChannelIsSaved asserts.
        more.performItemClick(more.getChildAt(0), 0, 0);
        idle(1500);
        // An added channel goes to the end of the user's list, so the last adapter item is the one
        // checked.
        assertEquals("ch_publish", ((Channel) mine.getAdapter().getItem(mine.getCount() - 1)).id);
        // Every adapter item must have a laid-out child, or the loop below would skip cells.
        assertEquals(mine.getCount(), mine.getChildCount());
        for (int i = 0; i < mine.getChildCount(); i++) {
            Channel channel = (Channel) mine.getAdapter().getItem(i);
            View name = mine.getChildAt(i).findViewById(R.id.tv_channel);
            // a channel that can't be edited is greyed out with its background faded; the others show their edit mark
            assertEquals(channel.name, channel.isEditable, name.isEnabled());
            assertEquals(channel.name, channel.isEditable, mine.getChildAt(i).findViewById(R.id.iv_editing).isShown());
            // Alpha 255 for an editable channel and 0 for one that is not, so the background is
            // either fully drawn or fully faded.
            assertEquals(channel.name, channel.isEditable ? 255 : 0, name.getBackground().getAlpha());
        }
    }

    @Test
    public void addedChannelIsSaved() throws Exception {
        ChannelManager.getInstance().resetData();
        // Builds ActivitySettingAutoBuy directly instead of going through the launcher; it serves
        // only as an activity with a cover fragment manager to hold the store page.
        ActivitySettingAutoBuy host = Robolectric.buildActivity(ActivitySettingAutoBuy.class).setup().get();
        // the store page lays out its channel pages; its "more channels" icon opens the manager
        host.getCoverFragmentManager().startFragment(new BookLibraryFragment());
        idle(500);
        host.findViewById(R.id.iv_more_channel).performClick();
        idle(500);
        ChannelManagerFragment manager = (ChannelManagerFragment) host.getCoverFragmentManager().getTopFragment();
        assertTrue(manager.isAdded());
        GridView mine = (GridView) manager.getView().findViewById(R.id.grid_my_channel);
        GridView more = (GridView) manager.getView().findViewById(R.id.grid_add_channel);
        // With the defaults, 精选 stands first among the user's channels and more holds only
        // ch_publish.
        assertEquals("精选", ((Channel) mine.getAdapter().getItem(0)).name);
        assertEquals(1, more.getAdapter().getCount());
        assertEquals("ch_publish", ((Channel) more.getAdapter().getItem(0)).id);

        more.performItemClick(more.getChildAt(0), 0, 0);
        idle(1500);
        // Closing the manager with back is what writes the list, so the table is read only after
        // this and a further idle.
        host.getCoverFragmentManager().onBackPress();
        idle(500);
        // Parses the saved row's myChannels text with the same parser the app uses, typed as the
        // user's channels.
        ArrayList<Channel> saved = ChannelManager2.parseChannelList(UserChannelTable.getInstance().queryChannel().myChannels,
                ChannelData.TYPE_MY_CHANNEL);
        assertEquals("ch_publish", saved.get(saved.size() - 1).id);
        // -1 means the manager has left the cover stack after the back press.
        assertEquals(-1, host.getCoverFragmentManager().indexOfFragment(manager));
    }

    /** A channel dragged by a finger onto an earlier one takes its place, and keeps it once the manager is closed and opened again. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void aChannelDraggedOntoAnEarlierOneKeepsItsPlace() throws Exception {
        ChannelManager.getInstance().resetData();
        // Set before launch, so the start's fetch gets these four channels in this order with
        // timestamp 0, leaving ch_publish in more.
        server.answer("/api/channel_nav", channelNav(Arrays.asList("ch_feature", "ch_male", "ch_female", "ch_cartoon"), 0));
        Launcher.grantManifestPermissions();
        ActivityBookShelf shelf = (ActivityBookShelf) Launcher.run(Launcher.launch(), 20000, ActivityBookShelf.class, "我已阅读并同意");
        // At most 100 rounds of 50 ms of looper time until a row exists in the table.
        for (int i = 0; i < 100 && UserChannelTable.getInstance().queryChannel() == null; i++) idle(50); // the start's fetch, kept
        shelf.getCoverFragmentManager().startFragment(new BookLibraryFragment());
        idle(500);
        // the store's refresh of its channels (free mode) answered before a user's drag: answered after it, it set the lists back
        for (int i = 0; i < 100 && FreeControl.getInstance().mIsFreeModeNeedChange; i++) idle(50);
        DigestLayoutTest.touch(shelf.findViewById(R.id.iv_more_channel));
        GridView mine = (GridView) shelf.getCoverFragmentManager().getTopFragment().getView().findViewById(R.id.grid_my_channel);
        // names reads the cells in screen order, so this checks what is shown, not only the
        // adapter.
        assertEquals(Arrays.asList("精选", "男频", "女频", "漫画"), names(mine));

        // a long press on 漫画, the finger moved onto 女频 and lifted there
        View from = mine.getChildAt(3), to = mine.getChildAt(2);
        // a and b receive the window x and y of the dragged cell and the target cell.
        int[] a = new int[2], b = new int[2];
        from.getLocationInWindow(a);
        to.getLocationInWindow(b);
        assertEquals(a[1], b[1]); // the channels stand in a row of the grid, 4 across
        View window = mine.getRootView();
        // All events of the gesture share the down time t; each event's own time is the clock at
        // dispatch.
        long t = SystemClock.uptimeMillis();
        // y stays at the row's middle throughout, so the finger moves only across.
        float y = a[1] + from.getHeight() / 2f;
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, a[0] + from.getWidth() / 2f, y, 0));
        // Holding 800 ms after ACTION_DOWN makes the press a long press, which starts the drag
        // before any move arrives.
        idle(800);
        for (int step = 1; step <= 4; step++) {
            // Moves from the middle of cell 3 by quarters of the gap: with a[0]=810, b[0]=540 and
            // width 270, x runs 877.5, 810, 742.5, 675, and 675 is the middle of cell 2.
            float x = a[0] + from.getWidth() / 2f + (b[0] - a[0]) * step / 4f;
            // Steps 1 to 3 are ACTION_MOVE and step 4 is ACTION_UP, so the finger is lifted on the
            // target.
            window.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), step < 4 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, x, y, 0));
        }
        idle(500);
        // The dragged channel took the earlier place, and the one it landed on moved after it.
        assertEquals(Arrays.asList("精选", "男频", "漫画", "女频"), names(mine));

        // closed by the title bar's close icon: the order goes to the server, which answers it from then on
        int saves = server.requests("/api/save_user_channel_nav").size();
        ZYToolbar bar = (ZYToolbar) shelf.getCoverFragmentManager().getTopFragment().getView().findViewById(R.id.toolbar_layout_id);
        for (int i = 0; i < bar.getChildCount(); i++) {
            // The close icon is the child ImageButton whose drawable is the toolbar's navigation
            // icon; every matching child is touched.
            if (bar.getChildAt(i) instanceof ImageButton && ((ImageButton) bar.getChildAt(i)).getDrawable() == bar.getNavigationIcon()) {
                DigestLayoutTest.touch(bar.getChildAt(i));
            }
        }
        // At most 5 s of wall time, idling 100 ms per round, until a save beyond the counted ones
        // arrives.
        for (long end = System.currentTimeMillis() + 5000; server.requests("/api/save_user_channel_nav").size() == saves && System.currentTimeMillis() < end; ) {
            idle(100);
        }
        List<StandInServer.Request> posts = server.requests("/api/save_user_channel_nav");
        // The last post is the one sent by this close.
        StandInServer.Request saved = posts.get(posts.size() - 1);
        // ch_cartoon now comes before ch_female, and ch_feature is still first.
        assertEquals("[\"ch_feature\",\"ch_male\",\"ch_cartoon\",\"ch_female\"]", saved.param("channel_list"));
        // Stripping brackets and quotes and splitting on commas gives the four ids back; from now
        // on the fetch answers with this order and with the timestamp sent in the save.
        server.answer("/api/channel_nav", channelNav(Arrays.asList(saved.param("channel_list").replaceAll("[\\[\\]\"]", "").split(",")),
                Long.parseLong(saved.param("timestamp"))));

        // Reopened from the store page, the grid must show the saved order as the server now
        // answers it.
        DigestLayoutTest.touch(shelf.findViewById(R.id.iv_more_channel));
        mine = (GridView) shelf.getCoverFragmentManager().getTopFragment().getView().findViewById(R.id.grid_my_channel);
        assertEquals(Arrays.asList("精选", "男频", "漫画", "女频"), names(mine));
    }

    /** The names of the grid's cells, in the order they stand on the screen (row by row). */
    private static List<String> names(GridView grid) {
        // Only laid-out children are collected, so cells that were never laid out are not named.
        List<View> cells = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) cells.add(grid.getChildAt(i));
        // Sorted by top, then by left: a cell at top 0, left 300 comes before one at top 200, left
        // 0.
        cells.sort((p, q) -> p.getTop() != q.getTop() ? p.getTop() - q.getTop() : p.getLeft() - q.getLeft());
        List<String> names = new ArrayList<>();
        for (View cell : cells) names.add(((TextView) cell.findViewById(R.id.tv_channel)).getText().toString());
        return names;
    }

    /** The channel list as the server answers it: these ids are the user's, in this order, and 出版 is more. */
    private static String channelNav(List<String> mine, long timestamp) {
        // Each channel the answer can name, as id and display name, in the order more keeps.
        String[][] all = {{"ch_feature", "精选"}, {"ch_male", "男频"}, {"ch_female", "女频"}, {"ch_cartoon", "漫画"}, {"ch_publish", "出版"}};
        StringBuilder my = new StringBuilder(), more = new StringBuilder();
        for (String id : mine) {
            // my follows the order of the given ids; an id not found in all is dropped.
            for (String[] c : all) if (c[0].equals(id)) my.append(my.length() > 0 ? "," : "").append(channel(c));
        }
        // more keeps all's order and takes every channel the given list lacks.
        for (String[] c : all) if (!mine.contains(c[0])) more.append(more.length() > 0 ? "," : "").append(channel(c));
        // The timestamp is passed through as given, and time is the current epoch seconds.
        return "{\"code\":0,\"body\":{\"myChannel\":[" + my + "],\"moreChannel\":[" + more + "],\"activity\":[],"
                + "\"preferenceKey\":\"ch_feature\",\"timestamp\":" + timestamp + ",\"time\":" + System.currentTimeMillis() / 1000 + "},\"navList\":\"\"}";
    }

    private static String channel(String[] c) {
        // isEdit is false only for ch_feature, so 精选 is the one channel that can't be edited.
        return "{\"id\":\"" + c[0] + "\",\"name\":\"" + c[1] + "\",\"url\":\"http://localhost/api/" + c[0] + "\",\"isEdit\":" + !"ch_feature".equals(c[0]) + "}";
    }

    private static void idle(long millis) throws InterruptedException {
        // idleFor moves the paused main looper's clock by millis and runs whatever falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        // The short real sleep lets work on other threads post its results before the next step.
        Thread.sleep(20);
    }
}
