/*
 * Fetches the list of books that have cloud notes. It reuses BaseSyncTask's channel and callback
 * but replaces doWork with a GET. The reply is decompressed and each res entry is parsed into a
 * NoteBook. Books whose mTotalNoteNum is 0 are dropped, and the rest are sorted with
 * CloudBookUtil's update-time comparator before onResult.
 */
package cloud.dalvetec;

import com.torbedor.iReader.cloud3.vo.NoteBook;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.ZipExtractor;
import com.torbedor.net.HttpEventListener;
import com.torbedor.net.HttpRequestTask;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 描述： 云笔记任务
 */
class NoteBookListTask extends BaseSyncTask {

    public NoteBookListTask(String userName, String token, String url) {
        super(userName, token, url);
    }

    @Override
    protected void doWork() {
        channel.setListener(new HttpEventListener() {

            @Override
            public void onHttpEvent(HttpRequestTask task, int what, Object message) {
                switch (what) {
                    case 0:
                        notifyStatus(what);
                        break;

                    case 6:
                        // Unlike BaseSyncTask, this path does not check isRunning(), so the result
                        // is delivered even after the task stops.
                        parseNoteBooks((byte[]) message);
                        break;
                }
            }
        });
        channel.getIdentity(token);
    }

    @Override
    protected void notifyStatus(int status) {
        if (callback != null) {
            callback.onError(status);
        }
    }

    private void parseNoteBooks(byte[] body) {
        try {
            byte[] bytes = ZipExtractor.decompress(body);
            String json = new String(bytes, "UTF-8");
            JSONObject root = new JSONObject(json);
            String status = root.optString("status", "");
            // A status other than "0" reaches no callback, and neither does an exception.
            if (status.equals("0")) {
                // A missing res array yields an empty list, which is still passed to onResult.
                JSONArray array = root.optJSONArray("res");
                int count = array == null? 0 : array.length();
                ArrayList<NoteBook> list = new ArrayList();
                for (int i = 0; i < count; i++) {
                    JSONObject node = array.getJSONObject(i);
                    NoteBook noteBook = new NoteBook();
                    noteBook.parser(node);
                    if (noteBook.mTotalNoteNum != 0) {
                        list.add(noteBook);
                    }
                }
                // A list with fewer than two books is left unsorted.
                if(list.size() > 1){
                    Collections.sort(list, CloudBookUtil.noteBookUpdateTimeComparator());
                }

                if (callback != null) {
                    callback.onResult(list);
                }
            }
        } catch (Exception e) {
            LOG.e(e);
        }
    }
}
