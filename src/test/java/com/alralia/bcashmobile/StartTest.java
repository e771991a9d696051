package com.alralia.bcashmobile;

import android.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsAndShowsTheDeviceIdWhenNoServerAnswers() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.READ_PHONE_STATE", "android.permission.INTERNET",
                "android.permission.ACCESS_NETWORK_STATE", "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.ACCESS_WIFI_STATE",
                "android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN",
                "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION");
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setDeviceId("1234567890");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("bCashMobile v.2.00", activity.getSupportActionBar().getTitle());
        for (int i = 0; i < 500 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("1234 5678 90", activity.getSupportActionBar().getSubtitle().toString());
        assertTrue(shadowOf(box).getMessage().toString().contains("Проверете Интернет връзката"));
    }
}
