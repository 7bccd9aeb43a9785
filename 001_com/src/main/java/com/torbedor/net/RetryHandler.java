/*
 * One method whose boolean result decides whether the error event is raised.
 */
package com.torbedor.net;

/** Asked when a request fails; true means it has taken over (e.g. retried elsewhere), so no error event follows. */
public interface RetryHandler {
    boolean onRetry(HttpRequestTask task, Throwable error);
}
