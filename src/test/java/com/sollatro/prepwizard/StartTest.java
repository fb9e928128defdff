package com.sollatro.prepwizard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Starts the app as Android does: the launcher activity, Capacitor's bridge and its plugins. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherStartsTheBridgeWithTheThreePlugins() {
        WebLayer web = new WebLayer();

        for (String id : new String[] {"PrepWizardAppRate", "PrepWizardFireLocation", "PrepWizardBluetooth"}) {
            assertNotNull(id, web.bridge.getPlugin(id));
        }

        // The Bluetooth plugin's load(), with the adapter off: permissions, then the request to enable.
        ShadowActivity activity = shadowOf(web.activity);
        assertArrayEquals(
            new String[] {Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_ADMIN},
            activity.getLastRequestedPermission().requestedPermissions
        );
        ShadowActivity.IntentForResult enable = activity.getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        assertEquals(1212, enable.requestCode);
    }
}
