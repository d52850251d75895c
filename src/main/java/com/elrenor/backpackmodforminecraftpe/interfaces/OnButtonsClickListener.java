/*
 * Playback controls; MusicPlayer implements them for its notification button broadcasts.
 */
package com.elrenor.backpackmodforminecraftpe.interfaces;

public interface OnButtonsClickListener {
    void back();
    void next();
    void pause();
    void stopPlay();
    void startPlay();
}
