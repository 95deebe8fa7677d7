/*
 * Stand-in for Nokia's UI API Sound, which no registry serves. The speaker is a device and is not
 * rebuilt: no audio is produced, but the play state is kept as the game reads it. A tone plays
 * for its duration and then stops by itself; the ringtone data is not decoded and plays until
 * stop().
 */
package com.nokia.mid.sound;

public class Sound {
    private final long duration;
    private long endTime;
    private boolean playing;

    public Sound(int freq, long duration) {
        this.duration = duration;
    }

    public Sound(byte[] data, int type) {
        this.duration = -1;
    }

    public void play(int loop) {
        this.endTime = System.currentTimeMillis() + this.duration;
        this.playing = true;
    }

    public void stop() {
        this.playing = false;
    }

    /**
     * 0 while the sound plays, 1 once it has stopped or never played.
     */
    public int getState() {
        if (this.playing && this.duration >= 0 && System.currentTimeMillis() >= this.endTime) {
            this.playing = false;
        }
        return this.playing ? 0 : 1;
    }
}
