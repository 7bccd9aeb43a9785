/*
 * Reads two integers from a chapter list XML: the text of the totalRecord element and the text of
 * the vs element. openTFlag records which of the two elements is open, and characters parses text
 * only when the flag equals exactly one element's value. The package-private fields are read by
 * the caller after parsing and stay 0 when an element is absent.
 */
package com.torbedor.iReader.read.chap;

import android.text.TextUtils;

import com.android.internal.util.Predicate;

import org.xml.sax.Attributes;
import org.xml.sax.ext.DefaultHandler2;

public class TotalRecordHandler extends DefaultHandler2 {
    int totalRecord;
    int vs;
    // Bit flags of the element currently open
    private int openTFlag;

    public TotalRecordHandler() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public void characters(char[] ch, int start, int length) throws org.xml.sax.SAXException {
        super.characters(ch, start, length);
        // Uses equality, not a bit test. 0x120 already contains the 0x100 bit, so text is parsed
        // only while one of the two elements is open on its own. Empty totalRecord text gives 0,
        // and non-numeric text throws NumberFormatException out of the parse.
        if (openTFlag == 0x120) {
            String sTotal = new String(ch, start, length);
            totalRecord = TextUtils.isEmpty(sTotal) ? 0 : Integer.parseInt(sTotal);
        } else if (openTFlag == 0x100) {
            String sVs = new String(ch, start, length);
            // There is no empty check here, so empty vs text throws NumberFormatException.
            vs = Integer.parseInt(sVs);
        }
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes) throws org.xml.sax.SAXException {
        super.startElement(uri, localName, qName, attributes);
        // Matches on localName, which is filled only by a namespace-aware parser like the one
        // getLocalChapterCount sets up.
        if (localName.compareTo("totalRecord") == 0) {
            openTFlag |= 0x120;
        } else if (localName.compareTo("vs") == 0) {
            openTFlag |= 0x100;
        }
    }

    public void endElement(String uri, String localName, String qName) throws org.xml.sax.SAXException {
        super.endElement(uri, localName, qName);
        if (localName.compareTo("totalRecord") == 0) {
            openTFlag &= ~0x120;
        } else if (localName.compareTo("vs") == 0) {
            openTFlag &= ~0x100;
        }
    }
}
