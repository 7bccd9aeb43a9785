package com.torbedor.iReader.bookLibrary.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.torbedor.iReader.app.StandInServer;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.setting.ui.ActivitySettingAutoBuy;
import com.torbedor.iReader.ui.fragment.BookLibraryFragment;
import com.torbedor.iReader.ui.fragment.ChannelManagerFragment;
import com.vellelor.iReader.ui.activity.Launcher;
import com.vellelor.xincao.likan.R;

import app.channel.ChannelManager2;
import app.channel.db.UserChannelTable;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J59: the store page's "more channels" icon opens the channel manager on the app's default channels; a channel added there is saved when it closes. */
@RunWith(RobolectricTestRunner.class)
public class ChannelManagerTest {

    @Rule
    public StandInServer server = new StandInServer();

    /** J59: from the launcher, the store page's "more channels", then Edit with the app's default channels: edit mode. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void editOpensEditModeOnTheDefaultChannels() throws Exception {
        ChannelManager.getInstance().resetData();
        Launcher.grantManifestPermissions();
        ActivityBookShelf shelf = (ActivityBookShelf) Launcher.run(Launcher.launch(), 20000, ActivityBookShelf.class, "我已阅读并同意");
        // no page of the program opens the native store page (the store tab is the absent plugin's), so it opens here
        shelf.getCoverFragmentManager().startFragment(new BookLibraryFragment());
        idle(500);
        shelf.findViewById(R.id.iv_more_channel).performClick();
        idle(500);
        ChannelManagerFragment manager = (ChannelManagerFragment) shelf.getCoverFragmentManager().getTopFragment();
        TextView edit = (TextView) manager.getView().findViewById(R.id.tv_edit);
        assertEquals("Edit", edit.getText().toString());
        edit.performClick();
        idle(500);

        assertEquals("Done", edit.getText().toString());
        // in edit mode a channel of "more channels" tapped joins the user's, and the grid is made anew
        GridView mine = (GridView) manager.getView().findViewById(R.id.grid_my_channel);
        GridView more = (GridView) manager.getView().findViewById(R.id.grid_add_channel);
        more.performItemClick(more.getChildAt(0), 0, 0);
        idle(1500);
        assertEquals("ch_publish", ((Channel) mine.getAdapter().getItem(mine.getCount() - 1)).id);
        assertEquals(mine.getCount(), mine.getChildCount());
        for (int i = 0; i < mine.getChildCount(); i++) {
            Channel channel = (Channel) mine.getAdapter().getItem(i);
            View name = mine.getChildAt(i).findViewById(R.id.tv_channel);
            // a channel that can't be edited is greyed out with its background faded; the others show their edit mark
            assertEquals(channel.name, channel.isEditable, name.isEnabled());
            assertEquals(channel.name, channel.isEditable, mine.getChildAt(i).findViewById(R.id.iv_editing).isShown());
            assertEquals(channel.name, channel.isEditable ? 255 : 0, name.getBackground().getAlpha());
        }
    }

    @Test
    public void addedChannelIsSaved() throws Exception {
        ChannelManager.getInstance().resetData();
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
        assertEquals("精选", ((Channel) mine.getAdapter().getItem(0)).name);
        assertEquals(1, more.getAdapter().getCount());
        assertEquals("ch_publish", ((Channel) more.getAdapter().getItem(0)).id);

        more.performItemClick(more.getChildAt(0), 0, 0);
        idle(1500);
        host.getCoverFragmentManager().onBackPress();
        idle(500);
        ArrayList<Channel> saved = ChannelManager2.parseChannelList(UserChannelTable.getInstance().queryChannel().myChannels,
                ChannelData.TYPE_MY_CHANNEL);
        assertEquals("ch_publish", saved.get(saved.size() - 1).id);
        assertEquals(-1, host.getCoverFragmentManager().indexOfFragment(manager));
    }

    private static void idle(long millis) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Thread.sleep(20);
    }
}
