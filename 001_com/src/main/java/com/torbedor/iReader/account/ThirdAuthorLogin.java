/*
 * Starts third-party authorization through ThirdAuthManager and, when it reports success, passes
 * the platform name, a type code, the user id, the token and the expiry to
 * PlatformLoginTask.loginPlatform. Any other result code is dropped, and the task receives no call
 * for it.
 */
package com.torbedor.iReader.account;

import android.content.Context;

import com.torbedor.iReader.thirdAuthor.AuthCallback;
import com.torbedor.iReader.thirdAuthor.AuthInfo2;
import com.torbedor.iReader.thirdAuthor.ThirdAuthManager;
import com.torbedor.iReader.tools.LOG;

public class ThirdAuthorLogin
{
    /**
     * Forwards every auth result to onAuthResult.
     */
    private AuthCallback authListener = new AuthCallback()
    {
        @Override
        public void onAuthComplete(String mPlatformName, int resultCode, AuthInfo2 data, String msg)
        {
            onAuthResult(mPlatformName, resultCode, data, msg);
        }
    };
    
    private PlatformLoginTask callback;
    
    public ThirdAuthorLogin(PlatformLoginTask callback)
    {
        this.callback = callback;
    }
    
    public void login(Context context, String platform)
    {
        ThirdAuthManager.startAuth(context, platform, authListener);
    }
    
    private void onAuthResult(String mPlatformName, int resultCode, AuthInfo2 data, String msg)
    {
        // 微信为2，其它为0
        int authorType = mPlatformName.equals("weixin") ? 2 : 0;
        // 1 表示授权成功
        if (resultCode == 1)
        {
            String uid = data.userId;
            String aToken = data.accessToken;
            // expiresIn is passed on as text, as loginPlatform expects a String.
            String expires = String.valueOf(data.expiresIn);
            LOG.I("Author", "authorType:" + mPlatformName + " uid:" + uid + " expires:"
                    + expires);
            if (callback != null)
            {
                callback.loginPlatform(mPlatformName, authorType, uid, aToken, expires);
            }
        }
    }
}
