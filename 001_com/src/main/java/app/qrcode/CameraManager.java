package app.qrcode;

import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import com.torbedor.iReader.thirdplatform.barcode.ui.FocusCallbackHandler;
import com.torbedor.iReader.thirdplatform.barcode.ui.PreviewCallbackHandler;
import com.torbedor.iReader.tools.LOG;

import java.io.IOException;
import java.util.List;

/**
 * 扫码用的相机: 打开/关闭, 预览, 逐帧取图交给解码线程, 自动对焦, 闪光灯; 以及屏幕上取景框的位置
 */
public final class CameraManager {

    private static CameraManager sInstance;

    private final PreviewCallbackHandler previewCallback = new PreviewCallbackHandler(true);
    private final FocusCallbackHandler focusCallback = new FocusCallbackHandler();

    private Camera camera;
    private Point cameraResolution;
    private Rect framingRect;
    private boolean previewing;

    private CameraManager() {
    }

    public static synchronized CameraManager getInstance() {
        if (sInstance == null) {
            sInstance = new CameraManager();
        }
        return sInstance;
    }

    /** 打开相机并把预览输出到 holder; 没有相机时抛 IOException */
    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            camera = Camera.open();
            if (camera == null) {
                throw new IOException("no camera");
            }
            Camera.Size preview = camera.getParameters().getPreviewSize();
            cameraResolution = new Point(preview.width, preview.height);
            // 竖屏显示
            camera.setDisplayOrientation(90);
        }
        camera.setPreviewDisplay(holder);
    }

    public synchronized void closeDriver() {
        if (camera != null) {
            camera.release();
            camera = null;
            previewing = false;
        }
    }

    public synchronized void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public synchronized void stopPreview() {
        if (camera != null && previewing) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            previewCallback.setHandler(null, 0);
            focusCallback.setHandler(null, 0);
            previewing = false;
        }
    }

    /** 下一帧预览交给 handler, 消息为 message (arg1, arg2 为预览宽高, obj 为帧数据) */
    public synchronized void requestPreviewFrame(Handler handler, int message) {
        if (camera != null && previewing) {
            previewCallback.setHandler(handler, message);
            camera.setOneShotPreviewCallback(previewCallback);
        }
    }

    /** 对焦一次, 结果以 message 交给 handler */
    public synchronized void requestAutoFocus(Handler handler, int message) {
        if (camera != null && previewing) {
            focusCallback.setHandler(handler, message);
            try {
                camera.autoFocus(focusCallback);
            } catch (RuntimeException e) {
                LOG.e(e);
            }
        }
    }

    public void turnOnTorch() {
        setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
    }

    public void turnOffTorch() {
        setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
    }

    private synchronized void setFlashMode(String mode) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        List<String> modes = parameters.getSupportedFlashModes();
        if (modes != null && modes.contains(mode)) {
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
        }
    }

    /** 预览帧的宽高 (相机方向); 相机未打开时为 0, 0 */
    public synchronized Point getCameraResolution() {
        return cameraResolution == null ? new Point(0, 0) : cameraResolution;
    }

    /** 取景框在屏幕上的位置: 居中的正方形, 边长为屏幕短边的 5/8 */
    public synchronized Rect getScreenFramingRect() {
        if (framingRect == null) {
            DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
            int width = metrics.widthPixels;
            int height = metrics.heightPixels;
            if (width <= 0 || height <= 0) {
                return null;
            }
            int side = Math.min(width, height) * 5 / 8;
            int left = (width - side) / 2;
            int top = (height - side) / 2;
            framingRect = new Rect(left, top, left + side, top + side);
        }
        return framingRect;
    }

    public Rect getFramingRect() {
        return getScreenFramingRect();
    }
}
