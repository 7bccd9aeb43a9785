/*
 * Entry point the WeChat SDK opens for callbacks: each launch or new intent goes to a freshly
 * registered API object, which calls onReq for requests from WeChat and onResp for results of
 * requests this app sent. Responses go first to ThirdAuthManager; any it does not claim are
 * treated as share results, toasted and recorded on the Share singleton. Requests open
 * WelcomeActivity, with a file attached only if it exists inside the folder of the path WeChat
 * supplied.
 */
package com.vellelor.xincao.likan.wxapi;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.vellelor.iReader.ui.activity.WelcomeActivity;
import com.vellelor.xincao.likan.R;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.thirdAuthor.ThirdAuthManager;
import com.torbedor.iReader.thirdAuthor.WxApiHelper;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.io.IOException;

/**
 * 微信回调activity
 */
public class WXEntryActivity extends ActivityBase implements IWXAPIEventHandler {

    public WXEntryActivity() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WxApiHelper.createRegisteredWxApi(getApplicationContext()).handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        WxApiHelper.createRegisteredWxApi(getApplicationContext()).handleIntent(getIntent(), this);
    }

    // 微信发送请求到第三方应用时，会回调到该方法
    @Override
    public void onReq(BaseReq baseReq) {
        switch (baseReq.getType()) {
            case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX:
                launchWelcomeActivity();
                break;
            case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:
                handleShowMessage((ShowMessageFromWX.Req) baseReq);
                break;
            default:
                break;
        }
    }

    // 第三方应用发送到微信的请求处理后的响应结果，会回调到该方法
    @Override
    public void onResp(BaseResp baseResp) {
        // When ThirdAuthManager reports it consumed the response, the share bookkeeping is skipped
        // and only finish runs.
        if (ThirdAuthManager.onWeixinResponse(baseResp)) {
            // third auth.
        } else {
            String result = null;
            // Only ERR_OK counts as success and notifies Share; cancel gets its own text, while
            // denied, communication errors and any other code all show the share failure text.
            switch (baseResp.errCode) {
                case BaseResp.ErrCode.ERR_OK://发送成功
                    result = APP.getString(R.string.share_success);
                    Share.getInstance().onShareWxSuccess();
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL://用户取消
                    result = APP.getString(R.string.user_cancel);
                    break;
                case BaseResp.ErrCode.ERR_AUTH_DENIED://发送被拒绝
                    result = APP.getString(R.string.share_fail);
                    break;
                case BaseResp.ErrCode.ERR_COMM:
                    result = APP.getString(R.string.share_fail);
                    break;
                default:
                    result = APP.getString(R.string.share_fail);
                    break;
            }
            Share.getInstance().setSharedStatus(baseResp.errCode);
            Share.getInstance().recycle();
            APP.showToast(result, 1000L);
        }
        finish();
    }

    private void launchWelcomeActivity() {
        Intent intent = new Intent(this, WelcomeActivity.class);
        startActivity(intent);
        finish();
    }

    private void handleShowMessage(ShowMessageFromWX.Req req) {
        try {
            // The cast throws if the media object is not a WXAppExtendObject; the catch logs it
            // and finally still finishes the activity.
            WXAppExtendObject wxAppExtendObject = (WXAppExtendObject) req.message.mediaObject;
            String extraInfo = wxAppExtendObject.extInfo;
            // Without both a file path and extInfo there is nothing to open, so WelcomeActivity
            // starts with no data.
            boolean cantBrowser = TextUtils.isEmpty(wxAppExtendObject.filePath) || TextUtils.isEmpty(extraInfo);
            if (cantBrowser) {
                Intent intent = new Intent(this, WelcomeActivity.class);
                startActivity(intent);
            } else {
                File file = new File(wxAppExtendObject.filePath);
                // When the given path does not exist, the file is looked for under FILE.getPath of
                // that path plus extInfo and attached only if it exists and resolves inside that
                // folder.
                if (file == null || !file.exists()) {
                    String newName = FILE.getPath(wxAppExtendObject.filePath) + extraInfo;
                    file = new File(newName);
                    if (file == null || !file.exists()
                            || !isInsideFolder(FILE.getPath(wxAppExtendObject.filePath), file)) {
                        Intent intent = new Intent(this, WelcomeActivity.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(this, WelcomeActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.setData(Uri.fromFile(file));
                        startActivity(intent);
                    }
                    return;
                }
                String newName = FILE.getPath(wxAppExtendObject.filePath) + extraInfo;
                // The target is checked before any rename, so an extInfo such as ../x that
                // resolves outside the folder leads to a plain WelcomeActivity launch and nothing
                // is renamed.
                if (!isInsideFolder(FILE.getPath(wxAppExtendObject.filePath), new File(newName))) {
                    Intent intent = new Intent(this, WelcomeActivity.class);
                    startActivity(intent);
                    return;
                }
                // The existence check on newName below, not the rename's return value, decides
                // whether the file is attached.
                if (!wxAppExtendObject.filePath.equals(newName)) {
                    file.renameTo(new File(newName));
                }
                file = new File(newName);
                if (file == null || !file.exists()) {
                    Intent intent = new Intent(this, WelcomeActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(this, WelcomeActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.setData(Uri.fromFile(file));
                    startActivity(intent);
                }
            }
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        } finally {
            finish();
        }
    }

    /**
     * Compares canonical paths, so .. segments and links are resolved before the prefix test;
     * appending the separator keeps /data/books from matching /data/books2/f. A null folder
     * becomes the empty path, and getCanonicalPath may throw IOException, which handleShowMessage
     * catches.
     */
    private static boolean isInsideFolder(String folder, File file) throws IOException {
        String base = new File(folder == null ? "" : folder).getCanonicalPath();
        String target = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
