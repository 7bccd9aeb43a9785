/*
 * Checks ActionObservable's in-process broadcasts. Receivers register with one IntentFilter each.
 * An ordered send reaches matching receivers from the highest priority down and stops at a
 * receiver that aborts, and its return value tells whether it was aborted. The heard list records
 * receiver names in the order they ran, and each test builds its own bus.
 */
package com.torbedor.iReader.idea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Wi-Fi transfer tells its screens of progress and failure through in-process broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class ActionObservableTest {

    /**
     * JUnit makes a new instance for each test method, so every test starts with an empty list.
     */
    private final List<String> heard = new ArrayList<>();

    /**
     * Makes a receiver that records its name and, when abort is set, aborts the broadcast it is
     * handling.
     */
    private ActionObservable.ActionReceiver receiver(final String name, final boolean abort) {
        return new ActionObservable.ActionReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(name);
                if (abort) {
                    abortBroadcastImp();
                }
            }
        };
    }

    private static IntentFilter filter(String action, int priority) {
        IntentFilter f = new IntentFilter(action);
        f.setPriority(priority);
        return f;
    }

    @Test
    public void receiversHearTheirActionsInOrder() {
        ActionObservable bus = new ActionObservable();
        ActionObservable.ActionReceiver low = receiver("low", false);
        ActionObservable.ActionReceiver high = receiver("high", true);
        bus.registerBroadcastReceiver(low, filter(ActionManager.ACTION_WIFI_SENDING_LAST_FAIL, 1));
        bus.registerBroadcastReceiver(high, filter(ActionManager.ACTION_WIFI_SENDING_LAST_FAIL, 9));
        bus.registerBroadcastReceiver(receiver("other", false), filter(ActionManager.ACTION_WIFI_SENDING, 5));

        // ordered: the higher priority first, and its abort stops the rest
        assertTrue(bus.sendOrderedBroadcast(new Intent(ActionManager.ACTION_WIFI_SENDING_LAST_FAIL)));
        assertEquals("[high]", heard.toString());

        bus.unregisterBroadcastReceiver(high);
        heard.clear();
        // With high unregistered, nothing aborts, so the ordered send returns false after low
        // hears it.
        assertFalse(bus.sendOrderedBroadcast(new Intent(ActionManager.ACTION_WIFI_SENDING_LAST_FAIL)));
        // A plain send on the other action reaches only "other", which is appended after "low".
        bus.sendBroadcast(new Intent(ActionManager.ACTION_WIFI_SENDING));
        assertEquals("[low, other]", heard.toString());

        // low already has a filter, so a second registration must throw IllegalStateException.
        try {
            bus.registerBroadcastReceiver(low, filter("x", 0));
            fail("registered twice");
        } catch (IllegalStateException expected) {
            // one filter a receiver
        }
    }

    @Test
    public void equalPrioritiesAllHearAndAnAbortEndsWithItsBroadcast() {
        ActionObservable bus = new ActionObservable();
        String action = ActionManager.ACTION_WIFI_SENDING;
        ActionObservable.ActionReceiver first = new ActionObservable.ActionReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getBooleanExtra("stop", false)) {
                    abortBroadcastImp();
                }
            }
        };
        ActionObservable.ActionReceiver a = receiver("a", false);
        ActionObservable.ActionReceiver b = receiver("b", false);
        bus.registerBroadcastReceiver(first, filter(action, 9));
        bus.registerBroadcastReceiver(a, filter(action, 5));
        bus.registerBroadcastReceiver(b, filter(action, 5));

        // first, at priority 9, aborts when the "stop" extra is true, so neither priority-5
        // receiver hears and the send returns true.
        assertTrue(bus.sendOrderedBroadcast(new Intent(action).putExtra("stop", true)));
        assertTrue(heard.isEmpty());
        // Without the extra, both receivers hear and the send returns false; equal priorities
        // carry no set order, so the names are sorted before the comparison.
        assertFalse(bus.sendOrderedBroadcast(new Intent(action)));
        Collections.sort(heard);
        assertEquals("[a, b]", heard.toString());
    }
}
