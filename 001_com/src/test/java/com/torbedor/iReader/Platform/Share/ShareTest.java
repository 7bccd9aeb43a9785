package com.torbedor.iReader.Platform.Share;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A book link shared to another app goes out as text with its link; no target, or no WeChat, is refused. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    @Test
    public void shareGoesToTheChosenTarget() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Integer> results = new ArrayList<>();
        IShareStatus status = new IShareStatus() {
            @Override
            public void onShareStatus(MessageReq req, int result, String message) {
                results.add(result);
            }
        };
        MessageReqLink link = new MessageReqLink("三体", "好书推荐", "科幻", "shelf", "book", null, "http://localhost:8080/book/1");
        Share.getInstance().onShare(activity, ShareEnum.NONE, link, status);
        Share.getInstance().onShare(activity, ShareEnum.OTHER, link, status);
        Share.getInstance().onShare(activity, ShareEnum.WEIXIN, link, status);
        shadowOf(Looper.getMainLooper()).idle();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("好书推荐 http://localhost:8080/book/1", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("三体", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(7, (int) results.get(0));
        assertEquals(0, (int) results.get(1));
        assertEquals(6, (int) results.get(2));   // WeChat is not installed here
    }
}
