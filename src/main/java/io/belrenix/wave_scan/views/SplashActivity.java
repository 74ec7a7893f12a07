/*
 * Decides at launch whether login can be skipped. MainActivity opens with the stored username and
 * token only when remember-me is set, a username, password and token are all stored, and the last
 * login is no older than SESSION_DURATION. Otherwise LoginActivity opens. Both paths clear the
 * task, so this screen is not kept in the back stack.
 */
package io.belrenix.wave_scan.views;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import io.belrenix.wave_scan.R;
import io.belrenix.wave_scan.VcpScannerApp;

import java.util.Date;

public class SplashActivity extends AppCompatActivity
{
    /**
     * 20 * 60 * 60 * 1000 = 72,000,000 ms, which is 20 hours; the product fits in int arithmetic
     * before widening to long.
     */
    private static final long SESSION_DURATION = 20 * 60 * 60 * 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        String username = VcpScannerApp.fetchUsername();
        String userToken = VcpScannerApp.fetchUserToken();

        if (VcpScannerApp.doesRememberMe() && username != null && VcpScannerApp.fetchPassword() != null && userToken != null && !isSessionExpired(VcpScannerApp.fetchLastLoginDate()))
        {
            goToMainScreen(username, userToken);
        }
        else
        {
            goToLoginScreen();
        }
    }

    /**
     * Compares milliseconds against Date.getTime(). The comparison is strict, so an elapsed time
     * of exactly 72,000,000 ms still counts as valid.
     */
    private boolean isSessionExpired(long sessionStartTime)
    {
        long currentTime = new Date().getTime();
        long sessionElapsed = currentTime - sessionStartTime;

        return sessionElapsed > SESSION_DURATION;
    }

    private void goToLoginScreen()
    {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Puts the extras that MainActivity.onCreate reads for the authorization header and the logout
     * prompt.
     */
    private void goToMainScreen(String username, String userToken)
    {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        intent.putExtra(MainActivity.USER_TOKEN, userToken);
        intent.putExtra(MainActivity.USERNAME, username);

        startActivity(intent);
    }
}
