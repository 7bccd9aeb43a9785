/*
 * Varargs keep one method for all events; the receiver casts args according to the event code.
 */
package com.torbedor.iReader.handwrite.engine;

/**
 * Hears the note engine's events: the event code and what comes with it (a state, the pages, a
 * rendered page).
 */
public interface NoteEngineListener {
    void onEvent(int what, Object... args);
}
