/*
 * Runs the SDK end to end under Robolectric from a plain main method. main hands the test class to
 * JUnit, and run sets up the simulated device, configures and starts positioning, then replays the
 * sightings file line by line. Sighting and gyroscope lines go in through Robolectric shadows.
 * Each blank line calls endPeriod, which moves the paused main looper one period ahead and waits
 * for the listener to queue an answer. The listener and endPeriod share only the answers queue,
 * while describe and hex are pure helpers for printing positions and turning record text into
 * bytes.
 */
package com.midaza.positionsdk.example;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Parcel;
import android.provider.Settings;

import com.midaza.positionsdk.positioning.MidazaPositioning;
import com.midaza.positionsdk.positioning.Position;
import com.midaza.positionsdk.positioning.options.MidazaPositioningOptions;
import com.midaza.positionsdk.positioning.sup.OnPositioningListener;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * The SDK's example: an app that locates itself, run under Robolectric (the Android host). It
 * plays the device too: it grants the permissions, sets the android id, has a gyroscope, and
 * replays a sightings file (-Dexample.sightings): one line a sighting, "ADDRESS RSSI RECORD_HEX",
 * "gyro X Y Z" for a gyroscope reading, and a blank line to end a scan period. The positioning
 * server is on 127.0.0.1 at -Dexample.port.
 */
@RunWith(RobolectricTestRunner.class)
public class PositioningExample {

    /**
     * Scan period in milliseconds, given to the SDK as its period and used by endPeriod to advance
     * the clock, so one blank line moves the clock by exactly one SDK period.
     */
    private static final int PERIOD = 1000;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(PositioningExample.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Exit status is 0 only when every test passed, so the status shows whether the run
        // succeeded.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The device's part.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_ADMIN);
        // Set before init, so the id is already in place when the SDK starts.
        Settings.System.putString(app.getContentResolver(), "android_id", "3f2a9c81d04b7e65");
        SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadowOf(sensorManager).addSensor(gyroscope);
        // The adapter whose shadow later hands out the scan callback the SDK registered.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        // The app's part.
        BlockingQueue<Object> answers = new LinkedBlockingQueue<>();
        MidazaPositioning positioning = MidazaPositioning.get();
        positioning.init(app);
        MidazaPositioningOptions options = new MidazaPositioningOptions();
        options.setUrl("http://127.0.0.1:");
        // Integer.getInteger falls back to 40000 when the property is absent or not a number. The
        // URL above ends in a colon and carries no port of its own.
        options.setPort(Integer.getInteger("example.port", 40000));
        options.setPeriod(PERIOD);
        options.setUseCallback(true);
        // Options are added only after init; the SDK's own test shows that addOpitions throws
        // before init.
        positioning.addOpitions(options);
        // Callbacks put positions or Integer error codes on answers. endPeriod only waits on that
        // queue, so answers are taken one per period.
        positioning.registerListener(new OnPositioningListener() {
            @Override
            public void onPositioningResult(Position position) {
                System.out.println("position: " + describe(position));
                answers.add(position);
            }

            @Override
            public void onError(int errorType) {
                System.out.println("error: " + errorType);
                answers.add(errorType);
            }
        });
        // Prints whether scanning started; the replay below runs either way.
        System.out.println("startBlePosition: " + positioning.startBlePosition());

        int period = 0;
        // The whole file is read before the replay begins. Without the property, the path is taken
        // relative to the working directory.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("example.sightings", "example/sightings.txt")))) {
            // For a blank line, split yields a single empty field, which is why the blank check
            // below tests the line itself and comes first.
            String[] fields = line.trim().split("\\s+");
            if (line.isBlank()) {
                System.out.println("-- scan period " + ++period);
                endPeriod(answers);
            } else if (fields[0].equals("gyro")) {
                // A line such as "gyro 0 1 0" becomes one gyroscope event with those three axis
                // values. With fewer than three numbers, an ArrayIndexOutOfBoundsException ends
                // the run.
                shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyroscope)
                        .setValues(new float[] {Float.parseFloat(fields[1]), Float.parseFloat(fields[2]), Float.parseFloat(fields[3])})
                        .build());
            } else {
                // Any other line is a sighting passed straight to the scan callback the SDK
                // registered. The address must be in valid Bluetooth form for getRemoteDevice, the
                // RSSI must be an int and the record must be hex.
                shadowOf(adapter).getSingleLeScanCallback().onLeScan(adapter.getRemoteDevice(fields[0]),
                        Integer.parseInt(fields[1]), hex(fields[2]));
            }
        }
        // After the last line, this reads whatever result the SDK holds, without waiting for
        // another period.
        System.out.println("getResult: " + describe(positioning.getResult()));
        // The operands are evaluated left to right, so stop runs before release.
        System.out.println("stop: " + positioning.stop() + ", release: " + positioning.release());
    }

    /** Moves the clock by one period, then waits for its answer: a position or an error. */
    private static void endPeriod(BlockingQueue<Object> answers) throws InterruptedException {
        // idleFor advances the paused main-looper clock by one period and runs every task that
        // falls due in it.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(PERIOD));
        // Tries up to 500 times with a 10 ms poll each, about five seconds, idling the looper
        // between tries so work posted back to it can finish. The first answer ends the wait and
        // is dropped, since the listener already printed it. If no answer comes, the replay simply
        // goes on.
        for (int i = 0; i < 500 && answers.poll(10, TimeUnit.MILLISECONDS) == null; i++) {
            shadowOf(getMainLooper()).idle();
        }
    }

    /**
     * Formats one position for output. The parcel is rewound to the start before the two doubles
     * are read back.
     */
    private static String describe(Position position) {
        // LngLat has no getters: its Parcel form is lng, then lat.
        Parcel parcel = Parcel.obtain();
        position.getLongAndLat().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return String.format("x=%.2f y=%.2f floor=%s lng=%.6f lat=%.6f radius=%.2f",
                position.getX(), position.getY(), position.getFloorId(), parcel.readDouble(), parcel.readDouble(),
                position.getPrecision());
    }

    private static byte[] hex(String text) {
        // Two hex digits make one byte, so "0aff" gives {10, -1`}: parseInt reads 255 and the byte
        // cast wraps it. An odd trailing digit is ignored, and non-hex text throws
        // NumberFormatException.
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
