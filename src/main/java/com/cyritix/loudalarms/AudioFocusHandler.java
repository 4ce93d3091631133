/*
 * Serves two request forms. With an AudioFocusRequest, changes go to that request's own listener.
 * With a stream type, this object is the listener and sets the service's focus state on a loss.
 */
package com.cyritix.loudalarms;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Asks AudioManager for audio focus on behalf of an AudioService, telling whether it was granted,
 * and pauses the service when focus is lost.
 */
class AudioFocusHandler implements AudioManager.OnAudioFocusChangeListener {
    private final AudioService service;
    private final AudioManager audioManager;

    AudioFocusHandler(AudioService service) {
        this.service = service;
        // The service's context is needed here, which is why AudioService builds the handler in
        // onCreate.
        audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    boolean requestFocus(AudioFocusRequest request) {
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean requestFocus(int streamType) {
        // Asks for transient focus that lets other apps lower their volume rather than stop.
        return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus(AudioFocusRequest request) {
        return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus() {
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Every kind of loss, transient or ducking too, is negative. Focus is asked for again on
        // the next play.
        if (focusChange < 0) {
            service.audioFocusState = AudioService.FocusState.NoFocus;
            // false keeps the focus registration, and pause acts only when the service is Playing.
            service.pause(false);
        }
    }
}
