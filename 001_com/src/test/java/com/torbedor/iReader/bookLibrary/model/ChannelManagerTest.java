package com.torbedor.iReader.bookLibrary.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.channel.ChannelManager2;
import app.channel.db.UserChannelTable;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J59: the user's edited channel list is saved to the local table and read back in order. */
@RunWith(RobolectricTestRunner.class)
public class ChannelManagerTest {

    private static Channel channel(String id, String name) {
        Channel c = new Channel();
        c.id = id;
        c.name = name;
        c.isEditable = true;
        return c;
    }

    @Test
    public void editedChannelsAreSavedAndReadBack() {
        ArrayList<Channel> mine = new ArrayList<>();
        mine.add(channel("ch_female", "女频"));
        mine.add(channel("ch_readClub", "书友会"));
        mine.add(channel("ch_male", "男频"));
        ChannelData data = new ChannelData();
        data.myChannels = ChannelManager2.toJsonString(mine, ChannelData.TYPE_MY_CHANNEL);
        data.moreChannels = ChannelManager2.toJsonString(null, ChannelData.TYPE_MORE_CHANNEL);
        data.timestamp = 1700000000L;
        ChannelManager.mIsFirstFetchData = true;

        ChannelManager.getInstance().syncData(data);
        ChannelData saved = UserChannelTable.getInstance().queryChannel();
        assertEquals(1700000000L, saved.timestamp);
        ArrayList<Channel> read = ChannelManager2.parseChannelList(saved.myChannels, ChannelData.TYPE_MY_CHANNEL);
        assertEquals(2, read.size());                    // the book club channel is never shown
        assertEquals("ch_female", read.get(0).id);
        assertEquals("男频", read.get(1).name);
        assertEquals(0, ChannelManager2.parseChannelList("[broken", 0).size());

        ChannelManager.getInstance().syncData(null);
        assertNull(UserChannelTable.getInstance().queryChannel());
    }
}
