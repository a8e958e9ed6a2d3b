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
public class a_2Test {
    Context app = RuntimeEnvironment.getApplication();

    @Test
    public void chargingReadsWhereTheStickyBatteryBroadcastSaysItIsPlugged() {
        assertFalse(a_2.a(app));
        for (int plugged : new int[]{1, 2, 4}) {
            app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("plugged", plugged));
            assertTrue(a_2.a(app));
        }
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("plugged", 0));
        assertFalse(a_2.a(app));
    }

    @Test
    public void idleIsDozeOrAScreenNotInUse() {
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setIsInteractive(true);
        shadowOf(power).setIsDeviceIdleMode(false);
        assertFalse(a_2.b(app));
        shadowOf(power).setIsDeviceIdleMode(true);
        assertTrue(a_2.b(app));
        shadowOf(power).setIsDeviceIdleMode(false);
        shadowOf(power).setIsInteractive(false);
        assertTrue(a_2.b(app));
    }

    @Test
    public void networkTypeFollowsConnectionRoamingAndMetering() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(NetworkType.ANY, a_2.c(app));
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(NetworkType.NOT_ROAMING, a_2.c(app));
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setIsNetworkRoaming(true);
        assertEquals(NetworkType.CONNECTED, a_2.c(app));
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(NetworkType.UNMETERED, a_2.c(app));
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setIsNetworkRoaming(false);
        assertEquals(NetworkType.UNMETERED, a_2.c(app));
    }
}
