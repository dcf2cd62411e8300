package com.elsazo.myki_pet;

import android.os.Looper;

import com.android.volley.RequestQueue;
import com.elsazo.myki_pet.items.WatchNickname;
import com.elsazo.myki_pet.volley.MyVolley;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.AppServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Shared by the tests: a fresh stand-in server per test, the app pointed at it, and waits for real HTTP round trips. */
public final class TestSupport {

    public static AppServer server;

    private TestSupport() {
    }

    /** Starts a fresh server from the seed and clears the app's session. */
    public static AppServer startServer() {
        server = AppServer.start();
        Utils.baseUrl = server.baseUrl();
        Utils.setUserName("");
        Utils.setUserPassword("");
        Utils.setWatchId("");
        Utils.setWatchNickname("");
        Utils.setAllWatches(new ArrayList<>());
        return server;
    }

    /** Cancels the app's pending requests first, so that no late answer is delivered in the next test. */
    public static void stopServer() {
        try {
            Field queue = MyVolley.class.getDeclaredField("requestQueue");
            queue.setAccessible(true);
            RequestQueue requests = (RequestQueue) queue.get(null);
            if (requests != null) requests.cancelAll(request -> true);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        if (server != null) server.stop();
        server = null;
    }

    /** Idles the main looper (where Volley delivers) until the condition holds, 10 s at most. */
    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) fail("condition not met within 10 s; requests: " + server.requests());
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the server has handled a request starting with the given "METHOD path" prefix. */
    public static void waitForRequest(String prefix) {
        waitFor(() -> server.requests().stream().anyMatch(r -> r.startsWith(prefix)));
    }

    /** The session the login screen leaves behind for the demo account, its watches as the server lists them. */
    public static void signInDemo(String watchId) throws Exception {
        Utils.setUserName("demo");
        Utils.setUserPassword("demo1234");
        ArrayList<WatchNickname> watches = new ArrayList<>();
        JSONObject all = server.state().getJSONObject("watches");
        for (String id : new String[]{"100000000000001", "100000000000002"}) {
            WatchNickname item = new WatchNickname();
            item.setId(id);
            item.setNickname(all.getJSONObject(id).getString("nickname"));
            watches.add(item);
        }
        Utils.setAllWatches(watches);
        Utils.setWatchId(watchId);
    }

    public static JSONObject watch(String id) throws Exception {
        return server.state().getJSONObject("watches").getJSONObject(id);
    }

    public static JSONArray commands(String id) throws Exception {
        return watch(id).getJSONArray("commands");
    }
}
