/*
 * Lets the user pick the stored card-image resolution from a spinner in a buttonless dialog,
 * saving the choice as soon as it is made. When the dialog closes after a change, it asks whether
 * to resize or delete the images already stored. A yes goes to ResizeConfirmListener, which starts
 * ResizeWorker on this preference's database. The native OpenCV library is loaded when the class
 * is initialised, ahead of any resize.
 */
package quarobex.delverlens.preferences;

import android.app.AlertDialog;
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

import quarobex.delverlens.R;

import java.util.ArrayList;

public class DialogImageSize extends DialogPreference {

    protected final SQLiteDatabase database;
    /**
     * The spinner reports its initial selection through onItemSelected when first laid out; this
     * flag swallows that call so merely opening the dialog does not count as a change.
     */
    protected boolean ignoreFirstSelection;
    protected boolean valueChanged;

    public DialogImageSize(Context c, AttributeSet a)
    {
        super(c,a);
        setDialogLayoutResource(R.layout.dialog_spinner);
        // The dialog has no buttons, so onDialogClosed acts on valueChanged rather than
        // positiveResult.
        setPositiveButtonText(null);
        setNegativeButtonText(null);
        valueChanged = false;
        ignoreFirstSelection = true;
        database = DatabaseHelper.getInstance(getContext()).getWritableDatabase();
    }

    @Override
    protected void onBindDialogView(View v)
    {
        super.onBindDialogView(v);
        // Reset on every opening, since the same preference object serves repeated openings.
        ignoreFirstSelection = true;
        valueChanged = false;

        final Spinner spinner = v.findViewById(R.id.localeSpinner);
        final Context context = getContext();
        final SharedPreferences prefs = PreferenceHelper.getPreferences(context);
        // Falls back to 312x445 when nothing is stored; a stored value missing from the list
        // leaves the spinner on its first entry.
        final String storedSize = prefs.getString(context.getString(R.string.prefStorageImageRes), "312x445");
        final ArrayList<String> sizes = new ArrayList<>();
        sizes.add("312x445");
        sizes.add("223x310");
        sizes.add("110x152");
        // This last option means images are not kept, which the close handler and ResizeWorker
        // treat as delete.
        sizes.add(context.getString(R.string.prefStorageImageResDontKeep));

        spinner.setAdapter(new ArrayAdapter<>(getContext(), R.layout.dropdown_custom, sizes));
        for(int i = 0; i < sizes.size(); i++)
        {
            if(sizes.get(i).equals(storedSize))
                spinner.setSelection(i);
        }
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                if(ignoreFirstSelection) {
                    ignoreFirstSelection = false;
                    return;
                }
                SharedPreferences.Editor e = prefs.edit();
                // For an ArrayAdapter the item id equals the position, so this indexes sizes
                // directly.
                e.putString(context.getString(R.string.prefStorageImageRes), sizes.get((int)id));
                e.apply();
                valueChanged = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> p){}
        });
    }

    @Override
    protected void onDialogClosed(boolean positiveResult)
    {
        if(valueChanged) {
            final Context context = getContext();
            SharedPreferences prefs = PreferenceHelper.getPreferences(getContext());
            String storedSize = prefs.getString(context.getString(R.string.prefStorageImageRes), "312x445");
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.DialogTheme);
            // The title asks either to resize to the new size or to delete stored images, matching
            // what ResizeWorker will do.
            if (!storedSize.equals(context.getString(R.string.prefStorageImageResDontKeep)))
                builder.setTitle(context.getString(R.string.prefDialogResizeStored));
            else
                builder.setTitle(context.getString(R.string.prefDialogDeleteStored));
            builder.setPositiveButton(getContext().getString(R.string.yes), new ResizeConfirmListener(this, storedSize, context));
            // Answering no keeps the new setting but leaves the stored images as they are.
            builder.setNegativeButton(getContext().getString(R.string.no), (dialogInterface, i) -> {});
            builder.show();
        }
    }

    static{
        // OpenCV's Java bindings need this native library before ResizeWorker creates any Mat.
        System.loadLibrary("opencv_java3");
    }
}
