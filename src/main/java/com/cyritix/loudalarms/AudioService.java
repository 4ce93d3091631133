/*
 * load resets or lazily creates the single AudioPlayer, points it at the sound, asks for focus and
 * prepares it asynchronously in the Preparing state. setState then starts or pauses the player as
 * the state moves to Playing or Paused. On completion the service either moves to the next
 * playlist track or stops. The static playlist is read without locks, so play and hasNextTrack
 * copy it to a local first. onPrepared is left to subclasses and also serves as play's resume
 * path.
 */
package com.cyritix.loudalarms;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Base of the app's playback services. Plays one sound at a time, a track of the playlist that
 * Audio141871_PlaylistManager handed over or a URI, with audio focus and a foreground notification.
 * Subclasses answer their own actions and tell how playback and stopping behave.
 */
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener {
    enum PlaybackState { Stopped, Preparing, Playing, Paused }

    enum FocusState { Focused, NoFocus }

    /** getPlaybackMode: play the one sound and stop. Other modes go on with the next track. */
    static final int PLAYBACK_SINGLE = 1;
    /** getStopMode: stopping removes the notification. Other modes leave it shown. */
    static final int STOP_REMOVE_NOTIFICATION = 2;
    /** Index of the playlist's track to play. */
    static final String EXTRA_TRACK = "com.cyritix.loudalarms.extra.TRACK";

    /** The playlist that the playlist manager loaded or expanded last. */
    static volatile Playlist playlist;

    PlaybackState state = PlaybackState.Stopped;
    AudioPlayer player;
    FocusState audioFocusState = FocusState.NoFocus;
    AudioFocusHandler audioFocusHandler;
    private String trackUri;
    private String trackTitle = "";
    /**
     * -1 means a URI not taken from the playlist; hasNextTrack then counts from track 0, so skip
     * after a plain URI loads the first track.
     */
    private int trackIndex = -1;

    /**
     * Both setters write the same field; whichever runs last is what play and skip index.
     */
    static void playlistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void playlistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    protected abstract void onTrackChanged(String trackUri, long trackId);

    protected abstract void onTitleChanged(String title);

    protected abstract void onBufferingStarted();

    protected abstract void onBufferingEnded();

    protected abstract void onPlaybackComplete();

    protected abstract void onPlaybackStopped();

    abstract int getPlaybackMode();

    abstract int getStopMode();

    public abstract String getPlayAction();

    public abstract String getPauseAction();

    public abstract String getStopAction();

    public abstract String getSkipAction();

    public abstract String getRewindAction();

    abstract AudioFocusRequest getAudioFocusRequest();

    abstract void requestAudioFocus();

    abstract void abandonAudioFocus();

    @Override
    public void onCreate() {
        super.onCreate();
        audioFocusHandler = new AudioFocusHandler(this);
        // Channels exist only from Android O; the id matches the one updateNotification posts to.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    "audio_playback", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
    }

    /**
     * Plays the playlist track named by EXTRA_TRACK, else the intent's URI. With neither, or with
     * the sound already loaded, a paused sound goes on and a playing one keeps playing.
     */
    void play(Intent intent) {
        // Reading the volatile field once makes the bounds check and the get use the same
        // playlist; with two tracks, EXTRA_TRACK 2 is out of range, so the intent's data URI plays
        // instead.
        Playlist current = playlist;
        int index = intent.getIntExtra(EXTRA_TRACK, -1);
        boolean isTrack = current != null && index >= 0 && index < current.tracks.size();
        String uri = isTrack ? current.tracks.get(index).file : intent.getDataString();
        // A loaded player in Playing or Paused, asked for no sound or the same one, gets focus
        // again and onPrepared directly instead of a reload; in Preparing or Stopped a given URI
        // always reloads.
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)
                && (uri == null || uri.equals(trackUri))) {
            requestAudioFocus();
            onPrepared(player);
        } else if (uri != null) {
            load(uri, isTrack ? index : -1);
        }
    }

    /**
     * Plays the intent's URI.
     */
    void loadUrl(Intent intent) {
        if (intent.getData() != null) {
            load(intent.getDataString(), -1);
        }
    }

    private void load(String uri, int index) {
        trackUri = uri;
        trackIndex = index;
        // For a plain URI the title is its last path segment, so a URI ending in /sounds/beep.wav
        // shows beep.wav; with no segment it is the text null.
        trackTitle = index >= 0 ? playlist.tracks.get(index).title : String.valueOf(Uri.parse(uri).getLastPathSegment());
        onTrackChanged(uri, index);
        onTitleChanged(trackTitle);
        if (player == null) {
            player = new AudioPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(mediaPlayer -> {
                onPlaybackComplete();
                // At the last of three tracks, index 2, hasNextTrack finds 3 < 3 false, so
                // playback stops even in a continuous mode.
                if (getPlaybackMode() != PLAYBACK_SINGLE && hasNextTrack()) {
                    skip();
                } else {
                    stop();
                }
            });
            player.setOnInfoListener((mediaPlayer, what, extra) -> {
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    onBufferingStarted();
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    onBufferingEnded();
                }
                return false;
            });
        } else {
            // reset returns the player to its idle state, the only one in which setDataSource may
            // be called again.
            player.reset();
        }
        try {
            player.setAudioAttributes(getAudioAttributes());
            player.setDataSource(this, Uri.parse(uri));
            // Focus is asked for only after setDataSource succeeds, so a bad source gives up
            // before touching focus; the request's result is not checked here.
            requestAudioFocus();
            // Preparing is set before prepareAsync, and setState leaves the player alone for it;
            // the prepared callback reaches onPrepared later.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException e) {
            setState(PlaybackState.Stopped);
        }
    }

    private boolean hasNextTrack() {
        Playlist current = playlist;
        return current != null && trackIndex + 1 < current.tracks.size();
    }

    /**
     * Plays the playlist's next track, if there is one.
     */
    void skip() {
        // At the playlist's end this does nothing; it does not stop playback.
        if (hasNextTrack()) {
            load(playlist.tracks.get(trackIndex + 1).file, trackIndex + 1);
        }
    }

    /**
     * Goes back to the start of the sound.
     */
    void rewind() {
        // Only a prepared source can seek; in Preparing or Stopped the call is ignored.
        if (state == PlaybackState.Playing || state == PlaybackState.Paused) {
            player.seekTo(0);
        }
    }

    /**
     * Acts only from Playing; the notification is rebuilt with the current title, and abandonFocus
     * false keeps focus, as after a focus loss.
     */
    void pause(boolean abandonFocus) {
        if (state == PlaybackState.Playing) {
            setState(PlaybackState.Paused);
            updateNotification(getTrackTitle());
            if (abandonFocus) {
                abandonAudioFocus();
            }
        }
    }

    void pauseIfPlaying() {
        if (state == PlaybackState.Playing) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (state == PlaybackState.Paused) {
            play(intent);
        }
    }

    /**
     * The player is reset but kept for reuse, and setState leaves it alone for Stopped; the
     * notification stays shown unless getStopMode is STOP_REMOVE_NOTIFICATION.
     */
    void stop() {
        if (player != null) {
            player.reset();
        }
        setState(PlaybackState.Stopped);
        abandonAudioFocus();
        stopForeground(getStopMode() == STOP_REMOVE_NOTIFICATION);
        onPlaybackStopped();
    }

    /**
     * Playing starts the player and Paused pauses it.
     */
    void setState(PlaybackState newState) {
        // Only a real change touches the player: Paused to Playing calls start, Playing to Paused
        // calls pause, and Stopped or Preparing change the field alone.
        if (player != null && newState != state) {
            if (newState == PlaybackState.Playing) {
                player.start();
            } else if (newState == PlaybackState.Paused) {
                player.pause();
            }
        }
        state = newState;
    }

    String getTrackTitle() {
        return trackTitle;
    }

    /**
     * Shows the text in the foreground notification, with a button for each action.
     */
    void updateNotification(String text) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "audio_playback")
                .setContentTitle(text)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOngoing(true);
        // Each button's label is the action's text after its last dot, so an action ending in
        // .PLAY reads PLAY; the PendingIntents share request code 0 but differ by action, so they
        // stay distinct.
        for (String action : new String[] {getRewindAction(), getPauseAction(), getPlayAction(), getSkipAction(), getStopAction()}) {
            Intent intent = new Intent(action, null, this, getClass());
            builder.addAction(0, action.substring(action.lastIndexOf('.') + 1),
                    PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_IMMUTABLE));
        }
        startForeground(R.id.audio_playback_notification, builder.build());
    }

    /**
     * Tells the app's receivers the title of the sound that started playing.
     */
    void notifyPlaybackStarted() {
        Intent intent = new Intent("com.cyritix.loudalarms.AudioService.broadcast.PLAYBACK_STARTED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyritix.loudalarms.extra.TITLE", getTrackTitle());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
