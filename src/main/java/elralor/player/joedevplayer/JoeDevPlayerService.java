package elralor.player.joedevplayer;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Foreground service started by JoeDevPlayer.StartService, which keeps playback going while the app
 * is in the background and shows the player's notification.
 */
public class JoeDevPlayerService extends Service {

    private static final String CHANNEL_ID = "JoeDevPlayerServiceChannel";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // buildNotification posts on this channel, and a foreground notification needs it to exist.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "JoeDevPlayer Service",
                NotificationManager.IMPORTANCE_HIGH);
        getSystemService(NotificationManager.class).createNotificationChannel(channel);

        startForeground(JoeDevPlayer.NOTIFICATION_ID, JoeDevPlayer.getInstance().buildNotification());
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
