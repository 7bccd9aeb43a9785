/*
 * Single-method callback that reports which action a note card chose, together with the note it
 * concerns.
 */
package com.torbedor.iReader.cloud3.vo;

import com.torbedor.iReader.idea.bean.LocalIdeaBean;

/**
 * Told of an action on a cloud note card: 1 delete, 2 edit, 3 share, 0 none of these.
 */
public interface NoteActionListener {
    void onAction(LocalIdeaBean item, int actionCode);
}
