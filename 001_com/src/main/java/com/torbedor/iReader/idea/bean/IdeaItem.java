/*
 * One-method interface for each kind of notes-list entry.
 */
package com.torbedor.iReader.idea.bean;

/**
 * An entry of a notes list; its UI type picks the row layout that shows it.
 */
public interface IdeaItem {
    int getUIType();
}
