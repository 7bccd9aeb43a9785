/*
 * Forwards each camera auto-focus result to a registered Handler as a message delivered 1.5
 * seconds later. If setHandler has not been called, the result is only logged.
 */
package com.torbedor.iReader.thirdplatform.barcode.ui;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.tools.LOG;

public final class FocusCallbackHandler implements Camera.AutoFocusCallback {

  private static final long FOCUS_DELAY_MS = 1500L;

  private Handler view; 
  private int message;

  public FocusCallbackHandler() {
    if (Boolean.FALSE) {
      System.out.println(Predicate.class);
    }
  }

  /**
   * Stores the target handler and the what-code for every later callback. Nothing here clears
   * them, so one registration serves all following focus results.
   */
  public void setHandler(Handler view, int message) { 
    this.view = view;
    this.message = message;
  }

  @Override
  public void onAutoFocus(boolean success, Camera camera) {
    if (view != null) {
      // The message's obj carries the focus outcome as a Boolean, and it is delivered only after
      // FOCUS_DELAY_MS.
      Message msg = view.obtainMessage(message, Boolean.valueOf(success));
      view.sendMessageDelayed(msg, FOCUS_DELAY_MS);
    } else {
      LOG.E("dalongTest", "Got auto-focus callback, but no handler for it");
    }
  }

}
