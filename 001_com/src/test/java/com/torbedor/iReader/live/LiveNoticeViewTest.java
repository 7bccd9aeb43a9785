/*
 * Checks LiveNoticeView's timing on Robolectric's paused main looper, where idleFor advances the
 * clock without real waiting. A banner given a notice must still be attached after 4 s and
 * detached by 5.5 s, and one given null must be gone within 300 ms. bannerOnAPage puts the banner
 * in a real Activity's FrameLayout root so that it has a parent to leave.
 */
package com.torbedor.iReader.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

import com.torbedor.iReader.DB.SPHelper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A live notice shows as a banner with its title, is remembered, and leaves by itself after 5 s. */
@RunWith(RobolectricTestRunner.class)
public class LiveNoticeViewTest {

    @Test
    public void bannerShowsThenLeavesAfterFiveSeconds() {
        LiveNoticeView banner = bannerOnAPage();
        FrameLayout root = (FrameLayout) banner.getParent();

        LiveNotice notice = new LiveNotice();
        notice.a = "88";
        notice.b = 1234L;
        notice.c = "room7";
        notice.d = "Live now";
        notice.f = "";
        banner.setNotice(notice);
        assertEquals("Live now", banner.mTitleView.getText().toString());
        assertSame(notice, LiveNoticeView.getNotice(banner));
        // The test expects the 1234L set on the notice above to be stored under
        // key_live_notice_rtn.
        assertEquals(1234L, SPHelper.getInstance().getLong("key_live_notice_rtn", 0));

        // 4000 ms is still under the 5 s stay and 4000 + 1500 = 5500 ms is past it, so the removal
        // is bracketed between the two checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        assertSame(root, banner.getParent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertNull(banner.getParent());

        LiveNoticeView second = new LiveNoticeView(banner.getContext());
        root.addView(second);
        // With a null notice the banner must leave within the 300 ms idled below, not after 5 s.
        second.setNotice(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertNull(second.getParent());
    }

    @Test
    public void aTapWhileTheBannerLeavesIsIgnored() {
        LiveNoticeView banner = bannerOnAPage();
        LiveNotice notice = new LiveNotice();
        notice.c = "room7";
        notice.d = "Live now";
        banner.setNotice(notice);

        banner.setNotice(null);
        // The tap comes after setNotice(null) has started the leave; the banner must still end up
        // detached.
        banner.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertNull(banner.getParent());
    }

    private static LiveNoticeView bannerOnAPage() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(host);
        host.setContentView(root);
        LiveNoticeView banner = new LiveNoticeView(host);
        root.addView(banner);
        return banner;
    }
}
