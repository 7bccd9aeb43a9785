/*
 * Holds one current Dictionary and answers lookups against it. findWordIndex places a word among
 * the dictionary's keys, readDefinition binary-searches its words and slices the entry text out of
 * content by offsets, and resolveAlias maps a word to the key its alias entry names. getWordType
 * classifies a word by its first character so callers can choose dictionaries of matching type.
 * setDictionary must be called before the instance lookups, since each of them reads the field it
 * sets.
 */
package app.dictionary2;

import android.content.Context;

import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchEngineBase {
	private Dictionary dictionary;
	
	public SearchEngineBase(Context context) {
	}
	
    // Returns the index of the key, or of the nearest preceding key.
    private static int findIndex(String[] keys, String key) {
    	int index = 0;
        int first = 0;
        int last = keys.length - 1;
        // With more than five keys, bisects without moving the bounds past index, and returns once
        // key equals keys[index] or lies between it and the next key. For keys a,c,e,g,i,k,m and
        // key f, the probes hit g, c, then e, which returns 2. A key below the first gives 0.
        if (keys.length > 5) {
        	while (index != (keys.length - 2)) {
        		index = (first + last) / 2;
            	int cmpCurrent = key.compareTo(keys[index]);
            	int cmpNext = key.compareTo(keys[index + 1]);
            	if (cmpCurrent == 0 || (cmpCurrent > 0 && cmpNext < 0)) {
            		return index;
            	}
            	if (cmpCurrent < 0) {
            		if (index == 0) return index;
                	last = index;
            	} else if (cmpCurrent > 0) {
            		first = index;
            	}
            }
        	return keys.length - 1;
        }
        // Smaller lists are scanned in order, stopping at the first greater key and stepping back
        // one. For keys b,d,f, key e gives 1, key a gives 0 and key z gives 2; an empty array
        // gives 0.
        for (index = 0; index < keys.length; ++index) {
        	int cmp = key.compareTo(keys[index]);
        	if (cmp == 0) {
        		return index;
        	}
        	if (cmp < 0) {
        		break;
        	}
        }
        if (index > 0) --index;
        return index;
    }

    /**
     * Returns -2 for null or empty. Returns 0 when the first character is an ASCII letter, a
     * digit, an apostrophe or any character at or below '.', which includes space and the
     * punctuation before it. Returns 1 in the listed CJK ideograph ranges and -1 otherwise.
     */
    public static int getWordType(String word) {
        if (word == null || word.length() == 0)
            return -2;
        else if ((word.charAt(0) <= 'z' && word.charAt(0) >= 'a')
                || (word.charAt(0) <= 'Z' && word.charAt(0) >= 'A')
        		|| (word.charAt(0) <= '9' && word.charAt(0) >= '0')
        		|| word.charAt(0) == '\''
        		|| word.charAt(0) <= '.'
        		|| word.charAt(0) <= '-')
            return 0;
        else if (word.charAt(0) <= '$') // Symbols area
            return 0;           
        else if (word.charAt(0) >= '\u3400' && word.charAt(0) <= '\u4DB5'
        		|| word.charAt(0) >= '\u4E00' && word.charAt(0) <= '\u9FA5'
        		|| word.charAt(0) >= '\u9FA6' && word.charAt(0) <= '\u9FBB'
        		|| word.charAt(0) >= '\u9F00' && word.charAt(0) <= '\uFA2D'
        		|| word.charAt(0) >= '\uFA30' && word.charAt(0) <= '\uFA6A'
        		|| word.charAt(0) >= '\uFA70' && word.charAt(0) <= '\uFAD9') // CJK ideographs
        	    return 1;
        return  -1;
    }

    protected final void setDictionary(Dictionary dictionary) {
        this.dictionary = dictionary;
    }

    /**
     * Searches the keys list loaded with the dictionary's index, not the words list that
     * readDefinition uses.
     */
    protected final int findWordIndex(String word) {
        return SearchEngineBase.findIndex(this.dictionary.keys, word);
    }

    /**
     * Returns null when the dictionary is not loaded, the key is not in words, or offsets or
     * content are absent; otherwise returns the text of the matching entry.
     */
    protected final String readDefinition(String key) {
    	int index;
        if (!this.dictionary.isLoaded()) {
            return null;
        }
        String[] keys = dictionary.words;
        int numKeys = keys.length;
        int probe;
        int mid = 0;
        int bottom = 0;
        int top = numKeys - 1;
        // Binary search for an exact match.
        do {
            mid = (bottom + top) / 2;
            int difference = key.compareTo(keys[mid]);
            if (difference < 0) {
            	if (mid == bottom) {
            		index = -1;
            		break;
            	}
            	top = mid;
                continue;
            }
            if (difference > 0) {
            	if (mid == top) {
            		index = -1;
            		break;
            	}
            	bottom = mid;
                // Since (bottom + top) / 2 rounds down, mid never reaches top once the two are
                // adjacent, so the top slot is compared here. For words a,b,c and key c, mid 1
                // moves bottom to 1 and the probe at 2 matches.
                probe = mid + 1;
                if (probe != top) continue;
                if (key.compareTo(keys[probe]) == 0) {
                    index = probe;
                    break;
                }
            	index = -1;
            	break;
            }
            index = mid;
            break;
        } while (true);
        if (index < 0) {
            return null;
        }
        String dictName = this.dictionary.getName();
        byte[] bName = dictName.getBytes();
        // Strip a UTF-8 byte order mark.
        if (bName.length > 3 && bName[0] == (byte)0xEF && bName[1] == (byte)0xBB && bName[2] == (byte)0xBF) {
			dictName = new String(bName, 3, bName.length-3);
		}
        // Any dictionary other than the one with this name and format 1 returns just the entry at
        // the found index.
        if (!dictName.equals("汉汉词典") || dictionary.getFormat() != 1) {
        if (this.dictionary.offsets != null && this.dictionary.content != null) {        	
            // Offsets are halved to index the char content, so offsets 40 and 52 give chars 20
            // through 25.
            int curIndex = this.dictionary.offsets[index] / 2;
            int nextIndex;
            // The last entry has no next offset, so it ends before the next '+' after its first
            // character, or at the end of content.
            if (this.dictionary.offsets.length <= (index + 1)) {
                int length = 1;
                nextIndex = curIndex + 1;
                while (curIndex + length < this.dictionary.content.length) {
                    if (this.dictionary.content[curIndex + length] == '+') {
                        break;
                    }
                    ++nextIndex;
                    ++length;
                }
            } else {
                nextIndex = this.dictionary.offsets[index + 1] / 2;
            }
            int contentLen = nextIndex - curIndex;
            char[] tmpContent = new char[contentLen];
            for (probe = 0; probe < contentLen; ++probe) {
                tmpContent[probe] = this.dictionary.content[curIndex + probe];
            }
            return new String(tmpContent);
        }
        return null;
        } else {
        	  // Collect every matching entry near the found index.
        	  String result = "";
        	  // Checks every word from two before to two after the found index, clamped to the
        	  // array. Index 10 checks 8 to 12, while index 1 checks 0 to 3 because indexMax is
        	  // fixed before the lower clamp.
        	  index -= 2;
        	  int indexMax = index + 5;
	          while (index < 0) ++index;
	          while (indexMax > this.dictionary.words.length) --indexMax;
	          do {
	        	  if (key.equals(this.dictionary.words[index])) {
	        	        if (this.dictionary.offsets != null && this.dictionary.content != null) {        	        	
	        	            int curIndex = this.dictionary.offsets[index] / 2;
	        	            int nextIndex;
	        	            if (this.dictionary.offsets.length <= (index + 1)) {
	        	                int length = 1;
	        	                nextIndex = curIndex + 1;
	        	                while (curIndex + length < this.dictionary.content.length) {
	        	                    if (this.dictionary.content[curIndex + length] == '+') {
	        	                        break;
	        	                    }
	        	                    ++nextIndex;
	        	                    ++length;
	        	                }
	        	            } else {
	        	                nextIndex = this.dictionary.offsets[index + 1] / 2;
	        	            }
	        	            int contentLen = nextIndex - curIndex;
	        	            char[] tmpContent = new char[contentLen];
	        	            for (probe = 0; probe < contentLen; ++probe) {
	        	                tmpContent[probe] = this.dictionary.content[curIndex + probe];
	        	            }
	        	            String tmp = new String(tmpContent);
	        	            
	        	            // The first matching entry is kept whole; later ones are joined by a
	        	            // newline and lose their lines starting with '+' or '^'.
	        	            if (result.length() > 0) {
	        	            	result += "\n";
	        	            	String strs[] = tmp.split("\n");
	        	            	tmp = "";
	        	            	for (String str : strs) {
	        	            		if (!str.startsWith("+") && !str.startsWith("^")) {
	        	            			if (tmp.length() > 0) tmp += "\n";
	        	            			tmp += str;
	        	            		}
	        	            	}
	        	            }
	        	            result += tmp;
	        	        }
	        	  }
	        	  index++;
	          } while (index!=indexMax);
	    	  if (result.length() > 0) {
	    		  return result;
	    	  }
	    	  return null;
        }  
    }

    /**
     * Lowercases key and, when the alias table holds it, reads its entry and treats each line
     * starting with '&' as a comma list, with later lines overriding earlier ones. A single name
     * becomes the result. If the last name has no uppercase letter, that name wins; otherwise key
     * is returned unchanged if it is listed verbatim, else the first name is used. For
     * '&US,us,USA', key 'us' stays 'us' and key 'Us' becomes 'US'.
     */
    public final String resolveAlias(String key) {
        String result = key.toLowerCase();
        int i = findIndex(dictionary.aliasKeys, result);
        if (dictionary.checkAliasIndex(i) >= 0) {
            String alist = readDefinition(result);
            if (alist != null) {
            	StringTokenizer st = new StringTokenizer(alist, "\n");
                while (st.hasMoreTokens()) {
                	String s;
                    if ((s=st.nextToken()).charAt(0) != '&') {
                        continue;
                    }
                    String conKeys[] = s.substring(1).split(",");
                    if (1 == conKeys.length) {
                    	result = conKeys[0];
                    	continue;
                    }
                    Pattern p = Pattern.compile("[A-Z]+");
                    Matcher matchLast = p.matcher(conKeys[conKeys.length - 1]);
        			if (!matchLast.find(0)) {
        				result = conKeys[conKeys.length - 1];
        				continue;
        			}
        			for (String str : conKeys) {
        				if (str.equals(key)) {
        					return key;
        				}
        			}
        			result = conKeys[0];
                }
            }
        }
        return result;
    }
}
