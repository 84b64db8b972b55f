/*
 * Caches the default shared preferences from the first context passed in and returns that same
 * instance on every later call, whatever context is given.
 */
package quarobex.delverlens.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceHelper {

    private static SharedPreferences sharedPreferences = null;

    public static SharedPreferences getPreferences(Context context) {

        if (sharedPreferences == null)
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPreferences;
    }
}
