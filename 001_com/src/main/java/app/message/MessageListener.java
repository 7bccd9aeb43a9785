/*
 * Callbacks for connection start and end, incoming messages singly or in batches, tag list updates
 * and authentication failure.
 */
package app.message;

import java.util.List;
import java.util.Set;

public interface MessageListener {

    void onConnected();

    void onMessages(List<MessageInfo> messages);

    void onMessage(MessageInfo message);

    void onTagsUpdated(Set<String> tags);

    void onAuthFailed();

    void onDisconnected();

}
