/*
 * Runs sound playback for the soundboard on top of AudioService, which supplies playback, state,
 * notifications and focus handling. Intents that carry the soundboard action strings are routed in
 * onStartCommand to the inherited play, pause, skip, stop, rewind and URL operations. A PLAY that
 * arrives while a sound is already playing restarts it from the beginning. Audio focus requests a
 * short, duckable hold. One AudioFocusRequest is built lazily and cached so that request and
 * abandon use the same object. A receiver registered in onCreate and unregistered in onDestroy
 * turns the audio-becoming-noisy broadcast into a pause.
 */
package com.cyritix.loudalarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    /**
     * Stays null until the first getAudioFocusRequest call, then holds that one instance for the
     * life of the service.
     */
    protected AudioFocusRequest audioFocusRequest = null;

    @Override
    final void play(Intent intent) {
        // restart from the beginning when the sound is already playing
        if (state == AudioService.PlaybackState.Playing && player != null && player.supports(PlayerFeature.Feature.SEEK_TO)) {
            // The seek happens before delegating to super.play, and the SEEK_TO check skips it for
            // players that lack that feature.
            player.seekTo(0);
        }
        super.play(intent);
    }

    @Override
    protected final void onTrackChanged(String trackUri, long trackId) {
    }

    @Override
    final int getPlaybackMode() {
        return PLAYBACK_SINGLE;
    }

    @Override
    final int getStopMode() {
        return STOP_REMOVE_NOTIFICATION;
    }

    @Override
    protected final void onTitleChanged(String title) {
    }

    /**
     * These action strings must match the ones tested in onStartCommand exactly; if one is changed
     * on only one side, intents with that action are silently ignored.
     */
    @Override public final String getPlayAction() {
        return "com.cyritix.loudalarms.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.cyritix.loudalarms.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.cyritix.loudalarms.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.cyritix.loudalarms.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.cyritix.loudalarms.soundboard.action.REWIND";
    }

    @Override
    final AudioFocusRequest getAudioFocusRequest() {
        if (audioFocusRequest == null) {
            // AudioFocusRequest exists only from API 26, and this getter is called only from the O
            // branches below. With setWillPauseWhenDucked(true), ducking is reported to the
            // listener instead of being applied automatically.
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(audioFocusHandler)
                    .build();
        }
        // Returning the cached instance means abandonFocus receives the same request object that
        // gained focus.
        return audioFocusRequest;
    }

    @Override
    final void abandonAudioFocus() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // State returns to NoFocus only when the handler reports success, so a failed abandon
            // leaves Focused and a later call tries again.
            if (audioFocusState == FocusState.Focused && audioFocusHandler != null && audioFocusHandler.abandonFocus(getAudioFocusRequest())) {
                audioFocusState = FocusState.NoFocus;
            }
        }
        else {
            // Before API 26 there is no request object, so the handler's no-argument form is used.
            if (audioFocusState == FocusState.Focused && audioFocusHandler != null && audioFocusHandler.abandonFocus()) {
                audioFocusState = AudioService.FocusState.NoFocus;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    private BroadcastReceiver noisyReceiver =  new BroadcastReceiver() {

        @Override
        public final void onReceive(Context context, Intent intent) {
            // Only this action is registered, but the check keeps other broadcasts from triggering
            // a pause.
            if(intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)){
                // The intent is handed straight to onStartCommand, which dispatches on the action
                // alone, so the component class set here does not affect routing. It reaches
                // pause(true) like an external PAUSE would.
                Intent pauseIntent = new Intent("com.cyritix.loudalarms.soundboard.action.PAUSE", null, context, AudioService.class);
                pauseIntent.putExtra("com.cyritix.loudalarms.extra.IGNORE_PAUSE_IF_STOPPED", true);
                onStartCommand(pauseIntent, 0, 0);
            }
        }

    };

    @Override public void onCreate() {
        //create the service
        super.onCreate();
        try {
            // Registration goes through the application context, and any exception is swallowed so
            // the service still starts without noisy handling.
            getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        }
        catch (Exception ex) {

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Unregistering a receiver that was never registered throws, and the catch covers the
            // case where registration failed in onCreate.
            getApplicationContext().unregisterReceiver(noisyReceiver);
        }
        catch (Exception ex) {
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        setState(AudioService.PlaybackState.Playing);
        // Builds the track title followed by the localized playing label in parentheses; for
        // example, title Horn and label L give "Horn (L)".
        String notificationText = getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")";
        updateNotification(notificationText);
        notifyPlaybackStarted();
    }

    @Override
    protected final void onBufferingStarted() {
    }

    @Override
    protected final void onBufferingEnded() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unrecognised action does nothing. START_NOT_STICKY keeps the system
        // from recreating the service after it is killed.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.cyritix.loudalarms.soundboard.action.PLAY".equals(action)) {
                play(intent);
            }
            else if ("com.cyritix.loudalarms.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            }
            else if ("com.cyritix.loudalarms.soundboard.action.SKIP".equals(action)) {
                skip();
            }
            else if ("com.cyritix.loudalarms.soundboard.action.STOP".equals(action)) {
                stop();
            }
            else if ("com.cyritix.loudalarms.soundboard.action.REWIND".equals(action)) {
                rewind();
            }
            else if ("com.cyritix.loudalarms.soundboard.action.URL".equals(action)) {
                loadUrl(intent);
            }
            else if ("com.cyritix.loudalarms.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            }
            else if ("com.cyritix.loudalarms.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    protected final void onPlaybackComplete() {
    }

    @Override
    protected final void onPlaybackStopped() {
    }

    @Override
    final void requestAudioFocus() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Focus is requested only when it is not already held, and the state becomes Focused
            // only when the handler returns true.
            if (audioFocusState != FocusState.Focused && audioFocusHandler != null && audioFocusHandler.requestFocus(getAudioFocusRequest())) {
                audioFocusState = FocusState.Focused;
            }
        }
        else {
            // Before API 26, focus is requested for the music stream with no request object.
            if (audioFocusState != FocusState.Focused && audioFocusHandler != null && audioFocusHandler.requestFocus(AudioManager.STREAM_MUSIC)) {
                audioFocusState = FocusState.Focused;
            }
        }
    }

}
