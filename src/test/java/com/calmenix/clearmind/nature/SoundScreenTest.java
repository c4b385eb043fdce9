/*
 * Opens each of the five sound screens as a user would, by tapping its title on the home screen's
 * list. It then drives the screen's controls, options menu and context menu while AudioService and
 * AudioCacheService run under SystemPart. Every interaction helper runs the system afterwards, so
 * service work, broadcasts and UI updates settle before anything is asserted. Resources are found
 * by the screen's name prefix. RecyclerView rows are found by forcing a measure and layout pass
 * after scrolling.
 */
package com.calmenix.clearmind.nature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;

/** The sound screens, each opened from the home screen as a user opens it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SoundScreenTest {

    /**
     * Each run is labelled with its screen name, so a failure shows which screen broke.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{
                {"Audio336988", Audio336988.class},
                {"Audio336991", Audio336991.class},
                {"Audio336993", Audio336993.class},
                {"Audio336995", Audio336995.class},
                {"Audio337386", Audio337386.class},
        });
    }

    private final String screen;
    private final Class<? extends Activity> screenClass;
    private final Application app = RuntimeEnvironment.getApplication();
    private SystemPart system;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public SoundScreenTest(String screen, Class<? extends Activity> screenClass) {
        this.screen = screen;
        this.screenClass = screenClass;
    }

    @Before
    public void setUp() {
        // Only these two service classes are managed. open() runs in setUp, so every test starts
        // on a fully opened screen.
        system = new SystemPart(AudioService.class, AudioCacheService.class);
        open();
    }

    /** Taps the screen's row on the home screen and opens what that starts. */
    private void open() {
        Activity home = AppStart.launch().get();
        ListView list = (ListView) home.findViewById(R.id.list);
        // Clicks every row whose item equals this screen's title. The next started activity must
        // then be this screen's class.
        for (int i = 0; i < list.getCount(); i++) {
            if (string("activity_title").equals(list.getItemAtPosition(i))) {
                shadowOf(list).performItemClick(i);
            }
        }
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(screenClass.getName(), started.getComponent().getClassName());
        // setup() takes the activity through create, start and resume. system.run() then lets the
        // playlist expand or load before any check.
        controller = Robolectric.buildActivity(screenClass, started).setup();
        activity = controller.get();
        system.run();
    }

    private String string(String suffix) {
        // For example, "Audio336988" and "activity_title" look up the string resource
        // "Audio336988_activity_title".
        return app.getString(app.getResources().getIdentifier(screen + "_" + suffix, "string", app.getPackageName()));
    }

    private String[] array(String suffix) {
        return app.getResources().getStringArray(
                app.getResources().getIdentifier(screen + "_track_" + suffix, "array", app.getPackageName()));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        // Only VISIBLE counts: INVISIBLE and GONE both read as hidden, which the blink check
        // relies on.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private AudioService service() {
        return system.service(AudioService.class);
    }

    /**
     * Running the system after the click lets the service react before the caller asserts
     * anything.
     */
    private void click(View view) {
        view.performClick();
        system.run();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        system.run();
    }

    /** Picks an entry of a row's context menu, as the screen adds them (group = action). */
    private void contextMenu(int group, int row) {
        // The screen reads the group as the action and the item id as the row. Groups 1–3 set
        // ringtone, notification and alarm sounds, 4 shares and 6 shows track info.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        system.run();
    }

    private void elapse(long millis) {
        // Moves the main looper's clock forward so timed playback and UI updates fire, then lets
        // the services catch up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        system.run();
    }

    /** Scrolls the row into view, lays the list out as the next frame would, and taps it. */
    private void tapRow(int row) {
        // scrollToPosition only takes effect on the next layout, which rowInView forces before the
        // tap.
        list().scrollToPosition(row);
        click(rowInView(row).itemView);
    }

    /** Lays the list out as the next frame would; returns the row's holder, null when it is out of view. */
    private RecyclerView.ViewHolder rowInView(int row) {
        RecyclerView list = list();
        // Measures at the list's current size and lays it out at its current bounds, so
        // RecyclerView binds rows for the new scroll position without waiting for a frame.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.findViewHolderForAdapterPosition(row);
    }

    private int drawableOf(int id) {
        // Returns the resource id the indicator's drawable was created from, so icons are compared
        // by resource.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void opensWithItsTracksExpandedThenLoadedAndUpLeadsHome() {
        assertEquals(string("activity_title"), ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        String[] titles = array("titles");
        assertEquals(titles.length, list().getAdapter().getItemCount());
        assertEquals(titles[0], ((TextView) list().getChildAt(0).findViewById(R.id.row_title)).getText());
        // The first open expands the list and saves it, so the file exists before the screen is
        // reopened.
        assertTrue(app.getFileStreamPath(screen + "_playlist.json").exists());

        // The screen is torn down and broadcasts cleared, so the check below sees only what the
        // second open caused.
        controller.pause().stop().destroy();
        shadowOf(app).clearBroadcastIntents();
        open();
        assertEquals(titles.length, list().getAdapter().getItemCount());
        boolean loaded = false;
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            // Actions end in "<screen>.PlaylistManager.broadcast.<event>", where screen already
            // includes "Audio".
            loaded |= broadcast.getAction().endsWith(screen + ".PlaylistManager.broadcast.PLAYLIST_LOADED");
        }
        assertTrue("the second open loads the saved list", loaded);

        // The Up button starts HomeActivity and finishes the screen.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void playPauseStopPrevNextAndSeek() {
        tapRow(0);
        assertEquals(array("titles")[0], text(R.id.track_title));
        // The total time and the seek bar maximum both come from the track length SystemPart
        // reports.
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(SystemPart.TRACK_MILLIS, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertTrue(visible(R.id.pause));
        assertTrue(!visible(R.id.play));

        // 5500 ms shows as "0:05", so the current time is truncated to whole seconds, not rounded.
        elapse(5500);
        assertEquals("0:05", text(R.id.time_current));
        click(activity.findViewById(R.id.pause));
        int pausedAt = service().getCurrentPosition();
        assertTrue(visible(R.id.play));
        // One blinker interval apart, the current time's visibility must differ while paused.
        elapse(Blinker.INTERVAL_MILLIS);
        boolean shown = visible(R.id.time_current);
        elapse(Blinker.INTERVAL_MILLIS);
        assertNotEquals("the time blinks while paused", shown, visible(R.id.time_current));
        click(activity.findViewById(R.id.play));
        assertTrue(service().isPlaying());
        // The position may only grow after resuming; a restart would drop it below pausedAt.
        assertTrue("resumed, not restarted", service().getCurrentPosition() >= pausedAt);

        click(activity.findViewById(R.id.next));
        assertEquals(array("titles")[1], text(R.id.track_title));
        click(activity.findViewById(R.id.prev));
        assertEquals(array("titles")[0], text(R.id.track_title));

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would. The position is then
        // checked within 1000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        system.run();
        assertEquals(30000, service().getCurrentPosition(), 1000);

        menu(R.id.stop);
        assertTrue(service().isStopped());
        // After stop the service reports position -1, and the title shows the no-track string.
        assertEquals(-1, service().getCurrentPosition());
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void repeatAndShuffleFollowTheirIndicatorsAndMenu() {
        // Each tap moves the repeat mode on: one track, then all tracks, then off, each with its
        // own toast. The first two also have their own icon.
        click(activity.findViewById(R.id.indicator_repeat));
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, drawableOf(R.id.indicator_repeat));
        tapRow(1);
        // Playing a full track length with one-track repeat leaves the index at 1, still playing.
        elapse(SystemPart.TRACK_MILLIS);
        assertEquals("one track repeats", 1, service().getPlaylist().getCurrentIndex());
        assertTrue(service().isPlaying());

        click(activity.findViewById(R.id.indicator_repeat));
        assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, drawableOf(R.id.indicator_repeat));
        click(activity.findViewById(R.id.indicator_repeat));
        assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        // Row 3 is taken as the last track, so with repeat off its end stops playback.
        tapRow(3);
        elapse(SystemPart.TRACK_MILLIS);
        assertTrue("repeat off stops after the last track", service().isStopped());

        click(activity.findViewById(R.id.indicator_shuffle));
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        // The shuffle menu's off item sets SEQUENTIAL, undoing the indicator tap.
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
    }

    @Test
    public void trackInfoShowsProgressThenTheTrackWithItsTags() throws IOException {
        // The device reads an asset's tags wherever it is opened: by its place in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        try (AssetFileDescriptor afd = app.getAssets().openFd(screen + "/" + array("files")[0])) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(),
                    afd.getStartOffset(), afd.getLength()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Clear Mind");
        }

        // Group 6, row 0: the track-info action for the first row.
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        // A progress dialog shows first. The system run then replaces it with the info dialog,
        // filled from the titles, descriptions and the artist tag.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        system.run();

        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(array("titles")[0], ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(array("descriptions")[0], ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        assertEquals("Clear Mind", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
    }

    @Test
    public void shareSendsWhatIsListenedTo() {
        // Sharing from the context menu sends text that includes the row's title.
        contextMenu(4, 0);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(array("titles")[0]));

        tapRow(2);
        menu(R.id.share);
        send = shadowOf(activity).getNextStartedActivity();
        // Sharing from the options menu uses the playing track: row 2's title, a space, then its
        // file name, inside the listening_to string.
        assertEquals(app.getString(R.string.listening_to, array("titles")[2] + " " + array("files")[2]),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void soundsNeedWriteSettingsThenTheServiceSetsThem() {
        ShadowAppOpsManager appOps = shadowOf(app.getSystemService(AppOpsManager.class));
        // With WRITE_SETTINGS denied, a sound action from the context menu asks first. Confirming
        // opens the system's write-settings screen.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        contextMenu(3, 0);
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);

        // Serves the media provider from the in-memory map and mounts writable external storage,
        // so the service can save sound files and insert rows for them.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreStandIn.class, MediaStore.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each pair is {context-menu group, RingtoneManager type}. After each action, the new
        // default for that type points to a row titled with row 1's title.
        for (int[] kind : new int[][]{{1, RingtoneManager.TYPE_RINGTONE}, {2, RingtoneManager.TYPE_NOTIFICATION},
                {3, RingtoneManager.TYPE_ALARM}}) {
            contextMenu(kind[0], 1);
            try (Cursor sound = app.getContentResolver().query(
                    RingtoneManager.getActualDefaultRingtoneUri(app, kind[1]), null, null, null, null)) {
                assertTrue(sound.moveToFirst());
                assertEquals(array("titles")[1], sound.getString(sound.getColumnIndex(MediaStore.MediaColumns.TITLE)));
            }
        }
    }

    @Test
    public void refreshExpandsAgainAndGoToCurrentTrackAnswers() {
        shadowOf(app).clearBroadcastIntents();
        // Refresh must expand the list again, not load it, and keep one row per title.
        menu(R.id.refresh);
        boolean expanded = false;
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            expanded |= broadcast.getAction().endsWith(screen + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        }
        assertTrue(expanded);
        assertEquals(array("titles").length, list().getAdapter().getItemCount());

        menu(R.id.goto_current_track);
        // Nothing is playing yet, so going to the current track only shows a toast.
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        int last = array("titles").length - 1;
        tapRow(last);
        list().scrollToPosition(0);
        // Scrolling to the top must push the last row out of view, so the following call has
        // something to bring back.
        assertNull(rowInView(last));
        menu(R.id.goto_current_track);
        assertNotNull("the playing row is in view again", rowInView(last));
    }

    @Test
    public void recreationKeepsTheListThePlayingTrackAndTheInfoDialog() {
        tapRow(1);
        contextMenu(6, 1);
        // Recreation builds a new activity instance, so the field is refreshed before checking the
        // list, the playing title and the reopened info dialog.
        controller.recreate();
        activity = controller.get();
        system.run();

        assertEquals(array("titles").length, list().getAdapter().getItemCount());
        assertEquals(array("titles")[1], text(R.id.track_title));
        assertTrue(service().isPlaying());
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(array("titles")[1], ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    }
}
