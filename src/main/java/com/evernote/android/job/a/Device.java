/*
 * Reports charging, idle and network state through static methods that query Android system
 * services on every call and keep no state of their own. Each answer depends on the running API
 * level: wireless charging counts from API 17, interactive state replaces screen state from API
 * 20, and Doze counts from API 23. getNetworkType turns the active connection into JobRequest's
 * NetworkType by checking the connection first, then metering, then roaming.
 */
package com.evernote.android.job.a;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.evernote.android.job.JobRequest.NetworkType;

public final class Device {
    /**
     * The annotation only quiets the API-level lint for BATTERY_PLUGGED_WIRELESS; the SDK_INT test
     * inside the condition is what keeps older releases from using it.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static boolean isCharging(Context context) {
        boolean charging = false;
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Passing a null receiver only reads the last sticky battery broadcast and registers
        // nothing; a null result means none is available, and the method returns false.
        Intent batteryStatus = context.registerReceiver(null, intentFilter);
        if (batteryStatus != null) {
            // A missing extra reads as 0, which matches none of the plugged values, so charging
            // stays false.
            int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            // plugged into AC, USB or (API 17+) wireless
            if (plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB
                    || Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                    && plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS) {
                charging = true;
            }
        }
        return charging;
    }

    /**
     * Assumes POWER_SERVICE is available. The result is the OR of the idle signals for the running
     * level, so on API 23 an interactive screen during Doze still gives true.
     */
    public static boolean isIdle(Context context) {
        boolean idle;
        PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23, Doze idle mode counts as idle whatever the screen state; older releases
            // decide by screen state alone.
            idle = powerManager.isDeviceIdleMode() || !powerManager.isInteractive();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            idle = !powerManager.isInteractive();
        } else {
            idle = !powerManager.isScreenOn();
        }
        return idle;
    }

    public static NetworkType getNetworkType(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        NetworkType networkType;
        // No active or connected network yields NetworkType.ANY. Metering is checked before roaming,
        // so unmetered maps to UNMETERED, roaming to CONNECTED and the rest to NOT_ROAMING.
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            // A missing TelephonyManager counts as not roaming.
            boolean roaming = telephonyManager != null && telephonyManager.isNetworkRoaming();
            // Metering is read from the active network through the support-library helper, so it
            // does not depend on the roaming flag read just above.
            boolean metered = android.support.v4.net.ConnectivityManagerCompat.isActiveNetworkMetered(connectivityManager);
            if (!metered) {
                networkType = NetworkType.UNMETERED;
            } else {
                networkType = roaming ? NetworkType.CONNECTED : NetworkType.NOT_ROAMING;
            }
        } else {
            networkType = NetworkType.ANY;
        }
        return networkType;
    }
}
