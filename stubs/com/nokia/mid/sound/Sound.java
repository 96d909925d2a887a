package com.nokia.mid.sound;

/**
 * Stand-in for the phone's Nokia tone player (not served by any registry): it does nothing.
 */
public class Sound {
    public Sound(byte[] data, int type) {
    }

    public void play(int loops) {
    }

    public void stop() {
    }
}
