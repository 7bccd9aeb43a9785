/*
 * Parses a paragraph-idea list response into an IdeaPage. The page holds the total, read as 0 when
 * absent, and one TopicIdea per entry of the data array. Each idea is stamped with the request's
 * book, chapter and paragraph ids and has percent cleared.
 */
package com.torbedor.iReader.idea;

import com.torbedor.iReader.idea.bean.IdeaPage;
import com.torbedor.iReader.idea.bean.TopicIdea;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IdeaListRequest extends HttpJsonChannel<IdeaPage> {
    private int bookId;
    private int chapterId;
    private Double paragraphId;

    public IdeaListRequest(int bookId, int chapterId, Double paragraphId) {
        this.bookId = bookId;
        this.chapterId = chapterId;
        this.paragraphId = paragraphId;
    }

    @Override
    protected IdeaPage parseResponse(String json) throws JSONException {
        JSONObject obj = new JSONObject(json);
        IdeaPage page = new IdeaPage();
        page.setTotal(obj.optInt("total"));

        // getJSONArray throws JSONException when data is missing, unlike total, which falls back
        // to 0.
        JSONArray array = obj.getJSONArray("data");
        ArrayList<TopicIdea> list = new ArrayList<TopicIdea>();
        for (int i = 0; i < array.length(); i++) {
            TopicIdea idea = TopicIdea.fromJson(array.getString(i));
            // The constructor ids go into ideaType, sortOrder and groupId, in that order.
            idea.ideaType = bookId;
            idea.sortOrder = chapterId;
            idea.groupId = paragraphId;
            idea.percent = false;
            list.add(idea);
        }

        page.setIdeas(list);
        return page;
    }
}
