/*
 * Tests the avatar flow against a local test server: a page command sets the upload address, a
 * blank JPEG written with ImageIO stands where the photo should be, and ActivityUploadIconEdit is
 * opened on it through the "Album" extra. The tests then check how the photo is placed in the
 * frame, the multipart upload with its result, the camera being cancelled, and dragging after a
 * pinch. editPickedPhoto sets the reported free memory and opens the editor, and fingers builds
 * the touch events. The last test starts from the launcher and checks which rows the page's photo
 * menu shows.
 */
package com.torbedor.iReader.uploadicon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.StandInServer;
import com.torbedor.iReader.Entrance.OnlineNavigator;
import com.torbedor.iReader.Entrance.OnlineNavigatorTest;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.online.ui.ActivityWeb;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.online.ui.booklist.ActivityBookListAddBookTest;
import com.vellelor.iReader.ui.activity.Launcher;
import com.vellelor.xincao.likan.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.Collections;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** A page asks for an avatar; the camera's photo is cropped in the editor and uploaded to the page's address. */
@RunWith(RobolectricTestRunner.class)
public class AvatarUploadTest {

    /**
     * Each test gets a fresh server, so answers registered in one test do not carry over to the
     * next.
     */
    @Rule
    public StandInServer server = new StandInServer();

    @Test
    public void croppedPhotoIsUploaded() throws Exception {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();   // the phone's free memory
        // 512L << 20 is 536,870,912 bytes (512 MiB). The shadowed ActivityManager reports this
        // from getMemoryInfo, and it is set before the editor is created.
        memory.availMem = 512L << 20;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // The command below runs with a bare, fully set-up activity registered as the app's
        // current one.
        APP.setCurrActivity(Robolectric.buildActivity(Activity.class).setup().get());
        // The upload address carries a query, "?a=1", but the request is later awaited and
        // answered by its path alone.
        new JavascriptAction().do_command("{\"Enable\":\"upfile\",\"uploadUrl\":\"" + server.base() + "/upload/avatar?a=1\"}");
        // Runs whatever the command posted to the main looper before the photo file is written.
        shadowOf(Looper.getMainLooper()).idle();

        File photo = new File(UploadIconHelper.cameraImagePath);   // what the camera wrote
        // The camera path's folder may not exist yet in a fresh test run, so it is created before
        // ImageIO writes the file.
        photo.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), ActivityUploadIconEdit.class)
                .putExtra("Album", UploadIconHelper.getCameraImageUri());
        // setup() takes the editor through create, start and resume, and the idle call after it
        // runs the work posted during those steps.
        ActivityUploadIconEdit editor = Robolectric.buildActivity(ActivityUploadIconEdit.class, edit).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        float[] place = new float[9];
        ((ImageView) editor.findViewById(R.id.iv_photo)).getImageMatrix().getValues(place);
        // The frame is taken as square, so its height serves as the side length.
        int side = ((AlbumBorderView) editor.findViewById(R.id.viewfinder_view)).getBorderRect().height();
        assertTrue(side > 0);
        // The scale must map the photo's 480 px height onto the side. For a 720 px side that is
        // 1.5, which widens the 640 px width to 960 px, past the frame.
        assertEquals(side / 480f, place[Matrix.MSCALE_X], 0.001f);   // the photo's height fills the frame

        String answer = "{\"code\":0,\"msg\":\"\",\"body\":{\"avatar\":\"a.jpg\"}}";
        // The answer is registered before the OK tap, so it is ready whenever the upload reaches
        // the server.
        server.answer("/upload/avatar", answer);
        ((ViewGroup) editor.findViewById(R.id.upload_icon_aliquot_enter)).getChildAt(0).performClick();   // OK
        // Waits up to 5000 ms for the request on the given path, and returns null if none arrives.
        StandInServer.Request upload = server.awaitRequest("/upload/avatar", 5000);
        assertNotNull(upload);
        // The multipart body must name the form field "upfile" and send the file as
        // "icon_cache.jpg".
        assertTrue(upload.bodyText().contains("name=\"upfile\"; filename=\"icon_cache.jpg\""));
        // Each round moves the main looper's clock on by 100 ms and sleeps 20 ms of real time, so
        // the upload's thread can post back. That gives at most 100 rounds, about 10 s of looper
        // time.
        for (int i = 0; i < 100 && !editor.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // The editor hands the server's JSON back unchanged in its result extra.
        assertEquals(answer, shadowOf(editor).getResultIntent().getStringExtra(ActivityUploadIconEdit.EXTRA_UPLOAD_STATE));
        assertTrue(new File(PATH.getUsrHeadPicPath(Account.getInstance().getAvatar())).length() > 0);   // the new avatar stays on disk
    }

    /** A photo picked from the album stays in the editor when the user opens the camera and cancels. */
    @Test
    public void cancelledCameraKeepsThePhoto() throws Exception {
        Launcher.grantManifestPermissions();
        // mode is a static field, so its value outlives a test in this JVM and is set here first.
        AlbumClickListener.mode = 0;
        new File(UploadIconHelper.cameraImagePath).delete();   // the camera writes nothing
        ActivityUploadIconEdit editor = editPickedPhoto();
        ImageView photo = (ImageView) editor.findViewById(R.id.iv_photo);
        Drawable shown = photo.getDrawable();
        assertNotNull(shown);

        ((ViewGroup) editor.findViewById(R.id.upload_icon_aliquot_exit)).getChildAt(0).performClick();   // camera
        shadowOf(Looper.getMainLooper()).idle();
        // The camera intent is the one started for a result, and it is answered as cancelled with
        // no data.
        Intent camera = shadowOf(editor).getNextStartedActivityForResult().intent;
        shadowOf(editor).receiveResult(camera, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        // assertSame compares identity, so the editor must keep the very same drawable and not
        // reload one.
        assertSame(shown, photo.getDrawable());
    }

    /** After a pinch, the finger left on the photo drags it from where that finger is. */
    @Test
    public void theFingerLeftAfterAPinchDragsThePhotoSmoothly() throws Exception {
        ActivityUploadIconEdit editor = editPickedPhoto();
        ImageView photo = (ImageView) editor.findViewById(R.id.iv_photo);
        float[] before = new float[9];
        photo.getImageMatrix().getValues(before);

        photo.dispatchTouchEvent(fingers(MotionEvent.ACTION_DOWN, 100, 100));
        // The action carries pointer index 1 in its index bits, so the second finger goes down at
        // (300, 300).
        photo.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 300, 300));
        // With no index bits the action's pointer index is 0, so the first finger lifts.
        photo.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_UP, 100, 100, 300, 300));   // the first finger lifts
        // fingers gives this single-pointer move the id 1, the second finger's id. A drag from its
        // last spot (300, 300) to (310, 310) is 10 px on each axis.
        photo.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, 310, 310));   // the second one moves 10 px
        float[] after = new float[9];
        photo.getImageMatrix().getValues(after);
        // The photo must move by the finger's 10 px, within half a pixel, and not jump by the
        // distance to the lifted finger.
        assertEquals(before[Matrix.MTRANS_X] + 10, after[Matrix.MTRANS_X], 0.5f);
        assertEquals(before[Matrix.MTRANS_Y] + 10, after[Matrix.MTRANS_Y], 0.5f);
    }

    /** A folder's list of photos tells two of its photos apart. */
    @Test
    public void photosOfOneFolderStayApart() {
        Album a = new Album("1", "/sd/DCIM/a.jpg", "DCIM", "a", Album.SHOW_PHOTO_STYLE, 0, 0, "image/jpeg");
        Album b = new Album("2", "/sd/DCIM/b.jpg", "DCIM", "b", Album.SHOW_PHOTO_STYLE, 0, 0, "image/jpeg");
        // contains relies on Album.equals, so two photos of one folder that differ in id and path
        // must not count as equal.
        assertFalse(Collections.singletonList(a).contains(b));
    }

    /** Opens the editor on a 640x480 photo picked from the album. */
    private static ActivityUploadIconEdit editPickedPhoto() throws Exception {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 512L << 20;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // The path is built by plain string concatenation onto PATH.getCacheDir().
        File picked = new File(PATH.getCacheDir() + "picked.jpg");
        picked.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", picked);
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), ActivityUploadIconEdit.class)
                .putExtra("Album", new Album(picked.getPath(), "jpg", "picked"));
        ActivityUploadIconEdit editor = Robolectric.buildActivity(ActivityUploadIconEdit.class, edit).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return editor;
    }

    /** A touch event of one or two fingers at (x, y) pairs; the first finger's id is 0 unless only the second is left. */
    private static MotionEvent fingers(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            // A lone move keeps id 1 so that it continues the second finger's stream; in every
            // other event the id equals the index.
            ids[i].id = count == 1 && action == MotionEvent.ACTION_MOVE ? 1 : i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        long t = SystemClock.uptimeMillis();
        // Down and event time are both now. After the pointers come meta state 0, button state 0,
        // x and y precision 1, then device, edge flags, source and flags all 0.
        return MotionEvent.obtain(t, t, action, count, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** From the launcher, a store page's avatar command opens the photo menu (the frame row too, for pos 2). */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void pagesAvatarCommandOpensThePhotoMenu() throws Exception {
        Launcher.grantManifestPermissions();
        // Waits up to 20000 ms for the shelf activity, passing the consent text that Launcher.run
        // is given.
        Activity shelf = Launcher.run(Launcher.launch(), 20000, ActivityBookShelf.class, "我已阅读并同意");
        OnlineNavigator.startWebPage(shelf, server.base() + "/me", true);
        Activity page = Launcher.run(shelf, 5000, ActivityWeb.class);
        // The web view is looked up in the page's decor view so that its registered JavaScript
        // interface can be fetched.
        CustomWebView web = (CustomWebView) OnlineNavigatorTest.find(page.getWindow().getDecorView());
        ((JavascriptAction) shadowOf(web).getJavascriptInterface(CustomWebView.JS_INTERFACE_NAME)).do_command(
                "{\"Action\":\"uploadIcon\",\"Data\":{\"uploadUrl\":\"" + server.base() + "/upload/avatar\",\"pos\":2}}");
        // Runs the page for 500 ms without waiting for another activity, giving the menu time to
        // show.
        Launcher.run(page, 500, null);
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu != null && menu.isShowing());
        // The take-photo and local-photo rows appear, and pos 2 also adds the frame-choice row;
        // each missing text is named in the failure message.
        for (int text : new int[] {R.string.upload_icon_take_photo, R.string.upload_icon_take_local, R.string.avart_frame_select}) {
            assertNotNull(APP.getString(text), ActivityBookListAddBookTest.withText(menu.getWindow().getDecorView(), APP.getString(text)));
        }
        // The command's address is kept in UploadIconHelper's static field for the later upload.
        assertEquals(server.base() + "/upload/avatar", UploadIconHelper.uploadUrl);
    }
}
