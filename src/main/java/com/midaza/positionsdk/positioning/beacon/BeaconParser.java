/*
 * Turns a BLE advertisement record into a Beacon when it holds a manufacturer-specific field whose
 * data begins 4C 00 02 15, and returns null otherwise. parse walks the length-prefixed fields to
 * the 0xff type and checks that prefix. It then takes the uuid from HashCode's hex of the record,
 * and major, minor and tx power from fixed offsets. formatUuid gives any uuid string the same
 * dashed lower-case layout.
 */
package com.midaza.positionsdk.positioning.beacon;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;

/**
 * Base for the beacon format.
 */
@SuppressLint("NewApi") public class BeaconParser {

    public static final String TAG = BeaconParser.class.getSimpleName();

    /**
     * 解析自定义格式的Beacon广播包
     *
     * @param device     扫描出的设备
     * @param rssi       当前rssi值
     * @param scanRecord 广播内容
     * @return Beacon对象
     */
    public static Beacon parse(BluetoothDevice device, int rssi, byte[] scanRecord) {
        int startByte = 0;
        boolean patternFound = false;
        // HashCode.of rejects an empty record, so scanRecord needs at least one byte.
        HashCode hashCode = HashCode.of(scanRecord);
        String uuid = "";
        int major = 0;
        int minor = 0;
        byte txPower = 0;

        int typeCode = -1;
        // A field is a length byte, a type byte and length-1 data bytes, so the next field starts
        // length+1 bytes on: in 02 01 06 1A FF ..., the walk skips to startByte 3 and stops at FF.
        while (startByte <= scanRecord.length - 2) {
            int fieldLength = toUnsigned(scanRecord[startByte]);
            if (fieldLength == 0 || startByte + 1 >= scanRecord.length) {
                break;
            }
            typeCode = toUnsigned(scanRecord[startByte + 1]);//0xff是代表自定义广播包的开始

            if (typeCode != 0xff) {
                startByte += fieldLength + 1;
            } else {
                break;
            }
        }
        // 如果标记开头的0xff格式不匹配,则判定该广播包不符合定义的格式
        if (typeCode != 0xff) {
            // typeCode is -1 when the first length byte is 0, else the type of the last field
            // walked.
            return null;
        }
        // 广播包长度不足以包含完整的自定义格式
        if (startByte + 26 >= scanRecord.length) {
            // Tx power sits at startByte + 26, so the record must be longer than that: a field at
            // startByte 3 needs 30 bytes.
            return null;
        }

        // 如果以76 00 02 15开头则属于我们自定义的广播包
        int manufacturerLow = toUnsigned(scanRecord[startByte + 2]);
        int manufacturerHigh = toUnsigned(scanRecord[startByte + 3]);
        int beaconType = toUnsigned(scanRecord[startByte + 4]);
        int beaconLength = toUnsigned(scanRecord[startByte + 5]);
        if (manufacturerLow == 0x4C && manufacturerHigh == 0x00 && beaconType == 0x02 && beaconLength == 0x15) {
            patternFound = true;
        }

        if (!patternFound) {
            return null;
        }
        // The uuid is the 16 bytes after 4C 00 02 15, cut from the hex of the whole record. Two hex
        // characters make one byte, so it starts at character 2 * (startByte + 6).
        int uuidStart = 2 * (startByte + 6);
        uuid = String.format("%s-%s-%s-%s-%s"
                , hashCode.toString().substring(uuidStart, uuidStart + 8)
                , hashCode.toString().substring(uuidStart + 8, uuidStart + 12)
                , hashCode.toString().substring(uuidStart + 12, uuidStart + 16)
                , hashCode.toString().substring(uuidStart + 16, uuidStart + 20)
                , hashCode.toString().substring(uuidStart + 20, uuidStart + 32));

        // Big-endian unsigned: bytes 01 02 give 1 * 0x100 + 2 = 258.
        major = toUnsigned(scanRecord[startByte + 22]) * 0x100 + toUnsigned(scanRecord[startByte + 23]);
        minor = toUnsigned(scanRecord[startByte + 24]) * 0x100 + toUnsigned(scanRecord[startByte + 25]);
        txPower = scanRecord[startByte + 26]; // this one is signed
        return new Beacon(uuid, device.getName(), device.getAddress(), major, minor, txPower, rssi);
    }

    /**
     * Format the UUID: strip dashes, lower-case it and insert dashes in the standard layout.
     */
    public static String formatUuid(String uuid) {
        String formattedUuid = uuid.replace("-", "").toLowerCase();
        Preconditions.checkArgument(formattedUuid.length() == 32, "Proximity UUID must be 32 characters without dashes");
        formattedUuid = String.format("%s-%s-%s-%s-%s"
                , formattedUuid.substring(0, 8)
                , formattedUuid.substring(8, 12)
                , formattedUuid.substring(12, 16)
                , formattedUuid.substring(16, 20)
                , formattedUuid.substring(20, 32));
        return formattedUuid;
    }

    /**
     * Byte 0xFF, which is -1 when signed, becomes 255.
     */
    private static int toUnsigned(byte input) {
        return (input) & 0xff;
    }
}
