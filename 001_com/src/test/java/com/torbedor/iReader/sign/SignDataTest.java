/*
 * Checks SignData's list of tips for the sign row after SignManager parses five tips and one more
 * is added.
 */
package com.torbedor.iReader.sign;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A tip added to the server's five sign tips takes the last place, as the sign row shows it. */
@RunWith(RobolectricTestRunner.class)
public class SignDataTest {

    @Test
    public void tipAddedToFiveParsedTipsTakesTheLastPlace() {
        SignData data = new SignData();
        SignManager.parseTips(data, "[{\"id\":\"1\",\"name\":\"a\"},{\"id\":\"2\",\"name\":\"b\"},{\"id\":\"3\",\"name\":\"c\"},"
                + "{\"id\":\"4\",\"name\":\"d\"},{\"id\":\"5\",\"name\":\"e\"}]", null);
        data.addTip(new SignData.SignTip("9", "Price dropped", "u"), 0);
        // With tips a to e parsed, the added tip sits at index 4 and the list still holds five
        // entries after the addition.
        assertEquals("Price dropped", data.getTipShowList().get(4));
        assertEquals(5, data.getTipShowList().size());
    }
}
