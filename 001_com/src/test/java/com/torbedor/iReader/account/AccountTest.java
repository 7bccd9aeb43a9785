/*
 * Launches the app from a cleared state, lets the start register an account with StandInServer,
 * and checks the request sent, the Account singleton and the stored user name. Account and
 * AccountRegister keep static state across tests in one JVM. The test therefore zeroes the
 * register's last-time field by reflection and blanks the stored user name before it launches.
 */
package com.torbedor.iReader.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.StandInServer;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.vellelor.iReader.ui.activity.Launcher;

import java.lang.reflect.Field;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** On a device with no account, the start registers one with the server and keeps it for the next start. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Rule
    public StandInServer server = new StandInServer();

    @Test
    public void theStartRegistersTheDevice() throws Exception {
        Field last = AccountRegister.class.getDeclaredField("lastRegisterTime");   // the two-minute gap is static:
        last.setAccessible(true);                                                  // an earlier test's register
        last.setLong(null, 0);                                                     // must not hold this one back
        SPHelper.getInstance().setString("UserName", "");   // no account kept on this device (an earlier test's may be)
        // Queued before launch, since the register request is made during the start.
        server.answer("/api/account_regist",
                "{\"code\":0,\"msg\":\"\",\"body\":{\"name\":\"device86\",\"reg_type\":\"0\",\"nick\":\"D\",\"zyeid\":\"z86\"}}");
        Launcher.grantManifestPermissions();
        // Waits up to 20000 for ActivityBookShelf, passing along the agreement text shown on the
        // way.
        Launcher.run(Launcher.launch(), 20000, ActivityBookShelf.class, "我已阅读并同意");

        StandInServer.Request sent = server.awaitRequest("/api/account_regist", 5000);
        assertNotNull(sent);
        assertEquals("1", sent.param("is_create_zyeid"));
        // The name is set after the answer comes back on another thread, so this polls up to 100
        // times at 50 ms, about 5 s.
        for (int i = 0; i < 100 && !"device86".equals(Account.getInstance().getUserName()); i++) Thread.sleep(50);
        assertEquals("device86", Account.getInstance().getUserName());
        assertTrue(Account.getInstance().isLoggedIn());
        assertEquals("z86", Account.getInstance().getZyeid());
        // The stored name must match the live one for the next start to pick it up.
        assertEquals("device86", SPHelper.getInstance().getString("UserName", ""));   // what the next start restores
    }
}
