package com.torbedor.iReader.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.online.ui.booklist.ActivityBookListChannelMore;
import com.torbedor.iReader.online.ui.booklist.Comment.ActivityCommentDetail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** J62: a page's JSON command through the JavaScript bridge opens the app's screen it names. */
@RunWith(RobolectricTestRunner.class)
public class JavascriptActionTest {

    @Test
    public void pageCommandsOpenScreens() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        APP.setCurrActivity(activity);
        ShadowActivity shadow = shadowOf(activity);
        JavascriptAction bridge = new JavascriptAction();

        bridge.do_command("{\"Enable\":\"booklist\",\"Action\":\"BookListSearchFruit\",\"Data\":{\"bookListTag\":\"武侠\"}}");
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadow.getNextStartedActivity();
        assertEquals(ActivityBookListChannelMore.class.getName(), opened.getComponent().getClassName());
        assertEquals("武侠", opened.getStringExtra("booklist_tag_str"));
        assertEquals(2, opened.getIntExtra("booklist_type", 0));

        bridge.do_command("{\"Enable\":\"booklist\",\"Action\":\"BookListCommentDetail\",\"Data\":"
                + "{\"bookListId\":\"7\",\"commentId\":\"9\",\"canAdd\":\"false\"}}");
        shadowOf(Looper.getMainLooper()).idle();
        opened = shadow.getNextStartedActivity();
        assertEquals(ActivityCommentDetail.class.getName(), opened.getComponent().getClassName());
        assertEquals("9", opened.getStringExtra("commentId"));
        assertEquals("no", opened.getStringExtra("canAdd"));
        assertEquals("true", opened.getStringExtra("isShowTitle"));

        bridge.do_command("{\"Enable\":\"booklist\",\"Action\":\"BookListSearchFruit\",\"Data\":{}}");
        bridge.do_command("{\"Enable\":\"booklist\"}");
        bridge.do_command("not json");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadow.getNextStartedActivity());
    }
}
