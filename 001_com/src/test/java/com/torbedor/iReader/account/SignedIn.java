package com.torbedor.iReader.account;

import com.torbedor.iReader.tools.BASE64;

import java.lang.reflect.Field;
import java.security.KeyPairGenerator;

import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: a signed-in session, as the login server's answer sets it. The answer's session
 * token is sealed with the server's private key, which is not here, so the two session fields that
 * Account reads out of it are set directly; the rest goes the way a login answer goes.
 */
public final class SignedIn {

    private SignedIn() {
    }

    public static void as(String userName) throws Exception {
        Account account = Account.getInstance();
        account.refreshLoginState(RuntimeEnvironment.getApplication(), null);   // as the start does: the device id
        account.updateUserInfo("", userName, "1", userName, "", "");
        KeyPairGenerator keys = KeyPairGenerator.getInstance("RSA");
        keys.initialize(1024);
        set(account, "sessionId", "sid-" + userName);
        set(account, "rsaPublicKey", BASE64.encode(keys.generateKeyPair().getPrivate().getEncoded()));
    }

    private static void set(Account account, String name, String value) throws Exception {
        Field field = Account.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(account, value);
    }
}
