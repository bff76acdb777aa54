/*
 * Drives BeaconParser.parse with scan records built by iBeaconRecord, which MidazaPositioningTest
 * also uses to feed the SDK. The cases cover a full record, a record without its leading flags
 * field, records that must yield null, UUID formatting, and how Beacon compares and sorts.
 */
package com.midaza.positionsdk.positioning.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 11: reading iBeacon packets. */
@RunWith(RobolectricTestRunner.class)
public class BeaconParserTest {

    static final String UUID = "fda50693a4e24fb1afc6c6eb07647825";

    /** A flags field, then the iBeacon manufacturer data 4C 00 02 15, as the radio gives it. */
    public static byte[] iBeaconRecord(String uuid, int major, int minor, int txPower) {
        // By offset: the nine head bytes, then 16 UUID bytes at 9 to 24, then major at 25 and 26
        // and minor at 27 and 28, each high byte first, then tx power at 29. Major 10001 gives 39
        // and 17, minor 259 gives 1 and 3, and -59 stays -59 as a byte. The uuid must be 32 hex
        // digits.
        byte[] record = new byte[30];
        byte[] head = {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, record, 0, head.length);
        for (int i = 0; i < 16; i++) {
            record[9 + i] = (byte) Integer.parseInt(uuid.substring(2 * i, 2 * i + 2), 16);
        }
        record[25] = (byte) (major >> 8);
        record[26] = (byte) major;
        record[27] = (byte) (minor >> 8);
        record[28] = (byte) minor;
        record[29] = (byte) txPower;
        return record;
    }

    private static BluetoothDevice device() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:01");
    }

    @Test
    public void parsesIBeaconRecord() {
        Beacon beacon = BeaconParser.parse(device(), -67, iBeaconRecord(UUID, 10001, 259, -59));
        assertEquals(10001, beacon.getMajor());
        assertEquals(259, beacon.getMinor());
        assertEquals(-59, beacon.getMeasuredPower());
        assertEquals(-67, beacon.getRssi());
        // Equality uses the dashed upper-case UUID with major and minor and ignores the last two
        // arguments, since 0 and 0 still match a beacon parsed with power -59 and rssi -67.
        assertEquals(new Beacon("FDA50693-A4E2-4FB1-AFC6-C6EB07647825", null, null, 10001, 259, 0, 0), beacon);
        assertNotEquals(new Beacon(UUID, null, null, 10001, 260, -59, -67), beacon);
        // Dropping the first three bytes moves the iBeacon data three places earlier, and the same
        // beacon is still expected.
        byte[] withoutFlags = Arrays.copyOfRange(iBeaconRecord(UUID, 10001, 259, -59), 3, 30);
        assertEquals(beacon, BeaconParser.parse(device(), -67, withoutFlags));
    }

    @Test
    public void rejectsOtherAndShortRecords() {
        byte[] other = iBeaconRecord(UUID, 1, 1, -59);
        // Byte 6 is part of the manufacturer data prefix, so changing it must make the record no
        // longer an iBeacon.
        other[6] = 0x01;
        assertNull(BeaconParser.parse(device(), -60, other));
        byte[] noManufacturerData = {0x02, 0x01, 0x06, 0x03, 0x03, (byte) 0xAA, (byte) 0xFE};
        assertNull(BeaconParser.parse(device(), -60, noManufacturerData));
        // A 29-byte record lacks the tx power byte, and parse must return null for it.
        assertNull(BeaconParser.parse(device(), -60, Arrays.copyOf(iBeaconRecord(UUID, 1, 1, -59), 29)));
    }

    @Test(expected = IllegalArgumentException.class)
    public void formatUuidRejectsWrongLength() {
        BeaconParser.formatUuid("fda50693-a4e2");
    }

    @Test
    public void beaconsSortStrongestFirst() {
        List<Beacon> beacons = new ArrayList<>();
        for (int rssi : new int[] {-80, -60, -70}) {
            // The minor is set to -rssi so each beacon differs, and sorting must put the highest
            // rssi first.
            beacons.add(new Beacon(UUID, null, null, 1, -rssi, -59, rssi));
        }
        Collections.sort(beacons);
        assertEquals(Arrays.asList(-60, -70, -80),
                Arrays.asList(beacons.get(0).getRssi(), beacons.get(1).getRssi(), beacons.get(2).getRssi()));
    }
}
