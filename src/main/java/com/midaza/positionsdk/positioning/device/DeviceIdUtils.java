/*
 * Derives an id string for the device. Normally it is a UUID built from the hash codes of the
 * Android id and the hardware serial. When the Android id equals one fixed value, it is instead a
 * random UUID generated once and saved in the "sdk_uuid" preferences.
 */
package com.midaza.positionsdk.positioning.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

/**
 * 获取设备唯一标识
 */
public class DeviceIdUtils {

    private static SharedPreferences preferences;
    private static SharedPreferences.Editor editor;

    public static String getDeviceId(Context context) {
        String deviceId = null;
        String deviceId1 = null;
        if (TextUtils.isEmpty(deviceId) || deviceId1.equals("000000000000000") || deviceId1.startsWith("[B@")) {
            String serial = Build.SERIAL;// 硬件序列号
            String androidId = Settings.System.getString(context.getContentResolver(), "android_id");// AndroidId
            // Each int hash code is sign-extended into one 64-bit half of the UUID, so the same
            // Android id and serial give the same string on every call.
            deviceId = new UUID(androidId.hashCode(), serial.hashCode()).toString();
            if (TextUtils.isEmpty(deviceId) || androidId.equals("9774d56d682e549c")) {
                if (preferences == null) {
                    preferences = context.getSharedPreferences("sdk_uuid", Context.MODE_PRIVATE);
                }
                if (editor == null) {
                    editor = preferences.edit();
                }
                // Once the flag is set, later calls read back the stored id instead of making a
                // new one.
                if (preferences.getBoolean("hasGetDeviceId", false)) {
                    deviceId = preferences.getString("deviceId", "00000000-5d1e-a3e3-ffff-ffff8ce78d75");
                } else {
                    deviceId = UUID.randomUUID().toString();//唯一码
                    //无论是否能获取到，都只调用一次
                    editor.putBoolean("hasGetDeviceId", true);
                    editor.putString("deviceId", deviceId);
                    editor.apply();
                }
            }
        }
        return deviceId;
    }
}
