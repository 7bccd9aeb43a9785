/*
 * Keeps the ids of up to ten recently seen messages, newest first, so a message that arrives again
 * is reported as not new. The list is loaded once from RemoteConfig when the singleton is built
 * and updated by recordMessageId. It is written back as one dash-joined string only when
 * saveToStorage is called.
 */
package app.message;

import android.text.TextUtils;

import com.torbedor.nocket.core.RemoteConfig;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * <p/>Description: 消息历史记录，针对历史消息重复存储问题解决</p>
 */
public class MessageIdHistory {

    private static MessageIdHistory INSTANCE = new MessageIdHistory();
    private final static String ID_SEPARATOR = "-";
    private final static int MAX_HISTORY_SIZE = 10;

    public static MessageIdHistory getInstance() {
        return INSTANCE;
    }

    private List<String> messageIds = null;

    private MessageIdHistory() {
        // Each single list operation is thread-safe, so the history can be read while another
        // thread records ids.
        messageIds = new CopyOnWriteArrayList<>();
        String savedMessageIds = RemoteConfig.getInstance().getString("key_nocket_messid_history", "");
        if (savedMessageIds != null && !TextUtils.isEmpty(savedMessageIds.trim())) {
            messageIds.clear();
            // Saved ids are split on the dash, e.g. "42-7-3" becomes ["42", "7", "3"], with the
            // first being the most recent.
            messageIds.addAll(Arrays.asList(savedMessageIds.split(ID_SEPARATOR)));
        }

    }

    /**
     * 记录消息ID
     *
     * @param message 消息
     * @return 该消息是否为新消息
     */
    public boolean recordMessageId(MessageInfo message) {
        // The removal doubles as the lookup: a known id is taken out and re-added at the front
        // below, so a repeat moves to the newest position and returns false.
        boolean isNewMsg = !messageIds.remove(String.valueOf(message.getId()));
        if (isNewMsg) {
            if (messageIds.size() >= MAX_HISTORY_SIZE) {
                // When the list is full, the entry at index 9 (the oldest) is dropped before
                // adding; e.g. with ten ids stored, a new one still leaves ten.
                messageIds.remove(MAX_HISTORY_SIZE - 1);
            }
        }

        messageIds.add(0, String.valueOf(message.getId()));
        return isNewMsg;
    }


    public void saveToStorage() {
        // An empty history writes nothing, so the stored value is left as it was.
        if (messageIds != null && messageIds.size() > 0) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < messageIds.size(); ++i) {
                if (i != 0) {
                    builder.append(ID_SEPARATOR);
                }
                builder.append(messageIds.get(i));
            }
            RemoteConfig.getInstance().putString("key_nocket_messid_history", builder.toString(), "");
        }
    }

}
