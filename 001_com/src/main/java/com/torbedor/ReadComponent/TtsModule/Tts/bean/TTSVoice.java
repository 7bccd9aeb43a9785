/*
 * Serializable voice entry holding an id, a display name and two UI flags, selected and pointed.
 * Equality depends only on voiceId, so entries with different names or flags compare equal.
 */
package com.torbedor.ReadComponent.TtsModule.Tts.bean;

import java.io.Serializable;

public class TTSVoice implements Serializable {

    public String voiceId;
    public String voiceName;
    public boolean selected;
    public boolean isPointed;

    public TTSVoice(String voiceId, String voiceName) {
        this.voiceId = voiceId;
        this.voiceName = voiceName;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj instanceof TTSVoice) {
            // Throws NullPointerException when the other voice's voiceId is null.
            return ((TTSVoice) obj).voiceId.equals(voiceId);
        } else {
            return false;
        }
    }

    public String getVoiceId() {
        return voiceId;
    }

    public String getVoiceName() {
        return voiceName;
    }

    public boolean isPointed() {
        return isPointed;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setPointed(boolean pointed) {
        isPointed = pointed;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Changing voiceId changes which entries this one equals.
     */
    public void setVoiceId(String voiceId) {
        this.voiceId = voiceId;
    }

    public void setVoiceName(String voiceName) {
        this.voiceName = voiceName;
    }
}
