/*
 * Holds a sound's id, the asset file name, and the asset path its file is opened from; both are
 * set once in the constructor.
 */
package com.elrenor.backpackmodforminecraftpe.db.tables.items;

/**
 * A playable sound: soundId names it, value is the asset path of its file.
 */
public class Sound {
    private String soundId;
    private String value;

    public Sound(String soundId, String value) {
        this.soundId = soundId;
        this.value = value;
    }

    public String getSoundId() {
        return soundId;
    }

    public String getValue() {
        return value;
    }
}
