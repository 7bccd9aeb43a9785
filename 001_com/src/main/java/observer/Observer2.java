/*
 * Receives each result an Observable2 reports, called outside the observable's lock.
 */
package observer;

/**
 * Told when an Observable2 that it watches reports a result: whether the work succeeded, and
 * its data or the reason it failed.
 */
public interface Observer2 {
    void update(Observable2 observable, boolean success, Object data);
}
