package elralor.player.joedevplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.google.appinventor.components.runtime.RecordingForm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class JoeDevPlayerTest {
    private static final String URL = "http://127.0.0.1/song.mp3";

    private final RecordingForm form = Robolectric.buildActivity(RecordingForm.class).setup().get();
    private final NotificationManager notifications = form.getSystemService(NotificationManager.class);
    private JoeDevPlayer player;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(200000, 0));
        player = new JoeDevPlayer(form);
    }

    private Notification posted() {
        return shadowOf(notifications).getNotification(JoeDevPlayer.NOTIFICATION_ID);
    }

    private void play() {
        player.Play(URL);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tappingTheNotificationPausesThenResumes() throws Exception {
        play();

        posted().contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("OnPlay", "OnPause"), form.events);

        posted().contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("OnPlay", "OnPause", "OnPlay"), form.events);
        assertTrue(player.isPlaying());
    }

    @Test
    public void pauseResumeAndStopAnAsset() {
        AudioManager audio = form.getSystemService(AudioManager.class);
        player.PlayFromAssets("song.mp3");
        player.SeekTo(30000);
        shadowOf(Looper.getMainLooper()).idle();

        player.Pause();
        assertFalse(player.isPlaying());
        player.Resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isPlaying());
        assertEquals(30000, player.GetCurrentPosition());
        assertEquals(Arrays.asList("OnPlay", "OnPause", "OnPlay"), form.events);

        player.Stop();
        assertFalse(player.isPlaying());
        assertNull(posted());
        assertNotNull(shadowOf(audio).getLastAbandonedAudioFocusListener());
        assertEquals("OnStop", form.events.get(3));
    }

    @Test
    public void startServiceShowsTheNotificationInTheForegroundAndStopServiceEndsIt() {
        player.SetNotificationContent("My song", "My artist");
        player.StartService();

        Intent started = shadowOf(form.getApplication()).getNextStartedService();
        JoeDevPlayerService service = Robolectric.buildService(JoeDevPlayerService.class, started)
                .create().startCommand(0, 1).get();
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("My song", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("JoeDevPlayerServiceChannel", shown.getChannelId());

        player.StopService();
        assertEquals(started.getComponent(),
                shadowOf(form.getApplication()).getNextStoppedService().getComponent());
    }
}
