package com.evernote.android.job.a;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.evernote.android.job.JobRequest.NetworkType;

public final class a_2 {
    @TargetApi(value=17)
    public static boolean a(Context context) {
        boolean charging = false;
        IntentFilter intentFilter = new IntentFilter("android.intent.action.BATTERY_CHANGED");
        // Passing a null receiver only reads the last sticky battery broadcast and registers
        // nothing; a null result means none is available, and the method returns false.
        Intent batteryStatus = context.registerReceiver(null, intentFilter);
        if (batteryStatus != null) {
            int plugged = batteryStatus.getIntExtra("plugged", 0);
            // plugged into AC, USB or (API 17+) wireless
            if (plugged == 1 || plugged == 2 || Build.VERSION.SDK_INT >= 17 && plugged == 4) {
                charging = true;
            }
        }
        return charging;
    }

    public static boolean b(Context context) {
        boolean idle;
        PowerManager powerManager = (PowerManager)context.getSystemService("power");
        if (Build.VERSION.SDK_INT >= 23) {
            // From API 23, Doze idle mode counts as idle whatever the screen state; older releases
            // decide by screen state alone.
            idle = powerManager.isDeviceIdleMode() || !powerManager.isInteractive();
        } else if (Build.VERSION.SDK_INT >= 20) {
            idle = !powerManager.isInteractive();
        } else {
            idle = !powerManager.isScreenOn();
        }
        return idle;
    }

    public static NetworkType c(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService("connectivity");
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        NetworkType networkType;
        // No active or connected network yields NetworkType.ANY. Metering is checked before roaming,
        // so unmetered maps to UNMETERED, roaming to CONNECTED and the rest to NOT_ROAMING.
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService("phone");
            // A missing TelephonyManager counts as not roaming.
            boolean roaming = telephonyManager != null && telephonyManager.isNetworkRoaming();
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
