/*
 * Checks where the launcher screen sends the user. It sends them to LoginActivity when no login is
 * stored or the stored one is too old. It sends them to MainActivity, with token and username
 * extras, when a recent login is remembered.
 */
package io.belrenix.wave_scan.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import io.belrenix.wave_scan.VcpScannerApp;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * One hour in milliseconds, the unit of the stored login time.
     */
    private static final long HOUR = 60 * 60 * 1000L;

    /** Starts the launcher activity and returns the screen that it opens */
    private Intent openedBySplash() {
        // setup() runs the splash lifecycle; the opened screen is read from Robolectric's record
        // of started activities.
        return shadowOf(Robolectric.buildActivity(SplashActivity.class).setup().get()).getNextStartedActivity();
    }

    @Test
    public void nothingStoredOpensLogin() {
        assertEquals(LoginActivity.class.getName(), openedBySplash().getComponent().getClassName());
    }

    @Test
    public void rememberedLoginOpensMainWithTokenAndUsername() {
        VcpScannerApp.storeLoginData("staff", "secret", "s3ss10n", new Date().getTime());

        Intent intent = openedBySplash();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("s3ss10n", intent.getStringExtra(MainActivity.USER_TOKEN));
        assertEquals("staff", intent.getStringExtra(MainActivity.USERNAME));
    }

    @Test
    public void loginOlderThan20HoursOpensLogin() {
        // A login 20 hours and one minute old is past the limit and must lead back to login.
        VcpScannerApp.storeLoginData("staff", "secret", "s3ss10n", new Date().getTime() - 20 * HOUR - 60000);

        assertEquals(LoginActivity.class.getName(), openedBySplash().getComponent().getClassName());
    }
}
