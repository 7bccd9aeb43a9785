/*
 * Parses the JSON reply of a chapter-range idea request into a ChapterIdeas that holds per-chapter
 * counts and the ideas themselves. parseJson creates ideaBean before the two parse steps because
 * both record chapter ids into it as they go.
 */
package com.torbedor.iReader.idea;

import com.torbedor.iReader.idea.bean.ChapterIdeas;
import com.torbedor.iReader.idea.bean.TopicIdea;
import com.torbedor.iReader.read.Book.BookItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IdeaResponseParser extends HttpJsonChannel {
	private ChapterIdeas ideaBean;
	private BookItem bookItem;
	/**
	 * Copied into each parsed idea's percent field; IdeaLoaderBase passes its mergeLocal here.
	 */
	private boolean privateOnly;

	public IdeaResponseParser(BookItem book, boolean isOurSelf) {
		bookItem = book;
		privateOnly = isOurSelf;
	}

	@Override
	protected Object parseResponse(String response) throws JSONException {
		return parseJson(response);
	}

	protected ChapterIdeas parseJson(String json) throws JSONException {
		JSONObject jResult = new JSONObject(json);
		ideaBean = new ChapterIdeas();
		ideaBean.setCounts(parseChapterCounts(jResult));
		ideaBean.setIdeas(parseIdeas(jResult));
		return ideaBean;
	}

	/**
	 * Reads chapter_counts, whose keys are chapter ids and whose values are objects mapping a
	 * position to a count; {"12":{"0.5":3}} gives chapter 12 with 0.5 mapped to 3. A missing
	 * chapter_counts object throws JSONException.
	 */
	private ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> parseChapterCounts(JSONObject jResult) throws JSONException {
		ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> result = new ConcurrentHashMap<>();
		JSONObject o = jResult.getJSONObject("chapter_counts");
		Iterator<String> iterator = o.keys();
		while (iterator.hasNext()) {
			String feature = iterator.next();
			String countsJson = o.optString(feature);
			int chapterId = 0;
			try {
				chapterId = Integer.parseInt(feature);
				ideaBean.addCountChapter(chapterId);
			} catch (Exception e) {
				// Non-numeric chapter keys are skipped and not recorded.
				continue;
			}

			if (countsJson.startsWith("{") && countsJson.endsWith("}")) {
				ConcurrentHashMap<Double, Integer> paragraphMaps = new ConcurrentHashMap<>();
				JSONObject paragraphCounts = new JSONObject(countsJson);
				Iterator<String> countKeys = paragraphCounts.keys();
				while (countKeys.hasNext()) {
					String key = countKeys.next();
					// A position or count that doesn't parse drops only that entry.
					try {
						Double percent = Double.parseDouble(key);
						int count = paragraphCounts.getInt(key);
						paragraphMaps.put(percent, count);
					} catch (Exception ignored) {}
				}
				result.put(chapterId, paragraphMaps);
			} else {
				// A chapter whose value is not an object still gets an empty map, so it appears in
				// the counts with no positions.
				ConcurrentHashMap<Double, Integer> paragraphMaps = new ConcurrentHashMap<>(1);
				result.put(chapterId, paragraphMaps);
			}
		}
		return result;
	}

	/**
	 * Reads data, keyed by chapter id and then by position, where each position holds an array of
	 * idea JSON strings. Each numeric chapter key is recorded, even when its value is not an
	 * object.
	 */
	private ArrayList<TopicIdea> parseIdeas(JSONObject jResult) throws JSONException {
		ArrayList<TopicIdea> fullList = new ArrayList<>();
		JSONObject o = jResult.optJSONObject("data");
		Iterator<String> iterator = o.keys();
		while (iterator.hasNext()) {
			String key = iterator.next();
			String countsJson = o.optString(key);
			int chapterId = 0;
			try {
				chapterId = Integer.parseInt(key);
			} catch (Exception e) {
				continue;
			}

			ideaBean.addDataChapter(chapterId);

			if (countsJson.startsWith("{") && countsJson.endsWith("}")) {
				JSONObject paragraphCounts = new JSONObject(countsJson);
				Iterator<String> ideaIter = paragraphCounts.keys();
				while (ideaIter.hasNext()) {
					String innerKey = ideaIter.next();
					double percent = 0;
					try {
						percent = Double.parseDouble(innerKey);
					} catch (Exception e) {
						continue;
					}

					JSONArray items = paragraphCounts.optJSONArray(innerKey);
					for (int i = 0; i < items.length(); i++) {
						String jsonItem = items.optString(i);
						TopicIdea item = TopicIdea.fromJson(jsonItem);
						// Each idea is stamped with the book id in ideaType, its chapter in
						// sortOrder, its position key in groupId and the parser's flag in percent.
						item.ideaType = bookItem.mBookID;
						item.sortOrder = chapterId;
						item.groupId = percent;
						item.percent = privateOnly;
						fullList.add(item);
					}
				}
			}
		}
		return fullList;
	}
}
