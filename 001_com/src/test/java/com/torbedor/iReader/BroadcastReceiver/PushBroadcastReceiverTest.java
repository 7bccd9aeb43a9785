package com.torbedor.iReader.BroadcastReceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.thirdplatform.push.PushManager2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The message centre's unread badge counts pushed messages and drops a type once it is read. */
@RunWith(RobolectricTestRunner.class)
public class PushBroadcastReceiverTest {

    @Test
    public void unreadCountsFollowMessagesAndReads() {
        PushManager2 counter = PushManager2.getInstance();
        counter.setUnreadNum(0);
        assertFalse(counter.isShowRedPoint());
        counter.onReceiveMessage("{\"type\":\"comment\",\"num\":3}");
        counter.onReceiveMessage("{\"type\":\"like\"}");
        counter.onReceiveMessage("not json");
        assertEquals(4, counter.getUnreadNum());

        Intent pushed = new Intent(APP.getPackageName() + "pull_msgcenter_num").putExtra("num", 4);
        new PushBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(), pushed);
        assertEquals(4, counter.getUnreadNum());
        assertTrue(counter.isShowRedPoint());

        counter.setUnreadCount(0, "comment");           // the comments tab was read
        assertEquals(1, counter.getUnreadNum());
        assertEquals(0, counter.getUnreadCount("comment"));

        counter.updateReadTime(200L, "like");
        counter.updateReadTime(100L, "like");
        assertEquals(200L, counter.getLastReadTime("like"));
    }
}
