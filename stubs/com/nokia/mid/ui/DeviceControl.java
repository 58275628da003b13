/*
 * Stand-in for the Nokia UI API class of the same name (com.nokia.mid.ui), which
 * no registry serves. It stands in for the phone's vibration motor, a device that
 * cannot be had here: the calls are accepted and do nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    /**
     * Nokia's rejects a bad frequency or negative duration; this checks nothing.
     */
    public static void startVibra(int frequency, long duration) {
    }

    public static void stopVibra() {
    }
}
