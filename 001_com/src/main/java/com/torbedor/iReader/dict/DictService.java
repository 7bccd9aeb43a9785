/*
 * Contract the wrapper delegates to: the data path is set first, then URLs are asked for
 * synchronously and translations through a listener.
 */
package com.torbedor.iReader.dict;

/**
 * Looks words up: where its data lies, web pages for a word, translation and speech.
 */
public interface DictService {
    void setDataPath(String dataPath, boolean descending);

    String getIcibaUrl(String word);

    String getBaikeUrl(String word);

    void translate(String word, TranslateWordListener listener);

    void speak(String word);
}
