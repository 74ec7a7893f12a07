/*
 * Drives LoginActivity under Robolectric against the mock API. The login button stays disabled
 * while fields are empty. A good login posts the form and opens MainActivity with the token and
 * username. Remember-me keeps the credentials for the next launch. A failed login marks both
 * fields red until the user types again. A long press on the invisible staging button switches the
 * base URL.
 */
package io.belrenix.wave_scan.views;

import static io.belrenix.wave_scan.ScanApiTestServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import io.belrenix.wave_scan.R;
import io.belrenix.wave_scan.ScanApiTestServer;
import io.belrenix.wave_scan.VcpScannerApp;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Successful login body; s3ss10n is the token the asserts expect back in extras and storage.
     */
    private static final String TOKEN_BODY = "{\"secret_token\": {\"token\": \"s3ss10n\"}}";

    @Rule
    public final ScanApiTestServer api = new ScanApiTestServer();

    private LoginActivity activity;

    @Before
    public void setUp() {
        // setup() runs create, start and resume, so the views exist and are laid out before each
        // test.
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private void logIn(String username, String password) throws InterruptedException {
        activity.usernameView.setText(username);
        activity.passwordView.setText(password);
        activity.loginButton.performClick();
        // Login finishes asynchronously; the progress view going GONE marks that the reply, or
        // failure, was handled.
        idleUntil(() -> activity.loginProgress.getVisibility() == View.GONE);
    }

    private int borderOf(View field) {
        // Gives the drawable resource the background was inflated from, which tells the red and
        // grey border states apart.
        return shadowOf(field.getBackground()).getCreatedFromResId();
    }

    @Test
    public void rightCredentialsOpenMainAndRememberTheLogin() throws Exception {
        assertFalse(activity.loginButton.isEnabled());
        activity.usernameView.setText("staff");
        assertFalse(activity.loginButton.isEnabled());
        activity.rememberMeCheckBox.setChecked(true);
        api.answer(200, TOKEN_BODY);

        logIn("staff", "wave-2026");

        RecordedRequest request = api.server.takeRequest();
        assertEquals("POST /scan_api/v1/sessions HTTP/1.1", request.getRequestLine());
        // The credentials go form-encoded under the short keys u and p.
        assertEquals("u=staff&p=wave-2026", request.getBody().readUtf8());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("s3ss10n", intent.getStringExtra(MainActivity.USER_TOKEN));
        assertEquals("staff", intent.getStringExtra(MainActivity.USERNAME));
        // The token is also stored app-wide, and the relaunch below relies on that storage.
        assertEquals("s3ss10n", VcpScannerApp.fetchUserToken());

        // A fresh activity acts as the next launch: remember-me prefills both fields, which
        // enables the button.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("staff", again.usernameView.getText().toString());
        assertEquals("wave-2026", again.passwordView.getText().toString());
        assertTrue(again.loginButton.isEnabled());
    }

    @Test
    public void failedLoginShowsTheErrorUntilTypingAgain() throws Exception {
        // One failure per pass: a 401, then a 200 whose body is not JSON, then on the third pass
        // no server at all. Each must show the same error.
        api.answer(401, "");
        api.answer(200, "not json");
        for (int i = 0; i < 3; i++) {
            if (i == 2) {
                // Shutting the server down makes the request fail at connection level.
                api.server.shutdown();
            }
            logIn("staff", "wrong");

            assertEquals(View.VISIBLE, activity.loginFailedView.getVisibility());
            assertEquals(R.drawable.shape_red_border_round_corner, borderOf(activity.usernameView));
            assertEquals(R.drawable.shape_red_border_round_corner, borderOf(activity.passwordView));
            assertNull(shadowOf(activity).getNextStartedActivity());

            // Typing one character hides the error text and resets the borders to grey.
            activity.passwordView.append("!");
            assertEquals(View.INVISIBLE, activity.loginFailedView.getVisibility());
            assertEquals(R.drawable.shape_grey_border_round_corner, borderOf(activity.usernameView));
        }
    }

    @Test
    public void longPressOnStagingSwitchesTheApi() throws Exception {
        // A stored login with token old checks that a later login without remember-me drops the
        // stored token rather than keeping it.
        VcpScannerApp.storeLoginData("staff", "wave-2026", "old", 0);
        // The staging button starts fully transparent; each long press toggles its alpha and the
        // base URL together.
        assertEquals(0, activity.stagingButton.getAlpha(), 0);

        activity.stagingButton.performLongClick();
        assertEquals(1, activity.stagingButton.getAlpha(), 0);
        api.answer(200, TOKEN_BODY);
        activity.rememberMeCheckBox.setChecked(false);
        logIn("staff", "wave-2026");
        assertEquals("/staging/scan_api/v1/sessions", api.server.takeRequest().getPath());
        assertFalse(VcpScannerApp.doesRememberMe());
        assertNull(VcpScannerApp.fetchUserToken());

        // A second long press switches back to production.
        activity.stagingButton.performLongClick();
        assertEquals(0, activity.stagingButton.getAlpha(), 0);
        api.answer(200, TOKEN_BODY);
        logIn("staff", "wave-2026");
        assertEquals("/scan_api/v1/sessions", api.server.takeRequest().getPath());
    }
}
