/*
 * Hands one preview frame's raw bytes, together with the camera resolution from CameraManager, to
 * a registered Handler as a message. The handler is cleared after one delivery, so setHandler must
 * be called again before each wanted frame. Frames that arrive while no handler is set are only
 * logged.
 */
package com.torbedor.iReader.thirdplatform.barcode.ui;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.tools.LOG;

import app.qrcode.CameraManager;

public class PreviewCallbackHandler implements Camera.PreviewCallback {


  private boolean oneShot; 
  private Handler handler;
  private int message;

  public PreviewCallbackHandler(boolean oneShot) {
    this.oneShot = oneShot;
    if (Boolean.FALSE) {
      System.out.println(Predicate.class);
    }
  }

  public void setHandler(Handler handler, int message) { 
    this.handler = handler;
    this.message = message;
  }

  @Override
  public void onPreviewFrame(byte[] data, Camera camera) {
    Point cameraResolution = CameraManager.getInstance().getCameraResolution();
	if (!oneShot && camera != null) {
    	camera.setPreviewCallback(null);
    }
    if (handler != null) {
      // arg1 and arg2 carry the resolution's width and height and obj carries the frame bytes, so
      // the receiver knows how to read the buffer.
      Message msg = handler.obtainMessage(message,
          cameraResolution.x, cameraResolution.y, data);
      msg.sendToTarget();
      // Clearing the handler means only the first frame after setHandler is delivered.
      handler = null;
    } else {
      LOG.E("dalongTest", "Got preview callback, but no handler for it");
    }
  }

}
