/*
 * Drives the book list detail screen under Robolectric against a StandInServer that answers set
 * API paths with JSON and keeps the requests it gets. The first test starts from a JavaScript
 * command on a plain activity, replays the started Intent into ActivityOnline, and checks the
 * first request, the introduction, paging at the list's end and the back arrow. The editor tests
 * build ActivityDetailEdit and check either how its switch popup is drawn or that refused switches
 * can be tried again. Each answer must be set before the screen that asks for it is built.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.StandInServer;
import com.torbedor.iReader.bookshelf.ui.Shelf;
import com.torbedor.iReader.message.MeTab;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.online.ui.booklist.ActivityBookListAddBookTest;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.sign.DigestLayoutTest;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.TitleBarLayout;
import com.vellelor.iReader.ui.activity.Launcher;
import com.vellelor.iReader.ui.activity.ReadBookFromShelfTest;
import com.vellelor.xincao.likan.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** A page's BookListDetail command opens the list's detail screen, which shows what the server sends and asks for the next page at the list's end; its back arrow closes the screen. */
@RunWith(RobolectricTestRunner.class)
public class BookListDetailTest {

    /**
     * Answers set here are what a screen receives; the requests it keeps are read back by path
     * through requests and awaitRequest.
     */
    @Rule
    public StandInServer server = new StandInServer();

    @Rule
    public MeTab meTab = new MeTab();

    @Test
    public void pageOpensListDetail() throws Exception {
        // The body gives one book and an empty addition_books part whose total is 0; the list name
        // and description are later looked for as text on screen.
        server.answer("/api/booklist_detail_php", "{\"code\":0,\"msg\":\"OK\",\"body\":{\"id\":\"7\",\"name\":\"科幻精选\","
                + "\"description\":\"十本好看的科幻\",\"user_nick\":\"读者甲\",\"count\":2,\"tags\":[\"科幻\"],"
                + "\"books\":[{\"id\":\"101\",\"name\":\"三体\",\"author\":\"刘慈欣\",\"description\":\"地球往事\"}],"
                + "\"addition_books\":{\"total\":0,\"addition_books\":[]}}}");
        // Made APP's current activity before the command runs, so the Intent that the command
        // starts can be read back from this page's shadow.
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        APP.setCurrActivity(page);
        // The command names the booklist module, the BookListDetail action and list id 7, which
        // the detail request must carry as booklist_id.
        new JavascriptAction().do_command("{\"Enable\":\"booklist\",\"Action\":\"BookListDetail\",\"Data\":{\"bookListId\":\"7\"}}");
        // Idling the main looper runs any work the command posted, so the started Intent is there
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(page).getNextStartedActivity();
        assertEquals(ActivityOnline.class.getName(), opened.getComponent().getClassName());

        // The recorded Intent is built into ActivityOnline, so its extras reach the detail screen.
        Activity detail = Robolectric.buildActivity(ActivityOnline.class, opened).setup().get();
        // Waits up to 5000 ms for the first detail request; null means the screen never asked.
        StandInServer.Request request = server.awaitRequest("/api/booklist_detail_php", 5000);
        assertNotNull(request);
        assertEquals("7", request.param("booklist_id"));
        Launcher.run(detail, 1500, null);
        assertTrue(Launcher.texts(detail).toString(), Launcher.texts(detail).contains("科幻精选"));
        // the title bar above the books and the reply bar below them keep their room
        assertTrue(detail.findViewById(R.id.detail_title_bar).getHeight() > 0 && detail.findViewById(R.id.submit_bt).getHeight() > 0);

        // a tap on the list's covers expands its introduction
        Shelf.tap(detail.findViewById(R.id.head_view_iv));
        // The introduction must be shown, laid out with height, and carry the answer's description
        // exactly.
        TextView introduction = detail.findViewById(R.id.booklist_intruduce_tv);
        assertTrue(introduction.isShown() && introduction.getHeight() > 0);
        assertEquals("十本好看的科幻", introduction.getText().toString());

        // dragged to the end of the list, the screen shows the list's books and asks for its next page
        ViewLoadMore books = find(detail.getWindow().getDecorView());
        // A list with no size would make the drags below land outside it.
        assertTrue(books.isShown() && books.getWidth() > 0 && books.getHeight() > 0);
        // At most 100 rounds, ending as soon as a second detail request is recorded; a drag goes
        // out on rounds 0, 10, 20 and so on, with a 50 ms run each round.
        for (int i = 0; i < 100 && server.requests("/api/booklist_detail_php").size() < 2; i++) {
            if (i % 10 == 0) {
                long now = SystemClock.uptimeMillis();
                // Each drag moves at x 100 from y 250 up to y 50 over 1000 ms, pushing the content
                // toward its end.
                books.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 250, 0));
                books.dispatchTouchEvent(MotionEvent.obtain(now, now + 500, MotionEvent.ACTION_MOVE, 100, 50, 0));
                books.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, 100, 50, 0));
            }
            Launcher.run(detail, 50, null);
        }
        assertTrue(Launcher.texts(detail).toString(), Launcher.texts(detail).contains("三体"));
        // Index 1 is the second recorded request, which must ask for page 2.
        assertEquals("2", server.requests("/api/booklist_detail_php").get(1).param("page"));

        // the title bar's back arrow closes the screen, whose only page the list is
        ZYToolbar bar = ((TitleBarLayout) detail.findViewById(R.id.detail_title_bar)).getToolbar();
        // The navigation button is found as the toolbar's ImageButton whose drawable is the
        // toolbar's navigation icon; if none matches, back stays null.
        View back = null;
        for (int i = 0; i < bar.getChildCount(); i++) {
            View child = bar.getChildAt(i);
            if (child instanceof ImageButton && ((ImageButton) child).getDrawable() == bar.getNavigationIcon()) back = child;
        }
        Shelf.tap(back);
        assertTrue(detail.isFinishing());
    }

    /** From the launcher, the owner's list editor; its visibility switch opens a popup whose words lie on an opaque panel, readable and finger-sized, by day and at night. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void editorsSwitchPopupHasAPanel() throws Exception {
        // The OK answer serves the detail screen opened through the launcher; the answer with an
        // empty message is set before the edit button is touched, for the editor's own request.
        server.answer("/api/booklist_detail_php", ActivityBookListAddBookTest.detail("OK", "科幻精选"));
        Activity detail = ActivityBookListAddBookTest.bookListDetail(server);
        server.answer("/api/booklist_detail_php", ActivityBookListAddBookTest.detail("", "科幻精选"));
        ReadBookFromShelfTest.touch(detail, detail.findViewById(R.id.booklist_edit_bt));
        // The inner run waits up to 5000 ms for ActivityDetailEdit to appear; the outer run then
        // gives that editor 1000 ms.
        Activity editor = Launcher.run(Launcher.run(detail, 5000, ActivityDetailEdit.class), 1000, null);
        try {
            // Day, then night; the finally block turns night off because the config object
            // outlives this test.
            for (boolean night : new boolean[] {false, true}) {
                ConfigMgr.getInstance().getGeneralConfig().changeNight(night);
                DigestLayoutTest.touch(editor.findViewById(R.id.booklist_switch_iv));
                PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
                View window = popup.getContentView().getRootView();
                // The popup's root view is drawn into an ARGB bitmap of its own size so that the
                // pixels under each word can be read.
                Bitmap drawn = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
                window.draw(new Canvas(drawn));
                for (String word : new String[] {"Public", "Only me"}) {
                    TextView text = (TextView) ActivityBookListAddBookTest.withText(window, word);
                    int[] at = new int[2];
                    text.getLocationInWindow(at);
                    assertTrue(word + " " + text.getHeight(), text.getHeight() >= 40 * 3);   // a finger's room, 40dp at xxhdpi
                    // Every pixel in the word's bounds needs alpha of at least 128, so no part of
                    // the text sits on a see-through window.
                    for (int x = at[0]; x < at[0] + text.getWidth(); x++) {
                        for (int y = at[1]; y < at[1] + text.getHeight(); y++) assertTrue(word + " clear at " + x + "," + y, Color.alpha(drawn.getPixel(x, y)) >= 128);
                    }
                    // The ground is sampled at the text's top-left pixel; for example, luminances
                    // 1.0 and 0.0 give 1.05 / 0.05 = 21, above 4.5.
                    float ground = Color.luminance(drawn.getPixel(at[0], at[1])), ink = Color.luminance(text.getCurrentTextColor());
                    assertTrue(word, (Math.max(ground, ink) + 0.05f) / (Math.min(ground, ink) + 0.05f) >= 4.5f);   // readable: WCAG's contrast
                }
                // Closed before the next mode, so the next touch opens a popup of its own.
                popup.dismiss();
            }
        } finally {
            ConfigMgr.getInstance().getGeneralConfig().changeNight(false);
        }
    }

    /** After a reply that added a book, an empty reply is refused and nothing more goes to the server. */
    @Test
    public void emptyReplyAfterABookIsNotSent() throws Exception {
        // Only the reply path is answered: the reply bar is tested alone on a plain activity.
        server.answer("/api/comment_submit_reply", "{\"code\":0,\"msg\":\"OK\",\"body\":{\"id\":\"41\"}}");
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        ViewReplenishContainer bar = new ViewReplenishContainer(page);
        page.setContentView(bar);
        bar.setBookListIdAndName("7", "科幻精选");
        // The book from an Intent with bookName and bookId gives the first reply, sent with
        // submit_bt2, its content.
        bar.addBookFromIntent(new Intent().putExtra("bookName", "三体").putExtra("bookId", "101"));
        bar.findViewById(R.id.submit_bt2).performClick();
        assertNotNull(server.awaitRequest("/api/comment_submit_reply", 5000));
        Launcher.run(page, 1500, null);

        // A second tap with the reply empty; after 1500 ms the recorded count must still be one.
        bar.findViewById(R.id.submit_bt).performClick();
        Launcher.run(page, 1500, null);
        assertEquals(1, server.requests("/api/comment_submit_reply").size());
    }

    /** A detail the server refuses shows the no-network prompt, not a blank list that is taken as loaded. */
    @Test
    public void refusedDetailShowsTheErrorPrompt() throws Exception {
        // Code 1 with a message is a refusal; editor() builds the screen only after this answer is
        // set.
        server.answer("/api/booklist_detail_php", "{\"code\":1,\"msg\":\"书单不存在\"}");
        assertTrue(editor().findViewById(R.id.booklist_channel_no_net).isShown());
    }

    /** A replenish switch the server refused leaves the flag as it was, so a second try goes out again. */
    @Test
    public void refusedReplenishSwitchCanBeTriedAgain() throws Exception {
        server.answer("/api/booklist_detail_php", ActivityBookListAddBookTest.detail("", "科幻精选"));
        // Both refused tries must reach the server, so the count is 2, not 1.
        assertEquals(2, switchTwice(editor(), R.id.common_right_content_tv));
    }

    /** So too the list's visibility. */
    @Test
    public void refusedVisibilitySwitchCanBeTriedAgain() throws Exception {
        server.answer("/api/booklist_detail_php", ActivityBookListAddBookTest.detail("", "科幻精选"));
        assertEquals(2, switchTwice(editor(), R.id.booklist_switch_iv));
    }

    /**
     * Builds ActivityDetailEdit directly with list id 7 and its name and gives it 1500 ms; any
     * detail answer must be set before the call.
     */
    private static Activity editor() throws Exception {
        Intent intent = new Intent().putExtra("bookListId", "7").putExtra("bookListName", "科幻精选");
        return Launcher.run(Robolectric.buildActivity(ActivityDetailEdit.class, intent).setup().get(), 1500, null);
    }

    /** Turns the switch on twice, the server refusing each time; gives the requests that went out. */
    private int switchTwice(Activity editor, int id) throws Exception {
        // Every update answers code 1; resetLastClickTime runs before each click so that the
        // timing Util kept from the previous tap does not apply to the next.
        server.answer("/api/booklist_update_info", "{\"code\":1,\"msg\":\"更新失败\"}");
        for (int i = 0; i < 2; i++) {
            Util.resetLastClickTime();
            editor.findViewById(id).performClick();
            Util.resetLastClickTime();
            ((SwitchPopupWindow) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()).getOpenTextView().performClick();
            Launcher.run(editor, 1500, null);
        }
        return server.requests("/api/booklist_update_info").size();
    }

    /**
     * Depth-first search in child order that returns the first ViewLoadMore met, or null; a view
     * that is not a group is checked only itself.
     */
    private static ViewLoadMore find(View view) {
        if (view instanceof ViewLoadMore) return (ViewLoadMore) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ViewLoadMore found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
