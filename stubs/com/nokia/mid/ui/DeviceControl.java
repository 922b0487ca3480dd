// Stand-in for the Nokia UI API's DeviceControl: the backlight and the vibrator are devices that
// the emulator does not have, so both calls do nothing.
package com.nokia.mid.ui;

public class DeviceControl {

    public static void setLights(int num, int level) {
    }

    public static void startVibra(int freq, long duration) {
    }
}
