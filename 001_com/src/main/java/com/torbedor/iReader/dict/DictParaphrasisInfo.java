/*
 * Plain data tree for one lookup result. The top object holds either English data (pronunciation
 * entries, each with part-of-speech groups, plus one inflection record) or Chinese character data,
 * as a single entry or an array. The nested classes are inner rather than static, so each instance
 * needs an enclosing DictParaphrasisInfo and is created as info.new DictYbsInfo().
 */
package com.torbedor.iReader.dict;

/**
 * A word's definition from the dictionary: for an English word its pronunciations with the
 * meanings per part of speech (mYbsInfos) and its inflections (mBxInfo); for a Chinese character
 * its readings and meanings (mCCInfo, or mCCInfos for several).
 */
public class DictParaphrasisInfo {
    public DictYbsInfo[] mYbsInfos;
    public DictBxInfo mBxInfo;
    public CCMeanInfo mCCInfo;
    public CCMeanInfo[] mCCInfos;

    /** One pronunciation: American, British and plain phonetics, and the meanings per part. */
    public class DictYbsInfo {
        public String mKkFy;
        public String mDjFy;
        public String mCoFy;
        /**
         * One group for each part of speech of this pronunciation.
         */
        public DictCxsInfo[] mCxsInfo;
    }

    /** A part of speech and its meanings. */
    public class DictCxsInfo {
        public String mCx;
        /**
         * Several meanings for the one part of speech held in mCx.
         */
        public String[] mJxs;
    }

    /** The inflections of a word, each list joined with "; ". */
    public class DictBxInfo {
        public String mPast;
        public String mIng;
        public String mDone;
        public String mThird;
        public String mPl;
        public String mEr;
        public String mEst;
    }

    /** A Chinese character: its radical, parts, strokes, codes, structure and readings. */
    public class CCMeanInfo {
        public int mType;
        public String mRadical;
        public String mCompose;
        public String mStrokes;
        public String mWord;
        public String mWubi;
        public String mStructure;
        /**
         * One entry per reading, so a character with several readings has several.
         */
        public CCSpell[] mSpells;
    }

    /** One reading of a character with its meanings, phrases, antonyms and synonyms. */
    public class CCSpell {
        public String mSpell;
        public String mPhrase;
        /**
         * Meanings and words are arrays, while the other fields of a reading are single strings.
         */
        public String[] mMeans;
        public String mAntonym;
        public String mSynonym;
        public String[] mWords;
        public String mSentences;
        public String mUsage;
    }
}
