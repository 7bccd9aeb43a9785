/*
 * Keeps a weak list of the title-bar play entries and drives their animation from one shared
 * state: the voice player's state, the plugin's playing flag and the page-transition pause. Every
 * change made through updatePlaying, setCustomBundle or toggleAnim ends in refresh, which brings
 * each live entry into line. A newly attached entry is set at once. The last playing book id and
 * type, and the plugin's bundle, are kept so that a click can reopen that book's player.
 */
package app.relation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.ClubPlayerActivity;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.voice.media.VoicePlayer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The audio play entries (PlayTrendsView) shown in the title bars: they animate while a book
 * plays, and a click opens the player of the last played book.
 */
public class PlayEntryUtils {

    /** Play state of VoicePlayer while playing. */
    private static final int STATE_PLAYING = 3;

    /**
     * Weak references let an entry whose page is gone be collected even if it never detached;
     * cleared references are pruned in removeView and refresh.
     */
    private static final List<WeakReference<PlayTrendsView>> sViews = new ArrayList<>();
    /**
     * Zero means no book has played yet: a click then only reports and opens nothing, and the
     * reported resource id is empty.
     */
    private static int sBookId;
    private static int sBookType;
    /** Set by the audio plugin for what it plays itself. */
    private static boolean sCustomPlaying;
    private static Bundle sCustomBundle;
    /** True while a page transition runs: the entries stay still meanwhile. */
    private static boolean sPaused;

    /**
     * Adds an entry only once, compared by identity, and sets its animation to the current state
     * right away instead of waiting for the next refresh.
     */
    public static synchronized void addView(PlayTrendsView view) {
        if (view == null) {
            return;
        }
        for (WeakReference<PlayTrendsView> ref : sViews) {
            if (ref.get() == view) {
                return;
            }
        }
        sViews.add(new WeakReference<>(view));
        update(view);
    }

    /**
     * Drops this entry together with any cleared references, and stops its animation so that a
     * detached view is not left running.
     */
    public static synchronized void removeView(PlayTrendsView view) {
        Iterator<WeakReference<PlayTrendsView>> it = sViews.iterator();
        while (it.hasNext()) {
            PlayTrendsView v = it.next().get();
            if (v == null || v == view) {
                it.remove();
            }
        }
        if (view != null) {
            view.endAnim();
        }
    }

    public static void attachPlayEntry(PlayTrendsView view) {
        addView(view);
    }

    public static void detachPlayEntry(PlayTrendsView view) {
        removeView(view);
    }

    /**
     * The two sources are OR-ed, so either the plugin's flag or the shared VoicePlayer in the
     * playing state keeps the entries animated.
     */
    private static boolean isPlaying() {
        return sCustomPlaying || VoicePlayer.getInstance().getPlayState() == STATE_PLAYING;
    }

    private static void update(PlayTrendsView view) {
        if (isPlaying() && !sPaused) {
            view.startAnim();
        } else {
            view.endAnim();
        }
    }

    /**
     * Uses an iterator so that cleared references can be removed in the same pass; it is
     * synchronized with addView and removeView so the list does not change under it.
     */
    public static synchronized void refresh() {
        Iterator<WeakReference<PlayTrendsView>> it = sViews.iterator();
        while (it.hasNext()) {
            PlayTrendsView view = it.next().get();
            if (view == null) {
                it.remove();
            } else {
                update(view);
            }
        }
    }

    /** The book now playing (its id and type, the player's reqType). */
    public static void updatePlaying(int bookId, int bookType) {
        sBookId = bookId;
        sBookType = bookType;
        refresh();
    }

    /** What the audio plugin plays: its state, and its chapter (with "albumId" and "reqType"). */
    public static void setCustomBundle(boolean isPlaying, Bundle chapterTaskerInfo) {
        sCustomPlaying = isPlaying;
        sCustomBundle = chapterTaskerInfo;
        // Only a bundle with albumId changes the current book; a null bundle or one without it
        // keeps the previous id and type but still updates the playing flag.
        if (chapterTaskerInfo != null && chapterTaskerInfo.containsKey("albumId")) {
            sBookId = chapterTaskerInfo.getInt("albumId");
            // A bundle with albumId 12 and no reqType sets the id to 12 and keeps sBookType as it
            // was.
            sBookType = chapterTaskerInfo.getInt("reqType", sBookType);
        }
        refresh();
    }

    /**
     * Pass true while a page transition runs to stop every entry, and false afterwards to resume
     * them if audio still plays.
     */
    public static void toggleAnim(boolean isAnimation) {
        sPaused = isAnimation;
        refresh();
    }

    public static void reportExposeEvent(String pageType, String pageName, String stationUid) {
        EventMapData data = new EventMapData();
        data.page_type = pageType;
        data.page_name = pageName;
        data.cli_res_type = "expose";
        data.block_type = "play_entry";
        data.station_uid = stationUid;
        Util.showEvent(data);
    }

    /** Reports the click and opens the player of the last played book, if any. */
    public static void reportClickEvent(String pageType, String pageName, String stationUid, boolean realTime) {
        EventMapData data = new EventMapData();
        data.page_type = pageType;
        data.page_name = pageName;
        data.cli_res_type = "play_entry";
        data.cli_res_id = sBookId == 0 ? "" : String.valueOf(sBookId);
        data.station_uid = stationUid;
        Util.clickEvent(data, realTime);
        Activity activity = APP.getCurrActivity();
        if (activity != null && sBookId != 0) {
            Intent intent = new Intent(activity, ClubPlayerActivity.class);
            if (sCustomBundle != null) {
                intent.putExtras(sCustomBundle);
            }
            // These are put after the bundle's extras, so the current id and type override any
            // values the bundle holds under the same keys.
            intent.putExtra("albumId", sBookId);
            intent.putExtra("reqType", sBookType);
            activity.startActivity(intent);
        }
    }
}
