/*
 * A SAX handler that adds each BookId element's id to SelectBookActivity.selectedIds while the raw
 * list is parsed.
 */
package com.vellelor.iReader.ui.activity.SelectBook;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 读内置书列表 (R.raw.internal_books): 每个 BookId 元素的第一个属性是书 id, 记入选书页的 selectedIds
 */
class InternalBooksHandler extends DefaultHandler {
    private final SelectBookActivity activity;

    InternalBooksHandler(SelectBookActivity activity) {
        this.activity = activity;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
        super.startElement(uri, localName, qName, attrs);
        // Without namespace processing the parser may give an empty localName, so the qualified
        // name is used instead.
        String name = localName == null || localName.length() == 0 ? qName : localName;
        if ("BookId".equals(name) && attrs.getLength() > 0) {
            // Only the attribute at index 0 is read, whatever its name; a non-numeric value throws
            // NumberFormatException out of the parse.
            activity.selectedIds.add(Integer.parseInt(attrs.getValue(0)));
        }
    }
}
