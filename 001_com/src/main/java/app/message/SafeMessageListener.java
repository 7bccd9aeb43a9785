/*
 * Wraps another MessageListener and forwards every callback to it, catching and discarding any
 * Throwable so that a failing listener cannot break the code that dispatches events. All six
 * methods follow the same pattern. Exceptions from the delegate are neither logged nor rethrown.
 */
package app.message;

import java.util.List;
import java.util.Set;

public class SafeMessageListener implements MessageListener {

    private MessageListener delegate;

    /**
     * A null delegate makes every call throw a NullPointerException, which is swallowed, so
     * nothing happens.
     */
    public SafeMessageListener(MessageListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onConnected() {
        try {
            delegate.onConnected();
        } catch (Throwable ignore) {
        }
    }

    @Override
    public void onMessages(List<MessageInfo> messages) {
        try {
            delegate.onMessages(messages);
        } catch (Throwable ignore) {
        }
    }

    @Override
    public void onMessage(MessageInfo message) {
        try {
            delegate.onMessage(message);
        } catch (Throwable ignore) {
        }
    }

    @Override
    public void onTagsUpdated(Set<String> tags) {
        try {
            delegate.onTagsUpdated(tags);
        } catch (Throwable ignore) {
        }
    }

    @Override
    public void onAuthFailed() {
        try {
            delegate.onAuthFailed();
        } catch (Throwable ignore) {
        }
    }

    @Override
    public void onDisconnected() {
        try {
            delegate.onDisconnected();
        } catch (Throwable ignore) {
        }

    }
}
