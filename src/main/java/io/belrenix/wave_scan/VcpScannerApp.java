/*
 * Keeps the remembered login in a private shared-preferences file and exposes it through static
 * helpers. onCreate opens the file when the application starts, and every helper uses that handle,
 * so none can run before onCreate. storeLoginData writes all five keys in one batch,
 * clearLoginData empties the file, and each fetch method reads one key, returning a default when
 * the key is missing.
 */
package io.belrenix.wave_scan;

import android.app.Application;
import android.content.SharedPreferences;

public class VcpScannerApp extends Application {

    /**
     * Assigned only in onCreate and shared by every static helper below.
     */
    private static SharedPreferences userPrefs;

    private static final String USER_PREFS = "user_prefs";
    private static final String KEY_REMEMBER_ME = "remember_me";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_PASSWORD ="password";
    private static final String KEY_USER_TOKEN = "user_token";
    private static final String KEY_LAST_LOGIN_DATE = "last_login_date";

    @Override
    public void onCreate() {
        super.onCreate();

        userPrefs = getApplicationContext().getSharedPreferences(USER_PREFS, MODE_PRIVATE);
    }

    public static void storeLoginData(String username, String password, String userToken, long lastLoginDate) {
        SharedPreferences.Editor editor = userPrefs.edit();
        // Sets the flag that doesRememberMe reads on the next launch.
        editor.putBoolean(KEY_REMEMBER_ME, true);
        editor.putString(KEY_USERNAME, username);
        editor.putString(KEY_PASSWORD, password);
        editor.putString(KEY_USER_TOKEN, userToken);
        editor.putLong(KEY_LAST_LOGIN_DATE, lastLoginDate);
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // fetch right afterwards already sees the new data.
        editor.apply();
    }

    public static void clearLoginData() {
        SharedPreferences.Editor editor = userPrefs.edit();
        // Removes every key in this file, so doesRememberMe falls back to false and the fetch
        // methods return their defaults.
        editor.clear();
        editor.apply();
    }

    public static boolean doesRememberMe() { return userPrefs.getBoolean(KEY_REMEMBER_ME, false); }

    public static String fetchUsername() { return userPrefs.getString(KEY_USERNAME, null); }

    public static String fetchPassword() { return userPrefs.getString(KEY_PASSWORD, null); }

    public static String fetchUserToken() {
        return userPrefs.getString(KEY_USER_TOKEN, null);
    }

    public static long fetchLastLoginDate() {
        // A result of 0 means no login time was stored.
        return userPrefs.getLong(KEY_LAST_LOGIN_DATE, 0);
    }
}
