/*
 * Filters repeated push ids by keeping the last eight ids, newest first, dash-separated in a file
 * in the internal cache folder, so the history survives restarts. isNewPushId reports whether the
 * id is unseen, and in both cases moves it to the front and rewrites the file.
 */
package push.nocket;

import android.text.TextUtils;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PushMessageFilter {
    private static final int MAX_HISTORY_SIZE = 8;
    private static final String SEPARATOR = "-";
    private static final String HISTORY_FILE = (PATH.getCacheDirInternal() + ".key_pushid_history");

    public static boolean isNewPushId(String pushId) {
        List<String> historyKey = new CopyOnWriteArrayList();
        String data = FILE.readPathContent(HISTORY_FILE);
        LOG.I("PushMessageFilter", "strData:" + data + " pushId:" + pushId + " myPid:" + android.os.Process.myPid());
        if (!(data == null || TextUtils.isEmpty(data.trim()))) {
            historyKey.addAll(Arrays.asList(data.split(SEPARATOR)));
        }
        // remove returns true when the id was stored, so result is true only for unseen ids; a
        // seen id is removed here so it can be re-added at the front.
        boolean result = !historyKey.remove(String.valueOf(pushId));
        // Trims to seven before adding, so at most eight remain; with eight stored ids, a new one
        // drops the oldest at index 7.
        if (result && historyKey.size() >= 8) {
            historyKey.remove(7);
        }
        // String.valueOf stores a null id as "null", like any other id.
        historyKey.add(0, String.valueOf(pushId));
        StringBuilder historyKeyStr = new StringBuilder();
        for (int i = 0; i < historyKey.size(); i++) {
            if (i != 0) {
                historyKeyStr.append(SEPARATOR);
            }
            historyKeyStr.append(historyKey.get(i));
        }
        FILE.writePathContent(HISTORY_FILE, historyKeyStr.toString());
        LOG.I("PushMessageFilter", "historyKey.toString():" + historyKeyStr.toString() + " result:" + result);
        historyKey.clear();
        historyKeyStr.setLength(0);
        return result;
    }
}
