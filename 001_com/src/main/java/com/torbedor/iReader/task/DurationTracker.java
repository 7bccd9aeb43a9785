/*
 * Four controls for one timer; stop's flag tells whether the session ended through a crash.
 */
package com.torbedor.iReader.task;

/** Times a reading or listening session. */
public interface DurationTracker {
    void reset();

    void start();

    void pause();

    void stop(boolean crash);
}
