/*
 * Runs a camera barcode scanner screen that routes each decoded code to a web page, a book
 * download, a local Wi-Fi transfer page, a browser prompt or a plain text result. Once the preview
 * surface changes and camera permission is granted, startDecoding opens the camera, starts a
 * DecodeThread and asks for preview frames and autofocus; decode results come back as messages to
 * onHandleMessage. The activity and the decode thread share the CameraManager singleton and pass
 * messages by integer code: the decode thread receives frame and quit requests, and the activity
 * receives autofocus, success and flash-icon messages. The state field controls whether autofocus
 * keeps re-arming, and startPreview/pausePreview/releaseDecoder move between PREVIEW and DONE as
 * results are handled, dialogs open or close, and the surface goes away.
 */
package com.torbedor.iReader.thirdplatform.barcode.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Entrance.OnlineNavigator;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.core.ebk3.DownloadManager;
import com.torbedor.iReader.local.filelocal.LocalBookFragment;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.plugin.dync.PageRouter;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.ApkInstaller;
import com.torbedor.iReader.tools.DisplayUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.dialog.ListenerDialogEvent;
import com.torbedor.iReader.ui.view.AlphaImageView;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEventListener;
import com.torbedor.net.HttpRequestTask;

import app.qrcode.BookItem2;
import app.qrcode.CameraManager;
import app.qrcode.DecodeThread;
import app.qrcode.QrError;
import app.qrcode.QrHelper;
import app.qrcode.QrLink;

import app.readorder.OrderDispatcher;
import permission.PermissionUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Message codes used here: 7001 autofocus, 7003 decode success, 7004 next frame, 7011 flash icon
 * refresh; 7005 and 7006 go to the decode thread's handler for a frame and for quitting.
 */
public class CaptureActivity extends ActivityBase {
    /**
     * PREVIEW keeps the autofocus loop going, SUCCESS is set when a result arrives, and DONE is
     * set by pausePreview and releaseDecoder; only PREVIEW re-arms autofocus.
     */
    private enum CaptureState {
        PREVIEW, SUCCESS, DONE,
    }

    /**
     * Read by refreshRunnable so the viewfinder knows whether a preview is running; true from
     * startPreview or startDecoding until pausePreview or releaseDecoder.
     */
    private boolean previewing;
    private CaptureState state;
    private DecodeThread decodeThread;
    private boolean hasSurface = false;
    private Vector<BarcodeFormat> decodeFormats;
    private SurfaceHolder surfaceHolder;
    private String characterSet;
    private ViewfinderView viewfinderView;
    private LinearLayout rlFlashLight;
    private ImageView ivFlashLight;
    private TextView tvSwitch;
    /**
     * Despite the name, true makes setTorch turn the torch off, and updateFlashIcon then shows the
     * light-on icon with the open label; each pause or release resets it to true, so the torch
     * ends up off.
     */
    private boolean lightOn = true;
    private LinearLayout llReturn;
    private AlphaImageView ivBack;
    private TextView tvBarContent;
    private TextView tvBarErrorHint;
    private Handler handler;

    private HttpChannel mHttpChannel;
    /**
     * Set by the QR server response handler and reset on every onResume; while true, a later
     * network error on the same channel does not restart the preview.
     */
    private boolean urlHandled = false;

    private SurfaceView previewView;

    /**
     * Handles the codes the camera and decode thread post back. Autofocus re-arms itself only
     * while the state is PREVIEW, so after a result or a pause the focus cycle stops by itself; a
     * success removes any other queued 7003 first, so one scan is handled once.
     */
    @Override
    protected void onHandleMessage(Message m) {
        switch (m.what) {
            case 7001: // auto focus
                if (state == CaptureState.PREVIEW) {
                    CameraManager.getInstance().requestAutoFocus(APP.getCurrHandler(), 7001);
                }
                break;
            case 7004: // request next preview frame
                if (decodeThread != null) {
                    state = CaptureState.PREVIEW;
                    CameraManager.getInstance().requestPreviewFrame(decodeThread.getHandler(), 7005);
                }
                break;
            case 7003: // decode succeeded
                APP.removeMessage(7003);
                state = CaptureState.SUCCESS;
                Result result = (Result) m.obj;
                // Bitmap is passed as null; handleResult reads only the Result's text and format.
                handleResult(result, null);
                TaskMgr.getInstance().addFeatureTask(6);
                break;
            case 7011: // refresh flash icon
                updateFlashIcon(lightOn);
                break;
            default:
                break;
        }
    }

    /**
     * Window features and flags must be set before super.onCreate and setContentView, because
     * Android rejects requestWindowFeature once content exists. Keeps the screen on and goes
     * fullscreen during scanning.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        LOG.E("lanTest", "onCreate");

        setContentView(R.layout.barcode_capture_act);

        // With an immersive status bar the top bar is pushed down by 24 dp so it does not sit
        // under the status bar.
        if (DisplayUtil.isStatusBarImmersive) {
            RelativeLayout.LayoutParams lparams = (RelativeLayout.LayoutParams) findViewById(
                    R.id.ll_top).getLayoutParams();
            lparams.topMargin = Util.dipToPixel2(24);
        }

        // This base-class handler only carries the 10 s timeout runnable; camera and refresh
        // traffic goes through APP.getCurrHandler().
        handler = getHandler();
        resetState();
        initViews();
        bindListeners();
        BEvent.event("search02");
    }

    /**
     * Called before initViews so decodeFormats and characterSet are null when startDecoding later
     * builds the DecodeThread with them.
     */
    private void resetState() {
        previewing = false;
        decodeFormats = null;
        characterSet = null;
        lightOn = true;
    }

    /**
     * Looks up the views and registers the surface callback, which starts decoding once the
     * surface exists. The hint texts and flash button are placed relative to the camera's framing
     * rectangle, so it must be known to CameraManager at this point.
     */
    private void initViews() {
        previewView = findViewById(R.id.preview_view);
        surfaceHolder = previewView.getHolder();
        surfaceHolder.addCallback(new SurfaceCallback());
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        llReturn = findViewById(R.id.llreturn);
        ivBack = findViewById(R.id.ivBack);
        ivBack.setColorFilter(0xFFFCFCFC);
        viewfinderView = findViewById(R.id.viewfinder_view);
        ivFlashLight = findViewById(R.id.ivFlashLight);
        rlFlashLight = findViewById(R.id.rlFlashLight);
        tvBarContent = findViewById(R.id.tvBarContent);
        tvBarErrorHint = findViewById(R.id.tvBarErrorHint);
        tvSwitch = findViewById(R.id.tvSwitch);

        rlFlashLight.setVisibility(View.INVISIBLE);
        Rect framingRect = CameraManager.getInstance().getScreenFramingRect();
        if (framingRect != null) {
            tvBarContent.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tvBarContent
                    .getLayoutParams();
            if (lp == null) {
                lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
            }
            // Puts the hint just below the scan window: for a rectangle bottom of 900 px and a
            // conversion of 16 dp to 48 px, the top margin becomes 948 px. The error hint gets the
            // same offset so the two share one spot and toggleHint swaps them.
            lp.topMargin = framingRect.bottom
                    + Util.dipToPixel(getApplicationContext(), 16);
            tvBarContent.setLayoutParams(lp);

            lp = (RelativeLayout.LayoutParams) tvBarErrorHint.getLayoutParams();
            if (lp == null) {
                lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
            }
            lp.topMargin = framingRect.bottom
                    + Util.dipToPixel(getApplicationContext(), 16);
            tvBarErrorHint.setLayoutParams(lp);

            // The flash button is placed 88 dp below the scan window so it sits under the hint
            // texts.
            rlFlashLight.setVisibility(View.VISIBLE);
            lp = (RelativeLayout.LayoutParams) rlFlashLight.getLayoutParams();
            if (lp == null) {
                lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
            }
            lp.topMargin = framingRect.bottom
                    + Util.dipToPixel(getApplicationContext(), 88);
            rlFlashLight.setLayoutParams(lp);
        } else {
            // Without a framing rectangle nothing can be positioned, so the hints and flash button
            // stay hidden.
            tvBarContent.setVisibility(View.INVISIBLE);
            tvBarErrorHint.setVisibility(View.INVISIBLE);
            rlFlashLight.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows exactly one of the normal hint and the error hint; does nothing if the views were not
     * found.
     */
    private void toggleHint(boolean showError) {
        if (tvBarContent == null || tvBarErrorHint == null)
            return;

        tvBarContent.setVisibility(showError ? View.INVISIBLE : View.VISIBLE);
        tvBarErrorHint.setVisibility(showError ? View.VISIBLE : View.INVISIBLE);
    }

    private void bindListeners() {
        llReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CaptureActivity.this.finish();
            }
        });

        // Each tap flips lightOn, then updates the icon and the torch from the same value so they
        // stay in step.
        rlFlashLight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lightOn = !lightOn;
                updateFlashIcon(lightOn);
                setTorch(lightOn);
            }
        });
    }

    /**
     * Checked on every start so an activity opened in multi-window mode closes at once.
     */
    @Override
    protected void onStart() {
        super.onStart();

        checkMultiWindow();
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        checkMultiWindow();
    }

    /**
     * Multi-window exists only from API 24, hence the version check; isFinishing stops a second
     * toast and finish while already closing.
     */
    private void checkMultiWindow(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                && isInMultiWindowMode()
                && !isFinishing()) {
            APP.showToast(R.string.tip_mulitwindow_mode_limit_m);
            finish();
        }
    }

    /**
     * Arms the 10 s no-result hint, reopens the camera and restarts the preview on the existing
     * decode thread; the first start on a new surface instead goes through surfaceChanged and
     * startDecoding.
     */
    @Override
    protected void onResume() {
        super.onResume();

        urlHandled = false;

        LOG.E("lanTest", "onResume");

        if (handler != null) {
            // After 10 s without a handled code the error hint replaces the normal hint;
            // handleResult and finish remove this callback.
            handler.postDelayed(timeoutRunnable, 10000);
        }
        openCamera(surfaceHolder);

        startPreview();
        // Errors from the permission helper are only logged so they cannot stop the resume.
        try {
            if (PermissionUtils.isDialogShowing()) {
                if (PermissionUtils.hasPermission("android.permission.CAMERA")) {
                    PermissionUtils.isEnabled();
                }
            }
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    /**
     * Stops the preview, puts back the normal hint and closes the camera so other apps can use it
     * while this screen is in the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        LOG.E("lanTest", "onPause");
        pausePreview();
        toggleHint(false);
        CameraManager.getInstance().closeDriver();
    }

    @Override
    protected void onStop() {
        super.onStop();
        LOG.E("lanTest", "onStop");
        // Closes any dialog still shown so it does not stay on screen after the activity stops.
        tryDismissDialog();
    }

    /**
     * Cancels the pending timeout hint so it cannot run after the screen is closed.
     */
    @Override
    public void finish() {
        super.finish();
        PluginUtil.activityRightInRightOut(this);
        cancelTimeout();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LOG.E("lanTest", "onDestroy");
    }

    private void cancelTimeout() {
        if (handler != null && timeoutRunnable != null) {
            handler.removeCallbacks(timeoutRunnable);
        }
    }

    /** Shows the error hint once scanning has run for a while. */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            toggleHint(true);
        }
    };

    /**
     * First start for a surface: opens the camera, builds a new DecodeThread, starts the
     * viewfinder refresh loop and flash icon refresh, starts the preview with the torch off, then
     * requests the first frame and autofocus.
     */
    private void startDecoding(SurfaceHolder surfaceHolder) {
        openCamera(surfaceHolder);
        BEvent.event("sd0501");

        lightOn = true;

        previewing = true;
        decodeThread = new DecodeThread(decodeFormats, characterSet);
        decodeThread.start();

        if (APP.getCurrHandler() != null) {
            // Removing before posting keeps a single refresh loop even when startDecoding or
            // startPreview run more than once.
            APP.getCurrHandler().removeCallbacks(refreshRunnable);
            APP.getCurrHandler().post(refreshRunnable);
            APP.getCurrHandler().removeMessages(7011);
            APP.getCurrHandler().sendEmptyMessage(7011);
        }

        CameraManager.getInstance().startPreview();
        setTorch(lightOn);

        if (decodeThread != null) {
            state = CaptureState.PREVIEW;
            // Frames go to the decode thread's handler as 7005; autofocus results come back to the
            // activity as 7001.
            CameraManager.getInstance().requestPreviewFrame(decodeThread.getHandler(), 7005);
            CameraManager.getInstance().requestAutoFocus(APP.getCurrHandler(), 7001);
        }
    }

    /**
     * Redraws the viewfinder about every 30 ms and reposts itself, so it runs until releaseDecoder
     * removes it or no current handler is present.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            viewfinderView.setDrawOptions(hasSurface, previewing);
            if (APP.getCurrHandler() != null) {
                APP.getCurrHandler().postDelayed(this, 30);
            }
        }
    };

    /**
     * Resumes scanning after a pause, error or dialog without creating a new decode thread; frame
     * and autofocus requests are made only if a decode thread already exists.
     */
    private void startPreview() {
        previewing = true;

        if (APP.getCurrHandler() != null) {
            APP.getCurrHandler().removeCallbacks(refreshRunnable);
            APP.getCurrHandler().post(refreshRunnable);
            APP.getCurrHandler().removeMessages(7011);
            APP.getCurrHandler().sendEmptyMessage(7011);
        }

        CameraManager.getInstance().startPreview();
        state = CaptureState.PREVIEW;
        if (decodeThread != null) {
            CameraManager.getInstance().requestPreviewFrame(decodeThread.getHandler(), 7005);
            CameraManager.getInstance().requestAutoFocus(APP.getCurrHandler(), 7001);
        }
    }

    /**
     * Stops the preview but keeps the decode thread and camera open, so startPreview can resume
     * quickly. Pending success and next-frame messages are removed so a late result cannot be
     * handled after a dialog or request has started.
     */
    private void pausePreview() {
        try {
            state = CaptureState.DONE;

            lightOn = true;

            previewing = false;
            if (APP.getCurrHandler() != null) {
                APP.getCurrHandler().sendEmptyMessage(7011);
                // drop pending decode results and preview requests
                APP.getCurrHandler().removeMessages(7003);
                APP.getCurrHandler().removeMessages(7004);

                APP.getCurrHandler().sendEmptyMessage(7011);
            }

            setTorch(lightOn);
            CameraManager.getInstance().stopPreview();

        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * Full teardown when the surface is destroyed: stops preview, sends the decode thread its quit
     * code, waits for it with join, drops pending messages and the refresh loop, then closes the
     * camera.
     */
    private void releaseDecoder(){
        try {
            state = CaptureState.DONE;

            lightOn = true;

            previewing = false;

            setTorch(lightOn);
            CameraManager.getInstance().stopPreview();

            // ask the decode thread to quit and wait for it
            if (decodeThread != null) {
                try {
                    Message quit = Message.obtain(decodeThread.getHandler(), 7006);
                    quit.sendToTarget();
                    // Waiting here means the thread is finished before closeDriver runs below.
                    decodeThread.join();
                } catch (InterruptedException e) {
                    LOG.e(e);
                } catch (Exception e) {
                    LOG.e(e);
                }
            }

            if (APP.getCurrHandler() != null) {
                // drop pending decode results and preview requests
                APP.getCurrHandler().removeMessages(7003);
                APP.getCurrHandler().removeMessages(7004);
                APP.getCurrHandler().removeCallbacks(refreshRunnable);
                APP.getCurrHandler().removeMessages(7011);
            }

            // Closing the camera after the decode thread has quit means no frame request reaches a
            // closed camera.
            CameraManager.getInstance().closeDriver();

        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * Sets the flash icon and label from the given flag; errors are only logged.
     */
    private void updateFlashIcon(boolean lightOn) {
        try {
            if (lightOn) {
                ivFlashLight.setImageResource(R.drawable.barcode_light_on);
                tvSwitch.setText(APP.getString(R.string.open));
            } else {
                ivFlashLight.setImageResource(R.drawable.barcode_light_off);
                tvSwitch.setText(APP.getString(R.string.close));
            }
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * The flag is named off: true calls turnOffTorch and false turns the torch on; any camera
     * error is logged instead of thrown.
     */
    private void setTorch(boolean off) {
        try {
            if (off) {
                CameraManager.getInstance().turnOffTorch();
            } else {
                CameraManager.getInstance().turnOnTorch();
            }
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * Routes a decoded code by its format and content. Linear barcodes are taken as ISBNs, and QR
     * text is checked in order as app server URL, port 10123 URL, other HTTP URL, then plain text.
     * Formats that are neither linear nor QR do nothing, and the state stays SUCCESS so autofocus
     * stops.
     */
    public void handleResult(Result result, Bitmap barcode) {
        BEvent.event("sd0502");
        String text = result.getText();
        BarcodeFormat format = result.getBarcodeFormat();
        if (QrHelper.isLinearFormat(format)) {
            cancelTimeout();
            // For text 9787020002207 the page opened is BARCODE_URL followed by
            // &isbn=9787020002207.
            String url = URL.BARCODE_URL + "&isbn=" + text;
            OnlineNavigator.startWebPage(this, url, false);
        } else if (QrHelper.isQrFormat(format)) {
            cancelTimeout();
            LOG.E("TAG", text);
            if (QrHelper.isAppServerUrl(text)) {
                // Login links are opened directly as a web page; any other app server URL is
                // fetched and its JSON response decides what happens.
                if (text.indexOf("qr.EinkLogin") > 0) {
                    String url = text;
                    OnlineNavigator.startWebPage(this, url, false);
                } else {
                    // Preview is paused before the request so no second code is decoded while the
                    // progress dialog is up; the cancel listener or response handler restarts it.
                    pausePreview();
                    APP.showProgressDialog(APP.getString(R.string.barcode_processing),
                            progressCancelListener, null);
                    requestQrData(text);
                }
            } else if (QrHelper.isPort10123Url(text)) {
                // Without storage permission at this point the method returns and this result is
                // dropped.
                if (!PermissionUtils.requestStoragePermission(this)) {
                    return;
                }
                Bundle bd = new Bundle();
                bd.putBoolean("IS_FROM_WIFISENDBOOK", true);
                bd.putString("WIFI_SERVER_URL", text);
                PageRouter.startPage(true, this, PageRouter
                                .pageUrl(LocalBookFragment.class.getSimpleName()), bd, -1,
                        true);
            } else if (QrHelper.isHttpUrl(text)) {// ask before opening an external link
                pausePreview();
                String msg = APP.getString(R.string.barcode_scan_link) + text
                        + APP.getString(R.string.barcode_open);
                APP.showDialog(APP.getString(R.string.ask_tital), msg,
                        R.array.alert_btn_d, scanDialogListener, text);
            } else {
                // plain text result
                Intent intent = new Intent(this, ResultActivity.class);
                intent.putExtra("content", text);
                APP.startActivity(intent);
            }
        }
    }

    /**
     * Only one QR request runs at a time: an earlier channel is cancelled before a new one is
     * made. Event 0 is treated as a network error and event 5 as a successful body given as a
     * String.
     */
    private void requestQrData(String url) {
        if (mHttpChannel != null) {
            mHttpChannel.cancel();
        }
        mHttpChannel = new HttpChannel();
        mHttpChannel.setListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpRequestTask task, int eventType, Object param) {
                switch (eventType) {
                    case 0: // error
                        APP.hideProgressDialog();

                        // Restarting the preview lets the user scan again after a failed request.
                        if (!urlHandled) {
                            startPreview();
                            APP.showToast(APP.getString(R.string.tip_net_error));
                        }
                        break;
                    case 5: // success
                        APP.hideProgressDialog();
                        String json = (String) param;
                        // parseQrResponse restarts the preview itself on the failure paths, so
                        // only the toast is needed here.
                        urlHandled = parseQrResponse(url, json);
                        if (!urlHandled) {
                            APP.showToast(APP.getString(R.string.barcode_get_error));
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        String rurl = URL.appendURLParam(url);
        LOG.E("lanTest", "request qr url:" + rurl);
        mHttpChannel.get2(rurl);
    }

    /**
     * Turns the server JSON into an action and returns true when it was handled. A response needs
     * a non-empty Action and a Data object, with QRDownload, QRLink and QRError handled. Most
     * false paths restart the preview; an Action matching none of the three falls through and
     * returns true.
     */
    private boolean parseQrResponse(String mUrl, String json) {
        if (TextUtils.isEmpty(json)) {
            startPreview();
            return false;
        }
        try {
            JSONObject jsonObj = new JSONObject(json);
            String action = jsonObj.optString("Action", "");
            JSONObject dataObj = jsonObj.optJSONObject("Data");
            if (TextUtils.isEmpty(action) || dataObj == null) {
                startPreview();
                return false;
            }

            // Example: three books make the message scanData + first name in angle brackets +
            // barcode_deng + 3 + barcode_add_bookshelf; a single book uses barcode_zhe and no
            // count.
            if ("QRDownload".equalsIgnoreCase(action)) {
                // books to add to the bookshelf
                final ArrayList<BookItem2> books = QrHelper.parseBooks(dataObj);
                if (books == null || books.size() <= 0) {
                    startPreview();
                    return false;
                } else {
                    final String bookName = "\u300a"
                            + PATH.getBookNameNoQuotation(books.get(0).name) + "\u300b";
                    String scanData = APP.getString(R.string.barcode_scan_data);
                    String msg;
                    if (books.size() == 1) {
                        msg = scanData + bookName + APP.getString(R.string.barcode_zhe)
                                + APP.getString(R.string.barcode_add_bookshelf);
                    } else {
                        msg = scanData + bookName + APP.getString(R.string.barcode_deng)
                                + books.size()
                                + APP.getString(R.string.barcode_add_bookshelf);
                    }

                    showAddBookDialog(books, msg);
                }
            } else if ("QRLink".equalsIgnoreCase(action)) {
                // link to open inside or outside the app
                QrLink qrLink = QrHelper.parseLink(dataObj);
                // Only the exact value inside opens within the app; any other non-empty openType
                // goes to ApkInstaller.openLink.
                if (qrLink != null && !TextUtils.isEmpty(qrLink.openType)) {
                    if (qrLink.openType.equals("inside")) {
                        OnlineNavigator.startWebPage(this, qrLink.url, false);
                    } else {
                        ApkInstaller.openLink(getApplicationContext(), qrLink.url);
                    }

                } else {
                    startPreview();
                    return false;
                }

            } else if ("QRError".equalsIgnoreCase(action)) {
                // The server error is shown and counts as handled (true) unless it cannot be
                // parsed.
                startPreview();
                QrError err = QrHelper.parseError(dataObj);
                if (err == null) {
                    return false;
                } else {
                    APP.showToast(err.message);
                }
            }

        } catch (JSONException e) {
            LOG.e(e);
            // the response may be an HTML page instead of JSON
            if (Util.isHtmlSource(json)) {
                // An HTML reply is shown by opening the scanned URL as a web page, and it counts
                // as handled.
                OnlineNavigator.startWebPage(this, mUrl, false);
            } else {
                startPreview();
                return false;
            }
        }

        return true;
    }

    /**
     * When the user cancels the progress dialog, the running request is cancelled and scanning
     * resumes.
     */
    private APP.ProgressCancelListener	progressCancelListener	= new APP.ProgressCancelListener() {
                                                                    @Override
                                                                    public void onCancel(
                                                                            Object extras) {
                                                                        if (mHttpChannel != null) {
                                                                            mHttpChannel.cancel();
                                                                        }
                                                                        startPreview();
                                                                    }
                                                                };

    /**
     * Asks whether to add the scanned books. Any button first restarts the preview; only a
     * confirmed choice (which is 1 and msg is true) adds the books, sets result code 10 and closes
     * the screen.
     */
    private void showAddBookDialog(final ArrayList<BookItem2> books, String message) {
        APP.showDialog(APP.getString(R.string.ask_tital), message, R.array.alert_btn_d,
                new ListenerDialogEvent() {
                    @Override
                    public void onEvent(int which, Object msg, Object tag, int position) {
                        startPreview();
                        // Each book is handled on its own; one with an empty download URL is
                        // skipped without a toast.
                        if (which == 1 && (Boolean) msg) {
                            for (int i = 0; i < books.size(); i++) {
                                BookItem2 book = books.get(i);
                                // hand server-side orders to the order dispatcher
                                if (Integer.parseInt(PluginRely.getP3()) >= 16020003
                                        && book.encryptType == 1
                                        && book.downloadType == 5) {
                                    // Such books are not downloaded here; they are wrapped as a
                                    // QRDownload order with the book's data and handed to the
                                    // OrderDispatcher.
                                    JSONObject message = new JSONObject();
                                    try {
                                        message.put("Action", "QRDownload");
                                        message.put("Data", book.data);
                                        OrderDispatcher.getInstance().handleOrderJson(
                                                message);
                                    } catch (Exception e) {
                                        LOG.e(e);
                                    }
                                } else {
                                    // The target path is the book directory plus the file name
                                    // made legal, so the same file name maps to the same path and
                                    // existing task.
                                    String legalName = Util.getLegalFileName(book.fileName);
                                    String bookPath = PATH.getBookDir() + legalName;
                                    if (!DownloadManager.getInstance().hasTask(bookPath)) {
                                        String downloadURL = book.downloadUrl;
                                        LOG.E("lanTest", "downloadURL:" + downloadURL);
                                        if (TextUtils.isEmpty(downloadURL)) {
                                            continue;
                                        }

                                        // remove any old copy before downloading again
                                        FILE.delete(bookPath);
                                        String temp = PATH
                                                .getBookCachePathNamePostfix(bookPath);
                                        // The old book file, its cache file and its database
                                        // record are all removed first so the new download starts
                                        // from an empty state.
                                        FILE.delete(temp);
                                        DBAdapter.getInstance().deleteBook(bookPath);

                                        int bookId = book.bookId;

                                        String qrUrl = URL.appendURLParam(downloadURL);

                                        HashMap<String, Object> extendMap = new HashMap<>();
                                        extendMap.put("getDRMAuth", false);
                                        extendMap.put("bookVersion", 0);
                                        extendMap.put("resourceName", book.resourceName);
                                        extendMap.put("resourceId", book.resourceId);
                                        extendMap.put("resourceType", book.resourceType);
                                        extendMap.put("resourceVersion", book.resourceVersion);

                                        // Starts the download with book id, target path, the
                                        // parameter-appended URL and the resource details; DRM
                                        // auth and book version are fixed to false and 0.
                                        DownloadManager
                                                .getInstance().startBookDownload(bookId,
                                                        bookPath,
                                                        0,
                                                        "", qrUrl, extendMap);

                                        String title = "\u300a"
                                                + PATH.getBookNameNoQuotation(book.name) + "\u300b";
                                        APP.showToast(
                                                title + APP.getString(
                                                        R.string.add_bookshelf_succ));
                                    } else {
                                        // A known task is resumed only if it is not already
                                        // running, and the user still gets the added toast.
                                        if (!DownloadManager.getInstance()
                                                .isRunning(bookPath)) {
                                            DownloadManager.getInstance().resumeTask(bookPath);
                                        }
                                        String title = "\u300a"
                                                + PATH.getBookNameNoQuotation(book.name) + "\u300b";
                                        APP.showToast(
                                                title + APP.getString(R.string.add_bookshelf_succ));
                                    }
                                }
                            }
                            setResult(10);
                            finish();
                        }
                    }
                }, null);
    }

    /**
     * Handles the open-link dialog. Only a confirmed choice with a non-null tag tries the browser;
     * if that fails, a toast is shown and scanning resumes. Every other outcome resumes scanning,
     * while a successful browser launch leaves the preview paused.
     */
    private ListenerDialogEvent	scanDialogListener	= new ListenerDialogEvent() {
                                                        @Override
                                                        public void onEvent(int which, Object msg,
                                                                Object tag, int position) {
                                                            if (which == 1) {
                                                                boolean choiceResult = (Boolean) msg;
                                                                if (choiceResult) {
                                                                    // open the link in a browser
                                                                    if (tag != null) {
                                                                        if (!APP.openURLByBrowser(
                                                                                (String) tag)) {
                                                                            APP.showToast(
                                                                                    APP.getString(R.string.barcode_no_browser_open));
                                                                            startPreview();
                                                                        }
                                                                    } else {
                                                                        startPreview();
                                                                    }
                                                                } else {
                                                                    startPreview();
                                                                }
                                                            } else {
                                                                startPreview();
                                                            }
                                                        }
                                                    };

    /**
     * Ties the camera to the surface lifecycle: decoding starts only after surfaceChanged and
     * camera permission, and surfaceDestroyed tears it down.
     */
    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(final SurfaceHolder holder) {
            hasSurface = true;
        }

        @Override
        public void surfaceChanged(final SurfaceHolder holder, int format, int width, int height) {
            hasSurface = true;

            // Each surfaceChanged asks for camera permission; on grant it calls startDecoding with
            // this holder, and both denial paths log the choice and close the screen.
            PermissionUtils.requestPermissionWithCallbacks("5",
                    "android.permission.CAMERA", APP.getString(R.string.zz_tip_msg_permission_request_camera),
                    new Runnable() {
                        @Override
                        public void run() {
                            startDecoding(holder);
                        }
                    },
                    null,
                    new Runnable() {
                        @Override
                        public void run() {
                            // Opens the app's system settings page before closing, so the user can
                            // grant the permission there.
                            PermissionUtils.openAppSettings(APP.getCurrActivity(), APP.getPackageName());
                            HashMap<String, String> map = new HashMap<>();
                            map.put("tg", "1");
                            map.put("pos", "5");
                            BEvent.event("usPe_popup_click", map);
                            PermissionUtils.isEnabled();
                            finish();
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            HashMap<String, String> map = new HashMap<>();
                            map.put("tg", "0");
                            map.put("pos", "5");
                            BEvent.event("usPe_popup_click", map);
                            PermissionUtils.isEnabled();
                            finish();
                        }
                    });
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            hasSurface = false;
            // Releasing here stops the decode thread and closes the camera, since the surface it
            // drew on is gone.
            releaseDecoder();
        }
    }

    /**
     * Resources come from the application instance rather than this activity's own context.
     */
    @Override
    public Resources getResources() {
        return IreaderApplication.getInstance().getResources();
    }

    /**
     * Camera open failures of any kind only show a toast; later preview calls then go to
     * CameraManager with no open camera.
     */
    private void openCamera(SurfaceHolder surfaceHolder) {
        try {
            CameraManager.getInstance().openDriver(surfaceHolder);
        } catch (IOException ioe) {
            APP.showToast(APP.getString(R.string.barcode_camera_error));
        } catch (Exception ioe) {
            APP.showToast(APP.getString(R.string.barcode_camera_error));
        }
    }

    /**
     * Base-class hooks: this one returns false, and the two below return 0 for the status bar
     * color and the top content padding.
     */
    @Override
    protected boolean isEnableGuesture() {
        return false;
    }
    @Override
    protected int getStatusBarBgColor() {
        return 0;
    }

    @Override
    public int getContentPaddingTop() {
        return 0;
    }
}
