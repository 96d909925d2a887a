package com.nokia.mid.ui;

/**
 * Stand-in for the phone's Nokia UI API (not served by any registry): the lights and the
 * vibrator of the phone, which the emulator lacks, do nothing.
 */
public class DeviceControl {
    public static void setLights(int light, int level) {
    }

    public static void startVibra(int frequency, long duration) {
    }
}
