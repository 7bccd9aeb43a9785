/*
 * Parses free-mode answers with FreeInfo.fromJson and checks the mode flags, URLs and VIP fields
 * read from them. It also checks that the interval under "configure" decides when the state has
 * expired.
 */
package com.torbedor.iReader.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The server's free-mode state decides the mode, the ad-free time left and when to ask again. */
@RunWith(RobolectricTestRunner.class)
public class FreeInfoTest {

    @Test
    public void stateComesFromTheServerAnswer() throws Exception {
        FreeInfo free = FreeInfo.fromJson(new JSONObject("{\"status\":1,\"remainingTime\":0,\"isShowDialog\":1,"
                + "\"interval\":5,\"moreUrl\":\"m\",\"configure\":{\"interval\":600},"
                + "\"vipInfo\":{\"vipType\":2,\"expireDate\":\"2027-01-01\",\"url\":\"u\"}}"));
        assertTrue(free.isFreeMode());
        assertFalse(free.isFreeAbleMode());
        assertTrue(free.isShowDialog());
        assertTrue(free.isFreeAdShown());
        assertEquals("m", free.getUrl());
        assertEquals(2, free.vipType);
        assertEquals("2027-01-01", free.vipExpireDate);
        assertEquals("u", free.moreUrlValue);
        // Seconds since the epoch, cast to int to match isExpired's parameter.
        long now = System.currentTimeMillis() / 1000;
        // With a configure interval of 600 s, a time 500 s ago has not expired and one 700 s ago
        // has; the top-level 5 would have expired both.
        assertFalse(free.isExpired((int) now - 500));
        assertTrue(free.isExpired((int) now - 700));

        // paid mode, or time left, shows no free-mode ad; nothing given is the free-able mode
        assertFalse(FreeInfo.fromJson(new JSONObject("{\"status\":2,\"remainingTime\":0}")).isFreeAdShown());
        assertFalse(FreeInfo.fromJson(new JSONObject("{\"status\":0,\"remainingTime\":30}")).isFreeAdShown());
        // A null object gives the free-able mode rather than an exception.
        assertTrue(FreeInfo.fromJson(null).isFreeAbleMode());
        // fromFreeAdJson reads the url inside "freeAdInfo" into moreUrlValue.
        assertEquals("u", FreeInfo.fromFreeAdJson(new JSONObject("{\"freeAdInfo\":{\"url\":\"u\"}}")).moreUrlValue);
    }
}
