/*
 * Runs a runtime permission request for PermissionUtils: launch packs the waiting callback's key,
 * the request code and the permission names into an Intent, onCreate asks the system once, and
 * onRequestPermissionsResult passes the grant results back under that key and closes with no
 * transition. The key is what ties the answer to the right caller, so it is read from the Intent
 * on every creation, including recreation after a configuration change.
 */
package com.torbedor.iReader.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.torbedor.iReader.app.APP;

import permission.PermissionUtils;

/**
 * A see-through screen that asks the system for the permissions that PermissionUtils found
 * denied, hands the answer back to PermissionUtils under its key, and closes.
 */
public class PermissionActivity extends Activity {

    private static final String EXTRA_CODE = "permission_code";
    private static final String EXTRA_REQUEST_CODE = "permission_request_code";
    private static final String EXTRA_PERMISSIONS = "permissions";

    private int code;

    /**
     * code: the key of the waiting callback in PermissionUtils; requestCode: the caller's code,
     * used for the system request.
     */
    public static void launch(int code, int requestCode, String[] permissions) {
        Activity current = APP.getCurrActivity();
        // With no current activity the application context is used, and starting an activity from
        // it needs FLAG_ACTIVITY_NEW_TASK, which is added below.
        Context context = current != null ? current : APP.getAppContext();
        Intent intent = new Intent(context, PermissionActivity.class);
        intent.putExtra(EXTRA_CODE, code);
        intent.putExtra(EXTRA_REQUEST_CODE, requestCode);
        intent.putExtra(EXTRA_PERMISSIONS, permissions);
        if (current == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        code = getIntent().getIntExtra(EXTRA_CODE, -1);
        String[] permissions = getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
        // A restored instance already has its request in flight, so asking again would show the
        // system dialog twice.
        if (savedInstanceState == null) {
            // Below Android M permissions are granted at install, and an empty list has nothing to
            // ask; both cases report an empty result array at once so the waiting callback is not
            // left hanging.
            if (permissions == null || permissions.length == 0 || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                PermissionUtils.onRequestPermissionsResult(code, new int[0]);
                finish();
                return;
            }
            requestPermissions(permissions, getIntent().getIntExtra(EXTRA_REQUEST_CODE, 0));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtils.onRequestPermissionsResult(code, grantResults);
        finish();
        // Zero animations let the see-through screen vanish without a visible transition.
        overridePendingTransition(0, 0);
    }
}
