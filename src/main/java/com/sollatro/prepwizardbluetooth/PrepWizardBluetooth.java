/*
 * Exposes Bluetooth Low Energy central operations to a Capacitor JavaScript layer: scanning,
 * connecting, discovering services and characteristics, and reading and writing characteristic
 * values. A scan fills a map of scan results keyed by device address, and every "uuid" argument is
 * matched against those addresses. connect only accepts an address from the latest scan, and once
 * the GATT client reports a connection it is stored in a second map that discovery, read, write
 * and disconnect look up. Calls that finish asynchronously are saved and parked in per-operation
 * maps until the GATT callback built in connect resolves and releases them. Adapter on/off
 * transitions are pushed to listeners as "state_change" events.
 */
package com.sollatro.prepwizardbluetooth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Base64;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;

/**
 * The same request code is declared for the permission group and reused for the enable-Bluetooth
 * activity request in enableBluetooth.
 */
@NativePlugin(
        permissions = {
            Manifest.permission.BLUETOOTH,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH_ADMIN
        },
        requestCodes={
            PrepWizardBluetooth.BLE_REQUEST_CODE
        }
)

public class PrepWizardBluetooth extends Plugin {
    final static int BLE_REQUEST_CODE = 1212;
    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothManager mBluetoothManager = null;
    private ScanCallback scanCallback;
    // True from the start of a scan until stopScan, the timeout runnable or onScanFailed clears
    // it; while true, scan rejects new requests.
    private boolean mScanning = false;
    private Handler handler = null;
    // The saved scan call is resolved once per reported device, because scan is a callback-type
    // method, and is released only when scanning stops or fails.
    private PluginCall mScanCall = null;
    // Keyed by device address and cleared at the start of each scan, so connect only finds devices
    // seen by the most recent scan.
    private HashMap<String, ScanResult> _discoveredDevices = new HashMap<>();
    // Keyed by device address, which allows one pending service discovery per device; the entry is
    // removed when onServicesDiscovered settles the call.
    private HashMap<String, PluginCall> _discoveringServicesCall = new HashMap<>();
    // Keyed by device address; an entry exists from connect until the first connection state
    // change for that device.
    private HashMap<String, PluginCall> _connectingCalls = new HashMap<>();
    // Holds GATT clients that reported STATE_CONNECTED, keyed by address; entries leave on any
    // other state or in disconnect.
    private HashMap<String, BluetoothGatt> _currentConnectedPeripherals = new HashMap<>();
    // Keyed by device address, so onCharacteristicWrite settles whichever write call is stored for
    // the device that reported.
    private HashMap<String, PluginCall> _writingCalls = new HashMap<>();
    // Keyed by the service UUID string joined directly to the characteristic UUID string, with no
    // separator and no device address.
    private HashMap<String, PluginCall> _readingCalls = new HashMap<>();

    // When true, every advertisement from an already seen address replaces the stored result and
    // is sent to JS again.
    private boolean mAllowDups = false;
    private BroadcastReceiver receiver;

    @Override
    public void load() {
        // Runs once when the plugin loads: it fetches the adapter, requests permissions, prompts
        // to enable Bluetooth, then starts listening for adapter state changes.
        mBluetoothManager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        pluginRequestAllPermissions();
        enableBluetooth();
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Forwards adapter state changes to the JS side as "state_change" events
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();

                if (action == null) {
                    return;
                }

                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    // ERROR is the fallback when the extra is absent; it and any other state match
                    // no case below, so no event is sent.
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                            BluetoothAdapter.ERROR);
                    JSObject jsObject = new JSObject();
                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
                            jsObject.put("state", "off");
                            notifyListeners("state_change", jsObject);
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            jsObject.put("state", "turning_off");
                            notifyListeners("state_change", jsObject);
                            break;
                        case BluetoothAdapter.STATE_ON:
                            jsObject.put("state", "on");
                            notifyListeners("state_change", jsObject);
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            jsObject.put("state", "turning_on");
                            notifyListeners("state_change", jsObject);
                            break;
                    }
                }
            }
        };
        // The receiver sends "state_change" events until handleOnDestroy() unregisters it.
        getContext().registerReceiver(receiver, filter);
    }

    @Override
    protected void handleOnDestroy() {
        getContext().unregisterReceiver(receiver);
    }

    private void enableBluetooth() {
        // A missing adapter also leads to the enable request, so devices without Bluetooth still
        // get the system prompt.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(null, enableBtIntent, BLE_REQUEST_CODE);
        }
    }

    @Override
    protected void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        // Only defers to the base class; the enable-Bluetooth result gets no handling of its own
        // here.
        super.handleOnActivityResult(requestCode, resultCode, data);
    }


    // Converts the JS "data" array to bytes, finds the requested characteristic on the connected
    // GATT client, and starts the write; the result comes later through onCharacteristicWrite.
    // Service discovery must have run first, or the search finds nothing.
    @PluginMethod
    public void write(PluginCall call) {
        String uuid = call.getString("uuid");
        String serviceUUIDString = call.getString("service");
        String characteristicUUIDString = call.getString("characteristic");
        // "withResponse" defaults to true, so this flag is false unless the caller passes false
        // explicitly.
        boolean withoutResponse = !call.getBoolean("withResponse", true);
        List<Object> data = new ArrayList<>();
        try {
            // Each element is later cast to Number, so every entry must be numeric.
            data = call.getArray("data").toList();
        } catch (JSONException e) {
            call.reject("Data was in bad format. Please make sure it's an array that contains hex bytes");
            return;
        }

        UUID serviceUUID = UUID.fromString(serviceUUIDString);
        UUID characteristicUUID = UUID.fromString(characteristicUUIDString);
        BluetoothGatt peripheral = _currentConnectedPeripherals.get(uuid);

        if (peripheral == null) {
            call.reject("We are not connected to a device with this UUID");
            return;
        }

        byte[] dataBytes = new byte[data.size()];
        for(int i = 0; i < data.size(); i++) {
            // byteValue keeps only the low 8 bits: 255 becomes 0xFF (-1 as a Java byte), 256
            // becomes 0, and 3.7 becomes 3.
            dataBytes[i] = ((Number) data.get(i)).byteValue();
        }

        // getCharacteristic returns the first match inside each service, and the owner check keeps
        // only a characteristic under the requested service, even when other services use the same
        // characteristic UUID.
        for(BluetoothGattService service : peripheral.getServices()) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUUID);
            if (characteristic != null) {
                if (serviceUUID.equals(characteristic.getService().getUuid())) {
                    // Saving keeps the call alive on the bridge until the GATT callback settles
                    // and releases it.
                    call.save();
                    _writingCalls.put(peripheral.getDevice().getAddress(), call);
                    characteristic.setValue(dataBytes);
                    // The flag is the inverse of the "withResponse" option. When that option is
                    // false, the write type is WRITE_TYPE_NO_RESPONSE.
                    if (withoutResponse) {
                        Log.i(getLogTag(), "Writing with no response");
                        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    } else {
                        Log.i(getLogTag(), "Writing with response");
                        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    }
                    // The saved call resolves later in onCharacteristicWrite, unless the write can't
                    // start, as for a characteristic that isn't writable.
                    if (!peripheral.writeCharacteristic(characteristic)) {
                        _writingCalls.remove(peripheral.getDevice().getAddress());
                        call.reject("Failed to write the characteristic");
                        call.release(getBridge());
                    }
                    return;
                }
            }
        }
        // Also reached when getServices() is empty because discoverServices has not completed for
        // this device.
        call.reject("Could not find the characteristic. Did you perform service and characteristic discovery?");
    }

    @PluginMethod
    public void discoverServices(PluginCall call) {
        String uuid = call.getString("uuid");
        if (uuid == null) {
            call.reject("UUID is invalid");
            return;
        }
        if (_discoveringServicesCall.containsKey(uuid)) {
            call.reject("We are already discovering services!");
            return;
        }
        BluetoothGatt gatt = _currentConnectedPeripherals.get(uuid);
        if (gatt != null) {
            call.save();
            _discoveringServicesCall.put(uuid, call);
            gatt.discoverServices();
        } else {
            call.reject("We are not connected to this peripheral");
        }
    }

    @PluginMethod
    public void connect(PluginCall call) {
        String uuid = call.getString("uuid");
        if (uuid == null) {
            call.reject("UUID is invalid");
            return;
        }
        if (_connectingCalls.containsKey(uuid)) {
            call.reject("We are already connecting to this device.");
            return;
        }

        ScanResult scanResult = _discoveredDevices.get(uuid);
        // Each connect builds its own callback instance; all of them share this plugin's maps, so
        // lookups inside go by device address.
        BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // The client is stored before the call resolves, so JS code that runs right
                    // after connect succeeds can already use it.
                    _currentConnectedPeripherals.put(gatt.getDevice().getAddress(), gatt);
                    // Only resolve a pending call if this connection was initiated by connect()
                    if (_connectingCalls.containsKey(gatt.getDevice().getAddress())) {
                        PluginCall  pluginCall = _connectingCalls.get(gatt.getDevice().getAddress());
                        if (pluginCall != null) {
                            JSObject jsObject = new JSObject();
                            jsObject.put("success", true);
                            pluginCall.success(jsObject);
                            pluginCall.release(getBridge());
                            _connectingCalls.remove(gatt.getDevice().getAddress());
                        }
                    }
                }
                else {
                    // Any state other than connected rejects a pending connect, closes the client
                    // and drops the peripheral. After that, reads, writes and discovery report it
                    // as not connected.
                    PluginCall  pluginCall = _connectingCalls.get(gatt.getDevice().getAddress());
                    if (pluginCall != null) {
                        pluginCall.reject("Failed to connect");
                        pluginCall.release(getBridge());
                        _connectingCalls.remove(gatt.getDevice().getAddress());
                    }
                    _currentConnectedPeripherals.remove(gatt.getDevice().getAddress());
                    gatt.close();
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                PluginCall pluginCall = _writingCalls.get(gatt.getDevice().getAddress());
                if (pluginCall != null) {
                    _writingCalls.remove(gatt.getDevice().getAddress());
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        pluginCall.success();
                    } else {
                        pluginCall.reject("Failed to write the characteristic");
                    }
                    pluginCall.release(getBridge());
                }

            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                // Rebuilt in the same form as in readCharacteristicForService, so a read is
                // matched by service and characteristic UUIDs only.
                String serviceAndCharacteristics = (characteristic.getService().getUuid().toString() + characteristic.getUuid().toString());
                if (_readingCalls.containsKey(serviceAndCharacteristics)) {
                    PluginCall pluginCall = _readingCalls.get(serviceAndCharacteristics);
                    if (pluginCall != null && status != BluetoothGatt.GATT_SUCCESS) {
                        pluginCall.reject("Failed to read the characteristic");
                        pluginCall.release(getBridge());
                        _readingCalls.remove(serviceAndCharacteristics);
                    } else if (pluginCall != null) {
                        JSObject jsObject = new JSObject();
                        // Base64.DEFAULT adds line breaks, so bytes 0x01 0x02 come out as "AQI="
                        // followed by a newline.
                        jsObject.put("value", Base64.encodeToString(characteristic.getValue(), Base64.DEFAULT));
                        pluginCall.success(jsObject);
                        pluginCall.release(getBridge());
                        _readingCalls.remove(serviceAndCharacteristics);
                    }
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                // Discovery on a device with no pending call, such as one started elsewhere, is
                // ignored.
                PluginCall pluginCall = _discoveringServicesCall.get(gatt.getDevice().getAddress());
                if (pluginCall != null && status != BluetoothGatt.GATT_SUCCESS) {
                    pluginCall.reject("Failed to discover services");
                    pluginCall.release(getBridge());
                    _discoveringServicesCall.remove(gatt.getDevice().getAddress());
                } else if (pluginCall != null) {
                    ArrayList<String> serviceUUIDs = new ArrayList<>();
                    for(BluetoothGattService service : gatt.getServices()) {
                        serviceUUIDs.add(service.getUuid().toString());
                    }
                    JSObject jsObject = new JSObject();
                    jsObject.put("uuid", gatt.getDevice().getAddress());
                    jsObject.put("services", JSArray.from(serviceUUIDs.toArray()));
                    pluginCall.success(jsObject);
                    pluginCall.release(getBridge());
                    _discoveringServicesCall.remove(gatt.getDevice().getAddress());
                }
            }
        };

        if (scanResult != null) {
            call.save();
            // The scan map is keyed by address, so this key equals the "uuid" argument that the
            // callback later looks up.
            _connectingCalls.put(scanResult.getDevice().getAddress(), call);
            // On API 23 and above the LE transport is forced so dual-mode devices connect over
            // BLE; autoConnect false asks for a direct connection.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                scanResult.getDevice().connectGatt(getContext(), false, bluetoothGattCallback, BluetoothDevice.TRANSPORT_LE);
            } else {
                scanResult.getDevice().connectGatt(getContext(), false, bluetoothGattCallback);
            }
        } else {
            call.reject("The device with this UUID was not found.");
        }


    }

    @PluginMethod
    public void discoverCharacteristicsForService(PluginCall call) {
        String uuid = call.getString("uuid");
        String serviceUUIDString = call.getString("service");
        UUID serviceUUID = UUID.fromString(serviceUUIDString);
        BluetoothGatt peripheral = _currentConnectedPeripherals.get(uuid);
        if (peripheral == null) {
            call.reject("We are not connected to this peripheral");
            return;
        }
        BluetoothGattService service = peripheral.getService(serviceUUID);

        if (service == null) {
            System.out.println(serviceUUID);
            call.reject("Service not found with this UUID.");
            return;
        }
        ArrayList<String> characteristicUUIDs = new ArrayList<>();
        for(BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
            characteristicUUIDs.add(characteristic.getUuid().toString());
        }
        JSObject jsObject = new JSObject();
        jsObject.put("uuid", peripheral.getDevice().getAddress());
        jsObject.put("characteristics", JSArray.from(characteristicUUIDs.toArray()));
        jsObject.put("service", serviceUUID.toString());
        call.success(jsObject);
    }


    @PluginMethod(
        returnType="callback"
    )
    public void scan(PluginCall call) {
        if (!mBluetoothAdapter.isEnabled() || mScanning) {
            call.reject("Scanning or Bluetooth is not enabled!");
        } else {
            // Clearing here means devices found by earlier scans can no longer be passed to
            // connect.
            _discoveredDevices.clear();
            mScanning = true;
            scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    if (!_discoveredDevices.containsKey(result.getDevice().getAddress()) || mAllowDups) {
                        _discoveredDevices.put(result.getDevice().getAddress(), result);
                        JSObject jsObject = new JSObject();
                        jsObject.put("name", result.getDevice().getName());
                        jsObject.put("rssi", result.getRssi());
                        jsObject.put("uuid", result.getDevice().getAddress());
                        mScanCall.success(jsObject);
                    }
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                }

                @Override
                public void onScanFailed(int errorCode) {
                    mScanning = false;
                    mScanCall.reject("Failed to scan");
                    mScanCall.release(getBridge());
                }

            };
            call.save();
            mScanCall = call;
            String service = call.getString("service");
            ArrayList<ScanFilter> filters = new ArrayList<>();
            if (service != null) {
                // ParcelUuid.fromString throws on a string that is not a valid UUID.
                ParcelUuid uuid = ParcelUuid.fromString(service);
                ScanFilter filter = new ScanFilter.Builder().setServiceUuid(uuid).build();
                filters.add(filter);
            }
            // With an empty filter list the scanner reports every advertising device.
            mBluetoothAdapter.getBluetoothLeScanner().startScan(filters, new ScanSettings.Builder().build(), scanCallback);
            handler = new Handler();
            // Captures this scan's callback so the timeout stops the scan it belongs to.
            final ScanCallback callbackRef = scanCallback;
            Integer timeout = call.getInt("timeout");
            mAllowDups = call.getBoolean("duplicates", false);
            if (timeout != null) {
                // Stop scanning after the given number of seconds
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Skips the stop when stopScan or onScanFailed has already ended the scan.
                        if (mScanning) {
                            mBluetoothAdapter.getBluetoothLeScanner().stopScan(callbackRef);
                            mScanning = false;
                            mScanCall.release(getBridge());
                        }
                    }
                }, timeout * 1000);
            }
        }
    }

    @PluginMethod
    public void stopScan(PluginCall call) {
        if (mScanning) {
            mBluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
            mScanning = false;
            // Drops the pending timeout so it cannot release the scan call a second time.
            handler.removeCallbacksAndMessages(null);
            mScanCall.release(getBridge());
        }
        call.success();
    }

    @PluginMethod
    public void readCharacteristicForService(PluginCall call) {
        String uuid = call.getString("uuid");
        String serviceUUIDString = call.getString("service");
        String characteristicUUIDString = call.getString("characteristic");

        UUID serviceUUID = UUID.fromString(serviceUUIDString);
        UUID characteristicUUID = UUID.fromString(characteristicUUIDString);

        BluetoothGatt peripheral = _currentConnectedPeripherals.get(uuid);
        if (peripheral == null) {
            call.reject("We are not connected to this peripheral");
            return;
        }
        BluetoothGattService service = peripheral.getService(serviceUUID);

        if (service == null) {
            call.reject("Service not found with this UUID.");
            return;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUUID);
        if (characteristic != null) {
            call.save();
            // Resolved in onCharacteristicRead, which returns the value as Base64, unless the read
            // can't start, as for a characteristic that isn't readable.
            String serviceAndCharacteristics = service.getUuid().toString() + characteristic.getUuid().toString();
            _readingCalls.put(serviceAndCharacteristics, call);
            if (!peripheral.readCharacteristic(characteristic)) {
                _readingCalls.remove(serviceAndCharacteristics);
                call.reject("Failed to read the characteristic");
                call.release(getBridge());
            }
        } else {
            call.reject("Characteristic not found with this UUID.");
        }
    }

    @PluginMethod
    public void disconnect(PluginCall call) {
        String uuid = call.getString("uuid");
        BluetoothGatt peripheral = _currentConnectedPeripherals.get(uuid);
        if (peripheral == null) {
            call.reject("Not connected to device with specified UUID");
            return;
        }
        peripheral.disconnect();
        peripheral.close();
        // A closed client reports no more state changes, so the peripheral is dropped here.
        _currentConnectedPeripherals.remove(uuid);
        call.success();
    }
}
