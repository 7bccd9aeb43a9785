package com.torbedor.iReader.thirdplatform.barcode.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.torbedor.iReader.online.ui.ActivityWeb;
import com.torbedor.iReader.app.URL;
import com.vellelor.xincao.likan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J25: a scanned ISBN opens the book search page; a scanned plain text is shown on the result screen. */
@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

    @Test
    public void scanResultsGoWhereTheyBelong() {
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        capture.handleResult(new Result("9787536692930", null, null, BarcodeFormat.EAN_13), null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent web = shadowOf(capture).getNextStartedActivity();
        assertEquals(ActivityWeb.class.getName(), web.getComponent().getClassName());
        assertEquals(URL.BARCODE_URL + "&isbn=9787536692930", web.getStringExtra("url"));

        capture.handleResult(new Result("书架上的三体", null, null, BarcodeFormat.QR_CODE), null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent text = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), text.getComponent().getClassName());
        ResultActivity result = Robolectric.buildActivity(ResultActivity.class, text).setup().get();
        assertEquals("书架上的三体", ((TextView) result.findViewById(R.id.tv_qr_content)).getText().toString());
    }
}
