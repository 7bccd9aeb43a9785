/*
 * Decodes camera frames on its own looper thread. Hints are fixed once in the constructor. run()
 * builds the handler on this thread and then opens the latch, so getHandler() blocks until frames
 * can be queued. Each frame's luminance plane is rotated and decoded, and the outcome goes to
 * whatever handler APP.getCurrHandler() returns at that moment.
 */
package app.qrcode;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.torbedor.iReader.app.APP;

import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

/**
 * 扫码的解码线程: 收到 7005 (arg1, arg2 为帧宽高, obj 为 YUV 帧) 时解码, 成功以 7003 (obj 为 Result)、
 * 失败以 7004 (再要一帧) 告知当前界面; 7006 时退出
 */
public class DecodeThread extends Thread {

    private static final int MSG_DECODE = 7005;
    private static final int MSG_QUIT = 7006;
    private static final int MSG_SUCCEEDED = 7003;
    private static final int MSG_FAILED = 7004;

    private final MultiFormatReader reader = new MultiFormatReader();
    private final CountDownLatch handlerReady = new CountDownLatch(1);
    private Handler handler;

    public DecodeThread(Vector<BarcodeFormat> decodeFormats, String characterSet) {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        if (decodeFormats != null && !decodeFormats.isEmpty()) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        }
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        reader.setHints(hints);
    }

    /** 解码线程的 Handler; 线程起来之前等待 */
    public Handler getHandler() {
        try {
            // If the wait is interrupted, the interrupt flag is set again and handler is returned
            // as it stands, which may still be null.
            handlerReady.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return handler;
    }

    @Override
    public void run() {
        Looper.prepare();
        // Created after Looper.prepare(), so this Handler binds to this thread's looper and
        // handleMessage runs here.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_DECODE) {
                    decode((byte[]) msg.obj, msg.arg1, msg.arg2);
                } else if (msg.what == MSG_QUIT) {
                    // quit() ends Looper.loop() and run() returns, which ends the thread; messages
                    // still queued are discarded.
                    Looper.myLooper().quit();
                }
            }
        };
        handlerReady.countDown();
        Looper.loop();
    }

    private void decode(byte[] data, int width, int height) {
        Result result = null;
        // Only the first width*height bytes, the luminance plane, are read. A null or shorter
        // array, or a zero size, skips decoding and is reported as a failure.
        if (data != null && width > 0 && height > 0 && data.length >= width * height) {
            // 预览帧是横向的, 竖屏扫描时转正, 一维码才能横着读出
            byte[] rotated = new byte[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Rotates 90 degrees clockwise, so the new image is height wide and width
                    // tall. For width 4 and height 2, pixel x=1, y=0 goes to 1*2 + 2 - 0 - 1 = 3,
                    // which is row 1, column 1.
                    rotated[x * height + height - y - 1] = data[y * width + x];
                }
            }
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(rotated, height, width,
                    0, 0, height, width, false);
            try {
                result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            } catch (ReaderException e) {
                result = null;
            } finally {
                reader.reset();
            }
        }
        // The target is looked up per frame, so the result goes to whichever screen is current;
        // with none, the result is dropped.
        Handler target = APP.getCurrHandler();
        if (target == null) {
            return;
        }
        if (result != null) {
            Message.obtain(target, MSG_SUCCEEDED, result).sendToTarget();
        } else {
            target.sendEmptyMessage(MSG_FAILED);
        }
    }
}
