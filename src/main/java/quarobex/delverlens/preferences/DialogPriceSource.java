/*
 * Lets the user pick a price source from a fixed list in a spinner dialog and saves the choice to
 * shared preferences as soon as it is picked. onBindDialogView builds the sorted list, preselects
 * the stored value and attaches the listener. The listener sets priceChanged, and onDialogClosed
 * reads that flag to reset the price database at most once per opening. Both flags are reset on
 * every bind, so each opening of the dialog starts fresh.
 */
package quarobex.delverlens.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import app.database.DatabaseHelper;
import app.prices.PriceManager;

import quarobex.delverlens.R;

import java.util.ArrayList;
import java.util.Collections;

public class DialogPriceSource extends DialogPreference {

    private boolean priceChanged;
    private boolean skipInitialSelection;
    private SQLiteDatabase database;

    public DialogPriceSource(Context context, AttributeSet attrs) {
        super(context, attrs);

        setDialogLayoutResource(R.layout.dialog_spinner);

        // With both button texts null the dialog shows no confirm or cancel button, so a pick is
        // stored the moment it is made and closing only runs the reset check.
        setPositiveButtonText(null);
        setNegativeButtonText(null);

        skipInitialSelection = true;
        priceChanged = false;
        // The writable handle is opened up front because onDialogClosed passes it to the price
        // reset.
        database = DatabaseHelper.getInstance(context).getWritableDatabase();
    }

    @Override
    protected void onBindDialogView(View view) {

        super.onBindDialogView(view);

        skipInitialSelection = true;
        priceChanged = false;

        final Spinner spinner = (Spinner) view.findViewById(R.id.localeSpinner);

        final Context context = getContext();
        final SharedPreferences prefs = PreferenceHelper.getPreferences(getContext());
        final String currentPrice = prefs
                .getString(context.getString(R.string.prefPriceSource), "TCG Mid");

        final ArrayList<String> sources = new ArrayList<>();

        sources.add("TCG Market");
        sources.add("TCG Mid");
        sources.add("TCG Low");
        sources.add("TCG Buylist");
        sources.add("TCG High");
        sources.add("MCM/MKM Low");
        sources.add("MCM/MKM Trend");

        // Sorting happens before the selection search, so the index found below matches the order
        // shown; if the stored value is not in the list, no selection is set and the spinner stays
        // on its first entry.
        Collections.sort(sources);

        spinner.setAdapter(new ArrayAdapter<>(getContext(),R.layout.dropdown_custom, sources));

        for (int i = 0; i < sources.size(); i++)
            if (sources.get(i).equals(currentPrice))
                spinner.setSelection(i);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long id) {

                // The first callback comes from setting the initial selection
                if (skipInitialSelection) {
                    skipInitialSelection = false;
                    return;
                }

                priceChanged = true;

                SharedPreferences.Editor editor;
                editor = prefs.edit();
                // ArrayAdapter reports each item's id as its position, so id indexes the same
                // sorted list that the spinner shows.
                editor.putString(context.getString(R.string.prefPriceSource), sources.get((int)id));
                editor.apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {}
        });
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {

        if (priceChanged)
            PriceManager.resetPriceDatabase(database, getContext());
    }
}
