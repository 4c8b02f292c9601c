package com.nokia.mid.ui;

/**
 * Stand-in for Nokia's device API, which only Nokia phones carry. There is no vibrator to drive
 * here, so startVibra does nothing.
 */
public class DeviceControl {
    /**
     * No argument is checked here. Nokia's version throws IllegalArgumentException for a frequency
     * outside 0 to 100 or a negative duration.
     */
    public static void startVibra(int frequency, long duration) {
    }
}
