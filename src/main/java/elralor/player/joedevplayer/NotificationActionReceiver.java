package elralor.player.joedevplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives a tap on the player's notification: "ACTION_PAUSE" while playing pauses the player,
 * "ACTION_PLAY" while paused resumes it.
 */
public class NotificationActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // No player exists when the app's process was restarted since the notification was posted.
        JoeDevPlayer player = JoeDevPlayer.getInstance();
        if (player == null) {
            return;
        }
        if ("ACTION_PAUSE".equals(intent.getAction())) {
            player.Pause();
        } else if ("ACTION_PLAY".equals(intent.getAction())) {
            player.Resume();
        }
    }
}
