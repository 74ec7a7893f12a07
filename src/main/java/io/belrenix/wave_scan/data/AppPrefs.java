/*
 * Stores the staging-server switch in its own private preferences file, separate from the login
 * data, and opens that file through the given context on each call. When no value is stored,
 * isStaging returns false, so production is the default.
 */
package io.belrenix.wave_scan.data;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPrefs {


    private static String PREF_NAME ="app_pref";
    private static String STAGING_PREF ="staging.key";

    private Context context;
    public AppPrefs (Context context) {
        this.context = context;
    }

    public void setStaging (boolean isStaging) {
        SharedPreferences preferences  = context.getSharedPreferences(PREF_NAME, 
                                                                      Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(STAGING_PREF, isStaging);

        // Written in the background, and visible to the next isStaging call at once.
        editor.apply();
    }
    

    public boolean isStaging () {
        return context.getSharedPreferences(PREF_NAME,
                                            Context.MODE_PRIVATE)
                .getBoolean(STAGING_PREF, false);
    }
}
