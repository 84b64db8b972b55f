/*
 * Takes the authorization code from an app-scheme redirect intent and stores it in preferences,
 * clearing the stored access and refresh tokens so that new ones must be obtained from the new
 * code.
 */
package ebay.sell;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import quarobex.delverlens.R;
import quarobex.delverlens.preferences.PreferenceHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class EbayAuthHelper {
    /**
     * Keeps the last encoded code in memory as well as in preferences.
     */
    private static String encodedToken = "";

    // Store the code from the redirect URI and clear any previous tokens
    public static boolean handleRedirect(Activity activity, Intent intent) {
        String dataString = intent.getDataString();

        if (dataString == null) {
            return false;
        }

        try {
            encodedToken = URLEncoder.encode(dataString.replace("delverlens://", ""), "UTF-8");
            SharedPreferences.Editor editor = PreferenceHelper.getPreferences(activity).edit();
            editor.putString(activity.getString(R.string.prefEBayCodeToken), encodedToken);
            editor.putString(activity.getString(R.string.prefEBayAccessToken), "");
            editor.putString(activity.getString(R.string.prefEBayRefreshToken), "");
            editor.apply();
        } catch (UnsupportedEncodingException e) {
            Log.d("DelverLens", e.toString());
        }

        // Returns true whenever the intent carried data, even if encoding failed and nothing was
        // stored.
        return true;
    }
}
