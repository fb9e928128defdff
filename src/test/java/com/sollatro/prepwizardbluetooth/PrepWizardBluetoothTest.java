/*
 * Drives the PrepWizardBluetooth plugin through WebLayer against Robolectric's simulated adapter,
 * LE scanner, remote device and GATT link, checking answers and the Bluetooth calls each method
 * makes. Each test starts a new app whose adapter is off, so tests that scan enable it first. Most
 * GATT tests go through connect(), which scans, sees the one device, connects and returns its
 * link; discover() then registers a service so reads and writes can find their characteristic.
 * Call options are built by options(), and failures are read through error(), which also asserts
 * the call failed.
 */
package com.sollatro.prepwizardbluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.sollatro.prepwizard.WebLayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

@RunWith(RobolectricTestRunner.class)
public class PrepWizardBluetoothTest {
    /**
     * Plugin id used for every call posted in these tests.
     */
    private static final String ID = "PrepWizardBluetooth";
    /**
     * The device's address; the plugin takes it as the "uuid" option and reports it under "uuid".
     */
    private static final String ADDRESS = "00:11:22:33:44:55";
    private static final UUID SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    private static final UUID OTHER_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    /**
     * Never added to any service, so lookups by this characteristic fail.
     */
    private static final UUID MISSING_CHARACTERISTIC = UUID.fromString("00002a38-0000-1000-8000-00805f9b34fb");

    private final WebLayer web = new WebLayer();
    private final BluetoothAdapter adapter =
        ((BluetoothManager) web.activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    /**
     * Scan results and the shadow's GATT list both use this one device object.
     */
    private final BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);

    @Test
    public void adapterStateChangesReachTheWebLayer() {
        JSObject options = new JSObject();
        options.put("eventName", "state_change");
        String listener = web.call(ID, "addListener", options);
        // Waiting for the plugin thread makes sure the listener is registered before the
        // broadcasts are sent.
        web.awaitPluginThread();

        int[] states = {
            BluetoothAdapter.STATE_TURNING_ON, BluetoothAdapter.STATE_ON,
            BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF
        };
        for (int state : states) {
            // Each broadcast carries one adapter state, as the system sends on a change.
            web.activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        }

        List<String> got = new ArrayList<>();
        for (JSObject event : web.answers(listener, states.length)) {
            got.add(event.getJSObject("data").getString("state"));
        }
        // States arrive in order as lowercase names with underscores.
        assertEquals(List.of("turning_on", "on", "turning_off", "off"), got);
    }

    @Test
    public void scanIsRejectedWhileBluetoothIsOff() {
        // The adapter is still off here, so the call is rejected and no scan is started.
        JSObject answer = web.answer(web.call(ID, "scan", new JSObject()), 1);

        assertEquals("Scanning or Bluetooth is not enabled!", error(answer));
        assertTrue(scanner().getActiveScans().isEmpty());
    }

    @Test
    public void scanReportsEachDeviceOnceAndStopsAfterTheTimeout() {
        shadowOf(adapter).setEnabled(true);
        shadowOf(device).setName("Heart rate");
        JSObject options = new JSObject();
        options.put("service", SERVICE.toString());
        // The timeout is in seconds: the 5 s idle below is what ends the scan.
        options.put("timeout", 5);
        String scan = web.call(ID, "scan", options);
        // The scan must be registered before get(0) reads it from the active scans.
        web.awaitPluginThread();

        ShadowBluetoothLeScanner.ScanParams active = scanner().getActiveScans().get(0);
        // The service option becomes a scan filter on that UUID.
        assertEquals(new ParcelUuid(SERVICE), active.scanFilters().get(0).getServiceUuid());
        // The same device is seen twice, first at -60 and then at -50.
        see(active.scanCallback(), -60);
        see(active.scanCallback(), -50);

        List<JSObject> answers = web.answers(scan, 2);
        // One answer after waiting for two shows the second sighting was dropped; the first, at
        // -60, is the one reported.
        assertEquals(answers.toString(), 1, answers.size());
        JSObject seen = answers.get(0).getJSObject("data");
        assertEquals("Heart rate", seen.getString("name"));
        assertEquals(-60, (int) seen.getInteger("rssi"));
        assertEquals(ADDRESS, seen.getString("uuid"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The scan stop may still be queued on the main looper, so this waits for it.
        assertTrue(web.await(() -> scanner().getActiveScans().isEmpty()));
    }

    @Test
    public void scanWithDuplicatesReportsEveryResultUntilStopScan() {
        shadowOf(adapter).setEnabled(true);
        JSObject options = new JSObject();
        options.put("duplicates", true);
        String scan = web.call(ID, "scan", options);
        web.awaitPluginThread();

        ShadowBluetoothLeScanner.ScanParams active = scanner().getActiveScans().get(0);
        // No service option means no scan filters.
        assertTrue(active.scanFilters().isEmpty());
        see(active.scanCallback(), -60);
        see(active.scanCallback(), -50);
        // The second answer carries -50, so with duplicates each sighting is reported.
        assertEquals(-50, (int) web.answer(scan, 2).getJSObject("data").getInteger("rssi"));

        // stopScan succeeds and ends the active scan.
        assertTrue(web.answer(web.call(ID, "stopScan", new JSObject()), 1).getBool("success"));
        assertTrue(scanner().getActiveScans().isEmpty());
    }

    @Test
    public void connectAnswersOnceTheScannedDeviceConnects() {
        JSObject unknown = new JSObject();
        unknown.put("uuid", "66:77:88:99:AA:BB");
        // An address that no scan has seen is rejected; connect() below scans first.
        assertEquals("The device with this UUID was not found.", error(web.answer(web.call(ID, "connect", unknown), 1)));

        connect();
    }

    @Test
    public void discoverServicesAndTheirCharacteristics() {
        // Before any connection both discovery calls are rejected.
        assertEquals("We are not connected to this peripheral",
            error(web.answer(web.call(ID, "discoverServices", options(null, null)), 1)));
        assertEquals("We are not connected to this peripheral",
            error(web.answer(web.call(ID, "discoverCharacteristicsForService", options(SERVICE, null)), 1)));
        BluetoothGatt gatt = connect();
        shadowOf(gatt).addDiscoverableService(service(SERVICE, BluetoothGattCharacteristic.PROPERTY_READ));
        // The second service has no characteristics.
        shadowOf(gatt).addDiscoverableService(new BluetoothGattService(OTHER_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY));

        JSObject services = web.answer(web.call(ID, "discoverServices", options(null, null)), 1).getJSObject("data");
        assertEquals(ADDRESS, services.getString("uuid"));
        // Compared as sets, since discovery order is not pinned.
        assertEquals(Set.of(SERVICE.toString(), OTHER_SERVICE.toString()), strings(services, "services"));

        JSObject characteristics = web.answer(web.call(ID, "discoverCharacteristicsForService", options(SERVICE, null)), 1)
            .getJSObject("data");
        assertEquals(ADDRESS, characteristics.getString("uuid"));
        assertEquals(SERVICE.toString(), characteristics.getString("service"));
        // Only the one characteristic of SERVICE is listed.
        assertEquals(Set.of(CHARACTERISTIC.toString()), strings(characteristics, "characteristics"));
    }

    @Test
    public void readCharacteristicAnswersTheValueInBase64() {
        BluetoothGatt gatt = connect();
        BluetoothGattService service = service(SERVICE, BluetoothGattCharacteristic.PROPERTY_READ);
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(CHARACTERISTIC);
        discover(gatt, service);

        // With no value the simulated peripheral leaves the read pending; then it fails the read.
        String failed = web.call(ID, "readCharacteristicForService", options(SERVICE, CHARACTERISTIC));
        web.awaitPluginThread();
        // Drives the plugin's own GATT callback with a failure status, as if the peripheral
        // refused the pending read.
        shadowOf(gatt).getGattCallback().onCharacteristicRead(gatt, characteristic, BluetoothGatt.GATT_READ_NOT_PERMITTED);
        assertEquals("Failed to read the characteristic", error(web.answer(failed, 1)));
        assertEquals("Characteristic not found with this UUID.",
            error(web.answer(web.call(ID, "readCharacteristicForService", options(SERVICE, MISSING_CHARACTERISTIC)), 1)));

        // With a value set, the simulated peripheral completes the read.
        characteristic.setValue(new byte[] {1, 2, (byte) 0xFF});
        JSObject answer = web.answer(web.call(ID, "readCharacteristicForService", options(SERVICE, CHARACTERISTIC)), 1);

        // The value arrives Base64-encoded and must decode to the same three bytes, 0xFF included.
        assertArrayEquals(new byte[] {1, 2, (byte) 0xFF}, Base64.decode(answer.getJSObject("data").getString("value"), Base64.DEFAULT));
    }

    @Test
    public void writeSendsTheLowBytesWithTheWriteTypeAskedFor() throws Exception {
        BluetoothGatt gatt = connect();
        BluetoothGattService service = service(SERVICE,
            BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        discover(gatt, service);
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(CHARACTERISTIC);

        JSObject write = options(SERVICE, CHARACTERISTIC);
        // Each int keeps only its low 8 bits: 0x41 stays 0x41, 255 gives 0xFF, 256 gives 0x00 and
        // 511 gives 0xFF.
        write.put("data", new JSArray(new int[] {0x41, 255, 256, 511}));
        write.put("withResponse", false);
        assertTrue(web.answer(web.call(ID, "write", write), 1).getBool("success"));
        assertArrayEquals(new byte[] {0x41, (byte) 0xFF, 0, (byte) 0xFF}, shadowOf(gatt).getLatestWrittenBytes());
        // withResponse false selects the no-response write type; true below selects the default
        // type.
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, characteristic.getWriteType());

        write.put("withResponse", true);
        assertTrue(web.answer(web.call(ID, "write", write), 1).getBool("success"));
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, characteristic.getWriteType());

        // OTHER_SERVICE was not discovered in this test, so its characteristic cannot be found.
        JSObject missing = options(OTHER_SERVICE, CHARACTERISTIC);
        missing.put("data", new JSArray(new int[] {1}));
        assertEquals("Could not find the characteristic. Did you perform service and characteristic discovery?",
            error(web.answer(web.call(ID, "write", missing), 1)));

        // The peripheral refuses the write.
        BluetoothGattCallback plugin = shadowOf(gatt).getGattCallback();
        // Wrapping the plugin's callback reports every write completion to it with
        // GATT_WRITE_NOT_PERMITTED.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                plugin.onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_WRITE_NOT_PERMITTED);
            }
        });
        assertEquals("Failed to write the characteristic", error(web.answer(web.call(ID, "write", write), 1)));
    }

    @Test
    public void readsAndWritesThatCannotStartAreRejected() throws Exception {
        // With properties 0 the characteristic is neither readable nor writable, so both calls
        // fail to start.
        discover(connect(), service(SERVICE, 0));
        JSObject options = options(SERVICE, CHARACTERISTIC);

        assertEquals("Failed to read the characteristic",
            error(web.answer(web.call(ID, "readCharacteristicForService", options), 1)));
        options.put("data", new JSArray(new int[] {1}));
        assertEquals("Failed to write the characteristic", error(web.answer(web.call(ID, "write", options), 1)));
    }

    @Test
    public void disconnectClosesThePeripheral() {
        BluetoothGatt gatt = connect();

        assertTrue(web.answer(web.call(ID, "disconnect", options(null, null)), 1).getBool("success"));
        // Disconnect both drops the link and closes it.
        assertFalse(shadowOf(gatt).isConnected());
        assertTrue(shadowOf(gatt).isClosed());

        // The disconnection dropped the peripheral: its uuid is now unknown.
        assertEquals("Not connected to device with specified UUID",
            error(web.answer(web.call(ID, "disconnect", options(null, null)), 1)));
    }

    @Test
    public void aLinkThatTheDeviceDropsIsClosed() {
        BluetoothGatt gatt = connect();

        // The device ends the link on its own, with no disconnect call from the web layer.
        shadowOf(gatt).notifyDisconnection(ADDRESS);

        assertTrue(shadowOf(gatt).isClosed());
    }

    /** Scans, sees the device, connects to it and waits for connect's answer. */
    private BluetoothGatt connect() {
        shadowOf(adapter).setEnabled(true);
        // A scan with no options has no filters and no timeout option.
        web.call(ID, "scan", new JSObject());
        web.awaitPluginThread();
        // Seeing the device during the scan is what lets connect find it by address.
        see(scanner().getActiveScans().get(0).scanCallback(), -60);

        String connect = web.call(ID, "connect", options(null, null));
        web.awaitPluginThread();
        // The first GATT link the plugin opened to the device.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        shadowOf(gatt).notifyConnection(ADDRESS);
        // connect's success flag sits inside the answer's data.
        assertTrue(web.answer(connect, 1).getJSObject("data").getBool("success"));
        return gatt;
    }

    private void discover(BluetoothGatt gatt, BluetoothGattService service) {
        shadowOf(gatt).addDiscoverableService(service);
        // Waiting for the answer makes the service known before any read or write.
        web.answer(web.call(ID, "discoverServices", options(null, null)), 1);
    }

    private void see(ScanCallback callback, int rssi) {
        // One match with no scan record and timestamp 0.
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, rssi, 0));
    }

    private ShadowBluetoothLeScanner scanner() {
        return shadowOf(adapter.getBluetoothLeScanner());
    }

    /**
     * Builds a primary service holding just CHARACTERISTIC, with the given properties and no
     * permissions.
     */
    private static BluetoothGattService service(UUID uuid, int properties) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(CHARACTERISTIC, properties, 0));
        return service;
    }

    private static JSObject options(UUID service, UUID characteristic) {
        JSObject options = new JSObject();
        options.put("uuid", ADDRESS);
        // Calls that need only the device address pass null for service and characteristic.
        options.put("service", service == null ? null : service.toString());
        options.put("characteristic", characteristic == null ? null : characteristic.toString());
        return options;
    }

    private static String error(JSObject answer) {
        // Asserts the call failed, with the whole answer as the failure message.
        assertFalse(answer.toString(), answer.getBool("success"));
        return answer.getJSObject("error").getString("message");
    }

    private static Set<String> strings(JSObject object, String key) {
        Set<String> strings = new HashSet<>();
        org.json.JSONArray array = object.optJSONArray(key);
        // Collects the array into a set so callers compare membership without order.
        for (int i = 0; i < array.length(); i++) {
            strings.add(array.optString(i));
        }
        return strings;
    }
}
