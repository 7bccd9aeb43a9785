/*
 * Host-supplied context for the client: Android Context, device and app identity, credentials,
 * user agent, debug flag, event and thread-error reporting, and an init hook.
 */
package app.message;

import android.content.Context;

public interface NocketEnvironment {
    public Context getContext();
    public String getChannel();
    public String getDeviceId();
    public String getAppId();
    public void setUserId(String userId);
    public int getVersionCode();
    public String getToken();
    public String getUserAgent();
    public boolean isDebug();
    public void reportEvent(String type, String event, int count, String errorMsg);
    public void reportThreadError(Thread th);
    public void init();
}
