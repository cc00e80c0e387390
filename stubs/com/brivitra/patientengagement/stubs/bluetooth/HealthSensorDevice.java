/*
 * Stand-in for a Bluetooth LE health sensor (tests and the start command only): a blood pressure monitor speaking
 * the Generic Health Sensor profile, carried to the app by Robolectric's Bluetooth shadows (adapter, LE scanner,
 * device, GATT). It
 * - advertises the Generic Health Sensor service (0x1840) with its specialization in the service data, through
 *   the LE scanner, to scans running now and to those started later;
 * - on the app's connectGatt connects (posted, as a radio would), offers the Generic Health Sensor, Device
 *   Information and Elapsed Time services, and answers reads from its own state: manufacturer, model, security
 *   levels, and its serial number only over a bonded link (the bond is made when the app asks for it);
 * - takes the app's writes: the phone's time (Elapsed Time's Current Elapsed Time, which then stamps its
 *   observations' time source and timeline) and the control point's start (0x01) and stop (0x02) of live
 *   observations;
 * - while live observations are on and notified, sends each measurement taken (measureBloodPressure) as a compound
 *   observation in the GHS layout (class, length, flags, type, time stamp, components with unit and IEEE 11073
 *   FLOAT), cut into segments that fit the default ATT payload, each after its segment header (first, last,
 *   rolling counter).
 */
package com.brivitra.patientengagement.stubs.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class HealthSensorDevice {
    private static final String BASE_UUID = "-0000-1000-8000-00805F9B34FB";
    private static final int BLOOD_PRESSURE_MONITOR = 0x00081007;
    private static final int BLOOD_PRESSURE = 0x00024A04;
    private static final int SYSTOLIC = 0x00024A05;
    private static final int DIASTOLIC = 0x00024A06;
    private static final int MILLIMETERS_OF_MERCURY = 0x00040F20;
    /** 2000-01-01T00:00:00Z, where the Elapsed Time Service counts from */
    private static final long EPOCH_2000 = 946684800000L;
    /** The default ATT payload less the segment header */
    private static final int SEGMENT_SIZE = 19;

    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothGattCharacteristic liveObservations = characteristic(0x2B8B, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
    private final BluetoothGattCharacteristic controlPoint =
            characteristic(0x2BF4, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE, null);
    private final BluetoothGattCharacteristic serialNumber;
    private final BluetoothGattCharacteristic currentElapsedTime = characteristic(0x2BF2,
            BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE,
            new byte[9]);
    private final BluetoothGattService[] services;
    private final ArrayDeque<byte[]> measurements = new ArrayDeque<>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private boolean sendingLiveObservations;
    /** The time source and flags of the phone's time, once the app wrote it */
    private byte[] phoneTime;
    private int segmentCounter;

    /**
     * @param address the device's hardware address
     * @param name    the name it advertises
     */
    public HealthSensorDevice(Context context, String address, String name, String manufacturer, String model, String serial) {
        adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // Pairing is accepted when the app asks for it
        shadowOf(device).setCreatedBond(true);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
        if (adapter.getBondedDevices() == null) {
            shadowOf(adapter).setBondedDevices(new HashSet<>());
        }
        serialNumber = characteristic(0x2A25, BluetoothGattCharacteristic.PROPERTY_READ, serial.getBytes(StandardCharsets.UTF_8));
        BluetoothGattService healthSensor = service(0x1840, liveObservations, controlPoint,
                characteristic(0x2BF5, BluetoothGattCharacteristic.PROPERTY_READ, new byte[] {1, 0x02}));
        BluetoothGattService deviceInformation = service(0x180A,
                characteristic(0x2A29, BluetoothGattCharacteristic.PROPERTY_READ, manufacturer.getBytes(StandardCharsets.UTF_8)),
                characteristic(0x2A24, BluetoothGattCharacteristic.PROPERTY_READ, model.getBytes(StandardCharsets.UTF_8)), serialNumber);
        services = new BluetoothGattService[] {healthSensor, deviceInformation, service(0x183F, currentElapsedTime)};
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** Advertises the device to the phone's LE scans: those running now, and those started later. */
    public void advertise() {
        // The signal strength is fixed at -50 dBm; a real scan reports the strength it measured.
        ScanResult result = new ScanResult(device, advertisement(), -50, SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        scanner.addScanResult(result);
        for (ScanCallback callback : scanner.getScanCallbacks()) {
            callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** Takes a blood pressure measurement; it is sent at once while live observations are on, else when they start. */
    public void measureBloodPressure(int systolic, int diastolic, long takenMillis) {
        measurements.add(bloodPressure(systolic, diastolic, takenMillis));
        sendLiveObservations();
    }

    /** The device is switched off: its connection drops. */
    public void switchOff() {
        if (gatt != null) {
            shadowOf(gatt).notifyDisconnection(device.getAddress());
            gatt = null;
        }
        sendingLiveObservations = false;
    }

    public boolean isSendingLiveObservations() {
        return sendingLiveObservations;
    }

    private void onNewGattConnection(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
        BluetoothGattCallback appCallback = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new Link(appCallback));
        for (BluetoothGattService service : services) {
            shadowGatt.addDiscoverableService(service);
        }
        shadowGatt.allowCharacteristicNotification(liveObservations);
        shadowGatt.allowCharacteristicNotification(controlPoint);
        shadowGatt.allowCharacteristicNotification(currentElapsedTime);
        // The connection always succeeds, posted to the main looper; a real link can fail or time
        // out and report an error status.
        handler.post(() -> {
            gatt = newGatt;
            app = appCallback;
            shadowGatt.notifyConnection(device.getAddress());
        });
    }

    /** The device's side of one connection: what the app reads and writes, before the app hears of it. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            updateBondedDevices();
            if (characteristic == serialNumber && device.getBondState() != BluetoothDevice.BOND_BONDED) {
                app.onCharacteristicRead(gatt, characteristic, new byte[0], BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION);
            } else {
                app.onCharacteristicRead(gatt, characteristic, value, status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue();
            if (characteristic == controlPoint && value.length > 0) {
                sendingLiveObservations = value[0] == 0x01;
            } else if (characteristic == currentElapsedTime) {
                phoneTime = value.clone();
            }
            app.onCharacteristicWrite(gatt, characteristic, status);
            handler.post(HealthSensorDevice.this::sendLiveObservations);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(gatt, descriptor, status);
            handler.post(HealthSensorDevice.this::sendLiveObservations);
        }
    }

    private void sendLiveObservations() {
        BluetoothGattDescriptor clientConfig = liveObservations.getDescriptors().get(0);
        boolean notified = Arrays.equals(clientConfig.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        while (gatt != null && sendingLiveObservations && notified && !measurements.isEmpty()) {
            byte[] observation = measurements.poll();
            for (int start = 0; start < observation.length; start += SEGMENT_SIZE) {
                int end = Math.min(observation.length, start + SEGMENT_SIZE);
                int header = (start == 0 ? 0x01 : 0) | (end == observation.length ? 0x02 : 0) | (segmentCounter << 2);
                segmentCounter = (segmentCounter + 1) & 0x3F;
                ByteArrayOutputStream segment = new ByteArrayOutputStream();
                segment.write(header);
                segment.write(observation, start, end - start);
                liveObservations.setValue(segment.toByteArray());
                app.onCharacteristicChanged(gatt, liveObservations, segment.toByteArray());
            }
        }
    }

    /** The phone keeps its bonded devices: this one, once bonded */
    private void updateBondedDevices() {
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        if (device.getBondState() == BluetoothDevice.BOND_BONDED && bonded.add(device)) {
            shadowOf(adapter).setBondedDevices(bonded);
        }
    }

    /** A compound observation: systolic and diastolic pressure in mmHg, stamped in UTC milliseconds */
    private byte[] bloodPressure(int systolic, int diastolic, long takenMillis) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        writeLittleEndian(body, BLOOD_PRESSURE, 4);
        // Time stamp: UTC, millisecond resolution, and on the phone's timeline once the phone set the time
        body.write(phoneTime == null ? 0x0A : 0x2A);
        writeLittleEndian(body, takenMillis - EPOCH_2000, 6);
        body.write(phoneTime == null ? 0x07 : phoneTime[7]);
        body.write(0);
        body.write(2);
        for (int[] component : new int[][] {{SYSTOLIC, systolic}, {DIASTOLIC, diastolic}}) {
            writeLittleEndian(body, component[0], 4);
            body.write(0x00);
            writeLittleEndian(body, MILLIMETERS_OF_MERCURY, 4);
            // IEEE 11073 FLOAT: 24-bit mantissa, exponent 0
            writeLittleEndian(body, component[1] & 0xFFFFFF, 4);
        }
        ByteArrayOutputStream observation = new ByteArrayOutputStream();
        observation.write(0x04);
        writeLittleEndian(observation, 5 + body.size(), 2);
        // Present fields: observation type and time stamp
        writeLittleEndian(observation, 0x0003, 2);
        observation.write(body.toByteArray(), 0, body.size());
        return observation.toByteArray();
    }

    /** The advertisement: flags, name, the service's 16-bit UUID and its service data (count, specializations) */
    private ScanRecord advertisement() {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[] {2, 0x01, 0x06}, 0, 3);
        byte[] name = device.getName().getBytes(StandardCharsets.UTF_8);
        record.write(name.length + 1);
        record.write(0x09);
        record.write(name, 0, name.length);
        record.write(new byte[] {3, 0x03, 0x40, 0x18}, 0, 4);
        record.write(new byte[] {8, 0x16, 0x40, 0x18, 1}, 0, 5);
        writeLittleEndian(record, BLOOD_PRESSURE_MONITOR, 4);
        try {
            // The framework's own parser of advertisement bytes (hidden API)
            Method parse = ScanRecord.class.getMethod("parseFromBytes", byte[].class);
            return (ScanRecord) parse.invoke(null, (Object) record.toByteArray());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void writeLittleEndian(ByteArrayOutputStream out, long value, int count) {
        for (int i = 0; i < count; i++) {
            out.write((int) (value >> (8 * i)) & 0xFF);
        }
    }

    private static UUID uuid(int shortUuid) {
        return UUID.fromString(String.format("0000%04X", shortUuid) + BASE_UUID);
    }

    private static BluetoothGattService service(int shortUuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid(shortUuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    private static BluetoothGattCharacteristic characteristic(int shortUuid, int properties, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid(shortUuid), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(uuid(0x2902),
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        if (value != null) {
            characteristic.setValue(value);
        }
        return characteristic;
    }
}
