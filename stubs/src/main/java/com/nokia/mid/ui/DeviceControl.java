// Stand-in for Nokia's com.nokia.mid.ui.DeviceControl: there is no vibrator here, so it does nothing.
package com.nokia.mid.ui;

public class DeviceControl {
    public static void startVibra(int frequency, long duration) {
    }

    public static void stopVibra() {
    }
}
