// Stand-in for the Nokia UI API's DeviceControl, which no registry serves: the emulator has no vibrator and no lights.
package com.nokia.mid.ui;

public class DeviceControl {
    public static void stopVibra() {
    }

    /**
     * No-op; Nokia's sets the lights.
     */
    public static void setLights(int num, int level) {
    }
}
