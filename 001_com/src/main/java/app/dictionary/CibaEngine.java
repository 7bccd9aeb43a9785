/*
 * Looks up words and pronunciations in local dictionary and voice files and delivers each answer
 * to a ResultListener as a JSON string. initialize has to run first: it records the source id,
 * checks it against allowedIds, verifies the data index XML or restores it from the app assets,
 * and registers the listed files with SearchEngine and WordCache. lookup then updates a per-word
 * search counter file in the data directory. For type 0 it builds JSON from a LookupResult with
 * buildWordJson, and for type 1 from VoiceData with buildVoiceJson. Misses are handed to ByteUtils
 * when offlineEnabled is set.
 */
package app.dictionary;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import bf.ByteUtils;

import app.dictionary2.SearchEngine;

import voice.engine.VoiceData;
import voice.engine.WordCache;

import dict.callback.ResultListener;

import dict.update.Checksum;
import dict.update.DictGroup;
import dict.update.DictUpdater;
import dict.update.LookupResult;
import dict.update.UpdateXmlParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CibaEngine
{

	/**
	 * Used to create SearchEngine, to open the bundled asset and to obtain the ByteUtils instance.
	 */
	private Context context;
	/**
	 * Set by initialize to inputDir; lookup builds the statistics file path from it, so initialize
	 * has to run before lookup.
	 */
	private String dataDir;

	public CibaEngine(Context context)
	{
		this.context = context;
	}

	/**
	 * Id given to initialize; it is forwarded to ByteUtils.getInstance and LookupResult.setup.
	 */
	private long sourceId;

	/**
	 * Offsets into each item's MD5 string; two characters are taken at each offset, so each item
	 * adds six characters (positions 10-11, 8-9 and 20-21). The string must therefore be at least
	 * 22 characters long.
	 */
	private static	final	int[] hashSlices = {10, 8, 20};
	/**
	 * Offsets into the checksum output used to build the signature. An offset i below 16 takes
	 * characters i and i+1; a larger one takes i-2 and i-1. For example, 4 gives positions 4-5 and
	 * 20 gives 18-19.
	 */
	private static final int[] resultOrder = {};
	/**
	 * initialize sets supported only when its id equals one of these values.
	 */
	private static final long[] allowedIds = {};
	/**
	 * Keys of the exchange object, in order: the j-th '|'-separated field of a ':' line is stored
	 * under the j-th key, and fields past the end of this array are dropped.
	 */
	private static final String[] exchangeFormNames = {"", "word_pl", "word_past", "word_done", "word_third", "word_er", ""};
	/**
	 * Parallel to exchangeNames (17 entries each): mapExchange replaces the code at index i with
	 * the name at the same index.
	 */
	private static final String[] exchangeCodes = {"", "", "", "", "", "", "", "", "", ""
			, "", "", "", "", "", "", ""};
	private static final String[] exchangeNames = {"", "", "", "", "", "","", "", "", ""
			, "", "", "", "", "", "", ""};

	/**
	 * After parseFile it also supplies the remote version and passcode used to validate the index.
	 */
	private UpdateXmlParser dataIndex = new UpdateXmlParser();
	/**
	 * DictGroup list parsed from the index; it stays null if parsing never succeeds, and
	 * initialize then registers no files.
	 */
	private List dataBlocks;
	private SearchEngine offlineDict;
	

	/**
	 * Voice files keyed by item id; initialize fills it from index groups with id 2.
	 */
	private WordCache voiceStore;
	/**
	 * Each of the three voice ids stays -1 until initialize sees a matching voice item. In voice
	 * lookups, type1 values 0, 1 and 2 select primary, secondary and tertiary.
	 */
	private int secondaryVoiceId = -1;
	private int primaryVoiceId = -1;
	private int tertiaryVoiceId = -1;
	/**
	 * When true, misses in word and voice lookups are passed to ByteUtils. When false, an empty
	 * word result is returned as it is.
	 */
	private boolean offlineEnabled = false;
	/**
	 * Guards lookup: while false, every call with a listener gets the error JSON.
	 */
	private boolean supported = false;
	
	/**
	 * Most recent results, overwritten on each lookup of the matching type.
	 */
	private LookupResult lastResult;
	private VoiceData lastVoice;
	
	/**
	 * Produces a JSON string with status, type 0 and a message object. A null or empty result
	 * gives status 0 with an empty baseInfo. Otherwise each entry is chosen by its name, after
	 * stripping a BOM, and its content is read line by line; the first character of each line is a
	 * marker that decides what the rest of the line fills. Child objects are added to their parent
	 * array as soon as they are created, so later puts still appear in the output. Returns null
	 * when building throws.
	 */
	private String buildWordJson(LookupResult result) {
		JSONObject json = null;
		Object baseInfo;
		JSONObject message;
		String word_name;
		String result_info;
		if (result == null || result.getCount() == 0) {
			json = new JSONObject();
			try {
				json.put("status", 0);
				json.put("type", 0);
				baseInfo = new JSONObject();
				json.put("message", baseInfo);
				// org.json's put with a null value removes the key, so word_name is absent when
				// result is null.
				word_name = result != null ? result.wordName : null;
				((JSONObject) baseInfo).put("baseInfo", new JSONObject());
				((JSONObject) baseInfo).put("word_name", word_name);
				result_info = "";
				((JSONObject) baseInfo).put("result_info", result_info);
				// If any put throws, control falls through to the final return null.
				return json.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} else {
			json = new JSONObject();
			try {
				json.put("status", 1);
				json.put("type", 0);
				message = new JSONObject();
				json.put("message", message);
				word_name = result.wordName;
				message.put("word_name", word_name);
				result_info = "查询本地释义成功";
				message.put("result_info", result_info);

				for (int i = 0; i < result.getCount(); i++) {
					String content = result.getEntry(i).getName();
					// getBytes uses the platform default charset. The length check is strictly
					// greater than 3, so a string consisting only of a BOM is left as it is.
					byte[] bytes = content.getBytes();
					// strip a UTF-8 byte order mark
					if (bytes.length > 3 && bytes[0] == (byte) 0xef && bytes[1] == (byte) 0xbb && bytes[2] == (byte) 0xbf) {
						byte[] withoutBom = new byte[bytes.length-3];
						System.arraycopy(bytes, 3, withoutBom, 0, withoutBom.length);
						content = new String(withoutBom);
					}

					if (content.equals("") || content.equals("") 
							|| content.equals("") || content.equals("") ) {
						JSONArray parts;
						JSONArray symbols;
						JSONObject symbols_part;
						JSONObject parts_parts;
						JSONObject exchange;
						symbols = new JSONArray();
						parts = new JSONArray();
						baseInfo = new JSONObject();
						message.put("baseInfo", baseInfo);
						// StringTokenizer merges consecutive newlines and returns no empty tokens,
						// so charAt(0) always has a character to read.
						StringTokenizer t = new StringTokenizer(result.getContent(i), "\n");
						symbols_part = null;
						parts_parts = null;
						while (t.hasMoreTokens()) {
							String s = t.nextToken();
							// Markers: '+' sets translate_type, '%' opens a symbol set, '^' opens
							// a part, '\' adds meanings to the current part, ':' fills exchange
							// forms and '$' sets word_tag.
							switch (s.charAt(0)) {
							case '+': 
								((JSONObject) baseInfo).put("translate_type", 1);
								break;
							case '%':
								// a new symbol set closes the parts collected for the previous one
								if (symbols_part != null) {
									if (parts.length() > 0)
										symbols_part.put("parts", parts);
								}
								parts = new JSONArray();
								parts_parts = null;
								symbols_part = new JSONObject();
								symbols.put(symbols_part);
								// split drops trailing empty fields. For example, "%a|b|" yields
								// two fields, so ph_other is set to "".
								String[] ss = s.substring(1).split("\\|");
								if (ss.length == 3) {
									symbols_part.put("",  ss[0]);
									symbols_part.put("",  ss[1]);
									symbols_part.put("ph_other", ss[2]); 
								} else if (ss.length == 2) {
									symbols_part.put("",  ss[0]);
									symbols_part.put("",  ss[1]);
									symbols_part.put("ph_other", ""); 
								} else if (ss.length == 1) {
									if (content.equals("") || content.equals("")) {
										symbols_part.put("word_symbol",  ss[0]);
									} else {
										symbols_part.put("",  ss[0]);
										symbols_part.put("",  ""); 
										symbols_part.put("ph_other", ""); 
									}

								} else {
									symbols_part.put("",  "");
									symbols_part.put("",  ""); 
									symbols_part.put("ph_other", ""); 
								}
								break;
							case '^':
								// The part name goes through mapExchange, so a known code is
								// replaced by its name.
								parts_parts = new JSONObject();
								parts.put(parts_parts);
								parts_parts.put("part", mapExchange(s.substring(1)));
								break;
							case '\\':
								// A meanings line with no part open yet gets a part with an empty
								// name, so the meanings are not lost.
								if (parts_parts == null) {
									parts_parts = new JSONObject();
									parts.put(parts_parts);
									parts_parts.put("part", "");
								}
								JSONArray means;
								means = new JSONArray();
								// Meanings are separated by ';'. For example, "\x;y" gives
								// ["x","y"]; a later '\' line for the same part replaces the
								// array.
								String[] ms = s.substring(1).split(";");
								for (String m : ms) {
									means.put(m);
								}
								parts_parts.put("means", means);
								break;
							case ':':
								exchange = new JSONObject();	
								String[] str = s.substring(1).split("\\|");
								JSONArray exchange_contain;
								// Every slot gets an array, even an empty one. For example,
								// ":a||c" splits to ["a","","c"], giving [a] for slot 0, [] for
								// slot 1, [c] for slot 2 and [] for the rest.
								for (int j = 0; j < exchangeFormNames.length; j++) {
									exchange_contain = new JSONArray();
									if (j < str.length && !TextUtils.isEmpty(str[j]))
										exchange_contain.put(str[j]);
									exchange.put(exchangeFormNames[j], exchange_contain);
								}
								((JSONObject) baseInfo).put("exchange", exchange);
								break;
							case '$':
								((JSONObject) baseInfo).put("word_tag", s.substring(1));
								break;
							default:
								break;
							}
						}//end of while

						// the parts of the last symbol set are attached after the loop
						if (symbols_part != null) {
							if (parts.length() > 0)
								symbols_part.put("parts", parts);
						} else if (parts.length() > 0) {
							symbols_part = new JSONObject();
							symbols.put(symbols_part);
							symbols_part.put("parts", parts);
						}
						if (symbols.length() > 0)
							((JSONObject) baseInfo).put("symbols", symbols);

					}  else if (content.equals("") || content.equals("")) {
						JSONArray sentence;
						sentence = new JSONArray();
						message.put("sentence", sentence);
						StringTokenizer t = new StringTokenizer(result.getContent(i), "\n");
						JSONObject sentence_part = null;
						while (t.hasMoreTokens()) {
							String s = t.nextToken();
							switch (s.charAt(0)) {
							case '@':
								sentence_part.put("", s.substring(1));
								sentence.put(sentence_part);
								break;	
							case '*':
								sentence_part = new JSONObject();
								sentence_part.put("Network_en", s.substring(1));
								break;
							case '|':
								sentence_part.put("Network_cn", s.substring(1));
								break;
							default:
								break;
							}
						}


					} else if (content.equals("")) {
						JSONArray ee_mean;
						JSONArray part_means_means = null;
						JSONArray sentence_child = null;
						JSONObject means_part_means = null;
						JSONObject means_part_means_means = null;
						ee_mean = new JSONArray();
						message.put("ee_mean", ee_mean);

						// '^' opens a part, '\' adds a meaning to it and '*' adds an example
						// sentence to the latest meaning. A meaning's sentences are attached when
						// the next '\' arrives or after the loop. A part is appended when the next
						// '^' arrives or after the loop.
						StringTokenizer t = new StringTokenizer(result.getContent(i), "\n");
						while (t.hasMoreTokens()) {
							String s = t.nextToken();
							switch (s.charAt(0)) {
							case '\\': 
								if (sentence_child != null && sentence_child.length() > 0) {
									means_part_means_means.put("sentences", sentence_child);
								}
								sentence_child = new JSONArray();
								means_part_means_means = new JSONObject();
								means_part_means_means.put("word_mean", s.substring(1));
								part_means_means.put(means_part_means_means);
								break;
							case '^':
								if (means_part_means != null) {
									ee_mean.put(means_part_means);
								}
							    means_part_means = new JSONObject();
								means_part_means.put("part_name", s.substring(1));
								part_means_means = new JSONArray();
								means_part_means.put("means", part_means_means);
								break;
							case '*':
								sentence_child.put(s.substring(1));
								break;
							default:
								break;
							}
						}
						if (sentence_child != null && sentence_child.length() > 0) {
							means_part_means_means.put("sentences", sentence_child);
						}
						if (means_part_means != null)
							ee_mean.put(means_part_means);
					} else if (content.equals("")) {
						JSONArray phrase;
						JSONObject phrase_part = null;
						JSONObject phrase_part_jx_mean_means_parse_means = null;
						JSONArray group_parse = null;
						JSONObject group_parse_sentence = null;
						JSONArray phrase_part_jx_mean_means;

						phrase = new JSONArray();
						message.put("phrase", phrase);

						StringTokenizer t = new StringTokenizer(result.getContent(i), "\n");
						while (t.hasMoreTokens()) {
							String s = t.nextToken();
							switch (s.charAt(0)) {
							case '=':
								if (phrase_part != null)
									phrase.put(phrase_part);
								// At this point the variable still points to the previous phrase's
								// mean object, so the collected group is attached there before
								// being reset.
								if (group_parse != null && group_parse.length() > 0 && phrase_part_jx_mean_means_parse_means != null) {
									phrase_part_jx_mean_means_parse_means.put("", group_parse);  
								}
								group_parse = new JSONArray();
								phrase_part = new JSONObject();
								phrase_part.put("cizu_name", s.substring(1));
								phrase_part_jx_mean_means = new JSONArray();
								phrase_part_jx_mean_means_parse_means = new JSONObject();
								phrase_part_jx_mean_means.put(phrase_part_jx_mean_means_parse_means);
								// The phrase name is stored twice, as cizu_name and as jx_en_mean
								// of its single mean object.
								phrase_part_jx_mean_means_parse_means.put("jx_en_mean", s.substring(1));
								phrase_part.put("", phrase_part_jx_mean_means);  
								break;
							case '|':
								group_parse_sentence.put("",  s.substring(1));
								break;
							// '*' opens a sentence object inside the current group and '|' adds a
							// second field to it, so '|' needs an earlier '*'.
							case '*':
								group_parse_sentence = new JSONObject();
								group_parse.put(group_parse_sentence);
								group_parse_sentence.put("", s.substring(1));
								break;
							case '\\':
								phrase_part_jx_mean_means_parse_means.put("", s.substring(1));
								break;
							default:
								break;
							}
						}//end of while
						if (phrase_part != null)
							phrase.put(phrase_part);

						if (group_parse != null && group_parse.length() > 0) {
							if (phrase_part_jx_mean_means_parse_means != null)
								phrase_part_jx_mean_means_parse_means.put("", group_parse);  
						}
					} else if (content.equals("")) {
						JSONArray stems_affixes;
						JSONArray group_compare = null;
						JSONObject stems_affixes_compare_children_part_means_means = null;
						JSONArray stems_affixes_compare_children_part = null;
						JSONObject stems_affixes_compare_children_part_means_means_means = null;
						JSONObject type = null;
						stems_affixes = new JSONArray();
						message.put("stems_affixes", stems_affixes);

						StringTokenizer t = new StringTokenizer(result.getContent(i), "\n");
						while (t.hasMoreTokens()) {
							String s = t.nextToken();
							switch (s.charAt(0)) {
							case '$':
								// A new '$' type first closes the previous type, attaching its
								// word parts only if there are any.
								if (type != null && group_compare != null && group_compare.length() > 0)  {
									type.put("word_parts", group_compare);
								}
								type = new JSONObject();
								type.put("type", s.substring(1));
								group_compare = new JSONArray();
								stems_affixes.put(type);
								break;
							case '#':
								type.put("type_value", s.substring(1));
								break;
							case '\\':
								if (type.optString("type_exp") == null || type.optString("type_exp") == "") {
									type.put("type_exp", s.substring(1));
								} else {
									stems_affixes_compare_children_part_means_means_means.put("value_cn", s.substring(1));
								}
								break;
							// A new word part first attaches the children collected for the
							// previous one. It is then added to the current type's group, so a '$'
							// line must come first.
							case '^':
								if (stems_affixes_compare_children_part_means_means != null && stems_affixes_compare_children_part != null && stems_affixes_compare_children_part.length() > 0) {
									stems_affixes_compare_children_part_means_means.put("stems_affixes", stems_affixes_compare_children_part);
								}
								stems_affixes_compare_children_part = new JSONArray();
								stems_affixes_compare_children_part_means_means = new JSONObject();
								group_compare.put(stems_affixes_compare_children_part_means_means);

								stems_affixes_compare_children_part_means_means.put("word_part",  mapExchange(s.substring(1)));
								break;
							// '@' opens a child item under the current word part; later '*' lines
							// set value_buile on this latest item.
							case '@':
								stems_affixes_compare_children_part_means_means_means = new JSONObject();
								stems_affixes_compare_children_part.put(stems_affixes_compare_children_part_means_means_means);

								stems_affixes_compare_children_part_means_means_means.put("value_en", s.substring(1));
								break;      
							case '*':
								stems_affixes_compare_children_part_means_means_means.put("value_buile", s.substring(1));
								break;
							default:
								break;
							}
						}//end of while
						if (type != null && group_compare != null && group_compare.length() > 0)  {
							type.put("word_parts", group_compare);
						}
						if (stems_affixes_compare_children_part_means_means != null && stems_affixes_compare_children_part != null && stems_affixes_compare_children_part.length() > 0) {
							stems_affixes_compare_children_part_means_means.put("stems_affixes", stems_affixes_compare_children_part);
						} 
					}  else if (content.equals("")) {
						JSONArray wiki;
						JSONArray wiki_part_means_means_sentence = null;
						JSONObject wiki_part_means_means_sentence_part = null;
						JSONObject wiki_part_means_means_part = null;
						
						
						wiki = new JSONArray();
						message.put("wiki", wiki);
						StringTokenizer t = new StringTokenizer(result.getContent(i), "\n");
						while (t.hasMoreTokens()) {
							String s = t.nextToken();
							switch (s.charAt(0)) {
							// '^' opens a named part with its own sentence array; '\' lines add
							// meanings to it, and '*' and '|' set the English and Chinese sentence
							// of the latest meaning.
							case '^':
								wiki_part_means_means_part = new JSONObject();
								wiki.put(wiki_part_means_means_part);
								wiki_part_means_means_part.put("part", s.substring(1));
								wiki_part_means_means_sentence = new JSONArray();
								wiki_part_means_means_part.put("sentences", wiki_part_means_means_sentence);
								break;
							case '\\':
								if (wiki_part_means_means_part == null) {
									wiki_part_means_means_part = new JSONObject();
									wiki.put(wiki_part_means_means_part);
									wiki_part_means_means_part.put("part",  "");
									wiki_part_means_means_sentence = new JSONArray();
									wiki_part_means_means_part.put("sentences", wiki_part_means_means_sentence);
								}
								wiki_part_means_means_sentence_part = new JSONObject();
								wiki_part_means_means_sentence_part.put("mean", s.substring(1));
								wiki_part_means_means_sentence.put(wiki_part_means_means_sentence_part);
								break;
							case '*':
								wiki_part_means_means_sentence_part.put("sentence_en", s.substring(1));
								break;
							case '|':
								wiki_part_means_means_sentence_part.put("sentence_cn", s.substring(1));
								break;	
							default:
								break;
							}
						}//end of while

					} else if (content.equals("")) {
						JSONArray jx_synonymous_mean_parts;
						JSONObject jx_synonymous_mean_parts_part;
						JSONArray means;
						JSONObject means_mean;

						StringTokenizer t = new StringTokenizer(result.getContent(i), "\n");
						jx_synonymous_mean_parts = null;
						jx_synonymous_mean_parts_part = null;
						means = null;
						means_mean = null;

						while (t.hasMoreTokens()) {
							String s = t.nextToken();
							switch (s.charAt(0)) {
							// '<' and '>' start the antonym and synonym arrays. Later '^' parts go
							// into whichever array was started last, and starting the same kind
							// again replaces that message key.
							case '<':
								jx_synonymous_mean_parts = new JSONArray();
								message.put("antonym", jx_synonymous_mean_parts);
								break;
							case '>':
								jx_synonymous_mean_parts = new JSONArray();
								message.put("synonym", jx_synonymous_mean_parts);
								break;
							case '^':
								jx_synonymous_mean_parts_part = new JSONObject();
								jx_synonymous_mean_parts.put(jx_synonymous_mean_parts_part);
								jx_synonymous_mean_parts_part.put("part_name", s.substring(1));
								means = new JSONArray();
								jx_synonymous_mean_parts_part.put("means", means);
								break;
							case '\\':
								means_mean = new JSONObject();
								means.put(means_mean);
								means_mean.put("word_mean", s.substring(1));
								break;
							// Items are separated by ';' and attached to the latest meaning, so a
							// '\' line must come before this.
							case '&':
								JSONArray temps = new JSONArray();
								String[] si = s.substring(1).split(";");
								for (String m : si) {
									temps.put(m);
								}
								if (temps.length() > 0) {
									means_mean.put("", temps);
								}
								break;
							default:
								break;
							}
						}

					} else if (content.equals("")) {
						JSONObject cc_mean;
						JSONArray spells;
						JSONObject spell;
						JSONArray means;

						cc_mean = new JSONObject();
						message.put("cc_mean", cc_mean);
						spells = new JSONArray();
						spell = new JSONObject();
						means = new JSONArray();

						StringTokenizer t = new StringTokenizer(result.getContent(i), "\n");
						// the value of the last '^' line selects how the following lines are read
						int spellType = 0;
						while (t.hasMoreTokens()) {
							String s = t.nextToken();
							switch (s.charAt(0)) {
							case '^':
								cc_mean.put("type", s.substring(1));
								cc_mean.put("spells", spells);
								// A non-numeric value throws NumberFormatException, which the
								// outer catch turns into a null return for the whole result.
								spellType = Integer.valueOf(s.substring(1));
								break;
							// Opening a new spell first stores the meanings gathered for the
							// previous one, then starts a fresh list.
							case '&':
								if (means.length() > 0)
									spell.put("means", means);
								means = new JSONArray();
								spell = new JSONObject();
								spells.put(spell);
								spell.put("spell", s.substring(1));
								break;
							case '!':
								spell.put("usage", s.substring(1));
								break;
							// For type 1 this line is the whole-word structure; for type 3 it is
							// the current spell's synonym.
							case '*':
								if (spellType == 1)
									cc_mean.put("structure", s.substring(1));
								else if (spellType == 3)
									spell.put("synonym", s.substring(1));
								break;
							case '|':
								if (spellType == 1) {
									JSONArray words = new JSONArray();
									String[] items = s.substring(1).split(",");
									for (String item : items) {
										words.put(item);
									}
									spell.put("words", words);
								} else if (spellType == 3)
									spell.put("antonym", s.substring(1));
								break;
							case '<':
								if (spellType == 1)
									means.put(s.substring(1));
								else if (spellType == 3)
									spell.put("sentences", s.substring(1));
								break;
							case '\\':
								if (spellType == 1)
									cc_mean.put("", s.substring(1));
								else if (spellType == 2)
									means.put(s.substring(1));
								else if (spellType == 3)
									spell.put("phrase", s.substring(1));
								break;
							case '#':
								if (spellType == 1)
									cc_mean.put("strokes", s.substring(1));
								else if (spellType == 2)
									cc_mean.put("word", s.substring(1));
								else if (spellType == 3)
									means.put(s.substring(1));
								break;
							case '%':
								if (spellType == 1) {
									cc_mean.put("radical", s.substring(1));
								} else if (spellType == 2) {
									cc_mean.put("compose", s.substring(1));
								} else if (spellType == 3) {
									// For type 3, '%' opens a new spell in the same way as '&'.
									if (means.length() > 0)
										spell.put("means", means);
									means = new JSONArray();
									spell = new JSONObject();
									spells.put(spell);
									spell.put("spell", s.substring(1));
								}
								break;
							default:
								break;
							}
						}
						// The last spell's meanings are stored here because no later marker closes
						// it.
						if (means.length() > 0)
							spell.put("means", means);
					}
				}
				return json.toString();
			} catch (Exception e) {
				// Any exception, including a marker line whose parent object was never opened,
				// ends the build with a null return.
				Log.e("KCibaEngine", "Create json from WordLine failed", e);
			}
		}
		return null;
	}

	/**
	 * Translates exchange codes into names through the parallel code and name arrays. A single
	 * character is looked up directly and returned unchanged if it is unknown. Longer strings are
	 * handled only when they contain '&'.
	 */
	private static String mapExchange(String s) {
		String temp = "";
		if (s.matches("")) {
			int len = exchangeCodes.length;
			if (s.length() == 1) {
				for (int i = 0; i < len; i++) {
					if (s.equals(exchangeCodes[i])) {
						return exchangeNames[i];
					}
				}
				return s;

			} else {
				// Each '&'-separated code is looked up and unknown codes are dropped. For example,
				// "x&y" with only y known gives just y's name, and with both known gives
				// xName&yName.
				if (s.length() >= 3 && s.contains("&")) {
					String codes[] = s.split("&");
					for (String code : codes) {
						for (int i = 0; i < len; i++) {
							if (code.equals(exchangeCodes[i])) {
								if (temp.length() != 0)
									temp = temp + "&";
								temp = temp + exchangeNames[i];
								break;
							}
						}
					}
					return temp;
				} else {
					return s;
				}
			}
		} else {
			return s;
		}
	}

	/**
	 * Builds the failure answer used while supported is false: status 0, with type 0 for type 0
	 * and type 2 for type 1. For any other type the type key is left out. Returns null if building
	 * throws.
	 */
	private static String buildErrorJson(String key, int type) {
		JSONObject json = new JSONObject();
		JSONObject baseInfo;
		try {
			json.put("status", 0);
			if (type == 0) {
				json.put("type", 0);
			} else if (type == 1) {
				json.put("type", 2);
			}

			baseInfo = new JSONObject();
			json.put("message", baseInfo);
			baseInfo.put("word_name", key);
			baseInfo.put("result_info", "查询失败,厂商ID不正确或者已过期");
			baseInfo.put("baseInfo", new JSONObject());
			return json.toString();
		} catch (Exception e) {
		}
		return null;
	}
	
	/**
	 * Builds the type 2 answer for a voice lookup; on success, data must be non-null. Returns null
	 * if building throws.
	 */
	private static String buildVoiceJson(boolean success, String key, VoiceData data) {
		JSONObject json = new JSONObject();
		JSONObject baseInfo;
		try {
			if (success) {
				json.put("status", 1);
				json.put("type", 2);
				baseInfo = new JSONObject();
				json.put("message", baseInfo);
				baseInfo.put("word_name", key);
				baseInfo.put("result_info", "获取本地发音成功");
				JSONObject info = new JSONObject();
				baseInfo.put("baseInfo", info);
				// Only the first data.length bytes are encoded. Flag 0 is Base64.DEFAULT, which
				// adds line breaks, and the output is pure ASCII, so decoding it as "ascii" loses
				// nothing.
				byte[] b = Base64.encode(data.data, 0, data.length, 0);
				String s = new String(b, "ascii");
				info.put("voice_data", s);
			} else {
				json.put("status", 0);
				json.put("type", 2);
				baseInfo = new JSONObject();
				json.put("message", baseInfo);
				baseInfo.put("word_name", key);
				baseInfo.put("result_info", "获取本地发音失败, 请尝试网络发音");
				baseInfo.put("baseInfo", new JSONObject());
			}
			return json.toString();
		} catch (Exception e) {
		}
		return null;
	}
	
	/**
	 * Updates the search counters for key, then answers through listener. type selects a word
	 * lookup (0) or a voice lookup (1). type1 selects the lookup mode or the voice id. dictIds is
	 * a '|'-separated id list used when type1 is 2.
	 */
	public void lookup(String key, int type, int type1, String dictIds, int destination_language, ResultListener listener) {
		// The loop runs once and serves only as a block that any exception leaves, so a failure in
		// the counters never stops the lookup.
		while (true) {
			try {
				// per-word search counters, kept in the data directory
				File file = new File(dataDir + File.separator + "iciba_statistics");
				// Maps each word to a JSON array string of records: paraphrase_voice, type,
				// dict_list, destination_language and search_number.
				HashMap<String, String> iciba_statistics;
				if (file.exists() && file.length() > 0) {
					ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file));
					iciba_statistics =(HashMap<String, String>) ois.readObject();
					ois.close();
					if (iciba_statistics == null || iciba_statistics.size() == 0) {
						iciba_statistics = new HashMap<String, String>();
					}
				} else {
					iciba_statistics = new HashMap<String, String>();
				}

				if (iciba_statistics.containsKey(key)) {
					JSONObject jo = new JSONObject();
					jo.put("paraphrase_voice", type);
					jo.put("type", type1);
					jo.put("dict_list", dictIds);
					jo.put("destination_language", destination_language);
					JSONArray jarray;
					int flag = 0;
					jarray = new JSONArray(iciba_statistics.get(key));
					for (int i = 0; i < jarray.length(); i++) {
						JSONObject jb = jarray.getJSONObject(i);
						// Each visited record's count is copied into jo, so a match continues from
						// that record's count. For example, a stored 3 becomes 4.
						jo.put("search_number", jb.get("search_number"));
						if (jb.get("paraphrase_voice").equals(jo.get("paraphrase_voice"))
								&& jb.get("type").equals(jo.get("type"))
								&& jb.get("destination_language").equals(jo.get("destination_language"))) {
							// Records match only when both have an equal dict_list or neither has
							// one. A null dictIds removes the key from jo, so it matches records
							// saved without a list.
							if (jb.has("dict_list") || jo.has("dict_list")) {
								if (jb.has("dict_list") && jo.has("dict_list")) {
									if (jb.get("dict_list").equals(jo.get("dict_list"))) {
									} else {
										continue;
									}
								} else {
									continue;
								}
							}
							((JSONObject) jarray.get(i)).put("search_number", jo.getInt("search_number") + 1);
							flag = 1;
							break;
						}
					}
					// No matching record was found, so a new record starts at 1.
					if (flag == 0) {
						jo.put("search_number", 1);
						jarray.put(jo);
					}
					iciba_statistics.put(key, jarray.toString());

				} else {
					JSONArray jsons = new JSONArray();
					JSONObject jo = new JSONObject();
					jo.put("paraphrase_voice", type);
					jo.put("type", type1);
					jo.put("dict_list", dictIds);
					jo.put("destination_language", destination_language);
					jo.put("search_number", 1);
					jsons.put(jo);
					iciba_statistics.put(key, jsons.toString());
				}
				// The whole map is rewritten on every call.
				ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file));
				oos.writeObject(iciba_statistics);
				oos.flush();
				oos.close();
			} catch (Exception e2) {
				break;
			}
			break;
		}

		// Without a listener, only the counters are updated.
		if (listener == null)
			return;
		if (supported == false) {
			listener.onResult(buildErrorJson(key, type), type);
			return;
		}
		if (type == 0) {
			if (offlineDict != null) {
				if (offlineEnabled) {
					boolean found = false;
					// type1 picks the search: 0 and unknown values use the simple line, 1 the full
					// line, and 2 keeps only the '|'-separated dictionaries. For example, "3|7"
					// becomes ["3","7"].
					if (type1 == 0) {
						lastResult = offlineDict.getSimpleWordLine(key, destination_language);
						if (lastResult != null && lastResult.getCount() > 0)
							found = true;
						else
							found = false;
					} else if (1 == type1) {
						lastResult = offlineDict.getWordLine(key, destination_language);
						if (lastResult != null && lastResult.getCount() > 0)
							found = true;
						else
							found = false;
					} else if (2 == type1) {
						if (dictIds != null)
							lastResult = offlineDict.retainWordLine(key, destination_language,
									dictIds.split("\\|"));
						else
							lastResult = null;
						if (lastResult != null && lastResult.getCount() > 0)
							found = true;
						else
							found = false;
					} else {
						lastResult = offlineDict.getSimpleWordLine(key, destination_language);
						if (lastResult != null && lastResult.getCount() > 0)
							found = true;
						else
							found = false;
					}
					// A miss is passed to ByteUtils with the same arguments except
					// destination_language.
					if (found)
						listener.onResult(buildWordJson(lastResult), type);
					else
						ByteUtils.getInstance(context, sourceId).lookup(key, type, type1, dictIds, listener);
				} else {
					// With the fallback off, the result is returned even when empty, and
					// buildWordJson then reports status 0. Here type1 2 falls back to the simple
					// search.
					if (type1 == 0) {
						listener.onResult(
								buildWordJson(offlineDict.getSimpleWordLine(key, destination_language)),
								type);
					} else if (1 == type1) {
						listener.onResult(
								buildWordJson(offlineDict.getWordLine(key, destination_language)),
								type);
					} else {
						listener.onResult(
								buildWordJson(offlineDict.getSimpleWordLine(key, destination_language)),
								type);
					}
				}
			}
		} else if (1 == type) {
			boolean found = false;
			if (voiceStore != null ) {
				// t stays -1 when type1 names a voice slot that initialize never filled, which
				// counts as a miss.
				int t = -1;
				if (type1 == 0 && primaryVoiceId != -1) {
					t = primaryVoiceId;
				} else if (1 == type1 && secondaryVoiceId != -1) {
					t = secondaryVoiceId;
				}else if (2 == type1 && tertiaryVoiceId != -1) {
					t = tertiaryVoiceId;
				}
				
				if (t != -1) {
					lastVoice = voiceStore.lookup(t, key);
					if (lastVoice.length > 0)
						found = true;
					else
						found = false;
				}
				
				if (found)
					listener.onResult(buildVoiceJson(true, key, lastVoice), type);
				else {
					// Voice misses are forwarded only when offlineEnabled is set; otherwise the
					// failure JSON is sent.
					if (offlineEnabled) {
							ByteUtils.getInstance(context, sourceId).lookup(key, type, type1, dictIds, listener);
					} else {
						listener.onResult(buildVoiceJson(false, key, null), type);
					}
				}
			} else {
				listener.onResult(buildVoiceJson(false, key, null), type);
			}
		}
	}
	
	/**
	 * Must run before lookup. For an id listed in allowedIds, it creates the dictionary and voice
	 * stores, validates or restores the index in inputDir, registers the files it lists from
	 * outputDir and sets up LookupResult. For other ids it returns right after recording the id.
	 */
	public void initialize(String inputDir, String outputDir, long id, boolean initResult) {
		this.sourceId = id;
		for (long i : allowedIds)
		{
			if (i == id)
			{
				supported = true;
				break;
			}
		}
		
		if (supported == false)
			return;

		offlineDict = new SearchEngine(context);
		voiceStore = new WordCache();
		dataDir = inputDir;
		File list;
		try
		{
			list = new File(inputDir + File.separator + "dmdata-iciba.xml");
			boolean valid = false;
			if (list.exists())
			{
				dataBlocks = dataIndex.parseFile(list);

				// the index is kept only if its passcode matches the hashes of the listed items
				if (dataIndex.getRemoteVersion() >= 12)
				{
					String wordIndexBuffer = "";
					String signature;
					for (DictGroup dg1 : (List<DictGroup>) dataBlocks)
					{
						int id1 = dg1.getId();
						if (id1 == 1 || id1 == 3)
						{
							for (int i = 0; i < dg1.getItemCount(); i++)
							{
								signature = dg1.getItem(i).getMd5();
								for (int j : hashSlices)
								{
									wordIndexBuffer += signature.substring(j, j + 2);
								}
							}
						}
					}
					signature = "";
					wordIndexBuffer = Checksum.compute(wordIndexBuffer);
					for (int i : resultOrder)
					{
						if (i < 16)
						signature += wordIndexBuffer.substring(i, i + 2);
						else
						signature += wordIndexBuffer.substring(i - 2, i);
					}
					valid = signature.equals(dataIndex.getPasscode());
				}
				if (!valid)
				{
					list.delete();
				}
			}
			// Restores the index when it was missing or failed the check, then parses the fresh
			// copy.
			if (!valid)
			{
				// restore the index from the bundled asset
				InputStream is = context.getAssets().open("dmdata-iciba.xml");
				list.getParentFile().mkdirs();
				OutputStream os = new FileOutputStream(list);
				int ch;
				
				byte[] buffer = new byte[4096];
				while ((ch = is.read(buffer)) != -1)
				{
					// A zero-length read falls back to a single-byte read so the copy keeps
					// moving; a -1 from that read ends the copy.
					if (ch == 0)
					{
						if ((ch = is.read()) >= 0)
						os.write(ch);
						else
						break;
					}
					else
					{
						os.write(buffer, 0, ch);
					}
				}
				os.close();
				dataBlocks = dataIndex.parseFile(list);
			}
		}
		catch (IOException err)
		{
			err.printStackTrace();
		}
		// An empty statistics file is created here; lookup treats a zero-length file as an empty
		// map.
		list = new File(dataDir + File.separator + "iciba_statistics");
		if (!list.exists()) {
			try {
				list.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} 
		if (dataBlocks != null)
		{
			// The updater is started only when ByteUtils allows updates and the caller passed
			// initResult.
			if (ByteUtils.isUpdateAllowed(context) && initResult)
				new DictUpdater(context, dataIndex.getRemoteVersion(), inputDir);

			int dataType;
			for (DictGroup dg1 : (List<DictGroup>) dataBlocks)
			{

				dataType = dg1.getId();
				for (int i = 0; i < dg1.getItemCount(); i++) {
					// Group id selects the store: 1 adds a dictionary, 2 registers a voice file
					// under its item id, and 4 is skipped. Group 3 and any other id use
					// putDictionary.
					switch (dataType)
					{
					case 1:
							this.offlineDict.addDictionary(outputDir + File.separator + dg1.getItem(i).getFileName(), true);
							break;
					case 2:
						this.voiceStore.putWord(dg1.getItem(i).getId(), outputDir + File.separator + dg1.getItem(i).getFileName());
						// The item title decides which of the three voice slots gets this id; a
						// later item for the same slot overwrites the earlier one.
						if (dg1.getItem(i).getTitle().equals("")) {
							primaryVoiceId = dg1.getItem(i).getId();
						} else if (dg1.getItem(i).getTitle().equals("")) {
							secondaryVoiceId = dg1.getItem(i).getId();
						} else {
							tertiaryVoiceId = dg1.getItem(i).getId(); 
						}
						break;
					case 3:
						this.offlineDict.putDictionary(outputDir + File.separator + dg1.getItem(i).getFileName());
						break;
					case 4:
						break;
					default:
						this.offlineDict.putDictionary(outputDir + File.separator + dg1.getItem(i).getFileName());
						break;
					}
				}
			}
		}

		// This runs for every accepted id, even when the index could not be parsed.
		LookupResult.setup(context, inputDir, id);
	}
	
	/**
	 * lookup reads the flag on every call, so a change takes effect on the next lookup.
	 */
	public void setOfflineEnabled(boolean enabled) {
		this.offlineEnabled = enabled;
	}
}
