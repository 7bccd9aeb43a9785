/*
 * Turns a granted Douyin authorization into a platform login request.
 */
package helper;

import com.torbedor.iReader.account.PlatformLoginTask;

import auth.DouYinAuthCommon;
import model.DouYinResponse;

/** Signs in with Douyin: the one-time code of a granted authorization goes to the server (auth mode 2). */
public class DouYinAuthHelper {

    public static void handleAuthResponse(DouYinResponse response) {
        // A null response or any other response type is ignored, and nothing is sent.
        if (!(response instanceof DouYinAuthCommon.DouYinAuthResponse)) {
            return;
        }
        String code = ((DouYinAuthCommon.DouYinAuthResponse) response).authCode;
        // The same code fills both credential arguments, and nothing here waits for the login's
        // result.
        new PlatformLoginTask().loginPlatform("douyin", 2, code, code, "0");
    }
}
