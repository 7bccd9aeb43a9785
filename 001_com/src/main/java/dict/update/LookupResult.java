/*
 * Collects one word's results in two parallel lists, one dictionary and one content per index,
 * which add and remove keep aligned. setup stores the data directory and source id in static
 * fields that all instances share.
 */
package dict.update;

import android.content.Context;

import java.util.ArrayList;

import app.dictionary2.Dictionary;

/**
 * What a word's lookup found: the word and, for each dictionary that knows it, the definition.
 */
public class LookupResult {
    private static String sDataDir;
    private static long sSourceId;

    public String wordName;
    private final ArrayList<Dictionary> mDictionaries = new ArrayList<Dictionary>();
    private final ArrayList<String> mContents = new ArrayList<String>();

    /** Where the dictionaries' data lies and which source they came from. */
    public static void setup(Context context, String dataDir, long sourceId) {
        sDataDir = dataDir;
        sSourceId = sourceId;
    }

    public void setWord(String word) {
        wordName = word;
    }

    /**
     * The same dictionary may be added twice, and each entry gets its own index.
     */
    public void addResult(Dictionary dictionary, String content) {
        mDictionaries.add(dictionary);
        mContents.add(content);
    }

    public void removeResult(Dictionary dictionary) {
        // Only the first entry that equals the dictionary is removed, and later indexes then shift
        // down by one.
        int index = mDictionaries.indexOf(dictionary);
        if (index >= 0) {
            mDictionaries.remove(index);
            mContents.remove(index);
        }
    }

    public int size() {
        return mDictionaries.size();
    }

    /**
     * getCount and getEntry are aliases of size and getDictionary.
     */
    public int getCount() {
        return size();
    }

    public Dictionary getDictionary(int index) {
        return mDictionaries.get(index);
    }

    public Dictionary getEntry(int index) {
        return getDictionary(index);
    }

    public String getContent(int index) {
        return mContents.get(index);
    }
}
