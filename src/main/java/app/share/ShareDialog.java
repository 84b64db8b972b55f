/*
 * Shows a dialog where the user builds a card export layout from a preset, a separator and a set
 * of field switches, and then shares or downloads the file. A CardExporter owned by the dialog
 * holds the live state. The preset spinner copies a preset into it, the separator spinner sets its
 * separator, and each switch adds or removes its field from selectedFields. updateOrderText
 * redraws the field order after each of these changes. The constructor must build the exporter
 * before the switches, and the switches and both adapters before syncSelections restores the saved
 * choice; dismissing the dialog saves the exporter's preferences.
 */
package app.share;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.billing.BillingHelper;
import app.database.DatabaseHelper;

import quarobex.delverlens.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ShareDialog extends Dialog
{
    protected final Activity activity;
    protected final String fileName;
    private final TextView orderText;
    private final Spinner separatorSpinner;
    private final Spinner presetSpinner;
    private final LinearLayout switchLayout;
    /**
     * Each pair links a field to its switch, and the ignore field has no pair. createFieldSwitches
     * fills the list, and it is read whenever a preset, a sync or a reset sets every switch.
     */
    private ArrayList<Pair<CardExporter.ExportField, Switch>> switches;
    /**
     * Holds the presets shown in presetSpinner, in the same order but offset by one, because
     * spinner entry 0 is a blank entry.
     */
    List<CardExporter> presets = new LinkedList<>();
    private final CardExporter exporter;
    /**
     * Chooses which presets are listed: 0 and 1 filter by a name prefix and 2 lists all of them.
     * Only 1 shows the download button, and the value is also passed to the exporter's share call.
     */
    private final int mode;
    /**
     * Handle from getReadableDatabase; both export paths pass it to the subscription gate.
     */
    protected final SQLiteDatabase database;

    static {
        // Loads a native library once, when the class is first initialised.
        System.loadLibrary("delverlens");
    }

    public ShareDialog(Activity activity, String fileName, String title, int mode, int titleId)
    {
        super(activity, R.style.Theme_AppCompat_DayNight_DialogWhenLarge);

        this.activity = activity;
        this.fileName = fileName;

        this.mode = mode;

        setContentView(R.layout.dialog_share);
        setTitle(activity.getString(R.string.formatCustomFormat));
        separatorSpinner = findViewById(R.id.dialogShareSeparatorSpinner);
        orderText = findViewById(R.id.dialogShareOrderText);
        presetSpinner = findViewById(R.id.dialogSharePresetSpinner);
        switchLayout = findViewById(R.id.dialogShareSwitchLayout);

        database = DatabaseHelper.getInstance(activity).getReadableDatabase();

        // The exporter must exist before the switches are made, because bindFieldSwitch checks
        // each switch against its selectedFields.
        exporter = new CardExporter(activity, title, titleId);
        createFieldSwitches(activity);

        setupSeparatorSpinner();
        setupPresetSpinner();

        bindButtons();

        // Runs only after both adapters and all switches exist, since it selects spinner entries
        // and sets switch states.
        syncSelections();

        this.setOnDismissListener(this::onDismiss);
    }

    private void setupPresetSpinner()
    {
        // Entry 0 is a blank name that stands for no preset, so preset i of the filtered list
        // shows at spinner position i + 1.
        List<String> presetNames = new ArrayList<>();
        presetNames.add("");
        for (int i = 0; i < CardExporter.presets.size(); i++) {
            // A mode other than 0, 1 or 2 adds no presets, which leaves only the blank entry.
            switch (mode) {
                case 0:
                    if(CardExporter.presets.get(i).formatName.contains("Site - ") ||
                            CardExporter.presets.get(i).formatName.equals("All fields")) {
                        presets.add(CardExporter.presets.get(i));
                        presetNames.add(CardExporter.presets.get(i).formatName);
                    }
                    break;
                case 1:
                    if(CardExporter.presets.get(i).formatName.contains("CSV - ") ||
                            CardExporter.presets.get(i).formatName.equals("All fields")) {
                        presets.add(CardExporter.presets.get(i));
                        presetNames.add(CardExporter.presets.get(i).formatName);
                    }
                    break;
                case 2:
                    presets.add(CardExporter.presets.get(i));
                    presetNames.add(CardExporter.presets.get(i).formatName);
                    break;
            }
        }

        // Adapter for the spinner.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.dropdown_custom, presetNames);
        presetSpinner.setAdapter(adapter);

        presetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            // Drops the first callback, which the spinner delivers for the selection made during
            // construction, so that callback cannot copy a preset over the restored exporter
            // state.
            boolean skipInitialSelection = true;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                if (skipInitialSelection) {
                    skipInitialSelection = false;
                    return;
                }

                // ArrayAdapter uses the position as the item id, so id 0 is the blank entry.
                // Picking it clears only the name and import URL and keeps the fields and
                // separator. For example, id 3 copies presets.get(2).
                if (id == 0) {
                    exporter.formatName = "";
                    exporter.importUrl = "";
                } else {
                    exporter.copyFrom(presets.get((int)id - 1));

                    // Transfer the separator of the preset
                    int separatorIndex = CardExporter.separators.indexOf(
                            CardExporter.findSeparator(exporter.separator.label));
                    separatorSpinner.setSelection(separatorIndex, false);

                    // setChecked fires onFieldToggled for each switch whose state changes, but
                    // that method checks hasField first, so fields just copied from the preset are
                    // not added a second time.
                    for (Pair<CardExporter.ExportField, Switch> pair : switches) {
                        pair.second.setChecked(exporter.hasField(pair.first.label));
                    }

                    updateOrderText();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });
    }

    private void setupSeparatorSpinner()
    {
        List<String> separatorNames = new ArrayList<>();
        for (int i = 0; i < CardExporter.separators.size(); i++) {
            separatorNames.add(CardExporter.separators.get(i).label);
        }

        // Adapter for the spinner.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.dropdown_custom, separatorNames);
        separatorSpinner.setAdapter(adapter);

        separatorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // This also fires for the initial selection, so after layout the exporter holds
                // the separator that is shown.
                exporter.separator = CardExporter.separators.get((int)id);
                updateOrderText();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });
    }

    private void updateOrderText()
    {
        // The labels are joined with the separator's joiner. For example, fields Name, Set and
        // Count with joiner ";" give "Name;Set;Count".
        if (exporter.selectedFields.isEmpty()) {
            orderText.setText("");
        } else {
            StringBuilder stringBuilder = new StringBuilder(exporter.selectedFields.get(0).label);
            for (int i = 1; i < exporter.selectedFields.size(); i++) {
                stringBuilder.append(exporter.separator.joiner);
                stringBuilder.append(exporter.selectedFields.get(i).label);
            }
            orderText.setText(stringBuilder.toString());
        }
    }

    private void syncSelections()
    {
        // indexOf gives -1 when the saved format is not among the listed presets, and -1 + 1
        // selects entry 0, the blank one. A preset found at index k selects entry k + 1.
        int presetIndex = presets.indexOf(CardExporter.findPreset(exporter.formatName));
        if (presetIndex < presetSpinner.getCount()-1) {
            presetSpinner.setSelection(presetIndex + 1, false);
        }

        int separatorIndex = CardExporter.separators.indexOf(
                CardExporter.findSeparator(exporter.separator.label));
        if (separatorIndex < separatorSpinner.getCount()) {
            separatorSpinner.setSelection(separatorIndex, false);
        }

        for (Pair<CardExporter.ExportField, Switch> pair : switches) {
            // Switch states are made to mirror the exporter's fields. The toggle listener this
            // fires finds each field already present or already absent, so it changes nothing.
            pair.second.setChecked(exporter.selectedFields.contains(pair.first));
        }
    }

    private void onDismiss(DialogInterface dialogInterface)
    {
        // Done, Cancel and every other dismissal end here, so the current layout is saved even
        // when nothing is exported.
        exporter.savePreferences();
    }

    private void exportFileWithHeader()
    {
        // The fourth argument is true on this download path and false on the Done path.
        exporter.share(activity, fileName, mode, true);
    }

    private void onDownloadClicked(View view)
    {
        // Without write access, this tap only requests the permission and returns, so it exports
        // nothing.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    7);
            return;
        }

        // The export runs only through the subscription gate, which receives the file name, the
        // database and the activity along with the task.
        BillingHelper.runWithSubscriptionGate(this::exportFileWithHeader, true, fileName, database, activity);
    }

    private void onClearClicked(View view)
    {
        resetSelection();
    }

    private void exportFileWithoutHeader()
    {
        exporter.share(activity, fileName, mode, false);
    }

    private void onDoneClicked(View view)
    {
        // dismiss is called as soon as the gate call returns, so preferences are saved on close
        // whether or not the gate runs the export.
        BillingHelper.runWithSubscriptionGate(this::exportFileWithoutHeader, true, fileName, database, activity);

        dismiss();
    }

    private void onCancelClicked(View view)
    {
        dismiss();
    }

    private void onIgnoreFieldClicked(View view)
    {
        // There is no presence check here, so each tap appends one more ignore entry to the order.
        // No switch removes these entries.
        exporter.selectedFields.add(CardExporter.findField(getContext().getString(R.string.formatFieldIgnore)));
        updateOrderText();
    }

    private void onFieldToggled(CardExporter.ExportField field, CompoundButton buttonView, boolean isChecked)
    {
        // The hasField checks make repeated or programmatic toggles harmless: this path never
        // lists a field twice and skips removing a field that is absent.
        if (isChecked) {
            if (!exporter.hasField(field.label)) {
                exporter.selectedFields.add(field);
            }
        } else {
            if (exporter.hasField(field.label)) {
                exporter.selectedFields.remove(field);
            }
        }
        updateOrderText();
    }

    private void bindButtons()
    {
        // Only mode 1 gets a working download button; in the other modes the button is hidden and
        // has no listener.
        if(mode == 1) {
            findViewById(R.id.dialogShareDownloadButton).setOnClickListener(this::onDownloadClicked);
        } else {
            findViewById(R.id.dialogShareDownloadButton).setVisibility(View.GONE);
        }
        findViewById(R.id.dialogShareClearButton).setOnClickListener(this::onClearClicked);
        findViewById(R.id.dialogShareDoneButton).setOnClickListener(this::onDoneClicked);
        findViewById(R.id.dialogShareCancelButton).setOnClickListener(this::onCancelClicked);

        findViewById(R.id.shareIgnoreFieldButton).setOnClickListener(this::onIgnoreFieldClicked);
    }

    private void bindFieldSwitch(Switch fieldSwitch, CardExporter.ExportField field)
    {
        // The switch is pre-checked from the exporter's loaded state before the listener is
        // attached, so this setChecked does not run onFieldToggled.
        if (exporter.selectedFields.contains(field)) {
            fieldSwitch.setChecked(true);
        }

        fieldSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onFieldToggled(field, buttonView, isChecked));
    }

    private void createFieldSwitches(Context context)
    {
        Resources resources = context.getResources();
        // Converts 10 density-independent pixels to screen pixels; for example, at density 2.0 the
        // result is 20.
        int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.f, resources.getDisplayMetrics());
        int textSize = resources.getDimensionPixelSize(R.dimen.h3);

        // True only for the first switch, which alone gets a top margin. Every switch has a bottom
        // margin, so stacked switches are spaced by one margin.
        boolean unchecked = true;
        switches = new ArrayList<>();
        for (CardExporter.ExportField field : CardExporter.allFields) {
            // Ignoring field does not get a switch
            if(field.label.equals(getContext().getString(R.string.formatFieldIgnore))) {
                continue;
            }
            Switch fieldSwitch = new Switch(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.setMargins(
                    margin,
                    unchecked ? margin : 0,
                    margin,
                    margin
            );
            fieldSwitch.setLayoutParams(params);
            fieldSwitch.setPadding(margin, 0, margin, 0);
            fieldSwitch.setText(field.label);
            fieldSwitch.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

            switches.add(new Pair<>(field, fieldSwitch));

            bindFieldSwitch(fieldSwitch, field);

            switchLayout.addView(fieldSwitch);
            unchecked = false;
        }
    }

    public void resetSelection() {
        // Unchecking fires onFieldToggled, which removes each switched field; the clear below also
        // drops ignore entries, which have no switch.
        for (Pair<CardExporter.ExportField, Switch> pair : switches) {
            pair.second.setChecked(false);
        }

        exporter.formatName = "";
        exporter.importUrl = "";
        exporter.selectedFields.clear();

        orderText.setText("");

        // Returns the spinner to the blank entry, whose state has already been set above.
        presetSpinner.setSelection(0);
        updateOrderText();
    }
}
