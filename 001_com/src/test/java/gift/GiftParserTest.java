/*
 * Parses a gift answer with GiftParser and checks that isGiftAvailable needs both a file at the
 * gift's imagePath and no close flag stored in SPHelper for that user.
 */
package gift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torbedor.iReader.DB.SPHelper;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The shelf's gift is offered only once its picture is cached and only to a user who has not closed it. */
@RunWith(RobolectricTestRunner.class)
public class GiftParserTest {

    @Test
    public void giftIsReadyWithItsPictureUnlessClosed() throws Exception {
        GiftInfo gift = GiftParser.parseGift(new JSONObject(
                "{\"code\":\"0\",\"goUrl\":\"http://localhost:8080/gift?id=7\",\"isPop\":true,\"imgUrl\":\"http://localhost:8080/g.png\"}"));
        assertTrue(gift.isPop);
        assertFalse(gift.needLogin);
        // goUrl already has a query, so the parameter is joined with '&'.
        assertEquals("http://localhost:8080/gift?id=7&pk=get_gift", gift.buildGetGiftUrl());
        assertFalse(GiftParser.isGiftAvailable(gift, "u1")); // picture not cached yet
        assertFalse(GiftParser.isGiftAvailable(null, "u1"));

        File picture = new File(gift.imagePath);
        picture.getParentFile().mkdirs();
        // An empty file is enough, and the || lets the test pass when a file was left from before.
        assertTrue(picture.createNewFile() || picture.exists());
        assertTrue(GiftParser.isGiftAvailable(gift, "u1"));

        // The flag is keyed by user id, so closing for u1 leaves u2 offered.
        SPHelper.getInstance().setBoolean(GiftInfo.CLOSE_KEY_PREFIX + "u1", true);
        assertFalse(GiftParser.isGiftAvailable(gift, "u1"));
        assertTrue(GiftParser.isGiftAvailable(gift, "u2"));
        // The path comes from imgUrl alone, so a later answer with the same url finds the same
        // cached picture.
        assertEquals(gift.imagePath, GiftParser.parseGift(new JSONObject("{\"imgUrl\":\"http://localhost:8080/g.png\"}")).imagePath);
        picture.delete();
    }
}
