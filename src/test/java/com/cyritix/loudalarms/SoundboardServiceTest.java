/*
 * Drives SoundboardService through intents under Robolectric, with AndroidHost registering
 * playable URIs, starting the service and stopping it after each test. Each action is sent as an
 * intent whose action is a fixed prefix plus the action name, with an optional data URI, and the
 * main looper is idled so posted work runs before the checks. The tests cover playback state,
 * audio focus through the shadow AudioManager, the foreground notification, skipping within a
 * playlist, pausing on focus loss and noisy output, and binding. Playlist state is static, so
 * setUp clears it before every test.
 */
package com.cyritix.loudalarms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    private static final String SOUND = "file:///sounds/horn.mp3";
    private final AndroidHost host = new AndroidHost();
    private ShadowAudioManager audio;

    @Before
    public void setUp() {
        // Only registered URIs can be played; the skip test registers its own two files as well.
        host.playable(SOUND);
        audio = shadowOf(host.app.getSystemService(AudioManager.class));
        // playlistLoaded is static, so passing null resets the playlist state that the skip test
        // sets, keeping test order from mattering.
        AudioService.playlistLoaded(null);
    }

    @After
    public void stopHost() {
        host.stop();
    }

    /**
     * A null uri sends an intent with no data, which the control actions use to act on whatever
     * sound is current.
     */
    private SoundboardService send(String action, String uri) {
        Intent intent = new Intent("com.cyritix.loudalarms.soundboard.action." + action, uri == null ? null : Uri.parse(uri),
                host.app, SoundboardService.class);
        SoundboardService service = host.start(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /**
     * Advancing the main looper clock moves the shadow player's position by the same amount, for
     * example 400 ms gives getCurrentPosition 400.
     */
    private static void play(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    @Test
    public void playPlaysTheSoundWithFocusAndNotificationAndPlayAgainRestartsIt() {
        SoundboardService service = send("PLAY", SOUND);

        assertEquals(AudioService.PlaybackState.Playing, service.state);
        assertTrue(service.player.isPlaying());
        assertEquals(AudioService.FocusState.Focused, service.audioFocusState);
        assertNotNull(audio.getLastAudioFocusRequest());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The expected title is the last path segment of SOUND followed by " (playing)".
        assertEquals("horn.mp3 (playing)", notification.extras.getString(Notification.EXTRA_TITLE));

        play(Duration.ofMillis(400));
        assertEquals(400, service.player.getCurrentPosition());
        // A second PLAY with the same URI restarts from 0 rather than resuming at 400.
        send("PLAY", SOUND);
        assertEquals(0, service.player.getCurrentPosition());
        assertTrue(service.player.isPlaying());
    }

    @Test
    public void controlsDoWhatTheirNamesSay() {
        SoundboardService service = send("URL", SOUND);
        assertTrue(service.player.isPlaying());

        send("PAUSE", null);
        assertEquals(AudioService.PlaybackState.Paused, service.state);
        assertFalse(service.player.isPlaying());
        // PAUSE_IF_PLAYING while already paused changes nothing, so PLAY_IF_PAUSED then resumes
        // playback.
        send("PAUSE_IF_PLAYING", null);
        send("PLAY_IF_PAUSED", null);
        assertTrue(service.player.isPlaying());
        send("PAUSE_IF_PLAYING", null);
        assertFalse(service.player.isPlaying());
        // PLAY with no URI resumes the current sound, and PLAY_IF_PAUSED while playing leaves it
        // playing.
        send("PLAY", null);
        send("PLAY_IF_PAUSED", null);
        assertTrue(service.player.isPlaying());

        play(Duration.ofMillis(300));
        // After 300 ms of playback, REWIND must bring the position back to 0.
        send("REWIND", null);
        assertEquals(0, service.player.getCurrentPosition());

        send("STOP", null);
        assertEquals(AudioService.PlaybackState.Stopped, service.state);
        assertFalse(service.player.isPlaying());
        assertEquals(AudioService.FocusState.NoFocus, service.audioFocusState);
        // STOP must abandon the very focus request object that was requested and also leave the
        // foreground.
        assertSame(service.getAudioFocusRequest(), audio.getLastAbandonedAudioFocusRequest());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void skipPlaysTheNextTrackOfThePlaylist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("skip", "folder");
        String[] files = {"file:///sounds/one.mp3", "file:///sounds/two.mp3"};
        // The last two arrays are new String[2], so they hold only nulls; the titles are "One" and
        // "Two".
        AudioService.playlistLoaded(builder.withTracks(files, new String[] {"One", "Two"}, new String[2], new String[2]).build());
        for (String file : files) {
            host.playable(file);
        }
        // The service is started with EXTRA_TRACK 0 instead of a URI, so it plays the first
        // playlist track, and SKIP then moves to index 1, whose title is "Two".
        SoundboardService service = host.start(new Intent("com.cyritix.loudalarms.soundboard.action.PLAY", null, host.app,
                SoundboardService.class).putExtra(AudioService.EXTRA_TRACK, 0));
        send("SKIP", null);

        assertEquals("Two", service.getTrackTitle());
        assertTrue(service.player.isPlaying());
    }

    @Test
    public void focusLossAndNoisyOutputPause() {
        SoundboardService service = send("PLAY", SOUND);
        // Calling the listener of the recorded focus request stands in for the system reporting a
        // transient loss.
        audio.getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(AudioService.PlaybackState.Paused, service.state);

        // PLAY after a focus loss has to request focus again before playing.
        send("PLAY", null);
        assertEquals(AudioService.FocusState.Focused, service.audioFocusState);
        assertTrue(service.player.isPlaying());
        // The noisy broadcast is only delivered once the looper is idled, after which playback
        // must be paused.
        host.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioService.PlaybackState.Paused, service.state);
        assertFalse(service.player.isPlaying());
    }

    @Test
    public void bindingReachesTheService() {
        SoundboardService service = send("PLAY", SOUND);
        // The cast is unchecked, and the test expects getService to return the same instance that
        // handled the intents.
        ServiceBinder<AudioService> binder = (ServiceBinder<AudioService>) service.onBind(new Intent(host.app, SoundboardService.class));
        assertSame(service, binder.getService());
    }
}
