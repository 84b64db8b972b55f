/*
 * Shows the settings screen by placing SettingsFragment as the whole content view. The fragment
 * loads the preference XML and attaches change listeners. The dark-theme switch applies night mode
 * at once, the price-notification threshold refuses empty input, and a new minimum price resets
 * the price database.
 */
package quarobex.delverlens.preferences;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import androidx.appcompat.app.AppCompatDelegate;

import app.database.DatabaseHelper;
import app.prices.PriceManager;

import quarobex.delverlens.R;

public class ActivityPreferences extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    }

    public static class SettingsFragment extends PreferenceFragment {
        SQLiteDatabase database;
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
            // Writable because updateMinimumPrice hands it to the price reset.
            database = DatabaseHelper.getInstance(getActivity()).getWritableDatabase();

            findPreference(getString(R.string.prefDarkTheme)).setOnPreferenceChangeListener((preference, newValue) -> {
                // The default night mode applies to the whole app, not just this screen.
                if ((boolean) newValue) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                } else {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                }
                return true;
            });

            //Reject empty values
            findPreference(getString(R.string.prefPriceNotificationThreshold)).setOnPreferenceChangeListener((preference, newValue) -> {
                // Returning false discards the edit, so the stored threshold keeps its previous
                // value.
                return !newValue.toString().isEmpty();
            });

            findPreference(getString(R.string.prefMinimumPrice)).setOnPreferenceChangeListener(this::updateMinimumPrice);
        }

        private boolean updateMinimumPrice(Preference p, Object newValue){
            Activity a = getActivity();
            // The reset is skipped when the fragment is detached, but true is still returned, so
            // the new value is saved either way.
            if(a != null && isAdded())
                PriceManager.resetPriceDatabase(database, a);
            return true;
        }
    }

}
