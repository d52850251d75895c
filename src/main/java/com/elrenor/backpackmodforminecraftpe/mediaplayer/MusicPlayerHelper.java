/*
 * Keeps one shared MusicPlayer in a static field; initMusicPlayer replaces it, and getMusicPlayer
 * returns null before the first call.
 */
package com.elrenor.backpackmodforminecraftpe.mediaplayer;

import android.content.Context;

public class MusicPlayerHelper {
    private static MusicPlayer musicPlayer;

    public static void initMusicPlayer(Context context){
        musicPlayer = new MusicPlayer(context);
    }

    public static MusicPlayer getMusicPlayer(){
        return musicPlayer;
    }

    public static void stopMusicPlayer() {
        musicPlayer.stop();
    }

}
