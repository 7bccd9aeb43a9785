/*
 * Checks that a ChapterAdvManager for book "42", told of a change to chapter 1, sends a chapter-ad
 * request whose query carries that book and chapter.
 */
package com.torbedor.iReader.dorsalor;

import static org.junit.Assert.assertTrue;

import com.torbedor.iReader.app.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Chapter ads: turning to a chapter whose ads are not loaded asks the server for that chapter's ads. */
@RunWith(RobolectricTestRunner.class)
public class ChapterAdvManagerTest {

    @Rule
    public StandInServer server = new StandInServer();

    @Test
    public void firstChapterAsksForItsOwnAds() throws Exception {
        new ChapterAdvManager("42").onChapterChanged(1);
        String asked = "";
        // Polls the StandInServer's recorded requests up to 250 times with 20 ms sleeps, about
        // five seconds, because the request is made off the test thread.
        for (int i = 0; i < 250 && asked.isEmpty(); i++) {
            Thread.sleep(20);
            for (StandInServer.Request request : server.requests()) {
                if (request.path.startsWith("/api/chap_advertise")) {
                    asked = request.path + "?" + request.query;
                }
            }
        }
        assertTrue(asked, asked.contains("&book_id=42&chapter=1&"));
    }
}
