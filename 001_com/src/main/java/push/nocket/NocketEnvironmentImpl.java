/*
 * Supplies the message channel with its app context, identity, settings and reporting hooks by
 * delegating to the app's Device, Account, preference, crash and push helpers.
 */
package push.nocket;

import android.content.Context;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.thirdplatform.push.PushManager;
import com.torbedor.iReader.ui.view.widget.ToastManager;

import app.message.NocketEnvironment;

public class NocketEnvironmentImpl implements NocketEnvironment {
    @Override
    public Context getContext() {
        return IreaderApplication.getInstance();
    }

    @Override
    public void init() {
        // Device info is set up before the login state refresh, with no callback.
        Device.init();
        Account.getInstance().refreshLoginState(getContext(), null);
    }

    @Override
    public String getAppId() {
        return Account.getInstance().getUserName();
    }

    @Override
    public int getVersionCode() {
        return Device.getVersionCode();
    }

    @Override
    public String getChannel() {
        return Device.getChannel();
    }

    @Override
    public void reportEvent(String id, String anis, int pingbackID, String params) {
        PushManager.getInstance().uploadAlias(id, anis, pingbackID, params);
    }

    @Override
    public String getUserAgent() {
        return URL.URL_NOCKET_TOKEN;
    }

    @Override
    public boolean isDebug() {
        // Read from temp preferences under "nocket_switch", true when never set.
        return SPHelperTemp.getInstance().getBoolean("nocket_switch", true);
    }

    @Override
    public String getDeviceId() {
        return Device.getDeviceId();
    }

    @Override
    public void reportThreadError(Thread t) {
        CrashHandler.getInstance().wrapIgnoreThread(t);
    }

    @Override
    public void setUserId(final String userId) {
        // Posted to the application handler because toasts need a looper thread; the incoming user
        // id itself is shown.
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                ToastManager.show(userId);
            }
        });
    }

    @Override
    public String getToken() {
        // Returns a file path in the backup folder, not a token value.
        return PATH.getBackupDir() + ".nocket_device";
    }
}
