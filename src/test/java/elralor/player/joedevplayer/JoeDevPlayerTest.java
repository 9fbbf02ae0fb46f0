/*
 * Drives JoeDevPlayer on a RecordingForm with Robolectric's shadows for MediaPlayer,
 * NotificationManager, AudioManager and toasts, and checks the events, notifications, audio focus
 * and file lists it produces. setUp makes every media source report a 200000 ms track and keeps
 * the shadow of the latest MediaPlayer, so tests can fire errors and read volumes. Because a new
 * player is made for each test, its constructor's channel, permission request and instance are in
 * place before every test. Listing tests register MediaProvider, which serves two fixed rows,
 * under the "media" authority; asset tests read the test assets.
 */
package elralor.player.joedevplayer;

import static android.media.AudioManager.AUDIOFOCUS_GAIN;
import static android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT;
import static android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.spy;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore.Audio.Media;

import com.google.appinventor.components.runtime.RecordingForm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JoeDevPlayerTest {
    private static final String URL = "http://127.0.0.1/song.mp3";
    private static final String MP3 = "/storage/emulated/0/Music/a.mp3";

    private final RecordingForm form = Robolectric.buildActivity(RecordingForm.class).setup().get();
    private final NotificationManager notifications = form.getSystemService(NotificationManager.class);
    private final AudioManager audio = form.getSystemService(AudioManager.class);
    private JoeDevPlayer player;
    private ShadowMediaPlayer shadowPlayer;

    /** The device's MediaStore: one MP3 and one Ogg file. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Columns follow the cursor's order: path, name, artist, album, duration in ms, MIME type.
         * 205000 ms is "03:25" and 61000 ms is "01:01".
         */
        private static final Object[][] ROWS = {
                {MP3, "a.mp3", "Artist A", "Album A", 205000L, "audio/mpeg"},
                {"/storage/emulated/0/Music/b.ogg", "b.ogg", "Artist B", "Album B", 61000L, "audio/ogg"}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{
                    Media.DATA, Media.DISPLAY_NAME, Media.ARTIST, Media.ALBUM, Media.DURATION, Media.MIME_TYPE});
            for (Object[] row : ROWS) {
                // A null selection returns both rows, and a MIME type selection returns the rows
                // whose type equals its argument. Any other selection returns nothing.
                if (selection == null || (selection.equals(Media.MIME_TYPE + "=?") && row[5].equals(args[0]))) {
                    cursor.addRow(row);
                }
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        // Duration 200000 ms with no preparation delay, so a track completes after 200 seconds of
        // looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(200000, 0));
        // Each new MediaPlayer replaces the shadow kept here, so shadowPlayer is always the most
        // recent one.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> shadowPlayer = shadow);
        player = new JoeDevPlayer(form);
    }

    private Notification posted() {
        // Null when no notification is posted under the player's id.
        return shadowOf(notifications).getNotification(JoeDevPlayer.NOTIFICATION_ID);
    }

    private static String action(Notification notification) {
        // The action of the intent that a tap on the notification sends.
        return shadowOf(notification.contentIntent).getSavedIntent().getAction();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play() {
        player.Play(URL);
        // Play prepares without blocking, and playback starts only once the queued prepared
        // callback runs.
        idle();
    }

    private void withMediaStore() {
        shadowOf(form.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        // "media" is MediaStore's authority, so the player's queries reach MediaProvider.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
    }

    @Test
    public void creatingRegistersTheChannelAsksForPermissionsAndBecomesTheInstance() {
        assertNotNull(notifications.getNotificationChannel("JoeDevPlayerChannel"));
        assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(form).getLastRequestedPermission().requestedPermissions);
        assertSame(player, JoeDevPlayer.getInstance());
    }

    @Test
    public void creatingAsksNothingWhenBothPermissionsAreGranted() {
        shadowOf(form.getApplication()).grantPermissions(
                Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        // A new form is needed so the constructor runs after both permissions are granted.
        RecordingForm granted = Robolectric.buildActivity(RecordingForm.class).setup().get();
        new JoeDevPlayer(granted);
        assertNull(shadowOf(granted).getLastRequestedPermission());
    }

    @Test
    public void playStartsOncePreparedWithAPauseNotificationUntilCompletion() {
        play();

        assertTrue(player.isPlaying());
        assertEquals(List.of("OnPlay"), form.events);
        assertEquals("Playing", posted().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("ACTION_PAUSE", action(posted()));

        // 201 seconds passes the 200000 ms track, so completion removes the notification.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(201));
        assertNull(posted());
    }

    @Test
    public void aPlayerErrorPreparesTheSamePathAgainOnce() {
        play();

        // The first error prepares the same URL again and fires OnPlay once more. The second error
        // leaves the player stopped with no notification and no new event.
        shadowPlayer.invokeErrorListener(1, 0);
        idle();

        assertTrue(player.isPlaying());
        assertEquals(DataSource.toDataSource(URL), shadowPlayer.getDataSource());
        assertEquals(List.of("OnPlay", "OnPlay"), form.events);

        shadowPlayer.invokeErrorListener(1, 0);
        idle();
        assertFalse(player.isPlaying());
        assertNull(posted());
        assertEquals(List.of("OnPlay", "OnPlay"), form.events);
    }

    @Test
    public void playFromAssetsPlaysWithAudioFocus() {
        player.PlayFromAssets("song.mp3");

        assertTrue(player.isPlaying());
        // PlayFromAssets requests focus with AUDIOFOCUS_GAIN.
        assertEquals(AUDIOFOCUS_GAIN, shadowOf(audio).getLastAudioFocusRequest().durationHint);
        assertEquals(List.of("OnPlay"), form.events);
    }

    @Test
    public void aMissingAssetShowsAToast() {
        player.PlayFromAssets("missing.mp3");

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error playing media from assets: "));
        assertEquals(List.of(), form.events);
    }

    @Test
    public void pauseResumeAndStopAnAsset() {
        player.PlayFromAssets("song.mp3");
        // The position set by SeekTo survives Pause and Resume.
        player.SeekTo(30000);
        idle();

        player.Pause();
        assertFalse(player.isPlaying());
        player.Resume();
        idle();
        assertTrue(player.isPlaying());
        assertEquals(30000, player.GetCurrentPosition());
        assertEquals(Arrays.asList("OnPlay", "OnPause", "OnPlay"), form.events);

        player.Stop();
        assertFalse(player.isPlaying());
        assertNull(posted());
        // Stop abandons the audio focus it requested.
        assertNotNull(shadowOf(audio).getLastAbandonedAudioFocusListener());
        assertEquals("OnStop", form.events.get(3));
    }

    @Test
    public void stopWithoutAPlayerStillFiresOnStop() {
        player.Stop();

        assertEquals(List.of("OnStop"), form.events);
    }

    @Test
    public void tappingTheNotificationPausesThenResumes() throws Exception {
        play();

        // A tap while playing carries ACTION_PAUSE. The pause reposts the notification with
        // ACTION_PLAY, so the second send resumes playback.
        posted().contentIntent.send();
        idle();
        assertEquals(Arrays.asList("OnPlay", "OnPause"), form.events);

        posted().contentIntent.send();
        idle();
        assertEquals(Arrays.asList("OnPlay", "OnPause", "OnPlay"), form.events);
        assertTrue(player.isPlaying());
    }

    @Test
    public void startServiceShowsTheNotificationInTheForegroundAndStopServiceEndsIt() {
        player.SetNotificationContent("My song", "My artist");
        player.StartService();

        Intent started = shadowOf(form.getApplication()).getNextStartedService();
        // The test starts the service from the recorded intent and runs onStartCommand, which goes
        // foreground with the player's notification on the service's own channel.
        JoeDevPlayerService service = Robolectric.buildService(JoeDevPlayerService.class, started)
                .create().startCommand(0, 1).get();
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("My song", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("JoeDevPlayerServiceChannel", shown.getChannelId());

        player.StopService();
        assertEquals(started.getComponent(),
                shadowOf(form.getApplication()).getNextStoppedService().getComponent());
    }

    @Test
    public void theNextNotificationCarriesTheNewContent() {
        play();
        player.SetNotificationContent("My song", "My artist");
        // SetNotificationContent shows up on the next posted notification; Pause posts one with
        // ACTION_PLAY.
        player.Pause();

        assertEquals("My song", posted().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("My artist", posted().extras.getString(Notification.EXTRA_TEXT));
        assertEquals("ACTION_PLAY", action(posted()));
    }

    @Test
    public void controlsActOnThePlayerAndReportNothingWithoutOne() {
        // With no MediaPlayer yet, these calls do nothing and the getters report not playing and
        // position 0.
        player.SetVolume(0.2f, 0.4f);
        player.SeekTo(1000);
        assertFalse(player.isPlaying());
        assertEquals(0, player.GetCurrentPosition());

        player.PlayFromAssets("song.mp3");
        player.SetVolume(0.2f, 0.4f);
        assertEquals(0.2f, shadowPlayer.getLeftVolume(), 0f);
        assertEquals(0.4f, shadowPlayer.getRightVolume(), 0f);
    }

    @Test
    public void focusLossPausesAndGainResumesOnlyThatPause() {
        player.PlayFromAssets("song.mp3");
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;

        // A transient loss pauses playback, and a gain resumes it because the pause came from
        // focus.
        focus.onAudioFocusChange(AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(player.isPlaying());
        focus.onAudioFocusChange(AUDIOFOCUS_GAIN);
        assertTrue(player.isPlaying());

        focus.onAudioFocusChange(AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // Ducking sets the volume to 0.5.
        assertEquals(0.5f, shadowPlayer.getLeftVolume(), 0f);

        // After a pause from Pause, a gain does not resume playback.
        player.Pause();
        focus.onAudioFocusChange(AUDIOFOCUS_GAIN);
        assertFalse(player.isPlaying());
    }

    @Test
    public void getAllAudioFilesListsEveryAudioRow() {
        withMediaStore();
        player.GetAllAudioFiles();

        // Five parallel lists: paths, names, artists, albums and durations as mm:ss.
        assertArrayEquals(new Object[]{
                List.of(MP3, "/storage/emulated/0/Music/b.ogg"), List.of("a.mp3", "b.ogg"),
                List.of("Artist A", "Artist B"), List.of("Album A", "Album B"), List.of("03:25", "01:01")},
                form.lastArgs.get("OnAudioFilesRetrieved"));
    }

    @Test
    public void getAllMusicFilesListsOnlyMpegRows() {
        withMediaStore();
        player.GetAllMusicFiles();

        // Only the audio/mpeg row matches.
        assertArrayEquals(new Object[]{
                List.of(MP3), List.of("a.mp3"), List.of("Artist A"), List.of("Album A"), List.of("03:25")},
                form.lastArgs.get("OnMusicFilesRetrieved"));
    }

    @Test
    public void withoutReadPermissionNoFilesAreListed() {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        player.GetAllAudioFiles();
        player.GetAllMusicFiles();

        // Each call shows this toast, two in all, and no event fires.
        assertEquals("Storage permission is not granted.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(List.of(), form.events);
    }

    @Test
    public void getAllAssetMusicFilesReadsTheInfoBesideEachMp3() {
        player.GetAllAssetMusicFiles();

        // The title is the file name without ".mp3". Artist, album and duration come from the info
        // stored beside it in the assets.
        assertArrayEquals(new Object[]{
                List.of("song.mp3"), List.of("song"), List.of("The Band"), List.of("First Album"), List.of("03:25")},
                form.lastArgs.get("OnAssetMusicFilesRetrieved"));
    }

    @Test
    public void aMissingInfoFileKeepsThePlaceholders() throws Exception {
        // Mockito spies make the player see this asset listing while still reading the real files.
        // Mockito copies fields shallowly, so the spied screen records into form's lastArgs.
        AssetManager assets = spy(form.getAssets());
        doReturn(new String[]{"song.mp3", "song.txt", "lonely.mp3"}).when(assets).list("");
        RecordingForm screen = spy(form);
        doReturn(assets).when(screen).getAssets();

        new JoeDevPlayer(screen).GetAllAssetMusicFiles();

        // lonely.mp3 has no matching info file, so it gets "Unknown Artist", "Unknown Album" and
        // "00:00". song.txt is not listed as a track.
        assertArrayEquals(new Object[]{List.of("song.mp3", "lonely.mp3"), List.of("song", "lonely"),
                List.of("The Band", "Unknown Artist"), List.of("First Album", "Unknown Album"),
                List.of("03:25", "00:00")}, form.lastArgs.get("OnAssetMusicFilesRetrieved"));
    }

    @Test
    public void convertsDurations() {
        assertEquals(205000, player.ConvertToMilliseconds("03:25"));
        // Three parts, or a part that is not a number, give 0.
        assertEquals(0, player.ConvertToMilliseconds("03:25:00"));
        assertEquals(0, player.ConvertToMilliseconds("three:25"));
        // Leftover milliseconds are dropped: 205999 ms is 205 seconds, which is "03:25".
        assertEquals("03:25", player.ConvertToMinutesAndSeconds(205999));
    }

    @Test
    public void albumArtFallsBackToTheAssetAndReportsAFailure() throws Exception {
        // The returned path is a file in the cache directory holding the bytes of the fallback
        // asset cover.png.
        File art = new File(player.GetAlbumArt(MP3, "cover.png"));

        assertEquals(form.getCacheDir(), art.getParentFile());
        assertArrayEquals(form.getAssets().open("cover.png").readAllBytes(), Files.readAllBytes(art.toPath()));
        assertTrue(player.GetAlbumArt(MP3, "missing.png").startsWith("Error retrieving album art: "));
    }

    @Test
    public void onStopReleasesThePlayer() {
        player.PlayFromAssets("song.mp3");
        shadowPlayer.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        player.onStop();

        // The shadow's END state shows that onStop released the MediaPlayer.
        assertEquals(ShadowMediaPlayer.State.END, shadowPlayer.getState());
        assertFalse(player.isPlaying());
    }
}
