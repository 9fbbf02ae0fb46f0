/*
 * Plays audio for an App Inventor app from a URL or file path (Play) or a packaged asset
 * (PlayFromAssets); each call releases the previous MediaPlayer and builds a new one in a single
 * field that Pause, Resume, Stop, SeekTo and SetVolume then act on. The isPaused flag, set by the
 * play and pause paths, picks the icon, tap action and ongoing state of the notification posted
 * under NOTIFICATION_ID, which Stop and playback completion cancel. An audio-focus listener pauses
 * playback or halves its volume on focus loss and undoes only what it did on focus gain. Query
 * methods read MediaStore or the asset folder into five index-aligned lists of paths, names,
 * artists, albums and durations and hand them to App Inventor events, while GetAlbumArt writes
 * embedded or fallback art into the cache directory and returns its path. The constructor stores
 * each new component in a static field that getInstance returns, so the most recently constructed
 * one is reachable there.
 */
package elralor.player.joedevplayer;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.EventDispatcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.SneakyThrows;

/**
 * App Inventor extension that plays audio from remote URLs, assets or the device's storage,
 * retrieves audio file details and shows a playback notification.
 */
public class JoeDevPlayer extends AndroidNonvisibleComponent {

    /**
     * Id of the channel that createNotificationChannel registers and that showNotification posts
     * to.
     */
    private static final String CHANNEL_ID = "JoeDevPlayerChannel";
    /**
     * One id shared by showNotification and dismissNotification, so each post replaces the current
     * notification instead of adding another, and a cancel removes it.
     */
    public static final int NOTIFICATION_ID = 1;

    /**
     * Null before the first play and after Stop or onStop, which is why every control method
     * checks it first; Play and PlayFromAssets release the old player and replace it.
     */
    private MediaPlayer mediaPlayer;
    /**
     * The form's context; checkPermissions casts it to Activity when it has to request
     * permissions.
     */
    private Context context;
    private static final int SAMPLE_RATE = 44100;
    private AudioManager audioManager;
    /**
     * Created once in the constructor; requestAudioFocus and Stop pass this same object, which is
     * how the system matches the focus request to the abandon call.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener;
    /**
     * Set only when the focus listener itself paused playback, so a later focus gain restarts only
     * what it paused and leaves a user pause alone.
     */
    private boolean isPausedDueToFocusLoss = false;
    /**
     * Set only when ducking lowered the volume; a focus gain resets to full volume only in that
     * case, so a gain without a prior duck keeps any level set through SetVolume.
     */
    private boolean isDucked = false;
    /**
     * Milliseconds; only Pause writes it, so the value survives Play, PlayFromAssets and Stop.
     */
    private int pausePosition = 0;
    /**
     * Written by PlayFromAssets once playback has started and cleared by Stop.
     */
    private String currentAssetPath = "";
    private String currentAssetFileName = ""; // To keep track of the asset file name
    private String outputFilePath = "";
    /**
     * Drives the notification: true gives the play icon, the ACTION_PLAY tap action and a
     * dismissible notification; false gives the pause icon, ACTION_PAUSE and an ongoing one. Only
     * Pause sets it true.
     */
    private boolean isPaused = false;

    /**
     * Read each time a notification is built, so a change made through SetNotificationContent
     * shows on the next post (play start, pause or resume), not at once.
     */
    private String notificationTitle = "Playing";
    private String notificationContent = "Audio playback in progress";

    /**
     * Request code passed with both permission requests in checkPermissions.
     */
    private static final int REQUEST_PERMISSION_CODE = 100;

    /**
     * Public constructor for the JoeDevPlayer component.
     *
     * @param container the ComponentContainer in which the component is placed
     */
    public JoeDevPlayer(ComponentContainer container) {
        super(container.$form());
        this.context = container.$context();
        // Fetched once; requestAudioFocus asks it for focus and Stop gives focus back through it.
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The listener has to exist before any play path calls requestAudioFocus, so it is built
        // during construction.
        initializeAudioFocusListener();
        // A later component replaces the earlier one here; getInstance returns whichever was
        // constructed last.
        JoeDevPlayer.instance = this; // Store this instance
        // The channel is registered before anything is posted; registering an existing channel id
        // again does not create a second channel.
        createNotificationChannel();
        // The request only opens the system dialog and its answer arrives later, which is why
        // GetAllAudioFiles and GetAllMusicFiles check again through hasRequiredPermissions.
        checkPermissions();
    }

    /**
     * Builds, without posting, a notification with the same title, content, icons and tap action
     * as showNotification; the caller posts it. It reads isPaused at call time, so the flag must
     * be up to date first.
     */
    public Notification buildNotification() {
        // Create an Intent to handle notification actions (play or pause)
        Intent actionIntent = new Intent(context, NotificationActionReceiver.class);
        // A paused player gets a tap action that plays and a playing one gets a tap action that
        // pauses; NotificationActionReceiver receives these action strings.
        actionIntent.setAction(isPaused ? "ACTION_PLAY" : "ACTION_PAUSE");
        // Request code 0 with FLAG_UPDATE_CURRENT means each action string maps to one
        // PendingIntent that is updated on each rebuild instead of being created again.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent actionPendingIntent = PendingIntent.getBroadcast(context, 0, actionIntent, flags);

        // Get the appropriate large icon based on whether the player is paused or not
        Bitmap largeIconBitmap = BitmapFactory.decodeResource(context.getResources(),
                isPaused ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause);

        // Build the notification using NotificationCompat for compatibility
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "JoeDevPlayerServiceChannel")
                .setSmallIcon(android.R.drawable.ic_media_play) // Default icon for media
                .setLargeIcon(largeIconBitmap) // Dynamically updated large icon
                .setContentTitle(notificationTitle) // Title of the notification
                .setContentText(notificationContent) // Description or subtitle
                .setContentIntent(actionPendingIntent) // What happens when tapped
                .setPriority(NotificationCompat.PRIORITY_HIGH) // Priority (optional for foreground services)
                .setOngoing(!isPaused) // Keeps notification active while playing
                .setOnlyAlertOnce(true) // Avoid unnecessary alerts on updates
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC) // Ensure it appears on the lock screen
                .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE); // Adds sound and vibration

        // Return the constructed notification
        return notificationBuilder.build();
    }

    @SimpleFunction(description = "Start the player service.")
    public void StartService() {
        Intent serviceIntent = new Intent(context, JoeDevPlayerService.class);
        // Android requires a service started this way to call startForeground soon after, or the
        // system stops it and raises an error.
        context.startForegroundService(serviceIntent);
    }

    @SimpleFunction(description = "Stop the player service.")
    public void StopService() {
        Intent serviceIntent = new Intent(context, JoeDevPlayerService.class);
        // Stopping a service that is not running has no effect.
        context.stopService(serviceIntent);
    }

    private void checkPermissions() {
        // From Android 13 audio reading needs READ_MEDIA_AUDIO and posting notifications needs the
        // runtime POST_NOTIFICATIONS permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // Android 13+
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_AUDIO) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                // Both permissions are asked for in one request when either one is missing.
                ActivityCompat.requestPermissions((Activity) context, new String[]{
                                Manifest.permission.READ_MEDIA_AUDIO,
                                "android.permission.POST_NOTIFICATIONS"
                        },
                        REQUEST_PERMISSION_CODE);
            } else {
                onPermissionGranted();
            }
        } else {
            // Below Android 13, storage read and write access is what media queries need.
            String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            // The loop requests the whole array at the first missing permission and returns, so
            // the user sees one dialog, and onPermissionGranted runs only when both are already
            // granted.
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions((Activity) context, permissions, REQUEST_PERMISSION_CODE);
                    return;
                }
            }
            onPermissionGranted();
        }
    }

    // Called when the required permissions are already granted
    private void onPermissionGranted() {
    }

    // Singleton instance of the player
    private static JoeDevPlayer instance;

    // Method to get the singleton instance
    public static JoeDevPlayer getInstance() {
        // Null until a component has been constructed.
        return instance;
    }

    private void createNotificationChannel() {
        CharSequence name = "JoeDevPlayer Notifications"; // The user visible name of your channel
        int importance = NotificationManager.IMPORTANCE_HIGH; // Set importance for heads-up notifications

        // NotificationChannel exists from Android 8 on; IMPORTANCE_HIGH here decides how posts on
        // this channel are shown.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);

        // Register the channel with the system
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Posts or replaces the notification from isPaused, notificationTitle and notificationContent
     * as they are at call time, so callers set isPaused before calling.
     */
    private void showNotification() {
        // Initial notification setup
        Intent actionIntent = new Intent(context, NotificationActionReceiver.class);
        actionIntent.setAction(isPaused ? "ACTION_PLAY" : "ACTION_PAUSE");
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // FLAG_IMMUTABLE is added only from Android 12, where every PendingIntent must state its
        // mutability.
        flags |= (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? PendingIntent.FLAG_IMMUTABLE : 0;
        PendingIntent actionPendingIntent = PendingIntent.getBroadcast(context, 0, actionIntent, flags);

        Bitmap largeIconBitmap = BitmapFactory.decodeResource(
                context.getResources(),
                isPaused ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause
        );

        // setOngoing(!isPaused) keeps the notification from being swiped away while playing, and
        // setOnlyAlertOnce means the default sound and vibration play on the first post but not
        // when a later post replaces it.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(notificationTitle)
                .setContentText(notificationContent)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setLargeIcon(largeIconBitmap)
                .setContentIntent(actionPendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setOngoing(!isPaused)
                .setOnlyAlertOnce(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Posting again under the same id replaces the shown notification.
            notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
        }
    }

    private void dismissNotification() {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Cancelling when nothing is shown does nothing, so Stop may call this more than once.
            notificationManager.cancel(NOTIFICATION_ID);
        }
    }

    @SimpleFunction(description = "Set notification title and content.")
    public void SetNotificationContent(String title, String content) {
        // Only stores the values; the shown notification stays as it is until showNotification
        // runs again.
        this.notificationTitle = title;
        this.notificationContent = content;
    }

    private void updateNotification(String status, String message) {
        // Reposts through showNotification, which takes its state from isPaused and the stored
        // title and content.
        showNotification();
    }

    private void initializeAudioFocusListener() {
        audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                switch (focusChange) {
                    // The two checks are separate, so a gain restarts a player this listener
                    // paused and also restores a volume it ducked.
                    case AudioManager.AUDIOFOCUS_GAIN:
                        if (mediaPlayer != null && isPausedDueToFocusLoss) {
                            mediaPlayer.start();
                            isPausedDueToFocusLoss = false;
                        }
                        // A ducked player gets its full volume back.
                        if (mediaPlayer != null && isDucked) {
                            mediaPlayer.setVolume(1.0f, 1.0f);
                            isDucked = false;
                        }
                        break;
                    // Permanent and transient losses are handled the same way: playback pauses and
                    // a later gain resumes it.
                    case AudioManager.AUDIOFOCUS_LOSS:
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        // The isPlaying check keeps a player the user already paused from being
                        // marked, so a later gain will not restart it.
                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                            mediaPlayer.pause();
                            isPausedDueToFocusLoss = true;
                        }
                        break;
                    // Here playback continues at half volume instead of pausing, and only a player
                    // that is playing is lowered.
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                            mediaPlayer.setVolume(0.5f, 0.5f);
                            isDucked = true;
                        }
                        break;
                }
            }
        };
    }

    @SimpleProperty(description = "Returns true if the media player is currently playing.")
    public boolean isPlaying() {
        // False when there is no player, for example after Stop.
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    /**
     * Plays audio from a given URL or local file path.
     *
     * <p>This method initializes a MediaPlayer instance, sets the data source to the specified path,
     * and starts playback. If an error occurs, it attempts to re-prepare the media player and
     * display appropriate error messages.</p>
     *
     * @param path the URL or local file path of the audio file to be played
     */
    @SimpleFunction(description = "Play audio from a remote URL.")
    public void Play(final String path) {
        if (mediaPlayer != null) {
            // Releasing the old player first frees it and stops its listeners from acting on the
            // state this new player will use.
            mediaPlayer.release();
        }

        mediaPlayer = new MediaPlayer();

        try {
            // Audio attributes take effect only when set before preparation, so they come before
            // prepareAsync.
            mediaPlayer.setAudioAttributes(
                    new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .build());

            // A string source can be a local file path or a network URL; a bad path raises
            // IOException here, which the catch below reports.
            mediaPlayer.setDataSource(path);

            // Returning true marks the error as handled, so MediaPlayer does not go on to call the
            // completion listener. The player is reset and prepared again from the same path, and
            // the prepared listener starts it once ready. This is tried once: the listener removes
            // itself, so a second error reaches the completion listener.
            mediaPlayer.setOnErrorListener((player, what, extra) -> {
                player.setOnErrorListener(null);
                player.reset();
                try {
                    player.setDataSource(path);
                    player.prepareAsync();
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(context, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
                return true;
            });

            // With prepareAsync, the focus request, the start, the isPaused reset, the notification
            // and OnPlay all happen here once preparation finishes, not when Play returns.
            mediaPlayer.setOnPreparedListener(player -> {
                // Focus is requested only once preparation has finished, so a stream that is still
                // buffering does not take focus from other apps.
                requestAudioFocus();
                player.start();
                // isPaused is cleared before showNotification because the notification reads this
                // flag to pick its icon and tap action.
                isPaused = false;

                // Show notification with play state
                showNotification();

                OnPlay(); // custom event
            });

            // Completion only removes the notification; the player stays in place and isPaused
            // keeps its value, so Resume can start it again from pausePosition.
            mediaPlayer.setOnCompletionListener(mp -> dismissNotification()); // clean up

            // prepareAsync returns at once, so Play returns before playback begins, and
            // preparation failures reach the error listener instead of the catch below.
            mediaPlayer.prepareAsync();

        } catch (IOException e) {
            // Only IOException is caught here; other exceptions from setDataSource reach the
            // caller.
            e.printStackTrace();
            Toast.makeText(context, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Unlike Play, this prepares synchronously, so the caller waits until the asset is ready, and
     * it posts no notification.
     */
    @SimpleFunction(description = "Play media from assets")
    public void PlayFromAssets(String assetPath) {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();

        try {
            // openFd throws IOException for an asset stored compressed in the package, which ends
            // in the catch below with a toast.
            AssetFileDescriptor assetFileDescriptor = context.getAssets().openFd(assetPath);
            // The start offset and length select this asset's bytes inside the package file the
            // descriptor points into.
            mediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(),
                    assetFileDescriptor.getStartOffset(),
                    assetFileDescriptor.getLength());
            // MediaPlayer no longer needs the descriptor once setDataSource returns, so it is
            // closed right away.
            assetFileDescriptor.close();

            mediaPlayer.prepare();
            // Focus is requested after preparation but before start, the same order the prepared
            // listener in Play uses.
            requestAudioFocus();
            mediaPlayer.start();
            // The asset path is recorded only after playback has started.
            currentAssetPath = assetPath;
            currentAssetFileName = assetPath; // Keep track of the asset file name
            OnPlay();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(context, "Error playing media from assets: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void requestAudioFocus() {
        // A refused request only shows a toast; the callers go on to start playback anyway.
        int result = audioManager.requestAudioFocus(audioFocusChangeListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Toast.makeText(context, "Could not gain audio focus.", Toast.LENGTH_SHORT).show();
        }
    }

    @SimpleFunction(description = "Pause the media")
    public void Pause() {
        // Does nothing unless a player exists and is playing, so no event fires and the
        // notification stays the same otherwise.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            // The position is read before pausing so Resume can seek back to it.
            pausePosition = mediaPlayer.getCurrentPosition();
            mediaPlayer.pause();
            isPaused = true;

            // Update the notification to reflect the paused state
            updateNotification("Paused", "Playback paused");

            // Fired after the notification is updated, only when a pause actually happened.
            OnPause();
        }
    }

    @SimpleFunction(description = "Stop the media playback and release resources")
    public void Stop() {
        if (mediaPlayer != null) {
            // stop is called only on a playing player; a paused or completed one goes straight to
            // reset below.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                isPaused = false;
                dismissNotification();
            }
            if (audioManager != null) {
                // Giving up focus with the same listener ends this request, so the system sends no
                // more focus changes to it.
                audioManager.abandonAudioFocus(audioFocusChangeListener);
            }
            // After release the field is set to null, so Pause, Resume, SeekTo and SetVolume do
            // nothing until the next Play or PlayFromAssets.
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            isPaused = false;

            // Dismiss the notification when playback stops
            dismissNotification();

            currentAssetPath = "";
            currentAssetFileName = "";
        }
        // Fired even when there was no player to stop.
        OnStop();
    }

    @SimpleFunction(description = "Resume the media from the last paused position")
    public void Resume() {
        // Acts on a paused or completed player; after Stop the field is null and nothing happens.
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            // pausePosition holds whatever Pause last stored, or 0 if it never ran. A URL and an
            // asset alike continue from there.
            mediaPlayer.seekTo(pausePosition);
            // Focus is not requested again here; the listener from the earlier play stays
            // registered until Stop abandons focus.
            mediaPlayer.start();
            isPaused = false;

            // Show the notification when playback resumes
            showNotification();
            OnPlay();
        }
    }

    @SimpleFunction(description = "Set the volume of the media player")
    public void SetVolume(float leftVolume, float rightVolume) {
        if (mediaPlayer != null) {
            // No clamping here; the MediaPlayer takes levels from 0.0 to 1.0. A focus gain after
            // ducking resets both channels to 1.0.
            mediaPlayer.setVolume(leftVolume, rightVolume);
        }
    }

    @SimpleFunction(description = "Get all audio files on the device with selected details")
    public void GetAllAudioFiles() {
        if (hasRequiredPermissions()) {
            List<String> paths = new ArrayList<>();
            List<String> fileNames = new ArrayList<>();
            List<String> artists = new ArrayList<>();
            List<String> durations = new ArrayList<>();
            List<String> albums = new ArrayList<>();

            Uri audioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            String[] projection = {
                    MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.DISPLAY_NAME,
                    MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.ALBUM,
                    MediaStore.Audio.Media.DURATION
            };
            // The query may return null; the event below still fires then, with five empty lists.
            Cursor cursor = context.getContentResolver().query(
                    audioUri,
                    projection,
                    null,
                    null,
                    null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // The projection is fixed, so each column check gives the same answer on every
                    // row: a column present once is present throughout, and the five lists grow
                    // together.
                    if (cursor.getColumnIndex(MediaStore.Audio.Media.DATA) != -1) {
                        paths.add(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)));
                    }
                    if (cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME) != -1) {
                        fileNames.add(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME)));
                    }
                    if (cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST) != -1) {
                        artists.add(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)));
                    }
                    if (cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM) != -1) {
                        albums.add(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)));
                    }
                    if (cursor.getColumnIndex(MediaStore.Audio.Media.DURATION) != -1) {
                        // MediaStore durations are milliseconds; formatDuration turns 245000 into
                        // "04:05".
                        long duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
                        durations.add(formatDuration(duration));
                    }
                }
                cursor.close();
            }

            // Index i of each list describes the same file, which is how blocks handling the event
            // pair them up.
            OnAudioFilesRetrieved(paths, fileNames, artists, albums, durations);
        } else {
            // Without permission no event fires; only the toast appears.
            Toast.makeText(context, "Storage permission is not granted.", Toast.LENGTH_SHORT).show();
        }
    }

    @SimpleFunction(description = "Get all MP3 files on the device with selected details")
    public void GetAllMusicFiles() {
        if (hasRequiredPermissions()) {
            List<String> paths = new ArrayList<>();
            List<String> fileNames = new ArrayList<>();
            List<String> artists = new ArrayList<>();
            List<String> albums = new ArrayList<>();
            List<String> durations = new ArrayList<>();

            Uri audioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            String[] projection = {
                    MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.DISPLAY_NAME,
                    MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.ALBUM,
                    MediaStore.Audio.Media.DURATION
            };
            String selection = MediaStore.Audio.Media.MIME_TYPE + "=?";
            // The value is bound to the ? placeholder, not joined into the selection text.
            String[] selectionArgs = {"audio/mpeg"};

            Cursor cursor = context.getContentResolver().query(
                    audioUri,
                    projection,
                    selection,
                    selectionArgs,
                    null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    if (cursor.getColumnIndex(MediaStore.Audio.Media.DATA) != -1) {
                        paths.add(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)));
                    }
                    if (cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME) != -1) {
                        fileNames.add(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME)));
                    }
                    if (cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST) != -1) {
                        artists.add(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)));
                    }
                    if (cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM) != -1) {
                        albums.add(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)));
                    }
                    if (cursor.getColumnIndex(MediaStore.Audio.Media.DURATION) != -1) {
                        long duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
                        durations.add(formatDuration(duration));
                    }
                }
                cursor.close();
            }

            // Fired with empty lists when the cursor is null or no MP3 rows match.
            OnMusicFilesRetrieved(paths, fileNames, artists, albums, durations);
        } else {
            Toast.makeText(context, "Storage permission is not granted.", Toast.LENGTH_SHORT).show();
        }
    }

    @SimpleFunction(description = "Get all MP3 files from assets with selected details")
    public void GetAllAssetMusicFiles() {
        List<String> paths = new ArrayList<>();
        List<String> fileNames = new ArrayList<>();
        List<String> artists = new ArrayList<>();
        List<String> albums = new ArrayList<>();
        List<String> durations = new ArrayList<>();

        try {
            AssetManager assetManager = context.getAssets();
            // list("") lists only the top level; files in subfolders are not searched.
            String[] assetFiles = assetManager.list("");
            if (assetFiles != null) {
                for (String fileName : assetFiles) {
                    if (fileName.endsWith(".mp3")) {
                        // The stored path is the asset name itself, the form PlayFromAssets takes.
                        paths.add(fileName);
                        // "song.mp3" becomes "song".
                        fileNames.add(getFileNameWithoutExtension(fileName));

                        // Placeholders are appended first so all five lists grow together; an info
                        // file can only overwrite the entry just added.
                        artists.add("Unknown Artist");
                        albums.add("Unknown Album");
                        durations.add("00:00");

                        // Each asset MP3 may have a matching text file beside it, e.g. "song.mp3"
                        // reads "song.txt". An MP3 without one keeps its placeholders.
                        String audioInfoFileName = fileName.replace(".mp3", ".txt");
                        // When no matching text file exists, continue skips reading and the
                        // placeholders stay.
                        if (!Arrays.asList(assetFiles).contains(audioInfoFileName)) continue;
                        InputStream infoInputStream = assetManager.open(audioInfoFileName);
                        BufferedReader reader = new BufferedReader(new InputStreamReader(infoInputStream));
                        String line;
                        // A line is matched by its prefix and the rest is trimmed, e.g. "Artist:
                        // Foo " gives "Foo"; other lines are ignored, and a key repeated later
                        // overwrites the earlier value.
                        while ((line = reader.readLine()) != null) {
                            if (line.startsWith("Artist:")) {
                                // size() - 1 points at the entry added for the current MP3; 7 is
                                // the length of "Artist:".
                                artists.set(artists.size() - 1, line.substring(7).trim());
                            } else if (line.startsWith("Album:")) {
                                // 6 is the length of "Album:".
                                albums.set(albums.size() - 1, line.substring(6).trim());
                            } else if (line.startsWith("Duration:")) {
                                // 9 is the length of "Duration:"; the text is stored as written
                                // and not reformatted into mm:ss.
                                durations.set(durations.size() - 1, line.substring(9).trim());
                            }
                        }
                        // Closing the reader also closes the asset stream beneath it.
                        reader.close();
                    }
                }
            }
            // An IOException in any info file jumps to the catch, so the whole listing is dropped
            // and no event fires.
            OnAssetMusicFilesRetrieved(paths, fileNames, artists, albums, durations);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(context, "Error retrieving asset music files: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private String getFileNameWithoutExtension(String fileName) {
        int dotIndex = fileName.lastIndexOf(".");
        // dotIndex > 0 keeps a name that has only a leading dot whole; "a.b.mp3" becomes "a.b".
        return (dotIndex > 0) ? fileName.substring(0, dotIndex) : fileName;
    }

    @SimpleEvent(description = "Event triggered when audio files are retrieved from the device")
    public void OnAudioFilesRetrieved(List<String> paths, List<String> fileNames, List<String> artists, List<String> albums, List<String> durations) {
        // The five lists are passed on as built, aligned by index.
        EventDispatcher.dispatchEvent(this, "OnAudioFilesRetrieved", paths, fileNames, artists, albums, durations);
    }

    @SimpleEvent(description = "Event triggered when MP3 music files are retrieved from assets")
    public void OnAssetMusicFilesRetrieved(List<String> paths, List<String> fileNames, List<String> artists, List<String> albums, List<String> durations) {
        EventDispatcher.dispatchEvent(this, "OnAssetMusicFilesRetrieved", paths, fileNames, artists, albums, durations);
    }

    @SimpleEvent(description = "Event triggered when MP3 music files are retrieved from the device")
    public void OnMusicFilesRetrieved(List<String> paths, List<String> fileNames, List<String> artists, List<String> albums, List<String> durations) {
        EventDispatcher.dispatchEvent(this, "OnMusicFilesRetrieved", paths, fileNames, artists, albums, durations);
    }

    @SimpleEvent(description = "Event triggered when media starts playing")
    public void OnPlay() {
        // Play fires this only once preparation finishes; PlayFromAssets and Resume fire it right
        // after start.
        EventDispatcher.dispatchEvent(this, "OnPlay");
    }

    @SimpleEvent(description = "Event triggered when media is paused")
    public void OnPause() {
        EventDispatcher.dispatchEvent(this, "OnPause");
    }

    @SimpleEvent(description = "Event triggered when media playback is stopped")
    public void OnStop() {
        // Fires whether or not a player existed.
        EventDispatcher.dispatchEvent(this, "OnStop");
    }

    @SimpleFunction(description = "Get the current playback position of the media")
    public int GetCurrentPosition() {
        if (mediaPlayer != null) {
            // Milliseconds from the start of the current source; 0 when there is no player.
            return mediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    @SimpleFunction(description = "Convert minutes and seconds to milliseconds")
    public int ConvertToMilliseconds(String minutesAndSeconds) {
        try {
            String[] parts = minutesAndSeconds.split(":");
            if (parts.length == 2) {
                int minutes = Integer.parseInt(parts[0]);
                int seconds = Integer.parseInt(parts[1]);
                // int arithmetic, so results past Integer.MAX_VALUE wrap, which starts at roughly
                // 35791 minutes; negative parts parse, e.g. "-1:30" gives -30000.
                return (minutes * 60 + seconds) * 1000;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return 0;
    }

    @SimpleFunction(description = "Convert milliseconds to minutes and seconds")
    public String ConvertToMinutesAndSeconds(long milliseconds) {
        // 205000 gives 3 minutes and 25 seconds, so "03:25"; minutes are not capped at 59, so
        // 3600000 gives "60:00".
        int minutes = (int) (milliseconds / 60000);
        int seconds = (int) ((milliseconds % 60000) / 1000);
        return String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * Same arithmetic as ConvertToMinutesAndSeconds; used for MediaStore durations.
     */
    private String formatDuration(long durationInMillis) {
        int minutes = (int) (durationInMillis / 60000);
        int seconds = (int) ((durationInMillis % 60000) / 1000);
        return String.format("%02d:%02d", minutes, seconds);
    }

    @SimpleFunction(description = "Seek to a specific position in milliseconds")
    public void SeekTo(int milliseconds) {
        if (mediaPlayer != null) {
            // No range check here; the value goes straight to the player.
            mediaPlayer.seekTo(milliseconds);
        }
    }

    @SneakyThrows
    @SimpleFunction(description = "Get the album art of a song stored on the device and save it as a file. If no album art exists, it uses an image from assets. Returns the file path.")
    public String GetAlbumArt(String dataSource, String FileNameUrl) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Set the data source to the current audio file path
            retriever.setDataSource(dataSource);

            // Retrieve the embedded album art if it exists
            byte[] artBytes = retriever.getEmbeddedPicture();
            // getEmbeddedPicture gives null when the file has no embedded picture, which leads to
            // the asset fallback.
            if (artBytes != null) {
                // If album art exists, convert byte array to bitmap
                Bitmap bitmap = BitmapFactory.decodeByteArray(artBytes, 0, artBytes.length);

                // Create a file in the app's cache directory to save the image
                File file = new File(context.getCacheDir(), "AlbumArt_" + System.currentTimeMillis() + ".jpg");

                // Save the bitmap to the file
                FileOutputStream fos = new FileOutputStream(file);
                // The picture is re-encoded as JPEG whatever its original format.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos); // You can adjust quality (1 to 100)
                fos.flush();
                fos.close();

                // Return the file path of the saved image
                return file.getAbsolutePath();
            } else {
                // If no album art exists, get the image from assets
                InputStream is = context.getAssets().open(FileNameUrl);

                // A timestamped name keeps each stored image apart
                File file = new File(context.getCacheDir(), "ReplacementArt_" + System.currentTimeMillis() + ".jpg");
                // The asset bytes are copied unchanged, so the file holds the asset's own format
                // whatever its .jpg name says.
                FileOutputStream fos = new FileOutputStream(file);

                // Create a byte array for file data
                byte[] buffer = new byte[1024]; // Define the buffer size
                int bytesRead;

                // Read from the input stream and write to the file output stream
                while ((bytesRead = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, bytesRead);
                }

                fos.flush();
                fos.close();
                is.close();

                // Return the file path of the saved replacement image
                return file.getAbsolutePath();
            }
        } catch (Exception e) {
            // Every step above, from setDataSource to the writes, ends here on failure, so the
            // method returns a message instead of throwing.
            e.printStackTrace();
            return "Error retrieving album art: " + e.getMessage(); // Handle error case
        } finally {
            // The retriever is released on every path, including both returns.
            retriever.release();
        }
    }

    /**
     * Checks read access only, without the notification or write permissions checkPermissions
     * requests; GetAllAudioFiles and GetAllMusicFiles need just this.
     */
    private boolean hasRequiredPermissions() {
        // Check for required permissions based on Android version
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED;
        } else {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
    }

    public void onStop() {
        // Unlike Stop, this only releases the player: focus is not abandoned, the notification
        // stays and OnStop does not fire.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
