/*
 * Adds onResult to the status callback, so a web share can report that it could not start.
 */
package com.torbedor.iReader.Platform.Share;

/** An IShareStatus that is also told when a web share could not start (2: its picture failed). */
public interface ShareStatusCallback extends IShareStatus {
    void onResult(int result);
}
