/*
 * Pauses and resumes an IFocusPlayer in response to three Android signals: phone call state, the
 * headset unplug broadcast and audio focus changes. The constructor registers the call listener
 * and the headset receiver on the application context, and onDestroy removes both. Audio focus is
 * handled separately: focusListener receives changes only between requestFocus and releaseFocus.
 * The call path and the focus path each keep their own flag, so each one restarts only playback
 * that it paused itself.
 */
package com.torbedor.iReader.voice.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.torbedor.iReader.app.IreaderApplication;

/**
 * 音频失去焦点的暂停控制类。
 */
public class AudioFocusManager {
    /**
     * Shared by the call listener, the headset receiver and the focus listener; all three call
     * into it directly.
     */
    private IFocusPlayer player;
    private AudioManager audioManager;
    private TelephonyManager telephonyManager;
    private PhoneCallListener phoneCallListener;

    /**
     * Registers a call-state listener and the headset receiver on the application context.
     * onDestroy unregisters both.
     */
    public AudioFocusManager(IFocusPlayer player) {
        this.player = player;
        IreaderApplication app = IreaderApplication.getInstance();
        audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager = tm;
        phoneCallListener = new PhoneCallListener();
        // From this point call-state changes arrive until onDestroy switches the listener to
        // LISTEN_NONE.
        tm.listen(phoneCallListener, PhoneStateListener.LISTEN_CALL_STATE);
        registerBroadcast();

    }

    public void onDestroy(){
        // Call this once. After the first call the receiver is no longer registered, and a second
        // unregisterReceiver throws IllegalArgumentException.
        IreaderApplication.getInstance().unregisterReceiver(headsetReceiver);
        telephonyManager.listen(phoneCallListener, PhoneStateListener.LISTEN_NONE);
    }
    public void registerBroadcast(){

        // 注册广播
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        IreaderApplication.getInstance().registerReceiver(headsetReceiver,mFilter);
    }

    public void requestFocus() {
        // Requests permanent gain on the music stream; the result code is not checked.
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
    }

    public void releaseFocus() {
        audioManager.abandonAudioFocus(focusListener);
    }

    private class PhoneCallListener extends android.telephony.PhoneStateListener {

        /**
         * Set only when a ringing call actually paused playback, and cleared only when the idle
         * state restarts it.
         */
        private boolean pausedByCall; // 本次通话时是否暂停了播放。

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    // Playback resumes when the call ends only if this listener paused it and the
                    // player is not already running.
                    if (this.pausedByCall) {
                        if (!player.isPlaying()) {
                            player.start();
                            this.pausedByCall = false;
                        }
                    }
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    // Playing is checked first, so a chapter the user had paused stays paused
                    // after the call.
                    if (player.isPlaying()) {
                        player.pause();
                        this.pausedByCall = true;
                    }
                    break;
            }
        }
    }

    private BroadcastReceiver headsetReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                // A missing extra defaults to 0 and is therefore handled as an unplug.
                int state = intent.getIntExtra("state", 0);
                if (state == 0) {
                    // 当前是拔出耳机
                    if (player.isPlaying()) {
                        player.pause();
                    }
                }
            }
        }
    };
    AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {

        // Set only on a loss that actually paused playback, so a later gain does not start audio
        // the user had stopped.
        private boolean pausedByFocus;

        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                // Transient and permanent loss are handled alike: both pause and set the flag.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS:
                    // 音频焦点丢失。暂停播放
                    if (player.isPlaying()) {
                        player.pause();
                        this.pausedByFocus = true;
                    }
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    // 音频焦点重新取回。恢复播放
                    if (!player.isPlaying() && this.pausedByFocus) {
                        player.start();
                        this.pausedByFocus = false;
                    }
                    break;
                // A change value of 0 stops the player instead of pausing it, and the flag is left
                // unchanged.
                case 0:
                    // 停止播放
                    if (player.isPlaying()) {
                        player.stop();
                    }
                    break;
            }
        }
    };

}
