/*
 * Serialises scanned beacons plus device state into the JSON string sent as a position request, or
 * returns null when no device id is available or JSON building fails.
 */
package com.midaza.positionsdk.positioning.device;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.midaza.positionsdk.positioning.beacon.Beacon;
import com.midaza.positionsdk.positioning.motion.MotionDetector;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 负载构建类
 */
public class PayloadBuilder {

    public static final String TAG = PayloadBuilder.class.getSimpleName();

    /**
     * 生成Json字符串
     *
     * @param beacons 扫描到的蓝牙
     */
    public static String buildJson(List<Beacon> beacons, Context applicationContext) {
        try {
            JSONObject root = new JSONObject();
            JSONArray array = new JSONArray();
            for (int i = 0; i < beacons.size(); i++) {
                JSONObject beaconJson = new JSONObject();
                // The "mac" key holds major and minor joined by a colon, so major 10 and minor 3
                // give "10:3"; an empty list gives "ble": [].
                beaconJson.put("mac", beacons.get(i).getMajor() + ":" + beacons.get(i).getMinor());
                beaconJson.put("rssi", beacons.get(i).getRssi());
                beaconJson.put("txpower", beacons.get(i).getMeasuredPower());
                array.put(beaconJson);
            }
            root.put("ble", array);
            String deviceId = DeviceIdUtils.getDeviceId(applicationContext);
            // Without a user id no payload is produced at all, so the caller gets null rather than
            // a request missing it.
            if (TextUtils.isEmpty(deviceId)) {
                Log.d(TAG, "getJsonString: mac地址获取不到");
                return null;
            } else {
                root.put("userid", deviceId);
            }
            root.put("move", MotionDetector.getInstance().isMoving() ? 1 : 0);//设备运动状态，0表示未运动，1表示检测到运动
            // rsp and sys are fixed at 1 and 0 for every payload.
            root.put("rsp", 1);
            root.put("sys", 0);
            String result = root.toString();
            Log.d(TAG, "getJsonString: " + result);
            return result;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }
}
