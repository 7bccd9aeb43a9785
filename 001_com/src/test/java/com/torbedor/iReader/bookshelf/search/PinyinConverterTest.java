/*
 * Runs PinyinConverter's singleton on a mixed name and flattens the tokens to
 * "type:source>target|" text. One string comparison then checks token kinds, boundaries and pinyin
 * together.
 */
package com.torbedor.iReader.bookshelf.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Shelf search matches a book name by its pinyin; letters and digits stay runs, other signs stay as they are. */
@RunWith(RobolectricTestRunner.class)
public class PinyinConverterTest {

    private static String show(ArrayList<PinyinConverter.Token> tokens) {
        StringBuilder s = new StringBuilder();
        for (PinyinConverter.Token t : tokens) {
            s.append(t.type).append(':').append(t.source).append('>').append(t.target).append('|');
        }
        return s.toString();
    }

    @Test
    public void nameBecomesPinyinAndRuns() {
        PinyinConverter converter = PinyinConverter.getInstance();
        // Each Chinese character is its own type-2 token, "ab12" stays one type-1 run, and ", " is
        // a type-3 token kept unchanged. Null input gives an empty list rather than an exception.
        assertEquals("2:三>san|2:国>guo|1:ab12>ab12|3:, >, |1:X>X|",
                show(converter.convert("三国ab12, X")));
        assertTrue(converter.convert(null).isEmpty());
    }
}
