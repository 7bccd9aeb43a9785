/*
 * Handles an older response format by parsing bookmarks and highlights into bookData only, without
 * touching the database or the deletion list. The book base and percent ideas still go through the
 * inherited CloudBookSync steps, so ideas are still written to the local database. Values are
 * taken as sent: there is no EBK3 position conversion and no check of positions against keys, and
 * bookmark book ids are not set here.
 */
package cloud.dalvetec;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.idea.bean.ParagraphIdeaBean;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.tools.LOG;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

class LegacyBookSync extends CloudBookSync {

    public LegacyBookSync() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    protected void parseBookMarks(JSONArray bookMarkArray) {
        int markBodyLength = bookMarkArray == null ? 0 : bookMarkArray.length();
        for (int k = 0; k < markBodyLength; k++) {
            try {
                JSONObject jsonObject = bookMarkArray.getJSONObject(k);
                // uniquecheck is read but its value is discarded, so legacy entries carry no key
                // into the result.
                jsonObject.optString("uniquecheck", "");
                String marksummary = jsonObject.optString("marksummary", "");
                String markPosition = jsonObject.optString("markpostion", "");
                String markpercent = jsonObject.optString("markpercent", "0.0");
                // A missing markstyle or marktime defaults to 0. A non-numeric markpercent throws,
                // and that entry is logged and skipped.
                int styel = jsonObject.optInt("markstyle", 0);
                long marktime = jsonObject.optLong("marktime", 0);

                BookMark markItem = new BookMark();
                markItem.mDate = marktime;
                markItem.mPercent = Float.parseFloat(markpercent);
                markItem.mPositon = markPosition;
                markItem.mStyle = styel;
                markItem.mSummary = marksummary;

                bookData.addBookmark(markItem);
            } catch (Exception e) {
                LOG.e(e);
            }

        }
    }

    @Override
    protected void parseBookHighLights(JSONArray bookNotesArray) {

        int notesLength = bookNotesArray == null ? 0 : bookNotesArray.length();

        for (int k = 0; k < notesLength; k++) {
            try {
                JSONObject jsonObject = bookNotesArray.getJSONObject(k);
                jsonObject.optString("uniquecheck", "");
                jsonObject.optInt("style", 0);
                int color = jsonObject.optInt("color", 0);
                String summary = jsonObject.optString("summary", "");

                String remark = jsonObject.optString("remark", "");
                String position_start = jsonObject.optString("positionstart", "");
                String position_end = jsonObject.optString("positionend", "");
                long position_endL = jsonObject.optLong("positionendl", 0);

                long position_startL = jsonObject.optLong("positionstartl", 0);

                long style_time = jsonObject.optLong("marktime", 0);
                final BookHighLight highLight = new BookHighLight();
                highLight.color = color;
                highLight.positionE = position_end;
                highLight.positionS = position_start;
                highLight.positionEL = position_endL;
                highLight.positionSL = position_startL;

                highLight.remark = remark;
                // The summary is kept exactly as sent, with no marker replacement.
                highLight.summary = summary;
                // style is the raw marktime with no fallback, so a missing marktime gives 0.
                highLight.style = style_time;

                highLight.mIdea = new ParagraphIdeaBean();
                // optInt without a default yields 0 for missing or non-numeric fields. The chapter
                // name is not read in this format.
                highLight.mIdea.noteType = jsonObject.optInt("notesType");
                highLight.mIdea.chapterId = jsonObject.optInt("chapterId");
                highLight.mIdea.paragraphId = jsonObject.optInt("paragraphId");
                highLight.mIdea.paragraphOffset = jsonObject.optInt("paragraphOffset");

                highLight.mIdea.paragraphOffset = jsonObject.optInt("paragraphOffset");

                bookData.addHighlight(highLight);
            } catch (Exception e) {
                LOG.e(e);
            }
        }

        // Sorted with the same comparator that the database path uses for bookData.highlights.
        int size = bookData.highlights == null ? 0 : bookData.highlights.size();

        if (size > 1) {
            Collections.sort(bookData.highlights, CloudBookUtil.localIdeaStyleComparator());
        }
    }

}
