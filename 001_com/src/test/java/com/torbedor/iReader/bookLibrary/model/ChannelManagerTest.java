package com.torbedor.iReader.bookLibrary.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.GridView;

import com.torbedor.iReader.setting.ui.ActivitySettingAutoBuy;
import com.torbedor.iReader.ui.fragment.BookLibraryFragment;
import com.torbedor.iReader.ui.fragment.ChannelManagerFragment;
import com.vellelor.xincao.likan.R;

import app.channel.ChannelManager2;
import app.channel.db.UserChannelTable;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J59: the store page's "more channels" icon opens the channel manager on the app's default channels; a channel added there is saved when it closes. */
@RunWith(RobolectricTestRunner.class)
public class ChannelManagerTest {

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
