package app.dictionary2;

import java.io.File;

/**
 * A dictionary laid out as named parts under a base path: an info part (its word type), a key
 * index (keys and their offsets), optional alias keys, and the full and simple word lists with
 * their offsets and contents. Subclasses read the parts; the index of words and contents is
 * loaded on the first lookup.
 */
public abstract class Dictionary {
    private final String mBasePath;
    private boolean mLoaded;
    private boolean mAliasLoaded;
    private boolean mIndexLoaded;
    private int mType;

    protected String[] keys;
    protected int[] keyOffsets;
    protected String[] aliasKeys;
    protected int[] aliasOffsets;
    protected String[] words;
    protected Integer[] offsets;
    protected char[] content;

    protected Dictionary(String basePath) {
        mBasePath = basePath;
    }

    public final String getBasePath() {
        return mBasePath;
    }

    /** The name of the dictionary: the last part of its base path. */
    public String getName() {
        return new File(mBasePath).getName();
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    protected final void setLoaded(boolean loaded) {
        mLoaded = loaded;
    }

    protected final void setAliasLoaded(boolean loaded) {
        mAliasLoaded = loaded;
    }

    protected final void setIndexLoaded(boolean loaded) {
        mIndexLoaded = loaded;
    }

    /** The type of word that the dictionary holds (see SearchEngineBase.getWordType). */
    public int getType() {
        return mType;
    }

    protected final void setType(int type) {
        mType = type;
    }

    /** Every dictionary is of level 0. */
    public int getLevel() {
        return 0;
    }

    /** Format 1 holds several entries for one word; this layout holds one. */
    public int getFormat() {
        return 0;
    }

    public boolean isEnabled() {
        return mLoaded;
    }

    public boolean usesAlias() {
        return mAliasLoaded && aliasKeys != null;
    }

    /**
     * Checks a key index that findWordIndex gave, loading the word index on first use: the index
     * itself when it can be looked up, else a negative number.
     */
    public int checkIndex(int index) {
        if (!mLoaded || keys == null || index < 0 || index >= keys.length) {
            return -1;
        }
        if (!mIndexLoaded) {
            int result = loadFullIndex(index);
            if (result < 0) {
                return result;
            }
        }
        return index;
    }

    public int checkAliasIndex(int index) {
        return usesAlias() && index >= 0 && index < aliasKeys.length ? index : -1;
    }

    public abstract int loadFullIndex(int numberToLoad);

    protected abstract int loadSimpleIndex(int numberToLoad);

    protected String getInfoPath() {
        return mBasePath + "info";
    }

    protected String getWordsPath() {
        return mBasePath + "keys";
    }

    protected String getOffsetsPath() {
        return mBasePath + "keys.idx";
    }

    protected String getAliasWordsPath() {
        return mBasePath + "alias";
    }

    protected String getAliasOffsetsPath() {
        return mBasePath + "alias.idx";
    }

    protected String getFullWordsPath() {
        return mBasePath + "full.words";
    }

    protected String getFullOffsetsPath() {
        return mBasePath + "full.idx";
    }

    protected String getFullContentPath() {
        return mBasePath + "full.dat";
    }

    protected String getSimpleWordsPath() {
        return mBasePath + "simple.words";
    }

    protected String getSimpleOffsetsPath() {
        return mBasePath + "simple.idx";
    }

    protected String getSimpleContentPath() {
        return mBasePath + "simple.dat";
    }
}
