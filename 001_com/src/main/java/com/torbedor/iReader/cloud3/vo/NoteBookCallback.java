/*
 * Default methods chain the callbacks, so an implementer overrides only the name it uses:
 * onResult(list) reaches onSuccess and then onNoteBooksLoaded, and onResult(code) reaches onError.
 */
package com.torbedor.iReader.cloud3.vo;

import java.util.ArrayList;

/**
 * Result of a cloud note or notebook task: the list it fetched, or a status code when it has none.
 * Callers implement it under one of several names; each name hands on to the next.
 */
public interface NoteBookCallback {
    default void onResult(ArrayList list) {
        onSuccess(list);
    }

    default void onSuccess(ArrayList list) {
        onNoteBooksLoaded(list);
    }

    /**
     * End of the list chain; overriding an earlier name stops the call from reaching here.
     */
    default void onNoteBooksLoaded(ArrayList list) {
    }

    default void onResult(int code) {
        onError(code);
    }

    default void onError(int code) {
    }
}
