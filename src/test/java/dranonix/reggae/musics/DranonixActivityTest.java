/*
 * Robolectric tests drive DranonixActivity through its drum pads, song picker and list, playback,
 * volume dialog, back handling and pause–resume. Each test starts through launch, which grants
 * storage access or not before setup, so the activity's first permission check already sees the
 * result. The private fields soundPool and mediaPlayer are read by reflection, and addDeviceSong
 * puts an audio row into MediaStore to act as a song found on the device. Played sounds, player
 * states, toasts and logs are read from Robolectric's shadows.
 */
package dranonix.reggae.musics;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import java.io.IOException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class DranonixActivityTest {
    /**
     * Granted by launch(true); without it the activity asks for it with request code 3 and builds
     * no song list.
     */
    private static final String STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;

    @Before
    public void setUp() {
        // Every data source gets a 1000 ms duration and no preparation delay, so bundled raw songs
        // and the inserted device file can both be set on a MediaPlayer.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
    }

    @Test
    public void startShowsTheBoardWithTheScreenKeptOn() {
        DranonixActivity activity = launch(true).get();
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_board).getVisibility());
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void eachPadPlaysItsSoundAndAnimatesTheDrum() {
        DranonixActivity activity = launch(true).get();
        // Each row pairs a pad's view id with the raw sound it must play; the two slap pads share
        // R.raw.slap and the two tone pads share R.raw.aigue.
        int[][] pads = {{R.id.btn_bass, R.raw.bass}, {R.id.btn_slak1, R.raw.slap}, {R.id.btn_slak2, R.raw.slap},
                {R.id.btn_tone, R.raw.aigue}, {R.id.btn_tone2, R.raw.aigue}};
        for (int[] pad : pads) {
            assertPadPlays(activity, pad[0], pad[1]);
        }
    }

    @Test
    public void songListIsBuiltOnceStorageIsGranted() {
        // The device row is inserted before launch so it is already in MediaStore when the list is
        // built after the grant.
        addDeviceSong();
        DranonixActivity activity = launch(false).get();
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(list(activity).getAdapter());

        // The grant is recorded on the application before the result is delivered, so a fresh
        // permission check inside the callback agrees with the granted result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(3, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        ListAdapter titles = list(activity).getAdapter();
        // Six rows: the five bundled songs first, then the one device song at position 5.
        assertEquals(6, titles.getCount());
        assertEquals("Dranonix Song 1", titles.getItem(0));
        assertEquals("Dranonix Song 5", titles.getItem(4));
        assertEquals("Device Song", titles.getItem(5));
    }

    @Test
    public void noSongsOnTheDeviceToastsAndListsTheBundledOnes() {
        DranonixActivity activity = launch(true).get();
        // Storage is granted but MediaStore holds no audio rows, so just the five bundled titles
        // are listed.
        assertEquals("No Music Found on SD Card.", ShadowToast.getTextOfLatestToast());
        assertEquals(5, list(activity).getAdapter().getCount());
    }

    @Test
    public void noAnswerFromMediaStoreToastsAndListsTheBundledOnes() {
        // Registering this provider under the media authority makes the MediaStore query return a
        // null cursor, which must give its own toast yet still list the bundled songs.
        Robolectric.setupContentProvider(NoAnswerProvider.class, "media");
        DranonixActivity activity = launch(true).get();
        assertEquals("Something Went Wrong.", ShadowToast.getTextOfLatestToast());
        assertEquals(5, list(activity).getAdapter().getCount());
    }

    @Test
    public void songPickerOpensAndCancelOrBackBringsTheBoardBack() {
        DranonixActivity activity = launch(true).get();
        View board = activity.findViewById(R.id.ll_board);
        View picker = activity.findViewById(R.id.layout_song);
        View cancel = activity.findViewById(R.id.btn_cancle);

        activity.findViewById(R.id.btn_pilih_lagu).performClick();
        assertEquals(View.VISIBLE, picker.getVisibility());
        assertEquals(View.GONE, board.getVisibility());
        cancel.performClick();
        assertEquals(View.GONE, picker.getVisibility());
        assertEquals(View.VISIBLE, board.getVisibility());

        activity.findViewById(R.id.btn_pilih_lagu).performClick();
        // Back while the picker is open returns to the board instead of finishing the activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, board.getVisibility());
        activity.findViewById(R.id.btn_pilih_lagu).performClick();
        assertEquals(View.VISIBLE, cancel.getVisibility());
    }

    @Test
    public void tappingABundledSongPlaysItAndStopStopsIt() {
        DranonixActivity activity = launch(true).get();
        // Position 4 is the fifth bundled row, which is expected to play R.raw.reggae_6 rather
        // than reggae_5.
        tap(activity, 4);
        MediaPlayer player = player(activity);
        assertEquals(R.raw.reggae_6, shadowOf(player).getSourceResId());
        assertEquals(State.STARTED, shadowOf(player).getState());

        View stop = activity.findViewById(R.id.btn_stop);
        assertEquals(View.VISIBLE, stop.getVisibility());
        stop.performClick();
        assertEquals(View.GONE, stop.getVisibility());
        assertEquals(State.STOPPED, shadowOf(player).getState());
        // Starting another row releases the stopped player, so the player captured above ends in
        // State.END.
        tap(activity, 0);
        assertEquals(State.END, shadowOf(player).getState());
    }

    @Test
    public void withDeviceSongsBundledAndDeviceTitlesPlayTheirOwnSource() {
        String path = addDeviceSong();
        DranonixActivity activity = launch(true).get();
        tap(activity, 0);
        MediaPlayer first = player(activity);
        assertEquals(R.raw.reggae_1, shadowOf(first).getSourceResId());
        // Moving from bundled row 0 to device row 5 releases the first player and creates a new
        // one fed from the DATA path read back in addDeviceSong.
        tap(activity, 5);
        assertEquals(State.END, shadowOf(first).getState());
        assertEquals(DataSource.toDataSource(path), shadowOf(player(activity)).getDataSource());
        assertEquals(State.STARTED, shadowOf(player(activity)).getState());
    }

    @Test
    public void aDeviceSongThatCannotBePreparedLeavesStopVolumeAndLeaveWorking() {
        String path = addDeviceSong();
        // The shadow throws this IOException when that path is set as a data source, so row 5
        // cannot start playing.
        ShadowMediaPlayer.addException(DataSource.toDataSource(path), new IOException("unreadable"));
        ActivityController<DranonixActivity> controller = launch(true);
        DranonixActivity activity = controller.get();
        tap(activity, 5);
        // The failed song leaves mediaPlayer null; stop, the volume slider, back and destroy must
        // all cope with that without throwing.
        assertNull(player(activity));
        activity.findViewById(R.id.btn_stop).performClick();
        activity.findViewById(R.id.iv_volume).performClick();
        ShadowAlertDialog.getLatestAlertDialog().<SeekBar>findViewById(R.id.seekBar).setProgress(50);
        activity.onBackPressed();
        controller.destroy();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void volumeDialogSetsThePlayerVolumeOnALogCurve() {
        DranonixActivity activity = launch(true).get();
        activity.findViewById(R.id.iv_volume).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Setting Volume Music", shadowOf(dialog).getTitle().toString());
        SeekBar seekBar = dialog.findViewById(R.id.seekBar);
        // The expected volumes fit 1 − ln(100 − progress) / ln(100): for 90 that is 1 − ln 10 / ln
        // 100 = 0.5, for 50 about 0.15, and for 99 exactly 1.
        assertEquals(99, seekBar.getMax());
        float[][] curve = {{50, 0.15f}, {90, 0.5f}, {99, 1f}};
        for (float[] point : curve) {
            seekBar.setProgress((int) point[0]);
            assertEquals(point[1], shadowOf(player(activity)).getLeftVolume(), 0.01f);
        }
    }

    @Test
    public void backOnTheBoardLeavesReleasesAndShowsTheAd() {
        DranonixActivity activity = launch(true).get();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // A player exists right after launch without any tap, and leaving must release it.
        assertEquals(State.END, shadowOf(player(activity)).getState());
        // The ad is detected through the line that Interstitial.show logs under the tag
        // Interstitial.
        assertFalse(ShadowLog.getLogsForTag("Interstitial").isEmpty());
    }

    @Test
    public void padsStillPlayAfterPauseAndResume() {
        ActivityController<DranonixActivity> controller = launch(true);
        SoundPool before = field(controller.get(), "soundPool");
        // Pause then resume is expected to build a fresh SoundPool, and the pads must play through
        // the new one.
        controller.pause().resume();
        assertNotSame(before, field(controller.get(), "soundPool"));
        assertPadPlays(controller.get(), R.id.btn_bass, R.raw.bass);
    }

    private static ActivityController<DranonixActivity> launch(boolean storageGranted) {
        if (storageGranted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        }
        // Setup runs the activity from create to resume and makes it visible, so the permission
        // state must be set before this call.
        return Robolectric.buildActivity(DranonixActivity.class).setup();
    }

    /**
     * Inserts one MP3 row under Music/ and returns the file path the provider stores in its DATA
     * column, the same string the activity is expected to play.
     */
    private static String addDeviceSong() {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, "Device Song");
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, "device.mp3");
        values.put(MediaStore.Audio.Media.RELATIVE_PATH, "Music/");
        values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, new String[] {MediaStore.Audio.Media.DATA}, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }

    private static void assertPadPlays(DranonixActivity activity, int padId, int soundId) {
        View drum = activity.findViewById(R.id.btn_jembe);
        // Clearing the drum's animation and the pool's played list first keeps an earlier pad from
        // passing this check.
        drum.clearAnimation();
        SoundPool pool = field(activity, "soundPool");
        shadowOf(pool).clearPlayed();
        // Pads react to a touch-down event, not to a click, so the event is dispatched directly.
        activity.findViewById(padId).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertTrue(shadowOf(pool).wasResourcePlayed(soundId));
        assertNotNull(drum.getAnimation());
    }

    private static void tap(DranonixActivity activity, int position) {
        // The row position doubles as the item id; the clicked view is null.
        list(activity).performItemClick(null, position, position);
    }

    private static ListView list(DranonixActivity activity) {
        return activity.findViewById(R.id.songRecyclerView);
    }

    private static MediaPlayer player(DranonixActivity activity) {
        return field(activity, "mediaPlayer");
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) {
        try {
            java.lang.reflect.Field field = DranonixActivity.class.getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    // A media provider that gives no answer to a query.
    public static class NoAnswerProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Returns a null cursor for every query; the write methods change nothing and report
         * nothing done.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
