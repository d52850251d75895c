package com.elrenor.backpackmodforminecraftpe.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import com.elrenor.backpackmodforminecraftpe.R;
import com.elrenor.backpackmodforminecraftpe.mediaplayer.MusicPlayerHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.Map;

/**
 * Starts the app as its launcher does. Robolectric reads the sounds from the resource APK, so
 * each sound is told apart by its start offset and named by its file.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        final Map<Long, String> files = new HashMap<>();
        for (String file : app.getAssets().list("sounds")) {
            files.put(app.getAssets().openFd("sounds/" + file).getStartOffset(), file);
        }
        DataSource.setFileDescriptorTransform((fd, offset) -> files.get(offset));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("chime.wav"),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Chime");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("chime.wav"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bells");
        MusicPlayerHelper.initMusicPlayer(app);
    }

    private MediaPlayerActivity launch(String soundId) {
        Intent intent = new Intent(app, MediaPlayerActivity.class)
                .putExtra(MediaPlayerActivity.EXTRA_SOUND_ID, soundId);
        return Robolectric.buildActivity(MediaPlayerActivity.class, intent).setup().get();
    }

    private DataSource playing() {
        return shadowOf(MusicPlayerHelper.getMusicPlayer()).getDataSource();
    }

    private String notificationText() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("Now playing:", notification.extras.getString(Notification.EXTRA_TITLE));
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void playsTheSoundTheIntentNames() {
        MediaPlayerActivity activity = launch("chime.wav");

        assertTrue(MusicPlayerHelper.getMusicPlayer().isPlaying());
        assertEquals(DataSource.toDataSource("chime.wav"), playing());
        assertEquals("Bells - Chime", notificationText());
        assertEquals("Chime", ((TextView) activity.findViewById(R.id.playerTitle)).getText().toString());
        assertEquals("Bells", ((TextView) activity.findViewById(R.id.playerArtist)).getText().toString());
    }

    @Test
    public void unknownSoundKeepsTheFirstAndUntaggedIsUnknown() {
        launch("missing.wav");

        assertEquals(DataSource.toDataSource("beep.wav"), playing());
        assertEquals("Unknown artist - Unknown track", notificationText());
    }
}
