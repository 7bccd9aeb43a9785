/*
 * Wraps a dictionary engine to look up words and speak them, and builds web search URLs for a
 * word. setDataPath must be called first, since it creates the engine; until then, translate and
 * speak do nothing. Lookups run asynchronously through TranslateCallback, which routes each result
 * by its flag. Translation JSON is parsed into a DictParaphrasisInfo and handed to the listener,
 * while voice JSON is Base64-decoded into a single shared audio file and played with MediaPlayer.
 */
package com.torbedor.iReader.dict;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.dict.DictParaphrasisInfo.CCMeanInfo;
import com.torbedor.iReader.dict.DictParaphrasisInfo.CCSpell;
import com.torbedor.iReader.dict.DictParaphrasisInfo.DictCxsInfo;
import com.torbedor.iReader.dict.DictParaphrasisInfo.DictYbsInfo;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.dictionary.CibaEngine;
import dict.callback.ResultListener;

public class DictWordManager implements DictService {

	/**
	 * Passed unchanged to the engine's initialize call in initEngine.
	 */
	private static final long clientKey = 69425876;

	private static final String externalRoot = Environment
			.getExternalStorageDirectory().getAbsolutePath();

	private static final String defaultXmlDir = externalRoot + File.separator
			+ "searchword/xml";

	private static final String defaultDictDir = externalRoot + File.separator
			+ "searchword/dict";

	/**
	 * Every speech result overwrites this one file, so a newer result replaces the audio of an
	 * earlier one.
	 */
	private static final String defaultVoiceFile = externalRoot
			+ File.separator + "searchword/voice/viki.amr";

	
	/**
	 * Stays null until setDataPath succeeds in initEngine, and both lookup paths check for null
	 * before use.
	 */
	private CibaEngine engine;

	private String dictDir = defaultDictDir;

	private String xmlDir = defaultXmlDir;

	private String voiceFile = defaultVoiceFile;

	/**
	 * Chooses the fifth lookup argument in queryWord: true sends -1 and false sends 1.
	 */
	private boolean descending = false;

	public DictWordManager() {
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	@Override
	public void setDataPath(String dataPath, boolean descending) {
		this.descending = descending;
		this.dictDir = dataPath + File.separator + "dict";
		this.xmlDir = dataPath + File.separator + "xml";
		this.voiceFile = dataPath + File.separator + "voice/viki.amr";
		initEngine();
	}

	@Override
	public String getIcibaUrl(String word) {
		// A null word counts as empty, and the word is trimmed and then URI-encoded, so " good day
		// " becomes "good%20day" at the end of the URL.
		String url = "https://wap.iciba.com/cword/" + Uri.encode((word == null ? ""
				: word).trim());
		return url;
	}

	@Override
	public String getBaikeUrl(String word) {
		String url = String.format(
				"https://wapbaike.baidu.com/search/word?word=%s&pic=1&enc=utf8",
				Uri.encode((word == null ? "" : word).trim()));
		return url;
	}

	@Override
	public void translate(String word, TranslateWordListener listener) {
		queryWord(word, listener);
	}

	@Override
	public void speak(String word) {
		requestSpeech(word);
	}

	private void initEngine() {
		try {
			engine = new CibaEngine(APP.getAppContext());
			// Any exception here is dropped, and the engine field may then hold an instance whose
			// initialize call did not finish.
			engine.initialize(this.xmlDir, this.dictDir, clientKey, false);
			engine.setOfflineEnabled(false);
		} catch (Exception e) {
		}

	}

	private void requestSpeech(String word) {
		try {
			if (null != (engine = engine)) {
				// Lowercases the word before the lookup, so "Hello" and "hello" request the same
				// speech; the callback has no listener because speech results only play audio.
				String pron = word.trim().toLowerCase();
				engine.lookup(pron, 1, 0, null, -1, new TranslateCallback(null));
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Expects result to be the baseInfo object and reads its "voice_data" Base64 text; the json
	 * argument is not read.
	 */
	private void playVoiceData(JSONObject result, String json) {
		try {
			String data = result.getString("voice_data");
			File file = new File(voiceFile);
			// Deletes an old file so the new audio replaces it; otherwise it creates the parent
			// directories so the stream can be opened.
			if (file.exists()) {
				file.delete();
			} else {
				file.getParentFile().mkdirs();
			}
			// A failed write is dropped, and playback is still attempted on whatever the file then
			// holds.
			try {
				FileOutputStream fos = new FileOutputStream(file);
				fos.write(Base64.decode(data.getBytes("ascii"), Base64.DEFAULT));
				fos.flush();
				fos.close();
			} catch (Exception e) {
			}
			// prepare runs synchronously, so start is only reached once the file has been loaded
			// into the player.
			MediaPlayer player = new MediaPlayer();
			player.reset();
			player.setDataSource(voiceFile);
			player.prepare();
			player.start();
		} catch (Exception e) {
		}
	}

	private void queryWord(String word, TranslateWordListener listener) {
		try {
			// A null word throws here and is caught, so the listener gets neither TranslateOk nor
			// TranslateError.
			String pron = word.trim().toLowerCase();
			if (null != (engine = engine)) {
				engine.lookup(pron, 0, 1, null, descending == true ? -1 : 1,
						new TranslateCallback(listener));
			}
		} catch (Exception e) {
		}
	}

	/**
	 * A listener of null is allowed, as requestSpeech uses; translation results are then parsed
	 * but not delivered.
	 */
	private class TranslateCallback implements ResultListener {

		private final TranslateWordListener listener;

		public TranslateCallback(TranslateWordListener listener) {
			this.listener = listener;
			if (Boolean.FALSE) {
				System.out.println(Predicate.class);
			}
		}

		// flag 0 carries a translation result, flag 1 a voice result
		@Override
		public void onResult(Object rawData, int flag) {
			if (flag == 0) {
				// Results that are null or not a String are ignored on both flags, and no listener
				// method is called.
				if ((null != rawData) && (rawData instanceof String)) {
					String json = (String) rawData;
					DictParaphrasisInfo paraphrasisInfo = parseParaphrasis(json);
					if (null != listener) {
						if (null == paraphrasisInfo) {
							listener.TranslateError();
						} else {
							listener.TranslateOk(paraphrasisInfo);
						}
					}
				}
			} else if (1 == flag) {
				if ((null != rawData) && (rawData instanceof String)) {
					String json = (String) rawData;
					JSONObject result;
					try {
						result = new JSONObject(json);
						int status = result.getInt("status");
						// A status of 0 ends handling with no playback; a missing status, message
						// or baseInfo throws JSONException and is only logged.
						if (0 == status) {
							return;
						}
						JSONObject message = result
								.getJSONObject("message");
						JSONObject baseInfo = message
								.getJSONObject("baseInfo");
						int type = result.getInt("type");
						// Only type 2 plays audio, reading voice_data from message.baseInfo; type
						// 1 takes no action.
						if (2 == type) {
							playVoiceData(baseInfo, json);
						} else if (1 == type) {

						}
					} catch (JSONException e) {
						LOG.e(e);
					}

				}
			}
		}

	}

	/**
	 * Returns null for empty input, for a status other than 1 (a missing status counts as 0), or
	 * for any parse exception, which TranslateCallback reports as TranslateError.
	 */
	private DictParaphrasisInfo parseParaphrasis(String json) {
		if (TextUtils.isEmpty(json)) {
			return null;
		}
		DictParaphrasisInfo result = new DictParaphrasisInfo();
		try {
			JSONObject object = new JSONObject(json);
			int status = object.optInt("status", 0);
			if (status == 1) {
				object = object.getJSONObject("message");
				// BaseInfo
				JSONObject baseInfoJsonObject = object.optJSONObject("baseInfo");
				if (baseInfoJsonObject != null) {
					// Ybs
					JSONArray symbolsJosnArray = baseInfoJsonObject
							.getJSONArray("symbols");
					LinkedList<DictYbsInfo> ybsLinkedList = new LinkedList<DictParaphrasisInfo.DictYbsInfo>();
					for (int i = 0; i < symbolsJosnArray.length(); i++) {
						DictParaphrasisInfo paraphrasisInfo = new DictParaphrasisInfo();
						// Inner classes need an enclosing instance, so a throwaway
						// DictParaphrasisInfo is created for each entry.
						DictYbsInfo ybsInfo = paraphrasisInfo.new DictYbsInfo();
						JSONObject symbolsJsonObject = symbolsJosnArray
								.optJSONObject(i);
						// Array entries that are not objects are skipped, so the result array can
						// be shorter than symbols.
						if (symbolsJsonObject != null) {
							parseYbsSymbol(symbolsJsonObject, ybsInfo);
							JSONArray partsJsonArray = symbolsJsonObject
									.optJSONArray("parts");
							if (partsJsonArray != null)
								parseCxs(partsJsonArray, ybsInfo);
							ybsLinkedList.add(ybsInfo);
						}

					}
					DictYbsInfo[] dictYbsInfos = ybsLinkedList
							.toArray(new DictYbsInfo[] {});
					result.mYbsInfos = dictYbsInfos;
					// Bx
					JSONObject exchangeJsonObject = baseInfoJsonObject
							.optJSONObject("exchange");
					if (exchangeJsonObject != null)
						parseExchange(exchangeJsonObject, result);
				}
				// Cc
				JSONObject ccMeanJsonObject = object.optJSONObject("cc_mean");
				if (ccMeanJsonObject != null)
					parseCCMean(ccMeanJsonObject, result);
			} else {
				return null;
			}
		} catch (Exception e) {
			LOG.e(e);
			return null;
		}
		return result;
	}

	private void parseCCMean(JSONObject ccMeanJsonObject,
			DictParaphrasisInfo result) throws JSONException {
		CCMeanInfo ccMeanInfo = (new DictParaphrasisInfo()).new CCMeanInfo();
		// type is required: if it is missing, the exception reaches parseParaphrasis and the whole
		// result becomes null, while the other fields fall back to "" through optString.
		ccMeanInfo.mType = ccMeanJsonObject.getInt("type");
		ccMeanInfo.mRadical = ccMeanJsonObject.optString("radical");
		ccMeanInfo.mCompose = ccMeanJsonObject.optString("compose");
		ccMeanInfo.mStrokes = ccMeanJsonObject.optString("strokes");
		ccMeanInfo.mWord = ccMeanJsonObject.optString("word");
		ccMeanInfo.mWubi = ccMeanJsonObject.optString("wubi");
		ccMeanInfo.mStructure = ccMeanJsonObject.optString("structure");
		JSONArray spellsJosnArray = ccMeanJsonObject.optJSONArray("spells");
		if (spellsJosnArray != null)
			ccMeanInfo.mSpells = parseCCSpells(spellsJosnArray);
		result.mCCInfo = ccMeanInfo;

	}

	private CCSpell[] parseCCSpells(JSONArray spellsJosnArray)
			throws JSONException {
		LinkedList<CCSpell> spellsLinkedList = new LinkedList<CCSpell>();
		for (int i = 0; i < spellsJosnArray.length(); i++) {
			CCSpell spell = (new DictParaphrasisInfo()).new CCSpell();
			JSONObject jsonObject = spellsJosnArray.getJSONObject(i);
			spell.mSpell = jsonObject.optString("spell");
			spell.mPhrase = jsonObject.optString("phrase");
			JSONArray meansJsonArray = jsonObject.optJSONArray("means");
			// An absent or empty means array leaves mMeans as it was, not as an empty array; words
			// follows the same rule.
			if (meansJsonArray != null && meansJsonArray.length() > 0) {
				spell.mMeans = new String[meansJsonArray.length()];
				for (int j = 0; j < meansJsonArray.length(); j++) {
					spell.mMeans[j] = meansJsonArray.getString(j);
				}
			}
			spell.mAntonym = jsonObject.optString("antonym");
			spell.mSynonym = jsonObject.optString("synonym");
			JSONArray wordsJsonArray = jsonObject.optJSONArray("words");
			if (wordsJsonArray != null && wordsJsonArray.length() > 0) {
				spell.mWords = new String[wordsJsonArray.length()];
				for (int j = 0; j < wordsJsonArray.length(); j++) {
					spell.mWords[j] = wordsJsonArray.getString(j);
				}
			}
			spell.mSentences = jsonObject.optString("sentences");
			spell.mUsage = jsonObject.optString("usage");
			spellsLinkedList.add(spell);
		}
		return spellsLinkedList.toArray(new CCSpell[] {});
	}

	private void parseYbsSymbol(JSONObject symbolsJsonObject, DictYbsInfo ybsInfo) {
		ybsInfo.mKkFy = symbolsJsonObject.optString("ph_am");
		ybsInfo.mDjFy = symbolsJsonObject.optString("ph_en");
		ybsInfo.mCoFy = symbolsJsonObject.optString("word_symbol");
	}

	private void parseCxs(JSONArray partsJsonArray, DictYbsInfo ybsInfo)
			throws JSONException {
		// Unlike symbols, every parts entry must be an object: getJSONObject throws on any other
		// entry and the whole parse fails.
		LinkedList<DictCxsInfo> cxsLinkedList = new LinkedList<DictParaphrasisInfo.DictCxsInfo>();
		for (int j = 0; j < partsJsonArray.length(); j++) {
			DictParaphrasisInfo paraphrasisInfo = new DictParaphrasisInfo();
			DictCxsInfo cxsInfo = paraphrasisInfo.new DictCxsInfo();
			JSONObject partsJsonObject = partsJsonArray.getJSONObject(j);
			cxsInfo.mCx = partsJsonObject.optString("part");
			JSONArray meansJsonArray = partsJsonObject.optJSONArray("means");
			// Without a means array, mJxs is left as it was; an empty array gives a zero-length
			// one.
			if (meansJsonArray != null) {
				LinkedList<String> jxsLinkedList = new LinkedList<String>();
				for (int k = 0; k < meansJsonArray.length(); k++) {
					jxsLinkedList.add(meansJsonArray.getString(k));
				}
				String[] jxs = jxsLinkedList.toArray(new String[] {});
				cxsInfo.mJxs = jxs;
			}
			cxsLinkedList.add(cxsInfo);
		}
		DictCxsInfo[] dictCxsInfos = cxsLinkedList
				.toArray(new DictCxsInfo[] {});
		ybsInfo.mCxsInfo = dictCxsInfos;
	}

	private void parseExchange(JSONObject exchangeJsonObject,
			DictParaphrasisInfo result) throws JSONException {
		// All seven forms are always set, each to "" when its array is absent or empty.
		result.mBxInfo = (new DictParaphrasisInfo()).new DictBxInfo();
		result.mBxInfo.mPast = joinJsonArray(exchangeJsonObject, "word_past");
		result.mBxInfo.mIng = joinJsonArray(exchangeJsonObject, "word_ing");
		result.mBxInfo.mDone = joinJsonArray(exchangeJsonObject, "word_done");
		result.mBxInfo.mThird = joinJsonArray(exchangeJsonObject, "word_third");
		result.mBxInfo.mPl = joinJsonArray(exchangeJsonObject, "word_pl");
		result.mBxInfo.mEr = joinJsonArray(exchangeJsonObject, "word_er");
		result.mBxInfo.mEst = joinJsonArray(exchangeJsonObject, "word_est");
	}

	// Joins the array under key with "; ", or returns "" if it is missing or empty
	private String joinJsonArray(JSONObject exchangeJsonObject, String key)
			throws JSONException {
		JSONArray jsonArray = exchangeJsonObject.optJSONArray(key);
		if (jsonArray != null && jsonArray.length() > 0) {
			StringBuffer buff = new StringBuffer();
			// Separators are added only after the first n-1 elements and the last one is appended
			// alone, so ["went","gone"] gives "went; gone" with no trailing separator, and a
			// single element gives just that element.
			for (int i = 0; i < (jsonArray.length() - 1); i++) {
				buff.append(jsonArray.get(i));
				buff.append("; ");
			}
			buff.append(jsonArray.get(jsonArray.length() - 1));
			return buff.toString();
		}
		return "";
	}
}
