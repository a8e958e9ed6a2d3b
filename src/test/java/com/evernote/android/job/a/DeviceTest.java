/*
 * Robolectric tests that change the shadowed system state between calls and check how Device reads
 * it. Battery state comes from sticky ACTION_BATTERY_CHANGED broadcasts, and idle state from the
 * shadow PowerManager flags. Network type comes from the shadow active NetworkInfo together with
 * the TelephonyManager roaming flag.
 */
package com.evernote.android.job.a;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.evernote.android.job.JobRequest.NetworkType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    Context app = RuntimeEnvironment.getApplication();

    @Test
    public void chargingReadsWhereTheStickyBatteryBroadcastSaysItIsPlugged() {
        // No sticky battery broadcast has been sent yet, so registerReceiver returns null and
        // charging is false.
        assertFalse(Device.isCharging(app));
        // 1, 2 and 4 are BatteryManager's AC, USB and wireless plugged values; 4 counts only when
        // the test runs at API 17 or higher.
        for (int plugged : new int[]{1, 2, 4}) {
            app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("plugged", plugged));
            assertTrue(Device.isCharging(app));
        }
        // Replacing the sticky broadcast with 0, meaning unplugged, matches no plugged value.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("plugged", 0));
        assertFalse(Device.isCharging(app));
    }

    @Test
    public void idleIsDozeOrAScreenNotInUse() {
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setIsInteractive(true);
        shadowOf(power).setIsDeviceIdleMode(false);
        assertFalse(Device.isIdle(app));
        // An interactive device in Doze is idle only through the API 23 branch, so this check
        // needs the test to run at that level or higher.
        shadowOf(power).setIsDeviceIdleMode(true);
        assertTrue(Device.isIdle(app));
        shadowOf(power).setIsDeviceIdleMode(false);
        shadowOf(power).setIsInteractive(false);
        assertTrue(Device.isIdle(app));
    }

    @Test
    public void networkTypeFollowsConnectionRoamingAndMetering() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(NetworkType.ANY, Device.getNetworkType(app));
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // A connected mobile network is metered and roaming is off, which gives NOT_ROAMING.
        assertEquals(NetworkType.NOT_ROAMING, Device.getNetworkType(app));
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setIsNetworkRoaming(true);
        assertEquals(NetworkType.CONNECTED, Device.getNetworkType(app));
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Wi-Fi is unmetered, so UNMETERED wins even while roaming is still on, which shows that
        // metering is checked before roaming.
        assertEquals(NetworkType.UNMETERED, Device.getNetworkType(app));
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setIsNetworkRoaming(false);
        assertEquals(NetworkType.UNMETERED, Device.getNetworkType(app));
    }
}
