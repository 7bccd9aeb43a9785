/*
 * Each outcome has its own method, and both return a boolean telling the uploader whether the
 * listener handled it.
 */
package com.torbedor.iReader.Platform.Collection.behavior.repair;

/** Told how an upload of a scene's events ended; true means the listener handled it. */
public interface UploadListener {
    boolean onFail();

    boolean onSuccess();
}
