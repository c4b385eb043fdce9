/*
 * Drives a single MediaPlayer for whichever Playlist a screen has set, turning start intents into
 * play, pause, stop and skip operations and reporting each change as a package-scoped broadcast.
 * Every track change goes through startTrack, which releases the old player, moves the playlist
 * index, announces Preparing and the new title, and begins an asynchronous prepare; onPrepared
 * then starts playback. The prepared flag guards every call that needs a ready player. The end of
 * a track, errors and stop all end in releasePlayer.
 */
package com.calmenix.clearmind.nature;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The service every sound screen plays through. It plays one playlist at a time with a
 * MediaPlayer, prepared asynchronously: asset tracks from the playlist's folder, other tracks
 * from their URL. Screens
 * start it with the play, pause, stop, previous and next actions, bind it to read its state, and
 * follow it through its broadcasts. It keeps the shared playlist's current index and player state
 * current before each STATE_CHANGED.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    static final String ACTION_PLAY = "com.calmenix.clearmind.nature.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.calmenix.clearmind.nature.audio.action.PAUSE";
    static final String ACTION_STOP = "com.calmenix.clearmind.nature.audio.action.STOP";
    static final String ACTION_PREVIOUS = "com.calmenix.clearmind.nature.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "com.calmenix.clearmind.nature.audio.action.NEXT";
    static final String ACTION_PAUSE_IF_PLAYING = "com.calmenix.clearmind.nature.audio.action.PAUSE_IF_PLAYING";
    static final String ACTION_PLAY_IF_PAUSED = "com.calmenix.clearmind.nature.audio.action.PLAY_IF_PAUSED";

    static final String BROADCAST_STATE_CHANGED = "com.calmenix.clearmind.nature.broadcast.STATE_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.calmenix.clearmind.nature.broadcast.TRACK_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.calmenix.clearmind.nature.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.calmenix.clearmind.nature.broadcast.POSITION_CHANGED";
    static final String BROADCAST_ERROR = "com.calmenix.clearmind.nature.broadcast.ERROR";
    /** Sent with the paused item when PAUSE_IF_PLAYING paused playback. */
    static final String BROADCAST_PAUSED = "com.calmenix.clearmind.nature.broadcast.PAUSED";

    static final String EXTRA_TRACK_INDEX = "com.calmenix.clearmind.nature.extra.TRACK_INDEX";
    static final String EXTRA_AUDIO_ITEM = "com.calmenix.clearmind.nature.extra.AUDIO_ITEM";
    static final String EXTRA_STATE = "com.calmenix.clearmind.nature.extra.STATE";
    static final String EXTRA_SEEK_POSITION = "com.calmenix.clearmind.nature.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.calmenix.clearmind.nature.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.calmenix.clearmind.nature.extra.ERROR_MESSAGE";

    /** The track that PLAY starts on when neither its index nor the list's current one is valid. */
    public int startIndex;

    /**
     * When true, setPlaylist starts the new list's current track at once.
     */
    private boolean autoPlay;
    private Playlist playlist;
    /**
     * Answers getRepeatMode only while no playlist is set; once one is set, the playlist's own
     * repeatMode is read instead.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next releasePlayer; position, duration, seek and
     * isPlaying are all refused while it is false.
     */
    private boolean prepared;
    private PlaybackState state = PlaybackState.Stopped;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder built around this instance, so bound screens call its
        // public getters and setters directly.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one with an unknown action, falls through every branch and changes
        // nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // -1 when the extra is absent, which play treats as invalid and replaces.
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // An empty list is skipped; otherwise previous moves the list's index, and the track
            // at it restarts from the beginning even if it is the same track.
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                startTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            // When advance returns false for a manual skip, nothing changes.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                startTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
            if (isPlaying()) {
                pause();
                // The paused item travels with the broadcast, so a later PLAY_IF_PAUSED carrying
                // it can resume only that track.
                sendBroadcast(broadcast(BROADCAST_PAUSED).putExtra(EXTRA_AUDIO_ITEM, currentItem));
            }
        } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            // Resumes only if the paused track is the one named; a different or missing item
            // leaves playback paused.
            if (state == PlaybackState.Paused && AudioItem.areSame(currentItem, item)) {
                resume();
            }
        }
        // START_NOT_STICKY: after the process is killed, the system does not recreate the service
        // unless new intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Frees the MediaPlayer's native resources before the service goes away.
        releasePlayer();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /** The live list object that screens share; null before one is set. */
    public Playlist getPlaylist() {
        return playlist;
    }

    /** Swaps the list without touching what plays; with auto-play on, its current track starts. */
    public void setPlaylist(Playlist playlist) {
        // The list is stored even while another track keeps playing, so currentItem can differ
        // from the new list's current item.
        this.playlist = playlist;
        if (autoPlay && playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
            startTrack(playlist.getCurrentIndex());
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getState() {
        return state;
    }

    /** The item loaded in the player, which may differ from the list's current one; or null. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getTrackTitle() {
        // An empty string rather than null, so broadcasts and views always get text.
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        // prepared is checked first, so during Preparing the existing player is never asked
        // isPlaying.
        return prepared && player != null && player.isPlaying();
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Whether the sound comes from the network rather than from the app's assets. */
    public boolean isStreaming() {
        // For non-asset items, Preparing and Paused count as streaming; Stopped never does.
        return state != PlaybackState.Stopped && currentItem != null && !currentItem.isAsset();
    }

    /** The position in ms, or -1 when no track is prepared. */
    public int getCurrentPosition() {
        // releasePlayer clears prepared whenever it drops the player, so a true flag means a
        // player is present.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The duration in ms, or -1 when no track is prepared or it is a live stream. */
    public int getDuration() {
        // currentItem is set before any player is created and cleared only after prepared is
        // reset, so it is not null here.
        return prepared && !currentItem.trackType.isLiveStream() ? player.getDuration() : -1;
    }

    /** Seeks the prepared track; ignored while stopped or preparing. */
    public void seekTo(int milliseconds) {
        if (prepared) {
            // When the seek lands, onSeekComplete broadcasts the new position.
            player.seekTo(milliseconds);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    /** Applies to the list that plays, whichever screen's copy of it the caller holds. */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            // Written to both: the field answers while no list is set, and the live list gets the
            // mode now; a list set later keeps its own mode.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Plays the track at index, or resumes it when it is the paused one. */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // The fallback order is the requested index, then the list's current index, then
            // startIndex. For example, with three tracks, a current index of 1 and a request of
            // -1, track 1 plays; if the current index is also invalid, startIndex is used, and if
            // that too is out of range nothing plays.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : startIndex;
        }
        // A paused track that is named again is resumed where it stopped instead of being
        // reloaded.
        if (state == PlaybackState.Paused && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            playlist.setCurrentIndex(index);
            resume();
        } else if (playlist.isValidIndex(index)) {
            startTrack(index);
        }
    }

    /** Loads the track at index from its start and plays it once it is prepared. */
    private void startTrack(int index) {
        // The old player is released first, so two players never exist at once.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // Preparing, the new title and TRACK_CHANGED are broadcast before any data source is set,
        // so screens update even if loading then fails.
        setState(PlaybackState.Preparing);
        sendBroadcast(broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getTrackTitle()));
        sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // Asset paths are relative to the assets root: with folder "rain" and uri
                // "drops.mp3" the file opened is "rain/drops.mp3"; a null or empty folder uses the
                // uri alone.
                String path = folder != null && !"".equals(folder) ? folder + "/" + currentItem.uri : currentItem.uri;
                // openFd gives an offset and a length inside the package, so the player reads only
                // that slice; the try closes the descriptor right after setDataSource has taken
                // it.
                try (AssetFileDescriptor afd = getAssets().openFd(path)) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } else {
                player.setDataSource(currentItem.uri);
            }
            // Preparing asynchronously keeps network sources from blocking the main thread;
            // onPrepared or onError follows.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // RuntimeException covers state and argument failures from the player; fail releases
            // the player and reports Stopped, then ERROR.
            fail(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    private void resume() {
        // Both callers reach this only in the Paused state, which pause sets only after playback
        // started, so a prepared player exists.
        player.start();
        setState(PlaybackState.Playing);
    }

    private void pause() {
        // Only Playing pauses; during Preparing or Stopped the call is ignored, so a pause never
        // reaches an unprepared player.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        // Cleared so that isStreaming, getTrackTitle and the PLAY_IF_PAUSED check see no track.
        currentItem = null;
        setState(PlaybackState.Stopped);
        sendBroadcast(broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, ""));
    }

    /** Stopped is broadcast before the error, so that a screen shows the error it is told last. */
    private void fail(String message) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        sendBroadcast(broadcast(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void releasePlayer() {
        // prepared is cleared before the player goes, so the getters return -1 instead of touching
        // a released player.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    /** At the end of a track the list moves on by its repeat mode and order, or playback stops. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // When advance declines, stop releases the player, clears currentItem and blanks the
        // now-playing text.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            startTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail("Playback error " + what + "/" + extra);
        // Returning true marks the error as handled, so the player does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        // Sent after the seek lands, so the position reflects where playback actually is.
        sendBroadcast(broadcast(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, getCurrentPosition()));
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        // The state is sent as its enum name, for example "Paused".
        sendBroadcast(broadcast(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()));
    }

    private Intent broadcast(String action) {
        // setPackage limits delivery to this app's receivers, and the DEFAULT category lets
        // filters that declare it match.
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName());
    }
}
