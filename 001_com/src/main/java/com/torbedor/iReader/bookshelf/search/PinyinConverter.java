/*
 * Splits a string into a list of tokens in one pass over its code points. Each Han character is
 * flushed out as a token of its own and run through the shared ICU transliterator. Other
 * characters gather into runs, and a run breaks whenever the kind changes between ASCII
 * letter-or-digit and anything else. One lazily created instance serves all callers, and both
 * getInstance and convert are synchronized, so the single Transliterator is used by one thread at
 * a time.
 */
package com.torbedor.iReader.bookshelf.search;

import android.icu.text.Transliterator;

import java.util.ArrayList;

/**
 * Turns a text into tokens for pinyin search and sorting: each Chinese character becomes a token
 * of type {@link Token#PINYIN} whose target is its pinyin (without tones); runs of Latin letters
 * and digits, and any other characters, keep their source text.
 */
class PinyinConverter {
    private static PinyinConverter instance;
    /**
     * Han-Latin gives pinyin with tone marks and Latin-ASCII then strips the marks, which is why
     * targets carry no tones.
     */
    private final Transliterator transliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII");

    static synchronized PinyinConverter getInstance() {
        if (instance == null) {
            instance = new PinyinConverter();
        }
        return instance;
    }

    static class Token {
        static final int LATIN = 1;
        static final int PINYIN = 2;
        static final int UNKNOWN = 3;

        int type;
        /** The text as it stands. */
        String source;
        /** The pinyin of a Chinese character; the source for other tokens. */
        String target;

        Token(int type, String source, String target) {
            this.type = type;
            this.source = source;
            this.target = target;
        }
    }

    synchronized ArrayList<Token> convert(String input) {
        ArrayList<Token> tokens = new ArrayList<Token>();
        if (input == null) {
            return tokens;
        }
        StringBuilder run = new StringBuilder();
        // 0 is no token type, so the first non-Han character always opens a new run, and flushing
        // the still empty run adds nothing.
        int runType = 0;
        for (int i = 0; i < input.length(); ) {
            // Stepping by code point keeps a character outside the BMP, stored as two chars,
            // whole.
            int cp = input.codePointAt(i);
            String ch = new String(Character.toChars(cp));
            i += Character.charCount(cp);
            if (Character.UnicodeScript.of(cp) == Character.UnicodeScript.HAN) {
                flush(tokens, run, runType);
                String pinyin = transliterator.transliterate(ch).trim();
                // The result is trimmed first; a Han character that the transliterator leaves
                // unchanged or returns as nothing becomes an UNKNOWN token holding itself.
                tokens.add(pinyin.isEmpty() || pinyin.equals(ch)
                        ? new Token(Token.UNKNOWN, ch, ch) : new Token(Token.PINYIN, ch, pinyin));
                continue;
            }
            // Only ASCII letters and digits count as LATIN, so an accented letter or a space falls
            // into an UNKNOWN run: "ab1 中" gives LATIN "ab1", UNKNOWN " ", then PINYIN "中" with
            // target "zhong".
            int type = cp < 0x80 && Character.isLetterOrDigit(cp) ? Token.LATIN : Token.UNKNOWN;
            if (type != runType) {
                flush(tokens, run, runType);
                runType = type;
            }
            run.append(ch);
        }
        flush(tokens, run, runType);
        return tokens;
    }

    private static void flush(ArrayList<Token> tokens, StringBuilder run, int type) {
        if (run.length() > 0) {
            tokens.add(new Token(type, run.toString(), run.toString()));
            run.setLength(0);
        }
    }
}
