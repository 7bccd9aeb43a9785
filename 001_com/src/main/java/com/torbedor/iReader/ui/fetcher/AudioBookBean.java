/*
 * Fastjson-mapped description of a related audio book. Its helpers compare the book against the
 * shared VoicePlayer singleton: whether that player is playing this book now, and whether it holds
 * a saved chapter or position for it.
 */
package com.torbedor.iReader.ui.fetcher;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.voice.media.VoicePlayer;

public class AudioBookBean {

    @JSONField(name = "autoPlay")
    public int autoPlay;
    @JSONField(name = "bookName")
    public String bookName;
    @JSONField(name = "audioType")
    public int audioType;
    @JSONField(name = "bookId")
    public String bookId;
    @JSONField(name = "player")
    public String player;
    @JSONField(name = "pv")
    public String pv;
    @JSONField(name = "picUrl")
    public String picUrl;

    /**
     * Returns true only when bookId is non-empty, the player's state equals 3, its inner player
     * and current chapter exist, and the chapter's numeric mBookId, turned to text, equals bookId;
     * e.g. 1024 becomes "1024".
     */
    public boolean isCurrentlyPlaying() {
        if (TextUtils.isEmpty(bookId)) {
            return false;
        }
        VoicePlayer player = VoicePlayer.getInstance();
        return player.getPlayState() == 3
                && player.player != null
                && player.currentChapter != null
                && String.valueOf(player.currentChapter.mBookId).equals(bookId);
    }


    /**
     * bookId must parse as an int, since Integer.valueOf throws NumberFormatException otherwise. A
     * loaded chapter counts only if it has a positive chapter id or a positive position.
     */
    public boolean hasCachedChapter() {
        VoicePlayer player = VoicePlayer.getInstance();
        ChapterBean chapter = player.loadBookChapter(Integer.valueOf(bookId));
        if (chapter != null && (chapter.getChapterId() > 0 || chapter.mPosition > 0)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only the value 1 enables auto play; 0 and any other number do not.
     */
    public boolean isAutoPlay() {
        return autoPlay == 1;
    }
}
