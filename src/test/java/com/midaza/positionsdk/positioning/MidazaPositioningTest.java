/*
 * Exercises MidazaPositioning as an app uses it, on a paused Robolectric main looper whose clock
 * moves only through advance. setUp clears the SDK singletons, fakes the device and starts a local
 * HttpServer. Each test then inits and starts the SDK, feeds sightings through the scan callback
 * with see and moves time one period at a time. It reads what went out from payloads and what came
 * back from events. Server threads and the test thread share payloads, events and gates, which is
 * why those are concurrent collections, and tearDown releases the SDK and unblocks and stops the
 * server so no handler outlives the test.
 */
package com.midaza.positionsdk.positioning;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.Settings;

import com.midaza.positionsdk.positioning.beacon.BeaconParserTest;
import com.midaza.positionsdk.positioning.bluetooth.BluetoothScanner;
import com.midaza.positionsdk.positioning.client.PositionClient;
import com.midaza.positionsdk.positioning.client.request.RequestManager;
import com.midaza.positionsdk.positioning.device.DeviceIdUtils;
import com.midaza.positionsdk.positioning.motion.MotionDetector;
import com.midaza.positionsdk.positioning.options.MidazaPositioningOptions;
import com.midaza.positionsdk.positioning.sup.OnPositioningListener;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowSensor;

/**
 * Jobs 1-9 and 13: the whole flow as an app runs it, against a positioning server on 127.0.0.1
 * that answers {@code floor "F<minor>", x minor * 10} for the first beacon, and an invalid
 * answer for minor 0. The test plays the device: permissions, android id, gyroscope, scan records.
 */
@RunWith(RobolectricTestRunner.class)
public class MidazaPositioningTest {

    /**
     * options() passes PERIOD and EXPIRY as the period and the invalid time, so advancing by them
     * lines the clock up with the SDK's period and its result expiry. MAJOR is the major of every
     * beacon that see reports.
     */
    private static final int PERIOD = 1000;
    private static final int EXPIRY = 3000;
    private static final int MAJOR = 10001;

    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Every request body the server parsed, in arrival order, for nextPayload.
     */
    private final BlockingQueue<JSONObject> payloads = new LinkedBlockingQueue<>();
    /** Answers to requests whose first beacon has this mac wait for the latch. */
    private final Map<String, CountDownLatch> gates = new ConcurrentHashMap<>();
    /**
     * Positions and Integer error codes from listener, in delivery order.
     */
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    private final OnPositioningListener listener = recorder(events);
    /**
     * Handler threads come from a cached pool, so a gated answer blocks only its own request and
     * not the next one.
     */
    private final ExecutorService serverThreads = Executors.newCachedThreadPool();
    private HttpServer server;
    private Sensor gyroscope;

    /** Clears a singleton's static fields: they outlive a test. */
    public static void clearStatics(Class<?> type, String... names) throws Exception {
        // Each name must be a static, non-final field declared on that exact class, or
        // getDeclaredField or set throws.
        for (String name : names) {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /**
     * Adds each position or Integer error code to the given queue, so one recorder can stand in
     * for any listener whose events a test wants to inspect.
     */
    private static OnPositioningListener recorder(BlockingQueue<Object> into) {
        return new OnPositioningListener() {
            @Override
            public void onPositioningResult(Position position) {
                into.add(position);
            }

            @Override
            public void onError(int errorType) {
                into.add(errorType);
            }
        };
    }

    @Before
    public void setUp() throws Exception {
        // Singletons are cleared before anything else, so no instance from an earlier test is
        // reused by this one.
        clearStatics(MidazaPositioning.class, "sInstance");
        clearStatics(BluetoothScanner.class, "iBeaconScanner");
        clearStatics(MotionDetector.class, "instance");
        clearStatics(RequestManager.class, "instance");
        clearStatics(DeviceIdUtils.class, "preferences", "editor");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_ADMIN);
        Settings.System.putString(app.getContentResolver(), "android_id", "1234abcd5678ef90");
        gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(gyroscope);

        // Port 0 lets the system pick a free port, which options() reads back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(serverThreads);
        // Every path gets the same handler. The answer is built from the first ble entry's mac:
        // "10001:3" gives minor 3, so x 30, y 50, floor "F3", dr 1.5 and user echoing userid.
        // Minor 0 gets an empty floor.
        server.createContext("/", exchange -> {
            try {
                JSONObject payload = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                payloads.add(payload);
                String mac = payload.getJSONArray("ble").getJSONObject(0).getString("mac");
                CountDownLatch gate = gates.get(mac);
                // A gated request waits here on its own server thread, up to ten seconds, until
                // the test counts the latch down. Tests use this to make answers arrive out of
                // order.
                if (gate != null) {
                    gate.await(10, TimeUnit.SECONDS);
                }
                int minor = Integer.parseInt(mac.split(":")[1]);
                byte[] answer = new JSONObject().put("x", minor * 10).put("y", 50).put("floor", minor == 0 ? "" : "F" + minor)
                        .put("dr", 1.5).put("user", payload.getString("userid")).toString().getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, answer.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(answer);
                }
            } catch (Exception e) {
                // Any failure, such as an empty ble array or a stopped gate, ends in a 500; a
                // length of -1 means no response body.
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
            }
        });
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        // mInitialized is private, so it is read by reflection, and release runs only for an
        // initialized instance.
        MidazaPositioning positioning = MidazaPositioning.get();
        Field initialized = MidazaPositioning.class.getDeclaredField("mInitialized");
        initialized.setAccessible(true);
        if (initialized.getBoolean(positioning)) {
            positioning.release();
        }
        // Latches are opened before stopping, so handler threads waiting in await return at once;
        // shutdownNow then interrupts any that are still running.
        gates.values().forEach(CountDownLatch::countDown);
        server.stop(0);
        serverThreads.shutdownNow();
    }

    /**
     * Every test gets the same settings except useCallback, which chooses between listener
     * delivery and polling through getResult.
     */
    private MidazaPositioningOptions options(boolean useCallback) {
        MidazaPositioningOptions options = new MidazaPositioningOptions();
        options.setUrl("http://127.0.0.1:");
        options.setPort(server.getAddress().getPort());
        options.setPeriod(PERIOD);
        options.setInvalidTime(EXPIRY);
        options.setUseCallback(useCallback);
        return options;
    }

    private MidazaPositioning init(MidazaPositioningOptions options) {
        MidazaPositioning positioning = MidazaPositioning.get();
        positioning.init(app);
        positioning.addOpitions(options);
        // registerListener returns true only after init and only for a listener not yet
        // registered, so this assertion catches a missed init.
        assertTrue(positioning.registerListener(listener));
        return positioning;
    }

    private MidazaPositioning start(MidazaPositioningOptions options) {
        MidazaPositioning positioning = init(options);
        assertTrue(positioning.startBlePosition());
        return positioning;
    }

    /** The radio reports one iBeacon of major 10001. */
    private void see(int minor, int rssi) {
        // Uses the callback the SDK currently has registered with the adapter.
        see(shadowOf(adapter).getSingleLeScanCallback(), minor, rssi);
    }

    private void see(BluetoothAdapter.LeScanCallback scan, int minor, int rssi) {
        // The device address ends in "0" plus the minor, so the minor must be a single digit for
        // the address to stay valid. The record carries MAJOR, the given minor and tx power -59.
        scan.onLeScan(adapter.getRemoteDevice("AA:BB:CC:DD:EE:0" + minor), rssi,
                BeaconParserTest.iBeaconRecord("fda50693a4e24fb1afc6c6eb07647825", MAJOR, minor, -59));
    }

    private static void advance(long millis) {
        // Moves the paused main-looper clock and runs every task that falls due within that span.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private JSONObject nextPayload() throws InterruptedException {
        // Waits up to five seconds for the server to record a request; null means nothing was
        // sent.
        return payloads.poll(5, TimeUnit.SECONDS);
    }

    /** The next listener event, running the main looper while waiting; null if none comes. */
    private Object nextEvent(long waitMillis) throws InterruptedException {
        // The do-while makes at least one idle-and-poll pass even when the wait is zero. Idling
        // lets work posted to the main looper run, while each poll gives a server thread 10 ms to
        // finish.
        long end = System.currentTimeMillis() + waitMillis;
        do {
            shadowOf(getMainLooper()).idle();
            Object event = events.poll(10, TimeUnit.MILLISECONDS);
            if (event != null) {
                return event;
            }
        } while (System.currentTimeMillis() < end);
        return null;
    }

    private Object nextEvent() throws InterruptedException {
        return nextEvent(5000);
    }

    private String nextFloor() throws InterruptedException {
        // The cast means an error code or a missing event fails the test with ClassCastException
        // or NullPointerException, not an assertion message.
        return ((Position) nextEvent()).getFloorId();
    }

    @Test
    public void beaconsOfOnePeriodGoAsOnePayloadAndTheAnswerReachesListeners() throws Exception {
        MidazaPositioning positioning = MidazaPositioning.get();
        // Before init, registering returns false and adding options throws.
        assertFalse(positioning.registerListener(listener));
        assertThrows(RuntimeException.class, () -> positioning.addOpitions(options(true)));
        BlockingQueue<Object> unregisteredEvents = new LinkedBlockingQueue<>();
        OnPositioningListener unregistered = recorder(unregisteredEvents);
        positioning.init(app);
        positioning.addOpitions(options(true));
        assertTrue(positioning.registerListener(unregistered));
        // This listener removes itself during delivery. The later check that listener still gets
        // the result shows that dispatch survives the list changing mid-delivery.
        OnPositioningListener leavesOnItsFirstResult = new OnPositioningListener() {
            @Override
            public void onPositioningResult(Position position) {
                positioning.unRegisterListener(this);
            }

            @Override
            public void onError(int errorType) {
            }
        };
        assertTrue(positioning.registerListener(leavesOnItsFirstResult));
        assertTrue(positioning.registerListener(listener));
        // A second registration of the same listener is refused.
        assertFalse(positioning.registerListener(listener));
        positioning.unRegisterListener(unregistered);
        assertTrue(positioning.startBlePosition());

        // Two sightings in one period go out as one payload. They appear in the order -60, -75,
        // mac is "major:minor", txpower is the record's -59, and move is 0 because no gyroscope
        // event was sent.
        see(1, -60);
        see(2, -75);
        advance(PERIOD);
        JSONObject payload = nextPayload();
        JSONArray ble = payload.getJSONArray("ble");
        assertEquals(2, ble.length());
        assertEquals("10001:1", ble.getJSONObject(0).getString("mac"));
        assertEquals(-60, ble.getJSONObject(0).getInt("rssi"));
        assertEquals(-59, ble.getJSONObject(0).getInt("txpower"));
        assertEquals("10001:2", ble.getJSONObject(1).getString("mac"));
        assertEquals(DeviceIdUtils.getDeviceId(app), payload.getString("userid"));
        assertEquals(0, payload.getInt("move"));
        assertEquals(1, payload.getInt("rsp"));
        assertEquals(0, payload.getInt("sys"));

        // The server's answer for minor 1 is floor F1 with x 10, and user comes back through
        // getMacAddress. getResult returns the very object the listeners got.
        Position position = (Position) nextEvent();
        assertEquals("F1", position.getFloorId());
        assertEquals(10, position.getX(), 0);
        assertEquals(payload.getString("userid"), position.getMacAddress());
        assertSame(position, positioning.getResult());
        assertTrue(unregisteredEvents.isEmpty());
    }

    @Test
    public void errorCodesReachListenersInCallbackMode() throws Exception {
        MidazaPositioning positioning = init(options(true));
        // Each failing start returns false and reports one error code: 10003 with coarse location
        // denied, and 10000 with the adapter off.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertFalse(positioning.startBlePosition());
        assertEquals(10003, nextEvent());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        adapter.disable();
        assertFalse(positioning.startBlePosition());
        assertEquals(10000, nextEvent());
        adapter.enable();
        assertTrue(positioning.startBlePosition());

        // A period with no sightings reports 10006. A minor-0 answer with its empty floor reports
        // 10008 and leaves the last good result in place. With the server stopped, the request
        // fails and 10005 follows.
        advance(PERIOD);
        assertEquals(10006, nextEvent());
        see(1, -60);
        advance(PERIOD);
        assertEquals("F1", nextFloor());
        see(0, -60);
        advance(PERIOD);
        assertEquals(10008, nextEvent());
        assertEquals("F1", positioning.getResult().getFloorId());
        server.stop(0);
        see(1, -60);
        advance(PERIOD);
        assertEquals(10005, nextEvent());
    }

    @Test
    public void inPollingModeNoCallbacksComeAndTheResultExpires() throws Exception {
        // In polling mode, the first empty period and the minor-0 answer produce no events. Only
        // getResult shows the F3 answer, with x = 3 * 10 = 30.
        MidazaPositioning positioning = start(options(false));
        advance(PERIOD);
        see(0, -60);
        advance(PERIOD);
        nextPayload();
        see(3, -60);
        advance(PERIOD);
        nextPayload();
        awaitResult(positioning, "F3");
        assertEquals(30, positioning.getResult().getX(), 0);

        // With EXPIRY 3000, the result still holds after a further 2900 ms. After 3100 ms it has
        // become a blank position with an empty floor and zero coordinates, all without a
        // callback.
        advance(EXPIRY - 100);
        assertEquals("F3", positioning.getResult().getFloorId());
        advance(200);
        Position expired = positioning.getResult();
        assertEquals("", expired.getFloorId());
        assertEquals(0, expired.getX(), 0);
        assertEquals(0, expired.getY(), 0);
        assertNull(nextEvent(200));
    }

    /** Polling: runs the main looper until getResult has the floor, for at most 5 s. */
    private static void awaitResult(MidazaPositioning positioning, String floor) {
        // Loops on idle rather than advance, so the clock stands still while the server thread
        // answers.
        long end = System.currentTimeMillis() + 5000;
        while (!floor.equals(positioning.getResult().getFloorId()) && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
        }
    }

    @Test
    public void withoutAddOpitionsAResultKeepsForFiveSeconds() throws Exception {
        MidazaPositioning positioning = MidazaPositioning.get();
        positioning.init(app);
        // Without options the client has no reachable server: point it at the test's.
        Field request = MidazaPositioning.class.getDeclaredField("mRequest");
        request.setAccessible(true);
        PositionClient client = (PositionClient) request.get(positioning);
        client.setHost("http://127.0.0.1:");
        client.setPort(server.getAddress().getPort());
        assertTrue(positioning.startBlePosition());
        see(1, -60);
        advance(PERIOD);
        nextPayload();
        awaitResult(positioning, "F1");
        // The result still holds 4900 ms later, just under the five seconds the test name gives as
        // the default.
        advance(4900);
        assertEquals("F1", positioning.getResult().getFloorId());
    }

    /** After a stop: a late scan record sends nothing, and a new start sends again. */
    private void nothingGoesOutUntilStartedAgain(MidazaPositioning positioning, BluetoothAdapter.LeScanCallback scan)
            throws Exception {
        // After a stop the SDK holds no scan callback, so the test plays a late record by feeding
        // the callback it saved before stopping.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        see(scan, 1, -60);
        // Two full periods pass, and the 300 ms poll gives any stray request time to reach the
        // server.
        advance(2 * PERIOD);
        assertNull(payloads.poll(300, TimeUnit.MILLISECONDS));
        // For the server to answer F1, the first ble entry after the restart must still be the
        // minor-1 sighting fed while stopped.
        assertTrue(positioning.startBlePosition());
        advance(PERIOD);
        nextPayload();
        assertEquals("F1", nextFloor());
    }

    @Test
    public void afterStopNothingMoreGoesOutAndAfterReleaseAStartReportsNoAdapter() throws Exception {
        MidazaPositioning positioning = start(options(true));
        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
        // stopBlePositioning and stop are each followed by the same check, so both must allow a
        // fresh start.
        positioning.stopBlePositioning();
        nothingGoesOutUntilStartedAgain(positioning, scan);
        assertTrue(positioning.stop());
        nothingGoesOutUntilStartedAgain(positioning, scan);

        // release also unregisters every sensor listener, and a start after it fails with 10001.
        assertTrue(positioning.release());
        assertTrue(shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).getListeners().isEmpty());
        assertFalse(positioning.startBlePosition());
        assertEquals(10001, nextEvent());
    }

    private void bluetoothState(int state) {
        // Sends the state change as a broadcast, then idles so registered receivers run before the
        // test goes on.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void followsBluetoothStateAndRestartsAScanAfterFourEmptyPeriods() throws Exception {
        start(options(true));
        ShadowBluetoothAdapter shadowAdapter = shadowOf(adapter);
        adapter.disable();
        bluetoothState(BluetoothAdapter.STATE_OFF);
        assertTrue(shadowAdapter.getLeScanCallbacks().isEmpty());
        adapter.enable();
        bluetoothState(BluetoothAdapter.STATE_ON);
        BluetoothAdapter.LeScanCallback scan = shadowAdapter.getSingleLeScanCallback();

        // Removing the callback behind the SDK's back leaves the adapter with no scan. The SDK
        // sees empty periods, 10006 each, and only on the fourth does it register the very same
        // callback again.
        adapter.stopLeScan(scan); // the radio silently dropped the scan
        for (int i = 0; i < 3; i++) {
            advance(PERIOD);
            assertEquals(10006, nextEvent());
        }
        assertTrue(shadowAdapter.getLeScanCallbacks().isEmpty());
        advance(PERIOD);
        assertEquals(10006, nextEvent());
        assertSame(scan, shadowAdapter.getSingleLeScanCallback());
    }

    private void gyro(float x, float y, float z) {
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(gyroscope).setValues(new float[] {x, y, z}).build());
    }

    @Test
    public void gyroscopeAtOrAboveTheThresholdSetsMove() throws Exception {
        MidazaPositioningOptions options = options(true);
        // With base 1.0, a reading of 1 on one axis marks the next payload as moving and 0.6 does
        // not, matching the at-or-above rule in the test name.
        options.setBase(1.0);
        start(options);
        gyro(0, 1, 0);
        see(1, -60);
        advance(PERIOD);
        assertEquals(1, nextPayload().getInt("move"));
        gyro(0.6f, 0, 0);
        see(1, -60);
        advance(PERIOD);
        assertEquals(0, nextPayload().getInt("move"));
    }

    @Test
    public void anOlderAnswerArrivingAfterANewerOneIsDropped() throws Exception {
        // The first request's answer is held until the second's has been delivered. Releasing it
        // must then produce no event, so only the newer answer counts.
        CountDownLatch first = new CountDownLatch(1);
        gates.put("10001:1", first);
        start(options(true));
        see(1, -60);
        advance(PERIOD);
        nextPayload();
        see(2, -60);
        advance(PERIOD);
        assertEquals("F2", nextFloor());
        first.countDown();
        assertNull(nextEvent(1000));
    }

    @Test
    public void aTimeoutDropsTheAnswersOfOlderRequests() throws Exception {
        CountDownLatch first = new CountDownLatch(1);
        CountDownLatch second = new CountDownLatch(1);
        gates.put("10001:1", first);
        gates.put("10001:2", second);
        MidazaPositioningOptions options = options(true);
        // With overdue 300, advancing 400 ms passes the second request's timeout while both
        // answers are held. The first's answer is then dropped, but the second's still arrives as
        // F2, though late.
        options.setOverdue(300);
        start(options);
        see(1, -60);
        advance(PERIOD);
        nextPayload();
        see(2, -60);
        advance(PERIOD);
        nextPayload();
        advance(400); // the second request's timeout
        first.countDown();
        assertNull(nextEvent(1000));
        second.countDown();
        assertEquals("F2", nextFloor());
    }
}
