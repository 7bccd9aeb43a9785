/*
 * Builds and drives a bottom pop-up for text-to-speech reading, with a speed seek bar, a row of
 * voice entries, a row of quality entries, a timer display and an exit button. Callers store the
 * speed, timer, id and name arrays and the supplier flag through init, and can toggle the ting
 * entry with showRelationTing or hideRelationTing; build then reads those stored values. Each user
 * action goes to the TTSControlListener passed to setListener. The fields selectedVoiceIndex,
 * lastVoiceType and voiceType record which entry in which row is painted green, so it can be
 * repainted normal when the choice moves. setTTSTimeout and setTTSCheckText touch views that exist
 * only after build.
 */
package com.torbedor.iReader.ui.window;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.View.box.Aliquot;
import com.torbedor.iReader.View.box.Line_SeekBar;
import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.torbedor.iReader.tools.DisplayUtil;
import com.torbedor.iReader.ui.extension.view.listener.TTSControlListener;

/**
 * TTS settings window
 */
public class WindowReadTTS extends WindowBase {
    private RelativeLayout tingView;
    private LinearLayout ttsVoicesLayout;
    private LinearLayout ttsQualityLayout;
    private ImageView timeoutImage;
    private TextView timeoutText;
    private Line_SeekBar speedSeekBar;
    private View exitView;
    private TTSControlListener listener;
    private String[] voiceIds;
    private String[] qualityIds;
    private String[] voiceNames;
    private String[] qualityNames;
    /**
     * Index of the green entry inside the row named by lastVoiceType; starts at 0, so the first
     * selection repaints voice entry 0 as normal.
     */
    private int selectedVoiceIndex;
    private int lastVoiceType; // 0: voice, 1: quality
    private int voiceType; // 0: voice, 1: quality
    private int speed;
    /**
     * Read only inside build, so showRelationTing and hideRelationTing must be called before build
     * to have any effect.
     */
    private boolean tingVisible;
    private int timeout;
    /**
     * Only the value 1 makes the supplier view visible; any other value leaves the layout's
     * default.
     */
    private int showSupplier;

    /**
     * A single listener serves the exit view, the timer image and text, and the ting view, and
     * tells them apart by identity; with no listener set, taps do nothing.
     */
    private View.OnClickListener mainClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == exitView) {
                if (listener != null) {
                    listener.onExitTts();
                }
            } else if (v == timeoutImage || v == timeoutText) {
                if (listener != null) {
                    listener.onTimeoutSetting();
                    // The timing event is logged only when a listener exists, after the listener
                    // has been told.
                    BEvent.event("TTS_timing");
                }
            } else if (v == tingView) {
                if (listener != null) {
                    listener.onReadToTing();
                }
            }
        }
    };
    /**
     * Both row listeners forward to onVoiceClicked; the flag marks the tapped row as quality
     * (false) or voice (true).
     */
    private View.OnClickListener qualityClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            onVoiceClicked(v, false);
        }
    };
    private View.OnClickListener voiceClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            onVoiceClicked(v, true);
        }
    };
    /**
     * Only onSeek is acted on; adjust calls are ignored.
     */
    private ListenerSeek seekListener = new ListenerSeek() {
        @Override
        public void adjust(View view, int which, int progress) {

        }

        @Override
        public void onSeek(View view, int progress, int notify) {
            // The seek progress is passed on unchanged as the new speed.
            if (listener != null) {
                listener.onSpeedChange(progress);
            }
        }
    };

    public WindowReadTTS(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public WindowReadTTS(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WindowReadTTS(Context context) {
        super(context);
    }

    /**
     * Only stores values; nothing is drawn until build reads them, so this must come first.
     */
    public void init(int speed, int timeout, String[] voiceIds, String[] voiceNames,
                     String[] qualityIds, String[] qualityNames, int showSupplier) {
        this.speed = speed;
        this.timeout = timeout;
        this.voiceIds = voiceIds;
        this.qualityIds = qualityIds;
        this.voiceNames = voiceNames;
        this.qualityNames = qualityNames;
        this.showSupplier = showSupplier;
    }

    @Override
    public void build(int pos) {
        super.build(pos);
        enableAnimation();

        ViewGroup buttom = (ViewGroup) (mInflater.inflate(R.layout.pop_read_tts, null));


        // Only the left padding is taken from DisplayUtil, using the first value it returns; the
        // other sides are set to 0.
        buttom.setPadding(DisplayUtil.getPaddings()[0], 0, 0, 0);
        tingView = (RelativeLayout) buttom.findViewById(R.id.tts_text_ting_view);
        ttsVoicesLayout = (LinearLayout) buttom.findViewById(R.id.tts_voices);
        ttsQualityLayout = (LinearLayout) buttom.findViewById(R.id.tts_voices_quality);
        timeoutImage = (ImageView) buttom.findViewById(R.id.tts_timeout);
        speedSeekBar = (Line_SeekBar) buttom.findViewById(R.id.tts_speed);
        exitView = buttom.findViewById(R.id.tts_exit);
        if (showSupplier == 1) {
            buttom.findViewById(R.id.supplier).setVisibility(View.VISIBLE);
        }

        timeoutText = (TextView) buttom.findViewById(R.id.tts_timeout_str);
        // End markers for the speed bar; their step values are overridden just below to -1 and +1.
        Aliquot inc = new Aliquot("\u6162", 0, 1);
        Aliquot dec = new Aliquot("\u5feb", 0, 0);
        inc.mAliquotValue = -1;
        dec.mAliquotValue = 1;
        // The bar's starting position comes from the speed stored by init.
        speedSeekBar.initSeek(100, 1, speed, inc, dec, false);
        // Entries are created and the timer text is filled before the panel is attached by
        // addButtom.
        populateVoices();
        updateTimeoutText();
        addButtom(buttom);

        // Visibility is fixed once here, from the flag set before build.
        if (tingVisible) {
            tingView.setVisibility(View.VISIBLE);
        } else {
            tingView.setVisibility(View.GONE);
        }
        tingView.setOnClickListener(mainClickListener);
        timeoutText.setOnClickListener(mainClickListener);
        timeoutImage.setOnClickListener(mainClickListener);
        speedSeekBar.setListenerSeek(seekListener);
        exitView.setOnClickListener(mainClickListener);
    }

    /**
     * Voice entries use type 0 and quality entries type 1, the same numbering used by voiceType
     * and lastVoiceType.
     */
    private void populateVoices() {
        addVoiceButtons(voiceIds, voiceNames, 0);
        addVoiceButtons(qualityIds, qualityNames, 1);
    }

    /**
     * Does nothing if either array is null; names must be at least as long as ids, or names[i]
     * throws.
     */
    private boolean addVoiceButtons(String[] ids, String[] names, int type) {
        if (ids == null || names == null) {
            return false;
        }
        for (int i = 0; i < ids.length; i++) {
            ViewGroup voicePanel = (ViewGroup) (mInflater.inflate(R.layout.tts_block_voices, null));
            TextView voice = (TextView) voicePanel.findViewById(R.id.tts_voice);
            // The index, id and name are stored as tags, so onVoiceClicked can read them straight
            // from the tapped view.
            voicePanel.setTag(R.id.tts_voice_index_key, i);
            voicePanel.setTag(R.id.tts_voice_ids_key, ids[i]);
            voicePanel.setTag(R.id.tts_voice_name_key, names[i]);
            voice.setText(names[i]);
            if (type == 0) {
                voicePanel.setOnClickListener(voiceClickListener);
                ttsVoicesLayout.addView(voicePanel);
            } else {
                voicePanel.setOnClickListener(qualityClickListener);
                ttsQualityLayout.addView(voicePanel);
            }
        }
        return false;
    }

    public void setListener(TTSControlListener listener) {
        this.listener = listener;
    }

    /**
     * Stores the value and refreshes the text; only positive values are logged, with the minutes
     * as "set", so 0 or -1 update the display without an event.
     */
    public void setTTSTimeout(int time) {
        timeout = time;
        updateTimeoutText();
        if (time > 0) {
            ArrayMap<String, String> eventParam = new ArrayMap<String, String>();
            eventParam.put("set", String.valueOf(time));
            BEvent.event("TTS_timing_select", eventParam);

        }
    }

    /**
     * Any non-zero type counts as quality and looks up qualityID, and the other id is ignored; an
     * id that is not found selects entry 0.
     */
    public void setTTSCheckText(int type, String voicesID, String qualityID) {
        voiceType = type;
        int newIndex;
        if (voiceType == 0) {
            newIndex = findIndex(voicesID, voiceIds);
        } else {
            newIndex = findIndex(qualityID, qualityIds);
        }
        updateSelection(newIndex);
    }

    /**
     * Repaints the old entry normal before painting the new one green, so reselecting the same
     * entry still ends green. Example: voice 2 is green and quality 0 is tapped; voice child 2
     * turns normal, quality child 0 turns green, and the stored state becomes index 0, row 1.
     */
    private void updateSelection(int newIndex) {
        int normalColor = getResources().getColor(R.color.menu_setting_text);
        int selectedColor = getResources().getColor(R.color.color_green_tts);
        highlightVoice(lastVoiceType == 0 ? ttsVoicesLayout : ttsQualityLayout, selectedVoiceIndex, normalColor);
        // The index is stored after highlightVoice clamps it, so an out-of-range request is
        // recorded as 0.
        selectedVoiceIndex = highlightVoice(voiceType == 0 ? ttsVoicesLayout : ttsQualityLayout, newIndex, selectedColor);
        lastVoiceType = voiceType;
    }

    /**
     * Returns the position of key in ids, or 0 if key or ids is null or no entry matches. Example:
     * ids {"a","b"}; key "b" gives 1; key "c" runs the loop to 2 and falls back to 0.
     */
    private int findIndex(String key, String[] ids) {
        int i, count = (key != null && ids != null) ? ids.length : 0;
        for (i = 0; i < count; i++) {
            if (ids[i].equals(key)) {
                break;
            }
        }
        return i < count ? i : 0;
    }

    /**
     * An index at or past the child count falls back to 0. An empty container paints nothing and
     * returns 0; a null container returns the index unchanged.
     */
    private int highlightVoice(ViewGroup container, int voiceIndex, int highlightColor) {
        if (container != null && voiceIndex >= container.getChildCount()) {
            voiceIndex = 0;
        }
        if (container != null && voiceIndex < container.getChildCount()) {
            View voicePanel = container.getChildAt(voiceIndex);
            TextView voice = (TextView) voicePanel.findViewById(R.id.tts_voice);
            voice.setTextColor(highlightColor);
        }
        return voiceIndex;
    }

    /**
     * The whole tap is ignored when no listener is set. onModeChange is asked first, with 1 for
     * quality or 0 for voice, and the choice is applied only when it returns true.
     */
    private void onVoiceClicked(View v, boolean isVoice) {
        if (listener != null) {
            int voiceIndex = (int) v.getTag(R.id.tts_voice_index_key);
            String voiceID = (String) v.getTag(R.id.tts_voice_ids_key);
            String voiceName = (String) v.getTag(R.id.tts_voice_name_key);
            boolean canSwitch = true;
            if (isVoice == false) {
                if (listener != null) {
                    canSwitch = listener.onModeChange(1, voiceID);
                }
            } else {

                if (listener != null) {
                    canSwitch = listener.onModeChange(0, voiceID);
                }
            }
            if (canSwitch) {
                // voiceType is set before onVoiceChange and updateSelection so that both see the
                // new row.
                voiceType = (isVoice == false) ? 1 : 0;
                listener.onVoiceChange(voiceType, voiceID, voiceName);
                updateSelection(voiceIndex);
            }
        }
    }

    /**
     * Zero or negative values show "00:00" with the plain clock icon; a positive value shows
     * minutes followed by ":00", for example 30 gives "30:00". It needs the views created by
     * build.
     */
    @SuppressLint("SetTextI18n")
    private void updateTimeoutText() {
        if (timeout <= 0) {
            timeoutText.setText("00:00");
            timeoutText.setTextColor(getResources().getColor(R.color.color_font_light_555555));
            timeoutImage.setImageResource(R.drawable.img_clock_selector);
        } else {
            timeoutText.setText(timeout + ":00");
            timeoutText.setTextColor(getResources().getColor(R.color.color_dark_text_secondary));
            timeoutImage.setImageResource(R.drawable.img_clock_focus);
        }
    }

    /**
     * Takes effect only at the next build.
     */
    public void showRelationTing() {
        tingVisible = true;
    }

    public void hideRelationTing() {
        tingVisible = false;
    }
}
