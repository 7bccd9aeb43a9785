/*
 * Search contract that Searcher implements; searchMore continues from a hit's position string,
 * while searchFromCurrentPosition also sets new words.
 */
package com.torbedor.iReader.read.Search;

/**
 * Searches the open book for words, from the reading position or from a hit, forward or
 * backward; the search flag is 1 for forward, 2 for backward and 0 before any search.
 */
public interface ISearcher {
    SearchResultData getSearchResultData();

    boolean isSearching();

    int getSearchFlag();

    void reset();

    void searchFromCurrentPosition(String keywords, boolean forward);

    void searchMore(String position, boolean forward);
}
