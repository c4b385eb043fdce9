/*
 * Tests how AudioService changes state in response to the intents the screens and the ad helper
 * send. Each send clears the broadcasts, starts the service and runs the pending work through
 * SystemPart. elapse advances the main looper's clock, so positions move and tracks end. The
 * playlist comes from the app's resource arrays and is handed to the service directly, so the
 * tests read playerState and the current index from that same object.
 */
package com.calmenix.clearmind.nature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.ads.InterstitialAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** AudioService driven with the intents the screens and the ad helper send. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private SystemPart system;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        system = new SystemPart(AudioService.class);
        service = system.service(AudioService.class);
        Playlist.Builder builder = new Playlist.Builder(app).fromResources(app, R.array.Audio336988_track_files,
                R.array.Audio336988_track_titles, R.array.Audio336988_track_descriptions,
                R.array.Audio336988_track_types);
        // The playlist id is set on the builder before build.
        builder.playlistId = "Audio336988/playlist_813847_584538_336988";
        playlist = builder.build();
        service.setPlaylist(playlist);
    }

    private void send(String action, int trackIndex) {
        shadowOf(app).clearBroadcastIntents();
        // trackIndex -1 is passed when the action needs no track.
        app.startService(new Intent(action, null, app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex));
        system.run();
    }

    private void elapse(long millis) {
        shadowOf(app).clearBroadcastIntents();
        // idleFor runs everything scheduled within that time, and system.run then lets the service
        // react to it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        system.run();
    }

    /** The STATE_CHANGED states and ERROR messages broadcast since the last send, in order. */
    private List<String> broadcasts() {
        List<String> seen = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction())) {
                seen.add(intent.getStringExtra(AudioService.EXTRA_STATE));
            } else if (AudioService.BROADCAST_ERROR.equals(intent.getAction())) {
                seen.add("ERROR " + intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
            }
        }
        return seen;
    }

    @Test
    public void playPauseResumeAndStop() {
        send(service.getPlayAction(), 1);
        // Play from stopped broadcasts Preparing and then Playing, and the duration comes from
        // SystemPart's track length.
        assertEquals(Arrays.asList("Preparing", "Playing"), broadcasts());
        assertEquals(playlist.getItem(1).title, service.getTrackTitle());
        assertEquals(SystemPart.TRACK_MILLIS, service.getDuration());
        assertTrue(service.isPlaying());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);

        elapse(10000);
        send(service.getPauseAction(), -1);
        assertEquals(Arrays.asList("Paused"), broadcasts());
        int position = service.getCurrentPosition();
        // Ten seconds passed before the pause, so the position is exactly 10000 ms.
        assertEquals(10000, position);
        // Play on a paused track resumes it: only Playing is broadcast, and the position is kept.
        send(service.getPlayAction(), 1);
        assertEquals(Arrays.asList("Playing"), broadcasts());
        assertEquals(position, service.getCurrentPosition());

        send(service.getStopAction(), -1);
        assertEquals(Arrays.asList("Stopped"), broadcasts());
        // Stop sets the position to -1.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playerState);
    }

    @Test
    public void nextPreviousAndTrackEndsFollowTheRepeatMode() {
        send(service.getPlayAction(), 0);
        // Next and previous move the playlist's current index and the service's current item
        // together.
        send(service.getNextAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(playlist.getItem(1), service.getCurrentItem());
        send(service.getPreviousAction(), -1);
        assertEquals(playlist.getItem(0), service.getCurrentItem());

        send(service.getPlayAction(), 3);
        // With repeat off, reaching the end of track 3 stops playback; below, the same end under
        // ALL_TRACKS wraps to index 0, so 3 is the last index.
        elapse(SystemPart.TRACK_MILLIS);
        assertEquals(Arrays.asList("Stopped"), broadcasts());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        elapse(SystemPart.TRACK_MILLIS);
        // ONE_TRACK restarts the same track, which shows up as a new Preparing and Playing pair.
        assertEquals(Arrays.asList("Preparing", "Playing"), broadcasts());
        assertEquals(1, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 3);
        elapse(SystemPart.TRACK_MILLIS);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void seekMovesThePositionButIsIgnoredWhileStopped() {
        send(service.getPlayAction(), 0);
        shadowOf(app).clearBroadcastIntents();
        service.seekTo(30000);
        system.run();
        assertEquals(30000, service.getCurrentPosition());
        // The first broadcast after the seek carries the new position.
        assertEquals(30000, shadowOf(app).getBroadcastIntents().get(0)
                .getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1));

        send(service.getStopAction(), -1);
        // A seek while stopped changes nothing, and the position stays -1.
        service.seekTo(5000);
        system.run();
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void missingAssetStopsBeforeItReportsTheError() {
        // A one-item ASSET playlist whose file is not among the app's assets.
        service.setPlaylist(new Playlist("Audio336988/missing", null, Collections.singletonList(
                new AudioItem("missing.wav", "Missing", null, null, null, null, AudioItem.TrackType.ASSET)),
                null, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF, null));
        send(service.getPlayAction(), 0);

        List<String> seen = broadcasts();
        // Stopped is broadcast before the error, so a screen that reacts to ERROR already finds
        // the service stopped.
        assertEquals(Arrays.asList("Preparing", "Stopped"), seen.subList(0, 2));
        // The error message must be present and non-empty; its wording is not checked.
        assertTrue(seen.get(2).startsWith("ERROR ") && seen.get(2).length() > "ERROR ".length());
        assertTrue(service.isStopped());
    }

    @Test
    public void interstitialPausesThePlayingTrackUntilTheAdCloses() {
        send(service.getPlayAction(), 0);
        elapse(10000);
        Activity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        AdMobInterstitialHelper helper = new AdMobInterstitialHelper("ad-unit");

        // load, isLoaded and show must all succeed before the pause can be checked.
        assertTrue(helper.load(activity));
        assertTrue(helper.isLoaded());
        assertTrue(helper.show(activity));
        // system.run lets the service handle the pause that showing the ad causes.
        system.run();
        assertTrue(service.isPaused());
        int pausedAt = service.getCurrentPosition();

        // Once AD_SHOWN_MILLIS has passed, the track plays again from the position where it was
        // paused.
        elapse(InterstitialAd.AD_SHOWN_MILLIS);
        assertTrue(service.isPlaying());
        assertEquals(pausedAt, service.getCurrentPosition());
    }
}
