/*
 * Uploads one note of a book to the cloud. doWork writes the request JSON by hand: a bookbase
 * object built from the NoteBook, an empty bookmarks array, and then either a booknotes array
 * holding the highlight or a bookScaleNotes array holding the percent idea's own JSON. All of it
 * is wrapped under usr, rgt and books. The body is compressed and posted with a listener that
 * ignores every event, so no result or error reaches a callback.
 */
package cloud.dalvetec;

import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.cloud3.vo.NoteBook;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.ZipExtractor;
import com.torbedor.net.HttpEventListener;
import com.torbedor.net.HttpRequestTask;

import org.json.JSONObject;

/**
 * 描述： 笔记同步上传
 */
public class NoteUploadTask extends BookVersionSyncTask {

    /**
     * Its runtime type, BookHighLight or PercentIdeaBean, decides which array key doWork writes.
     */
    private LocalIdeaBean idea;
    private NoteBook noteBook;
    /**
     * The value written under the deviceName key of bookbase.
     */
    private String deviceName;

    public NoteUploadTask(NoteBook book, LocalIdeaBean idea, String token, String url, String deviceName, String userName) {
        super(null, token, url, deviceName, userName);

        this.idea = idea;
        this.noteBook = book;
        // The caller passes the device name (brand and model) last; deviceName carries the user type.
        this.deviceName = userName;
    }

    @Override
    protected void doWork() {
        StringBuilder builder = new StringBuilder();
        builder.append('{');

        builder.append("\"");
        builder.append("bookbase");
        builder.append("\"");
        builder.append(":");
        // requestVersions builds bookbase from the NoteBook's name, type, read position and
        // percent, unique id, update time and note counts.
        builder.append(requestVersions());
        builder.append(",");

        builder.append("\"");
        builder.append("bookmarks");
        builder.append("\"");
        builder.append(":");
        builder.append('[');
        builder.append(']');
        builder.append(",");

        // The highlight check runs first, and each branch closes the book object after its array.
        if (this.idea instanceof  BookHighLight) {
            builder.append("\"");
            builder.append("booknotes");
            builder.append("\"");
            builder.append(":");
            builder.append('[');
            builder.append(removeLocalBooks());
            builder.append(']');
            builder.append('}');
        } else if (this.idea instanceof PercentIdeaBean) {
            PercentIdeaBean bean = (PercentIdeaBean) this.idea;
            builder.append("\"");
            builder.append("bookScaleNotes");
            builder.append("\"");
            builder.append(":");
            builder.append('[');
            builder.append(bean.getJSONObject().toString());
            builder.append(']');
            builder.append('}');
        }

        try {
            String result = builder.toString();
            // Example: url "u" and userName "r" give {"usr":"u","rgt":"r","books":[{...}]}.
            String json = "{\"usr\":\"" + url + "\",\"rgt\":\"" + userName + "\",\"books\":[" + result + "]}";
            byte[] bytes = json.getBytes("UTF-8");
            byte[] body = ZipExtractor.compress(bytes);

            // The listener does nothing, so the upload's outcome is not reported.
            this.channel.setListener(new HttpEventListener() {

                @Override
                public void onHttpEvent(HttpRequestTask task, int what, Object message) {
                }
            });
            channel.postBytesIdentity(token, body);
        } catch (Exception e) {
        }
    }

    private String requestVersions() {
        // JSONObject escapes each value; if a put fails, the remaining fields are skipped and the
        // partial object is returned.
        JSONObject json = new JSONObject();
        try {
            json.put("name", noteBook.mBookName);
            json.put("type", noteBook.mBookType);
            json.put("readpostion", noteBook.mReadpostion);
            json.put("readpercent", noteBook.mReadpercent);
            json.put("bookid", noteBook.mUnique);
            json.put("updatetime", noteBook.mLastUpdateTime);
            json.put("marknum", noteBook.mMarknums);
            json.put("notenum", noteBook.mNotenums);
            json.put("noteScaleNum", noteBook.mScaleNotenums);
            json.put("deviceName", deviceName);
        } catch (Exception e) {
        }

        return json.toString();
    }

    // Escapes a value for use inside a JSON string literal, without the surrounding quotes
    private static String escapeJson(String value) {
        // Example: a"b is quoted as "a\"b" with its outer quotes, and the substring then drops the
        // first and last characters, leaving a\"b.
        String quoted = JSONObject.quote(value);
        return quoted.substring(1, quoted.length() - 1);
    }

    private String removeLocalBooks() {
        // A single timestamp is used for both style and marktime.
        long currentTimeMills = System.currentTimeMillis();
        StringBuilder json = new StringBuilder();
        json.append('{');
        // The uniquecheck value comes from joinKey3 applied to the book's unique id and both
        // positions.
        json.append("\"").append( "uniquecheck" ).append("\"").append(":").append("\"").append(CloudBookUtil.joinKey3(noteBook.mUnique, idea.positionS, idea.positionE)).append("\",");
        json.append("\"").append( "style" ).append("\"").append(":").append(currentTimeMills).append(",");
        // These casts hold because this method runs only in the BookHighLight branch of doWork.
        json.append("\"").append( "color" ).append("\"").append(":").append(((BookHighLight)idea).color).append(",");
        json.append("\"").append( "summary" ).append("\"").append(":").append("\"");
        if (StringUtil.isEmpty(idea.summary)) {
            json.append("");
        } else {
            json.append(escapeJson(idea.summary));
        }
        json.append("\",");

        // A null remark is replaced by a fixed string, while an empty non-null remark is sent as
        // empty.
        if (idea.remark != null) {
            json.append("\"").append( "remark" ).append("\"").append(":").append("\"").append(escapeJson(idea.remark)).append("\",");
        } else {
            json.append("\"").append( "remark" ).append("\"").append(":").append("\"").append("1234@5678&0000").append("\",");
        }
        // positionstart, notesType and positionend are written as quoted strings, while
        // positionstartl and positionendl are bare numbers.
        json.append("\"").append( "positionstart" ).append("\"").append(":").append("\"").append(idea.positionS).append("\",");
        json.append("\"").append( "notesType" ).append("\"").append(":").append("\"").append(((BookHighLight)idea).mIdea.noteType).append("\",");
        json.append("\"").append( "positionend" ).append("\"").append(":").append("\"").append(idea.positionE).append("\",");
        json.append("\"").append( "positionstartl" ).append("\"").append(":").append(((BookHighLight)idea).positionSL).append(",");
        json.append("\"").append( "positionendl" ).append("\"").append(":").append(((BookHighLight)idea).positionEL).append(",");
        json.append("\"").append( "marktime" ).append("\"").append(":").append(currentTimeMills).append('}');
        return json.toString();
    }
}
