/*
 * Ordinals 0, 1 and 2 follow declaration order, so reordering the values changes the direction
 * that is sent.
 */
package com.torbedor.iReader.Plug.Tts;

/**
 * Which text a player asks for: what follows, what precedes, or what follows the reader's
 * current position. Its ordinal is the direction handed to the layout engine.
 */
public enum LoadDirction {
    next, pre, next_here
}
