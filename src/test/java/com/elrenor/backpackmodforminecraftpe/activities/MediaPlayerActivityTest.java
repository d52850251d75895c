/*
 * Drives MediaPlayerActivity under Robolectric through its buttons, notification broadcasts, the
 * looper clock and its lifecycle. It then checks the shared MusicPlayer's loaded data source and
 * playing state, the screen's texts and the notification. setUp makes asset descriptors resolve to
 * file names, gives every sound 1000 ms and tags only chime.wav. The assets list in the order
 * beep.wav, chime.wav, hum.wav, so next from hum.wav wraps to beep.wav. Each test starts a screen
 * with launch, and the other helpers read it through controller.
 */
package com.elrenor.backpackmodforminecraftpe.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.TextView;

import com.elrenor.backpackmodforminecraftpe.R;
import com.elrenor.backpackmodforminecraftpe.mediaplayer.MusicPlayer;
import com.elrenor.backpackmodforminecraftpe.mediaplayer.MusicPlayerHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts the app as its launcher does. Robolectric reads the sounds from the resource APK, so
 * each sound is told apart by its start offset and named by its file.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Maps each asset's start offset to its file name; the values also serve as the set of known
     * sounds.
     */
    private final Map<Long, String> files = new HashMap<>();
    private ActivityController<MediaPlayerActivity> controller;

    @Before
    public void setUp() throws Exception {
        for (String file : app.getAssets().list("sounds")) {
            files.put(app.getAssets().openFd("sounds/" + file).getStartOffset(), file);
        }
        // Turns a descriptor opened at an asset's offset into that file's name, so the player's
        // data source and the tags below are keyed by names like chime.wav.
        DataSource.setFileDescriptorTransform((fd, offset) -> files.get(offset));
        // Every sound lasts 1000 ms and prepares with no delay, which playToEnd relies on.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("chime.wav"),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Chime");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("chime.wav"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bells");
        MusicPlayerHelper.initMusicPlayer(app);
    }

    private void launch(String soundId) {
        Intent intent = new Intent(app, MediaPlayerActivity.class)
                .putExtra(MediaPlayerActivity.EXTRA_SOUND_ID, soundId);
        // setup runs create, start and resume, so the sound is loaded and playing before the test
        // asserts.
        controller = Robolectric.buildActivity(MediaPlayerActivity.class, intent).setup();
    }

    private MusicPlayer player() {
        return MusicPlayerHelper.getMusicPlayer();
    }

    private void click(int id) {
        controller.get().findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        // Idling the main looper runs the player's receiver before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the clock past the end of the current sound. */
    private void playToEnd() {
        // 1100 ms passes the 1000 ms length by 100 ms, so one sound ends but the next does not.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    private int playImage() {
        ImageButton play = controller.get().findViewById(R.id.playerPlay);
        // Compares the resource the drawable came from, so play_button_bg can be told from
        // pause_button_bg.
        return shadowOf(play.getDrawable()).getCreatedFromResId();
    }

    private void assertLoaded(String file, boolean playing) {
        // Because of the descriptor transform, the loaded data source equals the one built from
        // the bare file name.
        assertEquals(DataSource.toDataSource(file), shadowOf(player()).getDataSource());
        assertEquals(playing, player().isPlaying());
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private String notificationText() {
        Notification notification = notifications().getNotification(0);
        assertEquals("Now playing:", notification.extras.getString(Notification.EXTRA_TITLE));
        // The text reads artist then title, e.g. Bells - Chime; an untagged sound gives Unknown
        // artist - Unknown track.
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** Clears the title, presses the button and checks that the screen shows the loaded sound. */
    private String changeTrack(int button) {
        ((TextView) controller.get().findViewById(R.id.playerTitle)).setText("");
        click(button);
        String to = text(R.id.playerTitle);
        // An empty title fails here, so the check proves the screen was told of the change.
        assertTrue(files.containsValue(to));
        assertLoaded(to, true);
        return to;
    }

    @Test
    public void playsTheSoundTheIntentNames() {
        launch("chime.wav");

        assertLoaded("chime.wav", true);
        assertEquals("Bells - Chime", notificationText());
        assertEquals("Chime", text(R.id.playerTitle));
        assertEquals("Bells", text(R.id.playerArtist));
    }

    @Test
    public void unknownSoundKeepsTheFirstAndUntaggedIsUnknown() {
        launch("missing.wav");

        // beep.wav is first in the assets list, so an unknown id leaves it loaded.
        assertLoaded("beep.wav", true);
        assertEquals("Unknown artist - Unknown track", notificationText());
    }

    @Test
    public void screenButtonsWrapAndTogglePlay() {
        launch("hum.wav");

        click(R.id.playerNext);
        // Next from hum.wav, the last sound, wraps to beep.wav; back wraps the other way.
        assertLoaded("beep.wav", true);
        click(R.id.playerBack);
        assertLoaded("hum.wav", true);

        click(R.id.playerPlay);
        assertLoaded("hum.wav", false);
        assertEquals(R.drawable.play_button_bg, playImage());
        click(R.id.playerPlay);
        assertLoaded("hum.wav", true);
        assertEquals(R.drawable.pause_button_bg, playImage());
    }

    @Test
    public void notificationButtonsReachThePlayer() {
        launch("chime.wav");

        broadcast(MusicPlayer.WIDGET_BUTTON);
        assertLoaded("chime.wav", false);
        broadcast(MusicPlayer.WIDGET_BUTTON);
        assertLoaded("chime.wav", true);
        broadcast(MusicPlayer.WIDGET_BUTTON_NEXT);
        assertLoaded("hum.wav", true);
        broadcast(MusicPlayer.WIDGET_BUTTON_BACK);
        assertLoaded("chime.wav", true);

        // Closing removes the notification and pauses the player, and the screen learns of it
        // through onStateChanged.
        broadcast(MusicPlayer.WIDGET_BUTTON_CLOSE);
        assertEquals(0, notifications().size());
        assertLoaded("chime.wav", false);
        assertEquals(R.drawable.play_button_bg, playImage());
    }

    @Test
    public void repeatModesWhenASoundEnds() {
        launch("chime.wav");
        assertEquals("Repeat off", text(R.id.playerRepeat));
        playToEnd();
        assertLoaded("hum.wav", true);
        playToEnd();
        // With repeat off, chime.wav ends into hum.wav; hum.wav, the last, ends into beep.wav
        // loaded but stopped.
        assertLoaded("beep.wav", false);

        // Back from beep.wav wraps to hum.wav, then play restarts it before repeat one is chosen.
        click(R.id.playerBack);
        click(R.id.playerPlay);
        click(R.id.playerRepeat);
        assertEquals("Repeat one", text(R.id.playerRepeat));
        playToEnd();
        assertLoaded("hum.wav", true);

        click(R.id.playerRepeat);
        assertEquals("Repeat all", text(R.id.playerRepeat));
        playToEnd();
        // Repeat all plays on past the last sound: hum.wav ends into beep.wav playing.
        assertLoaded("beep.wav", true);
    }

    @Test
    public void shuffleLoadsASoundOfTheListAndTellsTheScreen() throws Exception {
        for (String file : files.values()) {
            // Titling each file with its own name lets changeTrack read which file was loaded.
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file),
                    MediaMetadataRetriever.METADATA_KEY_TITLE, file);
        }
        launch("beep.wav");
        click(R.id.playerShuffle);
        List<String> order = Arrays.asList(app.getAssets().list("sounds"));

        // In order, every next would load the following sound; shuffled, 20 in a row do so
        // with a chance of 3^-20.
        boolean inOrder = true;
        for (int i = 0; i < 20; i++) {
            String from = text(R.id.playerTitle);
            // The index arithmetic wraps, e.g. from hum.wav at 2 the in-order next is (2 + 1) % 3
            // = 0, beep.wav.
            inOrder &= order.indexOf(changeTrack(R.id.playerNext)) == (order.indexOf(from) + 1) % order.size();
        }
        assertFalse(inOrder);
        changeTrack(R.id.playerBack);
    }

    @Test
    public void finishingStopsThePlayerAndOpeningAgainPlays() {
        launch("chime.wav");
        // Reopened from the notification, the new screen is created before the old one goes.
        ActivityController<MediaPlayerActivity> replaced = controller;
        // The player still holds sounds, so the null extra is never read and chime.wav keeps
        // playing.
        launch(null);
        replaced.get().finish();
        // The replaced screen is no longer the newest, so its destroy leaves the player alone.
        replaced.pause().stop().destroy();
        assertLoaded("chime.wav", true);

        MusicPlayer stopped = player();

        controller.get().finish();
        // The newest screen finishing stops the player and removes the notification.
        controller.pause().stop().destroy();
        assertEquals(0, notifications().size());
        assertFalse(stopped.isPlaying());

        launch("hum.wav");
        // onDestroy put a new player in place, so this launch fills it and plays hum.wav.
        assertNotSame(stopped, player());
        assertLoaded("hum.wav", true);
    }
}
