package com.zallatra.zallatra;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import conferenceserver.ConferenceServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app under Robolectric, as a phone runs it (its ANDROID_ID set), with the conference server
 * stand-in serving the data a test writes.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String DEVICE_ID = "3f2a9c1e7b5d4a60";
    protected ConferenceServer server;

    @Before
    public void setUpDevice() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, DEVICE_ID);
    }

    @After
    public void tearDownServer() {
        if (server != null) server.stop();
        // the helper outlives the test's Application otherwise
        OpenHelperManager.releaseHelper();
    }

    /** Starts the server on the given data, in stubs/server/data.json's format. */
    protected void serve(String json) throws IOException {
        Path file = Files.createTempFile("server-data", ".json");
        Files.write(file, json.getBytes(StandardCharsets.UTF_8));
        server = ConferenceServer.start(file);
    }

    /** Runs the main looper until the condition holds: server answers arrive from other threads. */
    protected static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }
}
