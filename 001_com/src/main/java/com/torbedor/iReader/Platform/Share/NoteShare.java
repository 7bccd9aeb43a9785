/*
 * share() never sends anything itself; it calls editNote, which reports code 8 so that the status
 * listener opens the note card.
 */
package com.torbedor.iReader.Platform.Share;

import android.content.Context;

/** Shares a note: the note card (ShareStatus code 8) lets the user pick where, then shares it. */
public class NoteShare extends ShareBase {

    public NoteShare(Context context, MessageReq req) {
        super(context, req);
    }

    @Override
    public void share() {
        editNote();
    }
}
