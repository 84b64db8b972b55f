/*
 * Lets the user choose the price currency from a fixed spinner list inside a buttonless dialog,
 * storing the code immediately on selection. Closing the dialog after a change resets the price
 * database, so prices are rebuilt for the new currency. The initial selection comes from the
 * stored code, otherwise the default locale's currency, and falls back to USD when that code is
 * not offered.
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
import java.util.Arrays;
import java.util.Collections;
import java.util.Currency;
import java.util.Locale;

public class DialogLocale extends DialogPreference {

    /**
     * Writable because the price reset on close needs it.
     */
    private SQLiteDatabase database;
    /**
     * Set only by a real user selection and read by onDialogClosed to decide on the reset.
     */
    boolean changed;
    /**
     * Swallows the selection callback the spinner fires for its initial item when first laid out.
     */
    boolean ignoreFirstSelection;

    public DialogLocale(Context c, AttributeSet a)
    {
        super(c,a);
        setDialogLayoutResource(R.layout.dialog_spinner);
        setPositiveButtonText(null);
        setNegativeButtonText(null);
        changed = false;
        ignoreFirstSelection = true;
        database = DatabaseHelper.getInstance(c).getWritableDatabase();
    }

    @Override
    protected void onBindDialogView(View v)
    {
        super.onBindDialogView(v);
        // Reset each time the dialog view is bound, since one preference instance is reused across
        // openings.
        changed = false;
        ignoreFirstSelection = true;

        final Spinner spinner = v.findViewById(R.id.localeSpinner);
        final Context context = getContext();
        final SharedPreferences prefs = PreferenceHelper.getPreferences(context);
        // Without a stored value, the code of the default locale's currency is used; for example,
        // a German locale gives EUR.
        final String currency = prefs.getString(context.getString(R.string.prefCurrency), Currency.getInstance(Locale.getDefault()).getCurrencyCode());
        final ArrayList<String> currencies = new ArrayList<>(Arrays.asList(
                "AUD",
                "BHD",
                "BWP",
                "BRL",
                "BND",
                "BGN",
                "CAD",
                "CLP",
                "CNY",
                "COP",
                "HRK",
                "CZK",
                "DKK",
                "EUR",
                "HKD",
                "HUF",
                "ISK",
                "INR",
                "IDR",
                "IRR",
                "ILS",
                "JPY",
                "KZT",
                "KRW",
                "KWD",
                "LYD",
                "MYR",
                "MUR",
                "MXN",
                "NPR",
                "NZD",
                "NOK",
                "OMR",
                "PKR",
                "PHP",
                "PLN",
                "QAR",
                "RON",
                "RUB",
                "SAR",
                "SGD",
                "ZAR",
                "LKR",
                "SEK",
                "CHF",
                "TWD",
                "THB",
                "TTD",
                "TRY",
                "AED",
                "GBP",
                "USD",
                "VEF"
        ));
        // Sorted so the list appears alphabetically; the index lookups below use this sorted
        // order.
        Collections.sort(currencies);
        spinner.setAdapter(new ArrayAdapter<>(getContext(), R.layout.dropdown_custom, currencies));
        String tmp = "USD";
        // A code outside the list falls back to USD, which is in the list, so the spinner shows a
        // valid entry.
        if(currencies.contains(currency))
            tmp = currency;
        final String currentCurrency = tmp;
        for(int i = 0; i < currencies.size(); i++)
        {
            if(currencies.get(i).equals(currentCurrency)) {
                spinner.setSelection(i);
                break;
            }
        }
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(ignoreFirstSelection) {
                    ignoreFirstSelection = false;
                    return;
                }
                SharedPreferences.Editor e = prefs.edit();
                // For an ArrayAdapter the item id equals its position, so this reads from the
                // sorted list.
                e.putString(context.getString(R.string.prefCurrency), currencies.get((int)id));
                e.apply();
                changed = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    protected void onDialogClosed(boolean positiveResult)
    {
        if(changed) {
            // Only a real selection triggers the reset; opening and closing without picking leaves
            // stored prices intact.
            PriceManager.resetPriceDatabase(database, getContext());
        }
    }
}
