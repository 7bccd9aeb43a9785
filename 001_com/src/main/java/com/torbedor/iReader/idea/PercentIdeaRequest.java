/*
 * Parses a percent-grouped idea list from the server's JSON into an IdeaPageBean: a total summed
 * from the "total" object, and a map from percent key to ideas built from the "data" object. The
 * two values given to the constructor are written onto every parsed idea, together with its
 * percent key.
 */
package com.torbedor.iReader.idea;

import com.torbedor.iReader.idea.bean.IdeaPageBean;
import com.torbedor.iReader.idea.bean.TopicIdea;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PercentIdeaRequest
  extends HttpJsonChannel
{
  private int bookId;
  private int chapterId;
  
  @Override
  protected Object parseResponse(String json)
    throws JSONException
  {
    return parseIdeaJson(json);
  }
  
  public PercentIdeaRequest(int book, int chapter) {
    bookId = book;
    chapterId = chapter;
  }
  
  protected IdeaPageBean parseIdeaJson(String json) throws JSONException {
    IdeaPageBean response = new IdeaPageBean();
    JSONObject root = new JSONObject(json);
    
    JSONObject totalObj = root.optJSONObject("total");
    // Adds up every value in "total" whatever its key; optInt gives 0 for a value that is not a
    // number, so {"a":3,"b":"x"} totals 3.
    Iterator<String> key = totalObj.keys();
    int total = 0;
    while (key.hasNext()) {
      int tmp = totalObj.optInt(key.next());
      total += tmp;
    }
    response.setTotal(total);
    HashMap<Double, ArrayList<TopicIdea>> groups = new HashMap();
    JSONObject dataObj = root.optJSONObject("data");
    Iterator<String> keys = dataObj.keys();
    while (keys.hasNext()) {
      String k = keys.next();
      JSONArray array = dataObj.optJSONArray(k);
      // Values that are not arrays, and keys that do not parse as numbers, are skipped, so only
      // numeric percent keys reach the map.
      if (array != null) {
        Double percent;
        try {
          percent = Double.valueOf(Double.parseDouble(k));

        }
        catch (Exception e) {
          continue;
        }
        ArrayList<TopicIdea> bucket = new ArrayList();
        groups.put(percent, bucket);
        for (int i = 0; i < array.length(); ++i) {
          // Each element is read as a string and parsed by TopicIdea.fromJson; ideaType and
          // sortOrder take the constructor's first and second values, groupId takes the percent
          // key and percent is set true.
          TopicIdea item = TopicIdea.fromJson(array.getString(i));
          item.ideaType = bookId;
          item.sortOrder = chapterId;
          item.groupId = percent;
          item.percent = true;
          bucket.add(item);
        }
      }
    }
    response.setIdeaMap(groups);
    
    return response;
  }
}
