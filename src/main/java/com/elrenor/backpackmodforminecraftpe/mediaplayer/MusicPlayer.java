/*
 * Plays a list of Sound entries from the app's assets through MediaPlayer, moving between tracks
 * on completion or on next/back according to the repeat mode and shuffle flag. Each load reads
 * title, artist and cover art with a MediaMetadataRetriever, hands the same asset descriptor to
 * the player and fills one RemoteViews that start() posts as an ongoing notification with id 0.
 * Notification buttons fire broadcasts that SwitchButtonListener maps onto the
 * OnButtonsClickListener methods of the most recently constructed player. The static started flag
 * decides whether a newly loaded track plays and which way the play button toggles. A
 * MusicPlayerListener must be set before any track or state change, since it is called without a
 * null check.
 */
package com.elrenor.backpackmodforminecraftpe.mediaplayer;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.elrenor.backpackmodforminecraftpe.R;
import com.elrenor.backpackmodforminecraftpe.activities.MediaPlayerActivity;
import com.elrenor.backpackmodforminecraftpe.db.tables.items.Sound;
import com.elrenor.backpackmodforminecraftpe.interfaces.OnButtonsClickListener;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MusicPlayer extends MediaPlayer implements MediaPlayer.OnCompletionListener, OnButtonsClickListener {

    private Context context;
    private List<Sound> sounds;
    /**
     * Index into sounds of the loaded track; next, back and onCompletion keep it within 0..size-1
     * while the list is non-empty.
     */
    private int currentSound = 0;
    private String name;
    private int repeatMode = NO_REPEATE;
    private Random random = new Random();
    private MusicPlayerListener musicPlayerListener;
    private NotificationManager mNotificationManager;
    private PendingIntent resultPendingIntent;
    /**
     * Retriever of the current track, released and replaced on each loadTrack.
     */
    private MediaMetadataRetriever mmr;
    private String artist;
    private String track;
    /**
     * One layout reused for every track; loads rewrite its cover and texts, and the play button
     * flips between pause and play images.
     */
    private RemoteViews view;
    private Notification musicNotification;
    private SwitchButtonListener receiver;

    /**
     * Static, so shared by every instance and by SwitchButtonListener; true while playback runs,
     * and loadTrack starts the new track only when it is set.
     */
    private static boolean started = false;
    public boolean shuffleEnabled = false;

    public static final String WIDGET_BUTTON = "com.elrenor.backpackmodforminecraftpe.WIDGET_BUTTON";
    public static final String WIDGET_BUTTON_NEXT = "com.elrenor.backpackmodforminecraftpe.WIDGET_BUTTON_NEXT";
    public static final String WIDGET_BUTTON_CLOSE = "com.elrenor.backpackmodforminecraftpe.WIDGET_BUTTON_CLOSE";
    public static final String WIDGET_BUTTON_BACK = "com.elrenor.backpackmodforminecraftpe.WIDGET_BUTTON_BACK";

    public static final int NO_REPEATE = 0;
    public static final int SINGLE_TRACK_REPEATE = 1;
    public static final int REPEATE_ALL = 2;

    public MusicPlayer(Context context) {
        this.context = context;
        mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        sounds = new ArrayList<>();
        setLooping(false);
        setOnCompletionListener(this);
        receiver = new SwitchButtonListener();
        // setListener overwrites a static field, so only the newest instance receives notification
        // button calls.
        SwitchButtonListener.setListener(this);
        context.registerReceiver(receiver, new IntentFilter());

        Intent resultIntent = new Intent(context, MediaPlayerActivity.class);

        // The back stack places MediaPlayerActivity's declared parents beneath it, so tapping the
        // notification opens the activity with a back path to them.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MediaPlayerActivity.class);
        stackBuilder.addNextIntent(resultIntent);

        resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        view = new RemoteViews(context.getPackageName(), R.layout.player_notification);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // single track repeat is handled by looping
        if (repeatMode != SINGLE_TRACK_REPEATE) {
            //if random
            if (shuffleEnabled) {
                // Shuffle overrides both repeat modes here and may pick the same index again; an
                // empty list makes nextInt throw.
                currentSound = random.nextInt(sounds.size());
                try {
                    loadTrack();
                    musicPlayerListener.onTrackChanged();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return;
            }
            // A repeatMode outside the three constants matches no case, so playback simply ends
            // after the track.
            switch (repeatMode) {
                case NO_REPEATE:
                    // With three sounds, index 0 or 1 advances and plays on, because started is
                    // still true from the last start.
                    if (currentSound < sounds.size() - 1) {
                        currentSound++;
                        try {
                            loadTrack();
                            musicPlayerListener.onTrackChanged();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        currentSound = 0;
                        // Clearing started before loading makes track 0 get prepared but not
                        // started, so playback halts on the first track.
                        started = false;
                        try {
                            loadTrack();
                            musicPlayerListener.onTrackChanged();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case REPEATE_ALL:
                    if (currentSound < sounds.size() - 1) {
                        currentSound++;
                        try {
                            loadTrack();
                            musicPlayerListener.onTrackChanged();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Here started stays true, so track 0 starts and the list loops
                        // indefinitely.
                        currentSound = 0;
                        try {
                            loadTrack();
                            musicPlayerListener.onTrackChanged();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        }
    }

    public void setSounds(List<Sound> sounds) {
        // The caller's list is stored as given and currentSound keeps its old value, so it must
        // still be a valid index for the new list before the next load.
        this.sounds = sounds;
    }

    public boolean isEmpty() {
        return sounds.size() == 0;
    }

    /**
     * Selects the first sound whose id equals soundId; with no match, currentSound stays as it was.
     */
    private void selectSound(String soundId) {
        for (int i = 0; i < sounds.size(); i++) {
            if (sounds.get(i).getSoundId().equals(soundId)) {
                currentSound = i;
                break;
            }
        }
    }

    private void loadTrack() throws IOException {
        // getValue() is used as an asset path; a missing asset makes openFd throw IOException,
        // which every caller prints and then continues.
        AssetFileDescriptor afd = context.getAssets().openFd(sounds.get(currentSound).getValue());
        if (mmr != null) mmr.release();
        mmr = new MediaMetadataRetriever();
        mmr.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());

        track = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        // Metadata is read first; reset() then returns the player to its idle state, which
        // setDataSource requires once a track was prepared.
        reset();
        // Offset and length select the asset's bytes within the package file the descriptor refers
        // to.
        setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        // The descriptor is closed only after both the retriever and the player have been given
        // it.
        afd.close();
        prepare();
        // setName runs before the text views are filled, so missing metadata shows as the fallback
        // strings.
        setName();
        byte[] art = mmr.getEmbeddedPicture();
        if (art != null) {
            Bitmap bm = BitmapFactory.decodeStream(new ByteArrayInputStream(art));
            view.setImageViewBitmap(R.id.notificationCover, bm);
        } else {
            view.setImageViewResource(R.id.notificationCover, R.drawable.music_disk);
        }
        view.setTextViewText(R.id.notificationTitle, track);
        view.setTextViewText(R.id.notificationArtist, artist);
        // Through start(), this also reposts the notification with the new cover and texts; when
        // paused, the track just stays prepared.
        if (started) start();
    }

    /**
     * Unlike loadTrack it calls no reset(), so setDataSource needs the player still idle, as after
     * construction; an empty or unmatched mediaId keeps the current index, and playback always
     * starts.
     */
    public void init(String mediaId) throws IOException {
        if (!TextUtils.isEmpty(mediaId)) {
            selectSound(mediaId);
        }
        AssetFileDescriptor afd = context.getAssets().openFd(sounds.get(currentSound).getValue());

        mmr = new MediaMetadataRetriever();
        mmr.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());

        track = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        byte[] art = mmr.getEmbeddedPicture();

        if (art != null) {
            Bitmap bm = BitmapFactory.decodeStream(new ByteArrayInputStream(art));
            view.setImageViewBitmap(R.id.notificationCover, bm);
        } else {
            view.setImageViewResource(R.id.notificationCover, R.drawable.music_disk);
        }
        view.setTextViewText(R.id.notificationTitle, track);
        view.setTextViewText(R.id.notificationArtist, artist);

        setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        prepare();
        setVolume(1f, 1f);
        setName();
        start();
    }

    public MediaMetadataRetriever getMediaMetadataRetriever() {
        return mmr;
    }

    public void setMusicPlayerListener(MusicPlayerListener musicPlayerListener) {
        this.musicPlayerListener = musicPlayerListener;
    }

    public void setName() {
        // Fallbacks are written back into the fields, so later readers see them too: a missing
        // artist with title Intro yields Unknown artist - Intro.
        if (TextUtils.isEmpty(artist)) artist = "Unknown artist";
        if (TextUtils.isEmpty(track)) track = "Unknown track";
        name = artist + " - " + track;
    }

    public void setRepeateMode(int repeateMode) {
        this.repeatMode = repeateMode;
        // SINGLE_TRACK_REPEATE relies on MediaPlayer looping, which replays the track without
        // reporting completion; every other value turns looping off so onCompletion picks the next
        // track.
        switch (repeateMode) {
            case SINGLE_TRACK_REPEATE:
                setLooping(true);
                break;
            default:
                setLooping(false);
                break;
        }
    }

    public void enableShuffleRepeate(boolean shuffleRepeate) {
        this.shuffleEnabled = shuffleRepeate;
    }

    public boolean isShuffleEnabled() {
        return shuffleEnabled;
    }

    public int getRepeateMode() {
        return repeatMode;
    }

    @Override
    public void start() {
        // Each start through this override rebuilds and reposts the notification; startPlay calls
        // super.start() to skip that.
        super.start();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            addNotification();
        } else {
            addNotification16();
        }
        started = true;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void addNotification16() {
        Intent switchIntent = new Intent(WIDGET_BUTTON);
        // All four pending intents share request code 0, but intent matching compares actions, so
        // the four stay distinct.
        PendingIntent pendingSwitchIntent = PendingIntent.getBroadcast(context, 0, switchIntent, 0);
        view.setOnClickPendingIntent(R.id.notificationPlay, pendingSwitchIntent);

        Intent nextIntent = new Intent(WIDGET_BUTTON_NEXT);
        PendingIntent pendingNextIntent = PendingIntent.getBroadcast(context, 0, nextIntent, 0);
        view.setOnClickPendingIntent(R.id.notificationNext, pendingNextIntent);

        Intent closeIntent = new Intent(WIDGET_BUTTON_CLOSE);
        PendingIntent pendingCloseIntent = PendingIntent.getBroadcast(context, 0, closeIntent, 0);
        view.setOnClickPendingIntent(R.id.notificationClose, pendingCloseIntent);

        Intent backIntent = new Intent(WIDGET_BUTTON_BACK);
        PendingIntent pendingBackIntent = PendingIntent.getBroadcast(context, 0, backIntent, 0);
        view.setOnClickPendingIntent(R.id.notificationBack, pendingBackIntent);

        // Kept in a field so startPlay and stopPlay can repost it after changing the play icon;
        // setOngoing keeps it from being swiped away.
        musicNotification = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.player)
                .setContentTitle("Now playing:")
                .setTicker(name)
                .setContentText(name)
                .setContentIntent(resultPendingIntent)
                .setOngoing(true)
                .build();

        view.setImageViewResource(R.id.notificationPlay, R.drawable.pause_button_bg);
        // The custom layout becomes the expanded form; the collapsed form shows the builder's
        // title and text.
        musicNotification.bigContentView = view;
        // Every post uses id 0, so each replaces the previous notification.
        mNotificationManager.notify(0, musicNotification);
    }

    /**
     * Variant for platforms below Jelly Bean: text and content intent only, no buttons or cover.
     */
    private void addNotification() {
        mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.player)
                        .setContentTitle("Now playing:")
                        .setContentText(name)
                        .setOngoing(true);

        mBuilder.setContentIntent(resultPendingIntent);
        mNotificationManager.notify(0, mBuilder.build());
    }

    @Override
    public void stop() {
        // cancelAll removes every notification this app posted; after the receiver is
        // unregistered, a second stop on the same instance makes unregisterReceiver throw
        // IllegalArgumentException.
        mNotificationManager.cancelAll();
        context.unregisterReceiver(receiver);
        super.stop();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setImageViewResource(R.id.notificationPlay, R.drawable.play_button_bg);
        }
        started = false;
    }

    @Override
    public void pause() {
        // Also reached by the close button; unlike stopPlay it removes the notification entirely
        // before reporting a paused state.
        mNotificationManager.cancelAll();
        super.pause();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setImageViewResource(R.id.notificationPlay, R.drawable.play_button_bg);
        }
        musicPlayerListener.onStateChanged(true);
        started = false;
    }

    @Override
    public void next() {
        // With three sounds, index 2 wraps to 0; the new track plays only if started is true, and
        // the listener is told even when loading failed.
        if (shuffleEnabled) {
            currentSound = random.nextInt(sounds.size());
        } else if (currentSound < sounds.size() - 1) {
            currentSound++;
        } else {
            currentSound = 0;
        }
        try {
            loadTrack();
        } catch (IOException e) {
            e.printStackTrace();
        }
        musicPlayerListener.onTrackChanged();
    }

    @Override
    public void back() {
        // Mirrors next: with three sounds, index 0 wraps to 2.
        if (shuffleEnabled) {
            currentSound = random.nextInt(sounds.size());
        } else if (currentSound > 0) {
            currentSound--;
        } else {
            currentSound = sounds.size() - 1;
        }
        try {
            loadTrack();
        } catch (IOException e) {
            e.printStackTrace();
        }
        musicPlayerListener.onTrackChanged();
    }

    @Override
    public void startPlay() {
        // super.start() skips rebuilding the notification; the one built by an earlier start() is
        // reposted, so on Jelly Bean and later start() must have run first.
        super.start();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setImageViewResource(R.id.notificationPlay, R.drawable.pause_button_bg);
            mNotificationManager.notify(0, musicNotification);
        }
        musicPlayerListener.onStateChanged(false);
        started = true;
    }

    @Override
    public void stopPlay() {
        // super.pause() avoids this class's pause, so the notification stays up showing a play
        // icon.
        super.pause();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setImageViewResource(R.id.notificationPlay, R.drawable.play_button_bg);
            mNotificationManager.notify(0, musicNotification);
        }
        musicPlayerListener.onStateChanged(true);
        started = false;
    }

    public interface MusicPlayerListener {
        void onTrackChanged();
        /**
         * isPause is true after pausing and false after resuming.
         */
        void onStateChanged(boolean isPause);
    }

    public static class SwitchButtonListener extends BroadcastReceiver
    {
        /**
         * Static, so this receiver reaches a player without holding one.
         */
        private static OnButtonsClickListener clickListener;

        private static void setListener(OnButtonsClickListener listener) {
            SwitchButtonListener.clickListener = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(WIDGET_BUTTON)) {
                // The play button toggles on the shared started flag: stopPlay while playing,
                // startPlay otherwise.
                if (started) {
                    if (clickListener != null) clickListener.stopPlay();
                } else {
                    if (clickListener != null) clickListener.startPlay();
                }
            } else if (intent.getAction().equals(WIDGET_BUTTON_NEXT)) {
                if (clickListener != null) clickListener.next();
            } else if (intent.getAction().equals(WIDGET_BUTTON_BACK)) {
                if (clickListener != null) clickListener.back();
            } else if (intent.getAction().equals(WIDGET_BUTTON_CLOSE)) {
                if (clickListener != null) clickListener.pause();
            }

            // Every action, recognised or not, is logged after dispatch.
            Log.d("BUTTON_INTENT", intent.getAction());
        }
    }
}
