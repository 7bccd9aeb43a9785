/*
 * Looks up a word across two groups of dictionaries and gathers each non-empty definition into a
 * LookupResult. Dictionaries from addDictionary sit in an ordered list, while putDictionary keeps
 * one per path in a map. getWordLine searches the list and then the map, and retainWordLine
 * filters that result by dictionary name. Each search picks a dictionary with the inherited
 * setDictionary before calling findWordIndex and readDefinition, so the whole search holds one
 * lock.
 */
package app.dictionary2;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import dict.update.LookupResult;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public final class SearchEngine extends SearchEngineBase {
	/**
	 * Guards both collections and the current dictionary held in SearchEngineBase, which each
	 * lookup switches once per dictionary searched.
	 */
	private Object lock = new Object(); 

	private static String TAG = "KSearchEngine";
    private Map dictsByPath;
    private Vector dictList;

    public SearchEngine(Context context) {
    	super(context);
    	dictsByPath = new HashMap();
		dictList = new Vector();
    }

    /**
     * Replaces any entry for the path with a freshly opened ZipDictionary, so one path maps to one
     * dictionary.
     */
    public final Dictionary putDictionary(String path) {
		Dictionary dict;
		synchronized (this.lock) {
			if (this.dictsByPath.containsKey(path)) {
				this.dictsByPath.remove(path);
			}
			dict = new ZipDictionary(path);
			this.dictsByPath.put(path, dict);
		}
		return dict;
	}

	public final Dictionary addDictionary(String path, boolean b) {
		Dictionary dict;
		synchronized (this.lock) {
			dict = new ZipDictionary(path);
			this.dictList.add(dict);
		}
		return dict;
	}

	/**
	 * Returns null for a null or empty word or a null curResult; otherwise it adds to curResult
	 * and returns it. A list dictionary is searched only if it is enabled, its type equals
	 * getWordType of the word, and level is -1 or equal to its level.
	 */
	private LookupResult fillSimpleWordLine(String word, LookupResult curResult, int level) {
		if (TextUtils.isEmpty(word) || curResult == null) {
			return null;
		}
		
		// Determine the type of word.
		int wordType = getWordType(word);
		curResult.setWord(word);
		Log.d(TAG, "getSimpleWordLine start");
		
		synchronized (this.lock) {
			for (int i = 0; i < this.dictList.size(); i++) {
				Dictionary tempDict = (Dictionary)this.dictList.get(i);				
				if ((level != -1 && level != tempDict.getLevel())
						|| tempDict.getType() != wordType || !tempDict.isEnabled()) {
					continue;
				}
				this.setDictionary(tempDict);
				String keyWord = word;
				// Only type-0 words are aliased or lowercased; other words are looked up as given.
				if (wordType == 0) {
					if (tempDict.usesAlias()) {
						keyWord = this.resolveAlias(word);
					} else {
						keyWord = word.toLowerCase();
					}
				}
				int index = findWordIndex(keyWord);
				if (tempDict.checkIndex(index) < 0) {
					Log.d(TAG, "The dictionary is error!");
				} else {
					String line;
					if ((line = readDefinition(keyWord)) != null && line.length() > 0) {
						curResult.addResult(tempDict, line);
					}
				}
			}
			return curResult;
		}
	}

	public final LookupResult getSimpleWordLine(String word, int level) {
		final LookupResult wordLine = new LookupResult();
		return this.fillSimpleWordLine(word, wordLine, level);
	}

	/**
	 * List results come first, then map results in HashMap order. Unlike the list pass, the key
	 * here is aliased or lowercased whatever the word type.
	 */
	public final LookupResult getWordLine(String word, int level) {
		LookupResult lrs = new LookupResult();
		// Determine the type of word.
		int type = getWordType(word);
		synchronized (this.lock) {
			fillSimpleWordLine(word, lrs, level);
			Log.d(TAG, "getWordLine start");
			Iterator ite = dictsByPath.keySet().iterator();
			String keyWord = word;
			while (ite.hasNext()) {
				Dictionary dict = (Dictionary) dictsByPath.get(ite.next());
				if (((level != -1 && level != dict.getLevel())) || dict.getType() != type ||
						!dict.isEnabled()) {
					continue;
				}
				this.setDictionary(dict);
				if (dict.usesAlias()) {
					keyWord = this.resolveAlias(word);
				} else {
					keyWord = word.toLowerCase();
				}
				int index = findWordIndex(keyWord);
				if (dict.checkIndex(index) < 0) {
					System.out.println("The dictionary is error!");
				} else {
					String line;
					if ((line = readDefinition(keyWord)) != null && line.length() > 0) {
						lrs.addResult(dict, line);
					}
				}
			}
		}
		Log.d(TAG,"getWordLine end wordLine.size()=" + lrs.size());
		return lrs;
	}

	/**
	 * Drops each result whose dictionary name, after removing a UTF-8 byte order mark, matches no
	 * entry of dicts.
	 */
	public final LookupResult retainWordLine(String word, int level, String dicts[]) {
		synchronized (lock) {
			LookupResult lr = this.getWordLine(word, level);			
			for (int i = 0; i < lr.size(); ++i) {				
				Dictionary dict = lr.getDictionary(i);
				boolean bNeed = false;
				for (int j = 0; j < dicts.length; ++j) {
					String name = lr.getDictionary(i).getName();
					byte[] bName = name.getBytes();
					// Strip a UTF-8 byte order mark.
					if (bName.length > 3 && bName[0] == (byte)0xEF && bName[1] == (byte)0xBB && bName[2] == (byte)0xBF) {
						name = new String(bName, 3, bName.length-3);
					}
					if (name.equals(dicts[j])) {
						bNeed = true;
						break;
					}
				}
				if (!bNeed) {
					lr.removeResult(dict);
					// Re-tests the same position after the removal.
					--i;
				}
			}
			return lr;
		}
	}
}
