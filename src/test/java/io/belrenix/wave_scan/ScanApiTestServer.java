/*
 * JUnit rule that starts a MockWebServer before each test and points the app's production and
 * staging base URLs at two paths on it through system properties. It clears both properties and
 * stops the server afterwards. Tests queue replies with answer, which are served in order, one per
 * request. They wait for the app's callbacks with idleUntil.
 */
package io.belrenix.wave_scan;

import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowLooper;

/**
 * An in-test HTTP server that the app's ApiClient talks to, in production and in staging
 */
public class ScanApiTestServer extends ExternalResource {

    public final MockWebServer server = new MockWebServer();

    @Override
    protected void before() throws IOException {
        server.start();
        // Requests then arrive at paths such as /scan_api/v1/sessions, or under /staging/ for
        // staging, which the tests assert.
        System.setProperty("scan_api.prod_url", server.url("/scan_api/v1/").toString());
        System.setProperty("scan_api.staging_url", server.url("/staging/scan_api/v1/").toString());
    }

    @Override
    protected void after() {
        System.clearProperty("scan_api.prod_url");
        System.clearProperty("scan_api.staging_url");
        try {
            // A failing shutdown is swallowed, so teardown never fails a test.
            server.shutdown();
        } catch (IOException ignored) {
        }
    }

    public void answer(int code, String json) {
        server.enqueue(new MockResponse().setResponseCode(code).setBody(json));
    }

    /** Runs the main thread, where the app's callbacks arrive, until done holds */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times with 25 ms sleeps, about 5 seconds, and drains the main looper
        // each time. The final assert fails the test if done never held.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }
}
