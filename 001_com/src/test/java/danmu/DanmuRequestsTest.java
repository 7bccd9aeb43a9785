/*
 * Parses danmu lists, per-chapter counts and a posted danmu from JSON strings. An empty list or
 * map is a real answer, while null stands for a missing field, a non-zero code, a failed msg or
 * text that is not JSON.
 */
package danmu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torbedor.iReader.cartoon.danmu.model.Danmu;

import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Comic bullet comments and their per-chapter counts are read from the server's answers; bad answers give nothing. */
@RunWith(RobolectricTestRunner.class)
public class DanmuRequestsTest {

    @Test
    public void answersParseOrGiveNothing() {
        DanmuRequests requests = new DanmuRequests();
        // The second entry lacks content and the other fields, yet is still parsed, with only its
        // arc set.
        List<Danmu> list = requests.parseDanmuList("{\"body\":{\"data\":[{\"bookId\":\"9\",\"chapterId\":\"2\","
                + "\"bookPage\":\"4\",\"arc\":1,\"content\":\"wow\"},{\"bookId\":\"9\",\"arc\":3}]}}");
        assertEquals(2, list.size());
        assertEquals("wow", list.get(0).content);
        assertEquals("4", list.get(0).bookPage);
        assertEquals(3, list.get(1).arc);
        assertTrue(requests.parseDanmuList("{\"body\":{\"data\":[]}}").isEmpty());
        // An empty data array gives an empty list, but a body with no data at all gives null.
        assertNull(requests.parseDanmuList("{\"body\":{}}"));
        assertNull(requests.parseDanmuList("not json"));

        HashMap<Integer, HashMap<Integer, Integer>> counts = requests.parseChapterCounts(
                "{\"code\":0,\"body\":{\"chapter_counts\":{\"12\":{\"3\":5,\"4\":1}}}}");
        // The outer key 12 and the inner key 3 are parsed from JSON string keys into Integer map
        // keys.
        assertEquals(Integer.valueOf(5), counts.get(12).get(3));
        assertTrue(requests.parseChapterCounts("{\"code\":0,\"body\":{\"chapter_counts\":{}}}").isEmpty());
        // A non-zero code gives null even though the body is present.
        assertNull(requests.parseChapterCounts("{\"code\":1,\"body\":{}}"));

        Danmu posted = requests.parseDanmu("{\"msg\":\"Success\",\"body\":{\"bulletData\":{\"content\":\"hi\",\"arc\":2}}}");
        assertEquals("hi", posted.content);
        // A danmu is only returned when msg is "Success" and bulletData is present.
        assertNull(requests.parseDanmu("{\"msg\":\"too fast\"}"));
    }
}
