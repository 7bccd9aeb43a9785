/*
 * Sends ConnectivityChangeReceiver connectivity intents and checks both the broadcasts it sends
 * and the type DeviceInfor records. The last-known type is set to -1 first so that the first Wi-Fi
 * event counts as a change.
 */
package com.torbedor.net;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.torbedor.iReader.app.DeviceInfor;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** A change of network type is told to the reader once, with the old and new types. */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityChangeReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a connected NetworkInfo of the given type with apn as its extra info and hands it
     * straight to a new receiver.
     */
    private void receive(int type, String apn) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(info).setExtraInfo(apn);
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info);
        new ConnectivityChangeReceiver().onReceive(app, intent);
    }

    private List<String> changes() {
        List<String> out = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("com.torbedor.iReader.net.change".equals(i.getAction())) {
                // Each change is written as lastType>newType; 99 appears only when an extra is
                // missing.
                out.add(i.getIntExtra("lastType", 99) + ">" + i.getIntExtra("newType", 99));
            }
        }
        return out;
    }

    @Test
    public void onlyAChangedTypeIsBroadcast() {
        DeviceInfor.setNetType(-1);
        // Wi-Fi is recorded as type 3, so this one is broadcast as -1>3.
        receive(ConnectivityManager.TYPE_WIFI, null);
        assertEquals(3, DeviceInfor.getLastNetType(app));
        // Wi-Fi again is no change and sends nothing; mobile on CMWAP is recorded as 0 and
        // broadcast as 3>0.
        receive(ConnectivityManager.TYPE_WIFI, null);
        receive(ConnectivityManager.TYPE_MOBILE, "CMWAP");
        // An intent with any other action is ignored.
        new ConnectivityChangeReceiver().onReceive(app, new Intent("other.action"));
        assertEquals(java.util.Arrays.asList("-1>3", "3>0"), changes());
        assertEquals(0, DeviceInfor.getLastNetType(app));
    }
}
