/*
 * Checks and requests Android runtime permissions and shows the dialogs that follow a refusal. The
 * callback-based requestPermissions drops permissions already held, stores the callback in a
 * static SparseArray under a freshly incremented key, and starts PermissionActivity with that key.
 * onRequestPermissionsResult must later be called with the same key so the callback is removed and
 * told whether every result was granted. requestPermissionWithCallbacks, runWithPermission and
 * DEFAULT_CALLBACK build on that path and, on refusal, show either a settings dialog or the
 * storage/phone tip. Both dialog paths share one static AlertDialogController that a dismiss
 * listener resets to null. Below Marshmallow the has* checks report granted and the callback path
 * reports success.
 */
package permission;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.plugin.GlobalFieldRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.PermissionActivity;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.IDismissListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Marks the class as using Marshmallow APIs; hasPermission, the two denied-permission filters,
 * hasWriteSettingsPermission and hasOverlayPermission check isAtLeastMarshmallow before calling
 * them.
 */
@TargetApi(Build.VERSION_CODES.M)
public class PermissionUtils {

    private static final String TAG = "PermissionUtils";

    public static final String PERMISSION_READ_EXTERNAL_STORAGE = "android.permission.READ_EXTERNAL_STORAGE";
    public static final String PERMISSION_WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    public static final String PERMISSION_SEND_SMS = "android.permission.SEND_SMS";
    public static final String PERMISSION_READ_SMS = "android.permission.READ_SMS";
    public static final String PERMISSION_CAMERA = "android.permission.CAMERA";
    public static final String PERMISSION_READ_PHONE_STATE = "android.permission.READ_PHONE_STATE";
    public static final String PERMISSION_ACCESS_COARSE_LOCATION = "android.permission.ACCESS_COARSE_LOCATION";


    public static final String DAY_TIME_KEY = "custom_permission_day_time";
    /**
     * The set DEFAULT_CALLBACK re-checks on refusal; getDeniedPermissions keeps this order, so it
     * is also the order in which the tip lists its storage and phone sections.
     */
    public static final String[] STORAGE_AND_PHONE_PERMISSIONS = {PERMISSION_WRITE_EXTERNAL_STORAGE, PERMISSION_READ_PHONE_STATE};

    /**
     * One shared zero-length array returned by both denied-permission filters whenever nothing is
     * denied or the check does not apply.
     */
    private static final String[] EMPTY_PERMISSIONS = {};

    /**
     * Pending callbacks keyed by values taken from the requestCode counter; an entry lives from
     * requestPermissions until onRequestPermissionsResult removes it.
     */
    private static final SparseArray<PermissionCallback> callbacks = new SparseArray<>();
    /**
     * Supplies a new callback key for each launched request; it only ever grows.
     */
    private static int requestCode = 0;
    /**
     * Single controller shared by showDialog and showPermissionTip; their dismiss listeners set it
     * back to null, so the next call builds a fresh one.
     */
    private static AlertDialogController dialog;
    /**
     * Used when a caller passes a null callback: on refusal it re-checks the fixed storage and
     * phone set, not the permissions that were requested, and shows the tip for whichever of those
     * are still denied.
     */
    private static PermissionCallback DEFAULT_CALLBACK = new PermissionCallback() {
        @Override
        public void onResult(boolean result) {
            if (!result) {
                showPermissionTip(getDeniedPermissions(STORAGE_AND_PHONE_PERMISSIONS));
            }
        }
    };

    public interface PermissionCallback {
        void onResult(boolean result);
    }

    private PermissionUtils() {
        super();
    }

    /**
     * Returns true below Marshmallow or for a null or empty name, so callers treat a missing
     * permission as held; otherwise it asks the application context.
     */
    public static boolean hasPermission(String permission) {
        if (!isAtLeastMarshmallow()) {
            return true;
        }
        return TextUtils.isEmpty(permission) || APP.getAppContext().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Keeps input order, e.g. {WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE} with only phone state
     * granted yields {WRITE_EXTERNAL_STORAGE}. Returns the shared empty array below Marshmallow or
     * when isEmptyPermissions is true; single null or empty entries pass hasPermission and are
     * dropped.
     */
    public static String[] getDeniedPermissions(String[] permissions) {
        if (isAtLeastMarshmallow() && !isEmptyPermissions(permissions)) {
            List<String> deniedPermissions = new ArrayList<>();
            for (String permission : permissions) {
                if (!hasPermission(permission)) {
                    deniedPermissions.add(permission);
                }
            }
            return deniedPermissions.toArray(new String[deniedPermissions.size()]);
        }
        return EMPTY_PERMISSIONS;
    }

    /**
     * 过滤出被禁止的权限
     */
    public static String[] findDeniedPermissions(final Activity activity, final String[] permissions) {
        // Unlike getDeniedPermissions, a permission is kept only when it is denied and
        // shouldShowRequestPermissionRationale is also true. A denied one without a rationale,
        // e.g. never asked yet or with further prompts declined, is left out. A null activity
        // yields the empty array.
        if (isAtLeastMarshmallow() && !isEmptyPermissions(permissions) && activity != null) {
            List<String> deniedPermissions = new ArrayList<String>();
            for (String permission : permissions) {
                int code = activity.checkSelfPermission(permission);
                boolean showRequest = activity.shouldShowRequestPermissionRationale(permission);
                LOG.I("findDeniedPermissions","findDeniedPermissions permission:" + code + " shouldShowRequestPermissionRationale:" + showRequest);
                if (code != PackageManager.PERMISSION_GRANTED && showRequest) {
                    deniedPermissions.add(permission);
                }
            }
            return deniedPermissions.toArray(new String[deniedPermissions.size()]);
        }
        return EMPTY_PERMISSIONS;
    }

    /**
     * 请求权限
     */
    public static boolean requestPermissions(final Activity activity, final String[] permissions, final int requestCode, final int rationale) {
        // The return value means a request was issued for a non-empty set, not that anything was
        // granted; the outcome arrives through the activity's own onRequestPermissionsResult, not
        // through the callback map.
        if (activity == null) return false;
        boolean granted = !isEmptyPermissions(permissions);
        if (granted) {
            //判断是否需要提示框
            checkRationale(activity, permissions, rationale);
            activity.requestPermissions(permissions, requestCode);
        }
        return granted;
    }

    /**
     * 检查是否需要提示框
     */
    private static void checkRationale(final Activity activity, final String[] permissions, final int requestCode) {
        if (requestCode == 0) return;
        for (String permission : permissions) {
            if (activity.shouldShowRequestPermissionRationale(permission)) {
                return;
            }
        }
    }

    /**
     * 检查结果集
     */
    public static boolean verifyPermissions(final int[] grantResults) {
        // A null or empty result array counts as not granted; otherwise every entry must be
        // PERMISSION_GRANTED, so {GRANTED, DENIED} gives false.
        if (grantResults == null || grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Synchronized with onRequestPermissionsResult so the counter and the map change together. The
     * callback runs synchronously with true when nothing needs asking; otherwise only the
     * still-denied subset goes to PermissionActivity and the callback waits for the result.
     */
    public synchronized static void requestPermissions(String[] permissions, int requestCode, PermissionCallback callback) {
        if (callback == null) {
            callback = DEFAULT_CALLBACK;
        }
        if (!isAtLeastMarshmallow() || isEmptyPermissions(permissions)) {
            notifyCallback(callback, true);
            return;
        } else {
            String[] deniedPermissions = getDeniedPermissions(permissions);
            if (isEmptyPermissions(deniedPermissions)) {
                notifyCallback(callback, true);
                return;
            }
            // Qualified because the parameter of the same name shadows the static counter; the
            // caller's code is passed to PermissionActivity separately from the generated key.
            int code = PermissionUtils.requestCode++;
            callbacks.put(code, callback);
            PermissionActivity.launch(code, requestCode, deniedPermissions);
        }
    }

    /**
     * requestCode here is the generated map key, not the caller's code. A key with no stored
     * callback, unknown or already delivered, yields null, which notifyCallback ignores, so each
     * stored callback fires at most once.
     */
    public synchronized static void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        boolean verified = verifyPermissions(grantResults);
        PermissionCallback callback = callbacks.get(requestCode);
        callbacks.remove(requestCode);
        // The callback runs while the class lock is held; a callback that starts another request
        // on the same thread re-enters the lock, which Java's reentrant monitors allow.
        notifyCallback(callback, verified);
    }

    private static void notifyCallback(final PermissionCallback callback, boolean verified) {
        if (callback != null) {
            callback.onResult(verified);
        }
    }

    public static boolean isAtLeastMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * True for null, a zero-length array, or an array whose every entry is null or empty; one
     * usable entry, e.g. {null, CAMERA}, makes it false.
     */
    public static boolean isEmptyPermissions(String[] permissions) {
        if (permissions != null && permissions.length != 0) {
            for (String p : permissions) {
                if (p != null && !"".equals(p)) {
                    return false;
                }
            }
            return true;
        }
        return true;
    }

    /**
     * From API 9 on it opens the app's details screen through a package URI with
     * FLAG_ACTIVITY_NEW_TASK, which lets a non-activity context start it. Earlier releases address
     * the settings component directly and pass the package under an extra whose key differs on API
     * 8.
     */
    public static void openAppSettings(Context context, String packageName) {
        Intent intent = new Intent();
        final int apiLevel = Build.VERSION.SDK_INT;
        if (apiLevel >= Build.VERSION_CODES.GINGERBREAD) {
            // above 2.3
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            Uri uri = Uri.fromParts("package", packageName, null);
            intent.setData(uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            // below 2.3
            final String appPkgName = (apiLevel == Build.VERSION_CODES.FROYO ? "pkg"
                    : "com.android.settings.ApplicationPkgName");
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName("com.android.settings",
                    "com.android.settings.InstalledAppDetails");
            intent.putExtra(appPkgName, packageName);
        }
        context.startActivity(intent);
    }

    public static boolean requestCameraPermission(Runnable onGranted) {
        return requestCameraPermission("", onGranted);
    }

    /**
     * position feeds the "pos" event value; an empty string falls back to getPositionCode.
     */
    public static boolean requestCameraPermission(String position, Runnable onGranted) {
        return requestPermissionWithDialog(position, PERMISSION_CAMERA, APP.getString(R.string.zz_tip_msg_permission_request_camera), onGranted);
    }

    public static boolean requestPermission(String permission, String desc, Runnable onGranted) {
        return requestPermissionWithDialog("", permission, desc, onGranted);
    }

    /**
     * Fills in requestPermissionWithCallbacks with no onShown: the positive button opens the app
     * settings for the current activity and sends usPe_popup_click with tg 1; the negative button
     * only sends it with tg 0.
     */
    public static boolean requestPermissionWithDialog(final String position, final String permission, final String desc, final Runnable onGranted) {
        return requestPermissionWithCallbacks(position, permission, desc, onGranted, null, new Runnable() {
            @Override
            public void run() {
                openAppSettings(APP.getCurrActivity(), APP.getPackageName());
                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put("tg", "1");
                hashMap.put("pos", TextUtils.isEmpty(position) ? getPositionCode(permission) : position);
                BEvent.event("usPe_popup_click", hashMap);
            }
        }, new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put("tg", "0");
                hashMap.put("pos", TextUtils.isEmpty(position) ? getPositionCode(permission) : position);
                BEvent.event("usPe_popup_click", hashMap);
            }
        });
    }

    /**
     * Only SEND_SMS and CAMERA have codes ("2" and "6"); any other permission yields an empty
     * string.
     */
    private static String getPositionCode(String permission) {
        String pos = "";
        if (PERMISSION_SEND_SMS.equals(permission)) {
            pos = "2";
        } else if (PERMISSION_CAMERA.equals(permission)) {
            pos = "6";
        }
        return pos;
    }

    /**
     * Returns true and runs onGranted synchronously when the permission is already held. Otherwise
     * it returns false at once and the outcome comes later through requestPermissions: a grant
     * runs onGranted, a refusal shows the settings dialog with desc as its message and sends
     * usPe_popup.
     */
    public static boolean requestPermissionWithCallbacks(final String position, final String permission, final String desc, final Runnable onGranted, final Runnable onShown, final Runnable onPositive, final Runnable onNegative) {
        if (!hasPermission(permission)) {
            requestPermissions(new String[]{permission}, 0, new PermissionCallback() {
                @Override
                public void onResult(boolean result) {
                    if (result) {
                        if (onGranted != null) {
                            onGranted.run();
                        }
                    } else {
                        String title = APP.getString(R.string.permission_setting);
                        showDialog(title, desc, R.array.alert_btn_setting_permission, new IDefaultFooterListener() {
                            @Override
                            public void onEvent(int which, Object obj) {
                                // which 1 returns without running either runnable; 11 runs
                                // onPositive, and any other value runs onNegative.
                                if (which == 1) return;
                                boolean isPositive = (which == 11);
                                if (isPositive) {
                                    if (onPositive != null) {
                                        onPositive.run();
                                    }
                                } else {
                                    if (onNegative != null) {
                                        onNegative.run();
                                    }
                                }
                            }
                        });
                        // Runs right after showDialog returns, including when showDialog returned
                        // early because there was no current activity.
                        if (onShown != null) {
                            onShown.run();
                        }
                        HashMap<String, String> hashMap = new HashMap<>();
                        hashMap.put("pos", TextUtils.isEmpty(position) ? getPositionCode(permission) : position);
                        BEvent.event("usPe_popup", hashMap);
                    }
                }
            });
            return false;
        } else {
            if (onGranted != null) {
                onGranted.run();
            }
            return true;
        }
    }

    /**
     * Returns true without a dialog when the overlay permission is held, and false for a null
     * context or once the dialog is shown. context is only null-checked; the dialog itself uses
     * the current activity.
     */
    public static boolean requestOverlayPermission(Context context, final Runnable grantedListener, final Runnable deniedListener) {
        if (context == null) {
            return false;
        }
        if (!hasOverlayPermission()) {
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("pos", "9");
            BEvent.event("usPe_popup", hashMap);
            showDialog(APP.getString(R.string.title_ask_permission_overlay), APP.getString(R.string.zz_tip_msg_permission_request_overlay), R.array.alert_btn_setting_permission, new IDefaultFooterListener() {
                @Override
                public void onEvent(int which, Object obj) {
                    // which 1 takes the denied path without sending a click event.
                    if (which == 1) {
                        if (deniedListener != null) {
                            deniedListener.run();
                        }
                        return;
                    }
                    boolean isPositive = (which == 11);
                    if (isPositive) {
                        openOverlaySettings();
                        HashMap<String, String> hashMap = new HashMap<>();
                        hashMap.put("tg", "1");
                        hashMap.put("pos", "9");
                        BEvent.event("usPe_popup_click", hashMap);
                        // grantedListener runs as soon as the settings screen has been started,
                        // before the user has changed anything there.
                        if (grantedListener != null) {
                            grantedListener.run();
                        }
                    } else {
                        HashMap<String, String> hashMap = new HashMap<>();
                        hashMap.put("tg", "0");
                        hashMap.put("pos", "9");
                        BEvent.event("usPe_popup_click", hashMap);
                        if (deniedListener != null) {
                            deniedListener.run();
                        }
                    }
                }
            });
            return false;
        } else {
            return true;
        }
    }

    /**
     * From Marshmallow on a null context reports false; below it the result is always true.
     */
    public static boolean hasWriteSettingsPermission(Context context) {
        if (!isAtLeastMarshmallow()) {
            return true;
        }
        return context != null && Settings.System.canWrite(context);
    }

    /**
     * Any exception from starting the settings screen is logged rather than thrown to the caller.
     */
    public static void openWriteSettings() {
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            Uri uri = Uri.parse("package:" + APP.getPackageName());
            intent.setData(uri);
            APP.startActivity(intent);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * Checks against the current activity, so with none in front it reports false on Marshmallow
     * and later.
     */
    public static boolean hasOverlayPermission() {
        if (!isAtLeastMarshmallow()) {
            return true;
        }
        return APP.getCurrActivity() != null && Settings.canDrawOverlays(APP.getCurrActivity());
    }

    public static void openOverlaySettings() {
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            Uri uri = Uri.parse("package:" + APP.getPackageName());
            intent.setData(uri);
            APP.startActivity(intent);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * Does nothing when there is no current activity. The shared controller is reused when it is
     * non-null; the dismiss listener clears it so a later call builds a new one.
     */
    public static void showDialog(String title, String message, int btnType, IDefaultFooterListener resultListener) {
        if (APP.getCurrActivity() == null) {
            return;
        }
        if (dialog == null) {
            dialog = new AlertDialogController();
        }
        dialog.setListenerResult(resultListener);
        dialog.setDismissListener(new IDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog, Object obj) {
                // Qualified because the listener parameter named dialog shadows the static field.
                PermissionUtils.dialog = null;
            }
        });
        dialog.showDialog(APP.getCurrActivity(), message, title, btnType);
    }

    public static void showPermissionTip(String[] permissions) {
        showPermissionTip(permissions, null);
    }

    public static void showPermissionTip(String[] permissions, Runnable onAcknowledged) {
        showPermissionTip(permissions, onAcknowledged, -1);
    }

    /**
     * A non-null onAcknowledged is run immediately and no tip is shown. Otherwise the tip needs a
     * non-empty list, a current activity and no tip already showing;
     * GlobalFieldRely.isShowingGlobalDialog is set true here and cleared only on dismissal.
     */
    public static void showPermissionTip(String[] permissions, final Runnable onAcknowledged, int from) {
        if (onAcknowledged != null) {
            onAcknowledged.run();
            return;
        }
        if (permissions == null || permissions.length == 0) {
            return;
        }
        if (APP.getCurrActivity() == null) {
            return;
        }
        if (dialog == null) {
            dialog = new AlertDialogController();
        }
        if (dialog.isShowing()) {
            return;
        }
        GlobalFieldRely.isShowingGlobalDialog = true;
        dialog.setListenerResult(new IDefaultFooterListener() {
            @Override
            public void onEvent(int which, Object obj) {
                // which 11 is the positive button; other values do nothing in this listener.
                boolean isPositive = (which == 11);
                if (isPositive) {
                    if (onAcknowledged != null) {
                        onAcknowledged.run();
                    } else {
                        openAppSettings(APP.getCurrActivity(), APP.getPackageName());
                        HashMap<String, String> hashMap = new HashMap<>();
                        hashMap.put("tg", "1");
                        hashMap.put("pos", "1");
                        BEvent.event("usPe_popup_click", hashMap);
                    }
                }
            }
        });
        dialog.setDismissListener(new IDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog, Object obj) {
                // Both fields are reset together, so the next tip gets a new controller and the
                // global flag matches whether a tip is up.
                PermissionUtils.dialog = null;
                GlobalFieldRely.isShowingGlobalDialog = false;
            }
        });
        String title = APP.getString(R.string.zz_dialog_permission_title);
        // Builds the message body in code. For STORAGE_AND_PHONE_PERMISSIONS with both denied the
        // layout holds five TextViews: the intro, a storage heading and detail, then a phone
        // heading and detail. Permissions other than the two storage ones and phone state add
        // nothing, and read plus write storage together add two storage blocks.
        LinearLayout view = new LinearLayout(APP.getAppContext());
        view.setOrientation(LinearLayout.VERTICAL);
        Util.applyAlertDialogCenterMargin(view);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        TextView tvIntro = new TextView(APP.getAppContext());
        // from 1 is the value requestStoragePermission passes; it switches the intro text and
        // hides each storage heading below.
        if (from == 1) {
            tvIntro.setText(APP.getString(R.string.zz_tip_msg_permission_text1));
        } else {
            tvIntro.setText(APP.getString(R.string.zz_tip_msg_permission_text));
        }
        tvIntro.setTextColor(0xA6222222);
        tvIntro.setTextSize(16);
        view.addView(tvIntro, params);
        for (String permission : permissions) {
            if (PERMISSION_READ_EXTERNAL_STORAGE.equals(permission) || PERMISSION_WRITE_EXTERNAL_STORAGE.equals(permission)) {
                TextView tvHeading = new TextView(APP.getAppContext());
                tvHeading.setText(APP.getString(R.string.zz_tip_msg_permission_sdcard));
                tvHeading.setTextColor(0xFF101010);
                tvHeading.setTextSize(16);
                view.addView(tvHeading, params);
                TextView tvDetail = new TextView(APP.getAppContext());
                tvDetail.setText(APP.getString(R.string.zz_tip_msg_permission_sdcard1));
                if (from == 1) {
                    tvHeading.setVisibility(View.GONE);
                } else {
                    tvHeading.setVisibility(View.VISIBLE);
                }
                tvDetail.setText(APP.getString(R.string.zz_tip_msg_permission_sdcard1));
                tvDetail.setTextColor(0xA6222222);
                tvDetail.setTextSize(16);
                view.addView(tvDetail, params);
            } else if (PERMISSION_READ_PHONE_STATE.equals(permission)) {
                TextView tvHeading = new TextView(APP.getAppContext());
                tvHeading.setText(APP.getString(R.string.zz_tip_msg_permission_phone));
                tvHeading.setTextColor(0xFF101010);
                tvHeading.setTextSize(16);
                view.addView(tvHeading, params);

                TextView tvDetail = new TextView(APP.getAppContext());
                tvDetail.setText(APP.getString(R.string.zz_tip_msg_permission_phone1));
                tvDetail.setTextColor(0xA6222222);
                tvDetail.setTextSize(16);
                view.addView(tvDetail, params);
            }
        }

        String cancleLabel = APP.getString(R.string.cancel);
        String okLabel = APP.getString(onAcknowledged != null ? R.string.dialog_i_know : R.string.dialog_forward_start);
        dialog.showDialog(APP.getCurrActivity(), view, title, cancleLabel, okLabel, false, false);
        // The "pos" value 1 is sent for every tip shown, whatever permissions it lists.
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("pos", "1");
        BEvent.event("usPe_popup", hashMap);
    }

    /**
     * False when no controller exists, which is also the state after any dismissal.
     */
    public static boolean isDialogShowing() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * True as soon as any listed permission has a pending rationale; an empty list gives false.
     */
    public static boolean shouldShowRationale(final Activity activity, final String... permissions) {
        for (String permission : permissions) {
            if(activity.shouldShowRequestPermissionRationale(permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true only when write storage is already held. shouldShowRequestPermissionRationale
     * is false both before the first request and after the user declined further prompts, so that
     * case gets the tip with from 1 instead of the system prompt. Only a pending rationale leads
     * to a direct request with code 0, whose result reaches the activity, not the callback map.
     */
    public static boolean requestStoragePermission(final Activity activity) {
        String[] STORE_PERMISSION = new String[]{PERMISSION_WRITE_EXTERNAL_STORAGE};
        String[] denyPermissions = PermissionUtils.getDeniedPermissions(STORE_PERMISSION);
        if (denyPermissions != null && denyPermissions.length > 0) {
            //申请权限
            if (!shouldShowRationale(activity, STORE_PERMISSION)) {
                PermissionUtils.showPermissionTip(PermissionUtils.getDeniedPermissions(STORE_PERMISSION), null, 1);
            } else {
                activity.requestPermissions(STORE_PERMISSION, 0x00);
            }
            return false;
        }
        return true;
    }

    /**
     * Runs the task once write storage is granted: at once when it is, else after the system prompt
     * grants it; a refusal shows the storage tip instead.
     */
    public static void runWithPermission(final Runnable task) {
        if (hasPermission(PERMISSION_WRITE_EXTERNAL_STORAGE)) {
            task.run();
            return;
        }
        // The 0 is handed on to PermissionActivity; the callback is found again by its generated
        // key, not by this code.
        requestPermissions(new String[]{PERMISSION_WRITE_EXTERNAL_STORAGE}, 0, new PermissionCallback() {
            @Override
            public void onResult(boolean result) {
                if (result) {
                    task.run();
                } else {
                    showPermissionTip(new String[]{PERMISSION_WRITE_EXTERNAL_STORAGE});
                }
            }
        });
    }

    /**
     * Constant true; no condition here makes it report false.
     */
    public static boolean isEnabled(){
        return true;
    }

}
