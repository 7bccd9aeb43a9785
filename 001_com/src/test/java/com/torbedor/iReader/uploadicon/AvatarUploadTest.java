package com.torbedor.iReader.uploadicon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.StandInServer;
import com.torbedor.iReader.online.JavascriptAction;
import com.vellelor.xincao.likan.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J88: a page asks for an avatar; the camera's photo is cropped in the editor and uploaded to the page's address. */
@RunWith(RobolectricTestRunner.class)
public class AvatarUploadTest {

    @Rule
    public StandInServer server = new StandInServer();

    @Test
    public void croppedPhotoIsUploaded() throws Exception {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();   // the phone's free memory
        memory.availMem = 512L << 20;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        APP.setCurrActivity(Robolectric.buildActivity(Activity.class).setup().get());
        new JavascriptAction().do_command("{\"Enable\":\"upfile\",\"uploadUrl\":\"" + server.base() + "/upload/avatar?a=1\"}");
        shadowOf(Looper.getMainLooper()).idle();

        File photo = new File(UploadIconHelper.cameraImagePath);   // what the camera wrote
        photo.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), ActivityUploadIconEdit.class)
                .putExtra("Album", UploadIconHelper.getCameraImageUri());
        ActivityUploadIconEdit editor = Robolectric.buildActivity(ActivityUploadIconEdit.class, edit).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        float[] place = new float[9];
        ((ImageView) editor.findViewById(R.id.iv_photo)).getImageMatrix().getValues(place);
        int side = ((AlbumBorderView) editor.findViewById(R.id.viewfinder_view)).getBorderRect().height();
        assertTrue(side > 0);
        assertEquals(side / 480f, place[Matrix.MSCALE_X], 0.001f);   // the photo's height fills the frame

        String answer = "{\"code\":0,\"msg\":\"\",\"body\":{\"avatar\":\"a.jpg\"}}";
        server.answer("/upload/avatar", answer);
        ((ViewGroup) editor.findViewById(R.id.upload_icon_aliquot_enter)).getChildAt(0).performClick();   // OK
        StandInServer.Request upload = server.awaitRequest("/upload/avatar", 5000);
        assertNotNull(upload);
        assertTrue(upload.bodyText().contains("name=\"upfile\"; filename=\"icon_cache.jpg\""));
        for (int i = 0; i < 100 && !editor.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals(answer, shadowOf(editor).getResultIntent().getStringExtra(ActivityUploadIconEdit.EXTRA_UPLOAD_STATE));
    }
}
