/*
 * Begins an in-book search; what data holds depends on type.
 */
package com.torbedor.iReader.ui.extension.pop.item;

/** Starts a search in the book: type 1 by key words, 2 and 3 from a result's item. */
public interface SearchStartListener {
    void onStartSearch(int type, Object data);
}
