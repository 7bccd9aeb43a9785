/*
 * Feature maker that reads forward and asks for 100 characters, then keeps only the letters and
 * digits of whatever text it is handed. getFeatureStr does not cut the text to 100 itself.
 */
package com.torbedor.iReader.Plug.Service;

/**
 * Reads 100 characters forward from a catalogue entry and keeps their letters, digits and
 * ideographs, without spaces or punctuation, as the entry's feature.
 */
public class DocFeature implements IPlugDFService {
    private static final int DOC_STR_LEN = 100;

    @Override
    public int getDocStrLen() {
        return DOC_STR_LEN;
    }

    @Override
    public boolean getDocDirction() {
        return true;
    }

    @Override
    public String getFeatureStr(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder feature = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Character.isLetterOrDigit also passes ideographs, so "A b, 中文!" becomes "Ab中文".
            if (Character.isLetterOrDigit(c)) {
                feature.append(c);
            }
        }
        return feature.toString();
    }
}
