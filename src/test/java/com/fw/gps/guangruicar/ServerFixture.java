/*
 * Gives each Robolectric test a fresh GpsServer read from the device data file, listening on the
 * port of the app's server_url. After the test, it takes every activity opened with launch()
 * through pause, stop and destroy, then stops the server. Subclasses store sign-in values with
 * signIn(), open screens with launch() so that controller() and teardown can find them, and block
 * on until() while the main looper handles the server's answers.
 */
package com.fw.gps.guangruicar;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.URL;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.GpsServer;

/** Starts the stand-in GPS server on the data file in stubs/ for each test, at the app's server address. */
public abstract class ServerFixture {
    protected GpsServer server;
    protected Context app;
    /**
     * Controllers created by launch(), in launch order; controller() searches this list and
     * stopServer() tears them down.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new GpsServer(Paths.get("stubs/server/devices.json"));
        // Only the port of the configured URL is used; a URL with no explicit port gives -1 from
        // getPort().
        server.start(new URL(app.getString(R.string.server_url)).getPort());
    }

    @After
    public void stopServer() {
        for (ActivityController<?> controller : started) {
            // Activities that a test has already destroyed are skipped, so none is destroyed
            // twice.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        server.stop();
    }

    /** Stores what the sign-in would store for a device. */
    protected void signIn(int deviceId, String name, int model, int loginType, int userId, int mapType, String supportOptions) {
        // commit() writes before returning, unlike apply(), so a launch right after this sees the
        // values.
        app.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE).edit()
                .putInt("deviceId", deviceId).putString("deviceName", name).putInt("deviceModel", model)
                .putInt("loginType", loginType).putInt("userId", userId).putInt("mapType", mapType)
                .putString("supportOptions", supportOptions).commit();
    }

    /** The texts of these string ids; 0 (a padding cell) reads as "". */
    protected List<String> strings(int... ids) {
        List<String> texts = new ArrayList<>();
        for (int id : ids) {
            texts.add(id == 0 ? "" : app.getString(id));
        }
        return texts;
    }

    protected <T extends Activity> T launch(Class<T> screen, Intent intent) {
        // setup() takes the activity through create, start and resume before the controller is
        // stored.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        started.add(controller);
        return controller.get();
    }

    protected <T extends Activity> ActivityController<T> controller(T activity) {
        for (ActivityController<?> controller : started) {
            if (controller.get() == activity) {
                @SuppressWarnings("unchecked") ActivityController<T> found = (ActivityController<T>) controller;
                return found;
            }
        }
        throw new IllegalArgumentException("not launched here");
    }

    /**
     * Runs the main thread's queue until the condition holds, as answers come back from the server;
     * its clock moves on with the waiting, so delayed messages come due.
     */
    protected static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            // Each pass moves the looper's clock 20 ms and runs what is due. A task posted 5 s
            // ahead therefore comes due after 250 passes, whatever the wall clock says.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is checked before the deadline, so it is tried at least once.
            if (System.currentTimeMillis() > end) {
                fail("condition not reached in 60 s");
            }
            try {
                // The real sleep gives the server's threads time to answer before the next pass.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
