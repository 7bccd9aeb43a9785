/*
 * Posts a deletion request for one cloud notepad and reports result 0 or 5 through Callback2,
 * tagged with the note id and extra value. Each execute replaces the stored callback and channel,
 * and cancel stops whatever execute last started.
 */
package cloud.dalvetec;

import android.text.TextUtils;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEventListener;
import com.torbedor.net.HttpRequestTask;

public class NoteDeleteTask {

    public interface Callback2 {
        void onResult(int result, String input, String extra);
    }

    private Callback2 callback;
    private HttpChannel channel;
    private String noteId;
    private String extra;

    public NoteDeleteTask(String noteid, String extra) {
        this.noteId = noteid;
        this.extra = extra;
    }

    public void execute(Callback2 callback) {

        this.callback = callback;
        // TextUtils.isEmpty treats null and the empty string alike, and both report result 0 at
        // once with no request.
        if (TextUtils.isEmpty(noteId)) {
            if (this.callback != null) {
                this.callback.onResult(0, noteId, extra);
            }
            return;
        }
        channel = new HttpChannel();
        channel.setListener(new HttpEventListener() {

            @Override
            public void onHttpEvent(HttpRequestTask task, int eventId, Object obj) {
                // Event ids 0 and 5 are forwarded unchanged as result codes; all other events are
                // ignored.
                switch (eventId) {
                    case 0:
                        if (NoteDeleteTask.this.callback != null) {
                            NoteDeleteTask.this.callback.onResult(0, noteId, extra);
                        }
                        break;
                    case 5:
                        if (NoteDeleteTask.this.callback != null) {
                            NoteDeleteTask.this.callback.onResult(5, noteId, extra);
                        }
                        break;
                }
            }
        });
        StringBuilder builder = new StringBuilder();
        // The id is appended unencoded, so id 42 gives the body notepadId=42.
        builder.append("notepadId").append("=").append(noteId);
        // Encoding or posting failures are only logged, and the callback is not called.
        try {
            channel.postBytes(
                    URL.appendURLParam(URL.URL_CLOUD_NOTEBOOK_DEL),
                    builder.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * Does nothing but clear the field when execute never ran or the id was empty.
     */
    public void cancel() {
        if (channel != null) {
            channel.cancel();
        }
        channel = null;
    }
}
