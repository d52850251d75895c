/*
 * Shows and controls the MusicPlayer held by MusicPlayerHelper, which outlives any one screen.
 * onCreate gets or creates that player and registers the screen as its listener. Only while the
 * player has no sounds does it fill the player from assets/sounds and start the requested sound.
 * The player then updates the views through onTrackChanged and onStateChanged, and finishing the
 * newest screen swaps in a fresh, empty player.
 */
package com.elrenor.backpackmodforminecraftpe.activities;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.elrenor.backpackmodforminecraftpe.R;
import com.elrenor.backpackmodforminecraftpe.db.tables.items.Sound;
import com.elrenor.backpackmodforminecraftpe.mediaplayer.MusicPlayer;
import com.elrenor.backpackmodforminecraftpe.mediaplayer.MusicPlayerHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: loads the sounds in assets/sounds/ into the shared MusicPlayer, plays the
 * one named by EXTRA_SOUND_ID and shows the tags of the current sound, with the player's buttons.
 * Finishing the screen stops the player.
 */
public class MediaPlayerActivity extends Activity implements MusicPlayer.MusicPlayerListener {

    /**
     * Asset file name to play; it is read only while the player is empty, so a screen opened onto
     * a running player ignores it.
     */
    public static final String EXTRA_SOUND_ID = "com.elrenor.backpackmodforminecraftpe.EXTRA_SOUND_ID";

    /** The screen created last; it alone stops the player when it finishes. */
    private static MediaPlayerActivity shown;

    private MusicPlayer musicPlayer;
    private TextView playerTitle;
    private TextView playerArtist;
    private ImageButton playerPlay;
    private Button playerRepeat;
    private CheckBox playerShuffle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_player);
        shown = this;
        playerTitle = findViewById(R.id.playerTitle);
        playerArtist = findViewById(R.id.playerArtist);
        playerPlay = findViewById(R.id.playerPlay);
        playerRepeat = findViewById(R.id.playerRepeat);
        playerShuffle = findViewById(R.id.playerShuffle);

        if (MusicPlayerHelper.getMusicPlayer() == null) {
            MusicPlayerHelper.initMusicPlayer(getApplicationContext());
        }
        musicPlayer = MusicPlayerHelper.getMusicPlayer();
        musicPlayer.setMusicPlayerListener(this);
        try {
            // A player that has sounds is already playing them: init() needs an idle player.
            if (musicPlayer.isEmpty()) {
                List<Sound> sounds = new ArrayList<>();
                for (String file : getAssets().list("sounds")) {
                    // The file name serves as the id matched against EXTRA_SOUND_ID, e.g.
                    // chime.wav is read from sounds/chime.wav.
                    sounds.add(new Sound(file, "sounds/" + file));
                }
                musicPlayer.setSounds(sounds);
                // An unmatched id, e.g. missing.wav, leaves the first listed sound loaded and
                // playing.
                musicPlayer.init(getIntent().getStringExtra(EXTRA_SOUND_ID));
            }
            // Called here as well so the labels show the current sound even when the fill branch
            // is skipped for a running player.
            onTrackChanged();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The argument means paused: a playing player shows the pause image and a stopped one the
        // play image.
        onStateChanged(!musicPlayer.isPlaying());
        showRepeatMode();
        playerShuffle.setChecked(musicPlayer.isShuffleEnabled());

        findViewById(R.id.playerBack).setOnClickListener(v -> musicPlayer.back());
        findViewById(R.id.playerNext).setOnClickListener(v -> musicPlayer.next());
        playerPlay.setOnClickListener(v -> {
            if (musicPlayer.isPlaying()) {
                // Neither branch sets the image; it changes through the player's onStateChanged
                // callback.
                musicPlayer.stopPlay();
            } else {
                musicPlayer.startPlay();
            }
        });
        playerRepeat.setOnClickListener(v -> {
            // NO_REPEATE -> SINGLE_TRACK_REPEATE -> REPEATE_ALL -> NO_REPEATE
            musicPlayer.setRepeateMode((musicPlayer.getRepeateMode() + 1) % 3);
            showRepeatMode();
        });
        playerShuffle.setOnClickListener(v -> {
            musicPlayer.enableShuffleRepeate(!musicPlayer.isShuffleEnabled());
            // Reads the state back from the player rather than trusting the box's own toggle, so
            // the box matches the player.
            playerShuffle.setChecked(musicPlayer.isShuffleEnabled());
        });
    }

    private void showRepeatMode() {
        playerRepeat.setText(getResources().getStringArray(R.array.repeat_modes)[musicPlayer.getRepeateMode()]);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A screen reopened from the notification is created before the one it replaces is
        // destroyed, and keeps playing.
        if (isFinishing() && shown == this) {
            shown = null;
            MusicPlayerHelper.stopMusicPlayer();
            // A new, empty player lets the next screen's onCreate take the fill branch and play
            // its own extra.
            MusicPlayerHelper.initMusicPlayer(getApplicationContext());
        }
    }

    @Override
    public void onTrackChanged() {
        MediaMetadataRetriever mmr = musicPlayer.getMediaMetadataRetriever();
        playerTitle.setText(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        playerArtist.setText(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
    }

    @Override
    public void onStateChanged(boolean isPause) {
        playerPlay.setImageResource(isPause ? R.drawable.play_button_bg : R.drawable.pause_button_bg);
    }
}
