/*
 * Turns a set of stored card rows into shareable exports: delimited text for the clipboard or an
 * import link, a CSV file, or one annotated PNG per card, optionally zipped. An instance holds an
 * export format (selected fields, separator, header, import URL), loaded from a named preset and
 * then from saved preferences. buildQuery turns the selected fields into one SQL SELECT whose
 * column 0 is the card id and whose column i+1 holds field i. formatValue then adapts each value
 * to the active format before share() or composeImage() write it out. The field, separator and
 * preset tables are static and built once by the first instance, fields and separators first
 * because presets look both up.
 */
package app.share;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import app.database.DatabaseHelper;
import app.prices.PriceManager;

import quarobex.delverlens.R;
import quarobex.delverlens.lists.CardListActions;
import quarobex.delverlens.preferences.PreferenceHelper;
import quarobex.delverlens.util.LensUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class CardExporter {

    /**
     * Active delimiter placed between field values on each output row; its label also decides when
     * values get quoted in share(). Loading from preferences falls back to the tab separator, so
     * after construction it is normally non-null.
     */
    @Nullable public Separator separator;
    /**
     * Line terminator kept with each preset and copied by copyFrom; presets that build URL
     * parameters set it to the empty string.
     */
    @Nullable public String lineEnd = "\n";
    /**
     * Header rule for CSV file output: null writes no header row, the empty string writes the
     * selected field labels joined by the separator, and any other text is written as the first
     * line.
     */
    @Nullable public String header = "";
    /**
     * Preset name; formatValue and the URL step in share() compare it to pick site-specific value
     * rewrites. It is saved so the same preset is reapplied on the next load, and it stays empty
     * when no preset was applied.
     */
    @NonNull  public String formatName = "";
    /**
     * Target opened with a view intent after a text export or a saved file, and only when it is
     * non-empty; with appendToUrl the export text is added to it.
     */
    @NonNull  public String importUrl = "";
    /**
     * Ordered list of output columns; its order sets both the order in the text output and the SQL
     * aliases, so field i is read from cursor column i + 1. Duplicates are allowed and produce
     * repeated columns.
     */
    @NonNull  public ArrayList<ExportField> selectedFields;
    public boolean appendToUrl = false;
    /**
     * Readable database handle used for every export query; instances made by the private preset
     * constructor leave this and context unset and only serve as templates for copyFrom.
     */
    protected SQLiteDatabase database;
    /**
     * Formats price values as currency text after formatValue parses them as floats.
     */
    protected PriceManager.PriceFormatter priceFormatter;
    /**
     * Used as the first line of an image export's text, as the share subject, and, after
     * sanitising, as the CSV file name.
     */
    protected String exportTitle;
    protected Context context;
    /**
     * Suffix for the sort-order and sort-direction preference keys, so several list screens can
     * keep their own sort settings.
     */
    public int sortSlot;

    /**
     * One exportable column: label is both the display text and the lookup key stored in
     * preferences, sqlExpression is inserted verbatim into the SELECT list, and aggregate marks
     * expressions such as sum() that force the query into grouped mode.
     */
    public static class ExportField {
        public final String label;
        public final String sqlExpression;
        public final boolean aggregate;
        ExportField(String label, String sqlExpression, boolean aggregate) {
            this.label = label;
            this.sqlExpression = sqlExpression;
            this.aggregate = aggregate;
        }
    }

    /**
     * Delimiter choice: label is the lookup and preference key, value is the exact text placed
     * between fields, and joiner is a second delimiter string kept with it.
     */
    public static class Separator {
        public final String label;
        public final String value;
        public final String joiner;
        Separator(String label, String value, String joiner) {
            this.label = label;
            this.value = value;
            this.joiner = joiner;
        }
    }

    /**
     * Shared lazily built tables, filled on the first constructor call using that instance's
     * Context for the resource labels, then reused by every later instance.
     */
    public static List<CardExporter> presets = null;
    public static List<Separator> separators = null;
    public static List<ExportField> allFields = null;

    /**
     * An explicit empty title is kept as-is, so image exports from this constructor add no title
     * line; the CSV path later falls back to a default file name when the title is empty.
     */
    public CardExporter(@NonNull Context context, int slot) {
        this(context, "", slot);
    }

    /**
     * Builds the static tables in the required order: fields and separators must exist before
     * presets, because initPresets resolves every preset column and delimiter through findField
     * and findSeparator.
     */
    public CardExporter(@NonNull Context context, @Nullable String title, int slot) {
        this.context = context;
        this.sortSlot = slot;
        this.database = DatabaseHelper.getInstance(context).getReadableDatabase();
        if (title != null) {
            this.exportTitle = title;
        } else {
            this.exportTitle = "dl-cards";
        }
        if (CardExporter.allFields == null) {
            this.initFields();
        }
        if (CardExporter.separators == null) {
            this.initSeparators();
        }
        if (CardExporter.presets == null) {
            this.initPresets();
        }
        priceFormatter = new PriceManager.PriceFormatter(context);
        this.selectedFields = new ArrayList<>();
        // Tab is set here as a starting value; loadPreferences immediately replaces it with the
        // saved separator or tab again.
        this.separator = CardExporter.findSeparator(context.getString(R.string.formatSeparatorTab));
        this.loadPreferences();
    }

    /**
     * Restores the saved export format in two layers: the saved preset (if its name is found)
     * first sets URL, header and defaults, then the saved field list and separator override it.
     * Calling it again discards any unsaved edits to selectedFields.
     */
    public void loadPreferences() {
        SharedPreferences prefs = PreferenceHelper.getPreferences(this.context);
        CardExporter preset = CardExporter.findPreset(prefs.getString(context.getString(R.string.prefFormatPreset), ""));
        if (preset != null) {
            this.copyFrom(preset);
        }

        // Comma-joined default labels used when no field list has been saved; for example it
        // yields the five columns quantity-with-x, name, edition, foil and price.
        String def = context.getString(R.string.formatFieldQuantityX)+","+context.getString(R.string.formatFieldName)+","+
                context.getString(R.string.formatFieldEdition)+","+context.getString(R.string.formatFieldFoil)+","+
                context.getString(R.string.formatFieldPrice);

        // The saved list is split on commas, so each stored label is matched exactly against
        // allFields by findField.
        String[] fields = prefs.getString(context.getString(R.string.prefFormatFields), def).split(",");
        this.selectedFields.clear();
        ExportField field;
        for (String label : fields) {
            field = CardExporter.findField(label);
            if (field != null) {
                this.selectedFields.add(field);
            } else {
                // Any unknown label, for example one saved under a different app language whose
                // resource text differs, throws away the whole list rather than keeping a partial
                // one.
                this.selectedFields.clear();
                break;
            }
        }
        // Reached both on an unknown label and on an empty result, and restores the same five
        // default columns as the default string above.
        if (this.selectedFields.size() == 0) {
            this.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldQuantityX)));
            this.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldName)));
            this.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldEdition)));
            this.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldFoil)));
            this.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldPrice)));
        }
        // The saved separator is matched by its label; a label not found in the current table
        // gives null and the tab fallback below.
        this.separator = CardExporter.findSeparator(prefs.getString(
                context.getString(R.string.prefFormatSeparator), context.getString(R.string.formatSeparatorTab))
        );
        if (this.separator == null) {
            this.separator = CardExporter.findSeparator(context.getString(R.string.formatSeparatorTab));
        }
    }

    /**
     * Persists the current format only when at least one field is selected, so an empty selection
     * never overwrites the saved field list.
     */
    public void savePreferences() {
        if (!this.selectedFields.isEmpty()) {
            SharedPreferences.Editor edit = PreferenceHelper.getPreferences(this.context).edit();
            // Labels are joined with commas in selection order, the same format loadPreferences
            // splits.
            String fields = this.selectedFields.get(0).label;
            for (int i = 1; i < this.selectedFields.size(); i ++) {
                fields += ","+ this.selectedFields.get(i).label;
            }
            // The three keys are written in one editor with apply(), which commits asynchronously;
            // formatName may be empty when no preset was applied, and then findPreset on load
            // finds nothing.
            edit.putString(context.getString(R.string.prefFormatFields), fields)
                    .putString(context.getString(R.string.prefFormatPreset), this.formatName)
                    .putString(context.getString(R.string.prefFormatSeparator), this.separator.label)
                    .apply();
        }
    }

    /**
     * Each delimiter pairs its field separator with a joiner string; the list is then sorted by
     * the localized label, so its order can differ between languages.
     */
    protected void initSeparators() {
        CardExporter.separators = new ArrayList<>();
        CardExporter.separators.add(new Separator(context.getString(R.string.formatSeparatorSpace), " ", "_"));
        CardExporter.separators.add(new Separator(context.getString(R.string.formatSeparatorTab), "\t", " -> "));
        CardExporter.separators.add(new Separator(context.getString(R.string.formatSeparatorSemicolon), "; ", "; "));
        CardExporter.separators.add(new Separator(context.getString(R.string.formatSeparatorComma), ",", ", "));
        CardExporter.separators.add(new Separator(context.getString(R.string.formatSeparatorVerticalBar), " | ", " | "));
        CardExporter.separators.add(new Separator(context.getString(R.string.formatSeparatorAmpersand), "&", "&"));
        Collections.sort(CardExporter.separators, new Comparator<Separator>() {
            @Override
            public int compare(Separator a, Separator b) {
                return a.label.compareTo(b.label);
            }
        });
    }

    /**
     * Builds the preset table from templates made by the private constructor; each sets a name,
     * optional import URL, header rule, separator and ordered field list, and the table is finally
     * sorted by name for display.
     */
    protected void initPresets() {
        CardExporter.presets = new ArrayList<>();
        // Template instances have no context or database, so they can only be used as sources for
        // copyFrom and must not run queries.
        CardExporter cf = new CardExporter();
        cf.formatName = "Site - PucaTrade";
        cf.importUrl = "http://pucatrade.com/cards/import";
        cf.appendToUrl = false;
        cf.header = "";
        cf.lineEnd = "\n";
        cf.separator = CardExporter.findSeparator(context.getString(R.string.formatSeparatorTab));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldQuantity)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldName)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldLanguage)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldEditionPCodeP)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldFoil)));
        CardExporter.presets.add(cf);

        cf = new CardExporter();
        cf.formatName = "Site - TappedOut (Decks)";
        cf.importUrl = "http://tappedout.net/mtg-decks/paste/";
        cf.appendToUrl = false;
        cf.header = "";
        cf.lineEnd = "\n";
        cf.separator = CardExporter.findSeparator(context.getString(R.string.formatSeparatorSpace));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldQuantity)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldName)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldEditionBCodeB)));
        CardExporter.presets.add(cf);

        cf = new CardExporter();
        cf.formatName = "Site - TappedOut (Lists)";
        cf.importUrl = "http://tappedout.net/lists/add/";
        cf.appendToUrl = false;
        cf.header = "";
        cf.lineEnd = "\n";
        cf.separator = CardExporter.findSeparator(context.getString(R.string.formatSeparatorSpace));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldQuantity)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldName)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldEditionBCodeB)));
        CardExporter.presets.add(cf);

        cf = new CardExporter();
        cf.formatName = "Site - DeckBox";
        cf.importUrl = "https://deckbox.org/";
        cf.appendToUrl = false;
        cf.header = "";
        cf.lineEnd = "\n";
        cf.separator = CardExporter.findSeparator(context.getString(R.string.formatSeparatorSpace));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldQuantity)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldName)));
        CardExporter.presets.add(cf);

        cf = new CardExporter();
        cf = new CardExporter();
        cf.formatName = "Site - EchoMTG";
        cf.importUrl = "https://www.echomtg.com/inventory/import-scryglass/";
        cf.appendToUrl = false;
        cf.header = "";
        cf.lineEnd = "\n";
        cf.separator = CardExporter.findSeparator(context.getString(R.string.formatSeparatorSpace));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldQuantity)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldName)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldEditionBCodeB)));
        CardExporter.presets.add(cf);

        cf = new CardExporter();
        cf.formatName = "CSV - EchoMTG";
        cf.importUrl = "https://www.echomtg.com/inventory/import/";
        cf.appendToUrl = false;
        cf.lineEnd = "\n";
        // A literal header is written verbatim as the first CSV line, so its column count has to
        // line up with the field list below.
        cf.header = "Reg Qty,Foil Qty,Name,Set,Acquired,Language";
        cf.separator = CardExporter.findSeparator(context.getString(R.string.formatSeparatorComma));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldNonFoilQuantity)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldFoilQuantity)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldName)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldEdition)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldPrice)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldLanguage)));
        CardExporter.presets.add(cf);

        cf = new CardExporter();
        cf.formatName = "Site - Archidekt";
        cf.importUrl = String.format("https://archidekt.com/cardImport?c=",
                context.getString(R.string.formatFieldQuantity), context.getString(R.string.formatFieldName));
        cf.appendToUrl = true;
        cf.header = "";
        cf.lineEnd = "\n";
        cf.separator = CardExporter.findSeparator(context.getString(R.string.formatSeparatorSpace));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldQuantity)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldName)));
        CardExporter.presets.add(cf);

        cf = new CardExporter();
        cf.formatName = "CSV - DeckBox";
        cf.importUrl = "https://deckbox.org/";
        cf.appendToUrl = false;
        cf.lineEnd = "\n";
        cf.header = "Count,Tradelist Count,Name,Edition,Card Number,Condition,Language,Foil,Signed,Artist Proof,Altered Art,Misprint,Promo,Textless,My Price";
        cf.separator = CardExporter.findSeparator(context.getString(R.string.formatSeparatorComma));
        // Quantity appears twice so both the first and second header columns receive the card
        // count.
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldQuantity)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldQuantity)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldName)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldEdition)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldCollectorsNumber)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldCondition)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldLanguage)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldFoil)));
        // Ignore fields keep header columns that have no matching data aligned with the header
        // text.
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldIgnore)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldIgnore)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldIgnore)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldIgnore)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldIgnore)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldIgnore)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldIgnore)));
        CardExporter.presets.add(cf);

        cf = new CardExporter();
        cf.formatName = "CSV - DeckBox - no tradelist";
        cf.importUrl = "https://deckbox.org/";
        cf.appendToUrl = false;
        cf.lineEnd = "\n";
        cf.header = "Count,Tradelist Count,Name,Edition,Card Number,Condition,Language,Foil,Signed,Artist Proof,Altered Art,Misprint,Promo,Textless,My Price";
        cf.separator = CardExporter.findSeparator(context.getString(R.string.formatSeparatorComma));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldQuantity)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldIgnore)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldName)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldEdition)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldCollectorsNumber)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldCondition)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldLanguage)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldFoil)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldIgnore)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldIgnore)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldIgnore)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldIgnore)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldIgnore)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldIgnore)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldIgnore)));
        CardExporter.presets.add(cf);

        cf = new CardExporter();
        cf.formatName = "CSV - Cardsphere (DeckBox format)";
        cf.importUrl = "https://www.cardsphere.com";
        cf.appendToUrl = false;
        cf.lineEnd = "\n";
        cf.header = "Count,Tradelist Count,Name,Edition,Card Number,Condition,Language,Foil,Signed,Artist Proof,Altered Art,Misprint,Promo,Textless,My Price";
        cf.separator = CardExporter.findSeparator(context.getString(R.string.formatSeparatorComma));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldQuantity)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldQuantity)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldName)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldEdition)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldCollectorsNumber)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldCondition)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldLanguage)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldFoil)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldIgnore)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldIgnore)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldIgnore)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldIgnore)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldIgnore)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldIgnore)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldIgnore)));
        CardExporter.presets.add(cf);

        cf = new CardExporter();
        cf.formatName = "Site - DeckStats";
        cf.importUrl = "http://deckstats.net/upload-deck/en/";
        cf.appendToUrl = false;
        cf.lineEnd = "\n";
        cf.header = "";
        cf.separator = CardExporter.findSeparator(context.getString(R.string.formatSeparatorSpace));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldQuantity)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldName)));
        CardExporter.presets.add(cf);

        cf = new CardExporter();
        cf.formatName = "Site - MTGGoldfish";
        cf.importUrl = "http://www.mtggoldfish.com/decks/new#paper";
        cf.appendToUrl = false;
        cf.lineEnd = "\n";
        cf.header = "";
        cf.separator = CardExporter.findSeparator(context.getString(R.string.formatSeparatorSpace));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldQuantity)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldName)));
        CardExporter.presets.add(cf);

        cf = new CardExporter();
        cf.formatName = "CSV - Card Kingdom Buylist";
        cf.importUrl = "https://www.cardkingdom.com/static/csvImport";
        cf.appendToUrl = false;
        cf.lineEnd = "\n";
        cf.header = "";
        cf.separator = CardExporter.findSeparator(context.getString(R.string.formatSeparatorComma));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldName)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldEdition)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldFoil)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldQuantity)));
        CardExporter.presets.add(cf);

        cf = new CardExporter();
        cf.formatName = "CSV - MTGGoldfish";
        cf.importUrl = "http://www.mtggoldfish.com/portfolio#paper";
        cf.appendToUrl = false;
        cf.lineEnd = "\n";
        cf.header = "Card,Set ID,Set Name,Quantity,Foil";
        cf.separator = CardExporter.findSeparator(context.getString(R.string.formatSeparatorComma));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldName)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldEditionCodeMTGO)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldEdition)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldQuantity)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldFoil)));
        CardExporter.presets.add(cf);

        cf = new CardExporter();
        cf.formatName = "Site - QuietSpeculation";
        cf.importUrl = "http://www.quietspeculation.com/tradertools/?action=import";
        cf.appendToUrl = false;
        cf.lineEnd = "\n";
        cf.header = "";
        cf.separator = CardExporter.findSeparator(context.getString(R.string.formatSeparatorTab));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldName)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldEdition)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldQuantity)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldFoil)));
        CardExporter.presets.add(cf);

        cf = new CardExporter();
        cf.formatName = "CSV - Crystal Commerce (a)";
        cf.importUrl = "";
        cf.lineEnd = "\n";
        cf.appendToUrl = false;
        cf.header = "Product Name,Description,Barcode,Manufacturer SKU,Weight,Sell Price,Buy Price,Photo URL,MSRP,Max Qty,Opt Qty,ASIN,Tax Exempt,Domestic Sale Only,Category";
        cf.separator = CardExporter.findSeparator(context.getString(R.string.formatSeparatorComma));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldName)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldNote)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldIgnore)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldIgnore)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldIgnore)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldPrice)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldIgnore)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldIgnore)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldIgnore)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldIgnore)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldIgnore)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldIgnore)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldIgnore)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldIgnore)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldEdition)));
        CardExporter.presets.add(cf);

        cf = new CardExporter();
        cf.formatName = "CSV - Crystal Commerce (b)";
        cf.importUrl = "";
        cf.lineEnd = "\n";
        cf.appendToUrl = false;
        cf.header = "Product Name,Sell Price,Category,Add Qty,Condition,Language";
        cf.separator = CardExporter.findSeparator(context.getString(R.string.formatSeparatorComma));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldName)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldPrice)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldEdition)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldQuantity)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldCondition)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldLanguage)));
        CardExporter.presets.add(cf);

        cf = new CardExporter();
        cf.formatName = "CSV - TCGplayer Seller (a)";
        cf.importUrl = "https://store.tcgplayer.com/admin/Pricing";
        cf.appendToUrl = false;
        cf.lineEnd = "\n";
        cf.header = "Product Line,Product Name,Condition,Number,Set,Rarity,Quantity,Main Photo URL";
        cf.separator = CardExporter.findSeparator(context.getString(R.string.formatSeparatorComma));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldIgnore)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldName)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldCondition)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldCollectorsNumber)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldEdition)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldRarity)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldQuantity)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldIgnore)));
        CardExporter.presets.add(cf);

        cf = new CardExporter();
        cf.formatName = "CSV - Tappedout Inventory";
        cf.importUrl = "http://tappedout.net";
        cf.appendToUrl = false;
        cf.lineEnd = "\n";
        // Null header means the CSV file starts directly with data rows, unlike the empty string,
        // which writes field labels.
        cf.header = null;
        cf.separator = CardExporter.findSeparator(context.getString(R.string.formatSeparatorComma));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldNonFoilQuantity)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldName)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldEditionCode)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldEdition)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldLanguage)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldCondition)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldFoilQuantity)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldMultiverseID)));
        CardExporter.presets.add(cf);

        cf = new CardExporter();
        cf.formatName = "CSV - MTGStand";
        cf.importUrl = "https://www.mtgstand.com/editmycollection.php";
        cf.appendToUrl = false;
        cf.header = "";
        cf.lineEnd = "\n";
        cf.separator = CardExporter.findSeparator(context.getString(R.string.formatSeparatorComma));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldCondition)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldFoil)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldLanguage)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldQuantity)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldScryfallID)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldNote)));
        CardExporter.presets.add(cf);

        cf = new CardExporter();
        cf.formatName = "CSV - MKMTool";
        cf.importUrl = "";
        cf.appendToUrl = false;
        cf.header = "Count,Name,Expansion,Card Number,Foil,Language,Condition";
        cf.lineEnd = "\n";
        cf.separator = CardExporter.findSeparator(context.getString(R.string.formatSeparatorComma));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldQuantity)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldName)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldEdition)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldCollectorsNumber)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldFoil)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldLanguage)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldCondition)));
        CardExporter.presets.add(cf);

        cf = new CardExporter();
        cf.formatName = "Site - MTGStand";
        cf.importUrl = "https://www.mtgstand.com/delverlensimport.php?";
        // This preset sends cards as URL parameters: the ampersand separator joins the key=value
        // pairs formatValue builds for each field, and the empty line end is paired with the URL
        // step in share(), which joins rows with ampersands.
        cf.appendToUrl = true;
        cf.header = "";
        cf.lineEnd = "";
        cf.separator = CardExporter.findSeparator(context.getString(R.string.formatSeparatorAmpersand));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldScryfallID)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldNonFoilQuantity)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldFoilQuantity)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldCondition)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldLanguage)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldNote)));
        CardExporter.presets.add(cf);

        cf = new CardExporter();
        cf.formatName = "CSV - LigaMagic";
        cf.importUrl = "https://www.ligamagic.com/?view=colecao/import";
        cf.appendToUrl = false;
        // The header names columns in Portuguese as literal text; the ignore fields below keep the
        // data columns under their matching headers.
        cf.header = "Edicao (PTBR),Edicao (EN),Edicao (Sigla),Card (PT),Card (EN),Quantidade,Qualidade (M NM SP MP HP D),Idioma (BR EN DE ES FR IT JP KO RU TW),Raridade (M R U C),Cor (W U B R G M A L),Extras,Card #,Comentario";
        cf.lineEnd = "\n";
        cf.separator = CardExporter.findSeparator(context.getString(R.string.formatSeparatorComma));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldIgnore)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldEdition)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldEditionCode)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldIgnore)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldName)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldQuantity)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldIgnore)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldIgnore)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldIgnore)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldIgnore)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldIgnore)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldCollectorsNumber)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldNote)));
        CardExporter.presets.add(cf);

        // Lists most available fields, with name twice, for a broad comma-separated dump.
        cf = new CardExporter();
        cf.formatName = "All fields";
        cf.importUrl = "";
        cf.appendToUrl = false;
        cf.header = "";
        cf.lineEnd = "\n";
        cf.separator = CardExporter.findSeparator(context.getString(R.string.formatSeparatorComma));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldName)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldName)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldList)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldEdition)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldEditionCode)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldCollectorsNumber)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldPrice)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldTotalPrice)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldFoil)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldQuantityX)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldNote)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldLanguage)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldCondition)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldRarity)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldType)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldCMC)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldCost)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldColor)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldRulings)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldMultiverseID)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldText)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldPower)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldToughness)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldLoyalty)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldCurrency)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldScryfallID)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldTCGPlayerProductID)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldCommander)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldArtist)));
        cf.selectedFields.add(CardExporter.findField(context.getString(R.string.formatFieldEditionCodeMTGO)));
        CardExporter.presets.add(cf);

        // Sorted by name so lookups and menus see a stable alphabetical order.
        Collections.sort(CardExporter.presets, (o1, o2) -> o1.formatName.compareTo(o2.formatName));
    }

    /**
     * Defines every exportable column as an SQL expression over the joined tables in buildQuery;
     * labels come from resources so they match the strings presets and preferences use.
     */
    protected void initFields() {
        CardExporter.allFields = new ArrayList<>();
        CardExporter.allFields.add(new ExportField(context.getString(R.string.formatFieldIgnore), "\"\"", false));
        // For a card whose name row links to another name through alt, both names are joined as
        // "first // second"; otherwise the plain name is used.
        CardExporter.allFields.add(new ExportField(context.getString(R.string.formatFieldName), "(CASE WHEN data_names.alt <> 0 THEN data_names.name || ' // ' || (SELECT dn.name FROM data_names AS dn WHERE dn._id = data_names.alt) ELSE data_names.name END)", false));
        CardExporter.allFields.add(new ExportField(context.getString(R.string.formatFieldList), "lists.name", false));
        CardExporter.allFields.add(new ExportField(context.getString(R.string.formatFieldEdition), "data_editions.name", false));
        CardExporter.allFields.add(new ExportField(context.getString(R.string.formatFieldPEditionP), "'(' || data_editions.name || ')'", false));
        CardExporter.allFields.add(new ExportField(context.getString(R.string.formatFieldEditionCode), "data_editions.tl_abb", false));
        CardExporter.allFields.add(new ExportField(context.getString(R.string.formatFieldEditionBCodeB), "'[' || data_editions.tl_abb || ']'", false));
        CardExporter.allFields.add(new ExportField(context.getString(R.string.formatFieldEditionPCodeP), "'(' || data_editions.tl_abb || ')'", false));
        CardExporter.allFields.add(new ExportField(context.getString(R.string.formatFieldCollectorsNumber), "data_cards.number", false));
        // Foil is true when either the owned copy or the printing is marked foil; the two quantity
        // columns below split the same test into foil and non-foil counts, so a row contributes to
        // exactly one of them.
        CardExporter.allFields.add(new ExportField(context.getString(R.string.formatFieldFoil),
                "CASE WHEN (cards.foil OR data_cards.foil) = 1 THEN 'Foil' ELSE '' END", false));
        CardExporter.allFields.add(new ExportField(context.getString(R.string.formatFieldFoilQuantity),
                "CASE WHEN (cards.foil OR data_cards.foil) = 1 THEN cards.quantity ELSE 0 END", false));
        CardExporter.allFields.add(new ExportField(context.getString(R.string.formatFieldNonFoilQuantity),
                "CASE WHEN (cards.foil OR data_cards.foil) = 0 THEN cards.quantity ELSE 0 END", false));
        // Uses the owner's own price when it is above zero, otherwise the market foil or regular
        // price multiplied by the exchange rate; the rate is concatenated into the SQL text when
        // this table is first built, so later rate changes do not reach it.
        CardExporter.allFields.add(new ExportField(context.getString(R.string.formatFieldPrice),
                "(CASE WHEN cards.price > 0 THEN cards.price ELSE CASE WHEN (cards.foil = 1 OR data_cards.foil = 1) THEN " +
                        "prices.price.price_foil ELSE prices.price.price END *" + PriceManager.exchangeRate + " END)", false));
        // Total price applies the same per-copy price as above, multiplied by quantity and summed,
        // which marks it as an aggregate.
        CardExporter.allFields.add(new ExportField(context.getString(R.string.formatFieldTotalPrice),
                "sum((CASE WHEN cards.price > 0 THEN cards.price ELSE CASE WHEN (cards.foil = 1 OR data_cards.foil = 1) " +
                        "THEN prices.price.price_foil ELSE prices.price.price END *" + PriceManager.exchangeRate + " END) * cards.quantity)", true));
        // Quantity fields sum over grouped rows, so selecting either one merges copies that share
        // all non-aggregate values into one output row.
        CardExporter.allFields.add(new ExportField(context.getString(R.string.formatFieldQuantity), "sum(cards.quantity)", true));
        CardExporter.allFields.add(new ExportField(context.getString(R.string.formatFieldQuantityX), "sum(cards.quantity) || 'x'", true));
        CardExporter.allFields.add(new ExportField(context.getString(R.string.formatFieldNote), "cards.note", false));
        CardExporter.allFields.add(new ExportField(context.getString(R.string.formatFieldLanguage), "cards.language", false));
        CardExporter.allFields.add(new ExportField(context.getString(R.string.formatFieldCondition), "cards.condition", false));
        CardExporter.allFields.add(new ExportField(context.getString(R.string.formatFieldCommander),
                "(CASE WHEN cards.general = 1 THEN 'Commander' ELSE '' END)", false));
        CardExporter.allFields.add(new ExportField(context.getString(R.string.formatFieldArtist), "data_cards.artist", false));
        CardExporter.allFields.add(new ExportField(context.getString(R.string.formatFieldEditionCodeMTGO), "data_editions.mtgo_id", false));
        // Rarity passes S, M, R, U and C through and maps every other value, including null, to L.
        CardExporter.allFields.add(new ExportField(context.getString(R.string.formatFieldRarity),
                "(CASE WHEN data_cards.rarity = 'S' THEN 'S' ELSE (CASE WHEN data_cards.rarity = 'M' THEN 'M' ELSE " +
                        "(CASE WHEN data_cards.rarity = 'R' THEN 'R' ELSE (CASE WHEN data_cards.rarity = 'U' THEN 'U' ELSE " +
                        "(CASE WHEN data_cards.rarity = 'C' THEN 'C' ELSE 'L' END) END) END) END) END)", false));
        CardExporter.allFields.add(new ExportField(context.getString(R.string.formatFieldType), "data_names.type", false));
        CardExporter.allFields.add(new ExportField(context.getString(R.string.formatFieldCMC), "data_names.cmana", false));
        CardExporter.allFields.add(new ExportField(context.getString(R.string.formatFieldCost), "data_names.mana", false));
        CardExporter.allFields.add(new ExportField(context.getString(R.string.formatFieldText), "data_names.rules", false));
        CardExporter.allFields.add(new ExportField(context.getString(R.string.formatFieldRulings), "data_names.rulings", false));
        CardExporter.allFields.add(new ExportField(context.getString(R.string.formatFieldMultiverseID), "data_cards.multiverseid", false));
        CardExporter.allFields.add(new ExportField(context.getString(R.string.formatFieldPower), "data_names.power", false));
        CardExporter.allFields.add(new ExportField(context.getString(R.string.formatFieldToughness), "data_names.toughness", false));
        CardExporter.allFields.add(new ExportField(context.getString(R.string.formatFieldLoyalty), "data_names.loyalty", false));
        CardExporter.allFields.add(new ExportField(context.getString(R.string.formatFieldScryfallID), "data_cards.scryfall_id", false));
        CardExporter.allFields.add(new ExportField(context.getString(R.string.formatFieldTCGPlayerProductID), "data_cards.tcg_productid", false));
        CardExporter.allFields.add(new ExportField(context.getString(R.string.formatFieldCardID), "cards._id", false));
        CardExporter.allFields.add(new ExportField(context.getString(R.string.formatFieldColor), "data_names.color", false));
        CardExporter.allFields.add(new ExportField(context.getString(R.string.formatFieldAcquiredPrice), "cards.price_acquired", false));
        // USD is kept only if reading the currency fails; Currency.getInstance throws for a locale
        // without a supported country, which the catch absorbs.
        String currency = "USD";
        try {
            currency = PreferenceHelper.getPreferences(context).getString(context.getString(R.string.prefCurrency),
                    Currency.getInstance(Locale.getDefault()).getCurrencyCode());
        } catch (RuntimeException ignore) {}
        // The currency code is embedded as a quoted SQL literal, so every exported row carries the
        // same value.
        CardExporter.allFields.add(new ExportField(context.getString(R.string.formatFieldCurrency), "'"+currency+"'", false));
        Collections.sort(CardExporter.allFields, new Comparator<ExportField>() {
            @Override
            public int compare(ExportField a, ExportField b) {
                return a.label.compareTo(b.label);
            }
        });
    }

    /**
     * Used only for preset templates; it skips context, database and formatter setup.
     */
    private CardExporter() {
        this.selectedFields = new ArrayList<>();
    }

    /**
     * Linear search by exact label; returns null on a miss and requires the separator table to be
     * built first.
     */
    @Nullable
    public static Separator findSeparator(String label) {
        for (Separator separator : CardExporter.separators) {
            if (separator.label.equals(label))
                return separator;
        }
        return null;
    }

    /**
     * Linear search by exact label returning the shared field object, so presets and instances
     * reference the same ExportField instances.
     */
    @Nullable
    public static ExportField findField(String label) {
        for (ExportField field : CardExporter.allFields) {
            if (field.label.equals(label))
                return field;
        }
        return null;
    }

    /**
     * Returns the shared template itself, so callers should copy from it with copyFrom rather than
     * change it.
     */
    @Nullable
    public static CardExporter findPreset(String formatName) {
        for (CardExporter cf : CardExporter.presets) {
            if (cf.formatName.equals(formatName))
                return cf;
        }
        return null;
    }

    /**
     * Copies every format setting from a preset; the field list becomes a shallow copy, so later
     * edits to this list do not change the preset. The source separator must be non-null because
     * its label is dereferenced.
     */
    public void copyFrom(CardExporter o) {
        this.formatName = o.formatName;
        this.importUrl = o.importUrl;
        this.appendToUrl = o.appendToUrl;
        this.header = o.header;
        this.lineEnd = o.lineEnd;
        this.selectedFields = (ArrayList<ExportField>)(o.selectedFields.clone());
        this.separator = CardExporter.findSeparator(o.separator.label);
    }

    /**
     * Checks by label, so a field selected twice still just returns true.
     */
    public boolean hasField(String label) {
        for (ExportField field : this.selectedFields) {
            if (field.label.equals(label))
                return true;
        }
        return false;
    }

    /**
     * Builds one SELECT for the given whereClause, which must be a parenthesised id list such as
     * "(12,15)". Column 0 is the card id and field i is aliased to a string of i+1 letters "a".
     * Example: quantity then name gives "SELECT DISTINCT max(cards._id),sum(cards.quantity) AS
     * a,(name expr) AS aa ... GROUP BY aa".
     */
    protected String buildQuery(String whereClause) {
        // The sort preference is an ORDER BY fragment containing one %s that receives the saved
        // direction; an empty saved value falls back to name then edition.
        String orderBy = PreferenceHelper.getPreferences(context).getString(context.getString(R.string.prefSortOrder)+sortSlot, "data_names.name %s, data_editions.name");
        if (orderBy.isEmpty()) orderBy = "data_names.name %s, data_editions.name";

        // If any selected field aggregates, the whole query is grouped, because mixing sum() with
        // plain columns needs a GROUP BY.
        boolean aggregate = false;
        for (ExportField f : this.selectedFields) {
            aggregate |= f.aggregate;
        }

        // build query
        String fields = "cards._id", group = "", name = "";
        // In grouped mode each output row stands for several card rows, so the highest id among
        // them becomes column 0, which image export uses to load the picture.
        if (aggregate) fields = "DISTINCT max(cards._id)";
        for (int i = 0; i < this.selectedFields.size(); i ++) {
            ExportField field = this.selectedFields.get(i);
            // Aliases grow as "a", "aa", "aaa", giving each column a distinct name that GROUP BY
            // can reference.
            name += "a";
            fields += "," + field.sqlExpression + " AS " + name ;
            // Only non-aggregate columns go into GROUP BY, so rows merge when all plain values
            // match and their aggregate columns are summed.
            if (aggregate && !field.aggregate) {
                group += (group.isEmpty() ? " GROUP BY " + name : "," + name);
            }
        }
        // The price table is left-joined so cards without a price row still appear, with null
        // prices; the other joins are inner, so a card missing its printing, list, name or edition
        // row is dropped from the export.
        return "SELECT " + fields + " FROM cards " +
                "JOIN data_cards ON cards.card = data_cards._id " +
                "JOIN lists ON lists._id = cards.list " +
                "JOIN data_names ON data_names._id = data_cards.name " +
                "LEFT JOIN prices.price ON data_cards._id = prices.price.card " +
                "JOIN data_editions ON data_editions._id = data_cards.edition " +
                "WHERE cards._id IN " + whereClause + group +
                " ORDER BY " + String.format(orderBy, PreferenceHelper.getPreferences(context).getString(context.getString(R.string.prefSortDesc)+sortSlot, "ASC"));
    }

    /**
     * Converts one raw cursor value into the text the active format expects, keyed by field label
     * and preset name; position is the cursor row index and is used only to number URL parameters.
     * A null value is treated as empty.
     */
    private String formatValue(ExportField field, @Nullable String value, int position) {
        if (value == null) value = "";
        String returnValue = "";

        // For the URL-parameter preset each field becomes an indexed parameter; for row 2 with
        // quantity 3 the result is "q[2]=3". Empty values get defaults, and any field not listed
        // here returns the empty string.
        if (this.formatName.equals("Site - MTGStand")) {
            if (field.label.equals(context.getString(R.string.formatFieldScryfallID))) {
                returnValue = String.format(Locale.US, "scryfallid[%d]=%s", position, value);
            } else if (field.label.equals(context.getString(R.string.formatFieldNonFoilQuantity))) {
                if (value.isEmpty()) value = "0";
                returnValue = String.format(Locale.US, "q[%d]=%s", position, value);
            } else if (field.label.equals(context.getString(R.string.formatFieldLanguage))) {
                if (value.isEmpty()) value = "English";
                returnValue = String.format(Locale.US, "language[%d]=%s", position, value);
            } else if (field.label.equals(context.getString(R.string.formatFieldCondition))) {
                if (value.isEmpty()) value = "Near Mint";
                returnValue = String.format(Locale.US, "cond[%d]=%s", position, value);
            } else if (field.label.equals(context.getString(R.string.formatFieldNote))) {
                if (value.isEmpty()) value = "Imported from Delver Lens";
                returnValue = String.format(Locale.US, "note[%d]=%s", position, value);
            } else if (field.label.equals(context.getString(R.string.formatFieldFoilQuantity))) {
                if (value.isEmpty()) value = "0";
                returnValue = String.format(Locale.US, "foilq[%d]=%s", position, value);
            }
        } else {

            // Color is stored as bit flags; 0x40 means land and overrides the rest, otherwise bits
            // 1, 2, 4, 8 and 16 add White, Blue, Black, Red and Green in that order. For example
            // flags 3 give "White/Blue" and flags 0 give the empty string.
            if (field.label.equals(context.getString(R.string.formatFieldColor))) {
                // This parse needs a numeric value; an empty or null color would throw
                // NumberFormatException here.
                int flags = Integer.parseInt(value);
                if ((flags & 0x40) == 0x40) {
                    value = "Land";
                } else {
                    value = (flags & 0x01) == 0x01 ? "White" : "";
                    value += (flags & 0x02) == 0x02 ? (value.isEmpty() ? "Blue" : "/Blue") : "";
                    value += (flags & 0x04) == 0x04 ? (value.isEmpty() ? "Black" : "/Black") : "";
                    value += (flags & 0x08) == 0x08 ? (value.isEmpty() ? "Red" : "/Red") : "";
                    value += (flags & 0x10) == 0x10 ? (value.isEmpty() ? "Green" : "/Green") : "";
                }
            }

            if (field.label.equals(context.getString(R.string.formatFieldPrice)) |
                    field.label.equals(context.getString(R.string.formatFieldTotalPrice))) {
                // An empty price becomes 0 before formatting, so cards without any price still
                // print a formatted zero.
                float price = value.isEmpty() ? 0 :  Float.valueOf(value);
                value = priceFormatter.format(price);
            } else if (field.label.equals(context.getString(R.string.formatFieldName))) {
                // For these two preset names token and emblem names are rewritten with a prefix,
                // for example "Goblin Token" becomes "Token: Goblin", and the method returns at
                // once.
                if ((this.formatName.equals("Site - DeckBox") || this.formatName.equals("CSV - DeckBox"))) {
                    if (value.contains("Token")) {
                        return "Token: " + value.replace("Token", "").trim();
                    } else if (value.contains("Emblem")) {
                        return "Emblem: " + value.replace("Emblem", "").trim();
                    }
                }
            } else if (field.label.equals(context.getString(R.string.formatFieldEdition))) {
                // The contains test matches every preset name with this substring, including the
                // combined-format preset, and renames a few edition titles to the spellings those
                // formats use.
                if (this.formatName.contains("DeckBox")) {
                    if (value.equals("Magic 2014")) {
                        value = "Magic 2014 Core Set";
                    }
                    if (value.equals("Magic 2015")) {
                        value = "Magic 2015 Core Set";
                    }
                    if (value.contains("Modern Masters")) {
                        value += " Edition";
                    }
                    if (value.contains("Judge Gift Cards")) {
                        value = "Judge Gift Program";
                    }
                    if (value.contains("Resale Promos")) {
                        value = "Media Inserts";
                    }
                }
            } else if (field.label.equals(context.getString(R.string.formatFieldCondition))) {
                // Condition rewrites depend on the exact preset name; the inventory preset turns
                // full condition names, and an empty condition, into two-letter codes, while the
                // combined format fills empty values with Near Mint.
                switch (this.formatName) {
                    case "Site - DeckBox":
                    case "CSV - DeckBox":
                        if (value.equals("Slightly Played")) {
                            value = "Good (Lightly Played)";
                        } else if (value.equals("Moderately Played")) {
                            value = "Played";
                        }
                        break;
                    case "CSV - Tappedout Inventory":
                        switch (value) {
                            case "Near Mint":
                            case "": value = "NM"; break;
                            case "Slightly Played": value = "SP"; break;
                            case "Moderately Played": value = "MP"; break;
                            case "Heavily Played": value = "HP"; break;
                        }
                        break;
                    case "CSV - Cardsphere (DeckBox format)":
                        value = value.equals("") ? "Near Mint" : value;
                        break;
                }
            } else if (field.label.equals(context.getString(R.string.formatFieldLanguage))) {
                // The checks run in order, so the combined-format preset gets its English default
                // before the broader substring test for the other presets can apply.
                if (this.formatName.equals("CSV - Tappedout Inventory")) {
                    if (value.equals("English")) {
                        value = "EN";
                    }
                } else if (this.formatName.equals("CSV - Cardsphere (DeckBox format)")) {
                    value = value.equals("") ? "English" : value;
                } else if (this.formatName.contains("DeckBox")) {
                    if (value.equals("Chinese Traditional")) {
                        value = "Chinese";
                    }
                }
            } else if (field.label.equals(context.getString(R.string.formatFieldFoil))) {
                // Foil text is adapted per format: lowercase "foil", a starred marker, 1/0 flags
                // or true/false. The substring test here is case-sensitive, so it matches the two
                // site presets with that spelling but not the CSV inventory preset whose name is
                // spelled differently.
                if (this.formatName.contains("DeckBox")) {
                    if (value.equals("Foil")) {
                        value = "foil";
                    }
                } else if (this.formatName.contains("TappedOut")) {
                    if (value.equals("Foil")) {
                        value = "*F*";
                    }
                } else if (this.formatName.contains("PucaTrade") || this.formatName.contains("Magic Album") ||
                        this.formatName.contains("Card Kingdom")) {
                    value = value.equals("Foil") ? "1" : "0";
                } else if (this.formatName.contains("MKMTool")) {
                    value = value.equals("Foil") ? "true" : "false";
                }
            } else if (field.label.equals(context.getString(R.string.formatFieldEditionBCodeB))) {
                if (this.formatName.contains("TappedOut")) {
                    if (value.equals("[0]")) {
                        value = "[000]";
                    }
                }
            } else if (field.label.equals(context.getString(R.string.formatFieldEditionCode))) {
                // Edition codes are returned uppercase straight away, bypassing the other
                // rewrites.
                return value.toUpperCase();
            } else if (field.label.equals(context.getString(R.string.formatFieldRulings))) {
                // Rule and ruling text is wrapped in double quotes here; share() may quote the
                // value again when its own quoting rule applies.
                return "\""+value+"\"";
            } else if (field.label.equals(context.getString(R.string.formatFieldText))) {
                return "\""+value+"\"";
            }
            return value;
        }
        return returnValue;
    }

    protected Bitmap renderImage(Cursor data) {
        SharedPreferences prefs = PreferenceHelper.getPreferences(this.context);
        boolean copyright = prefs.getBoolean(this.context.getString(R.string.prefShareImageCopyright), true);
        boolean margin = prefs.getBoolean(this.context.getString(R.string.prefShareImageMargin), true);
        return composeImage(data, copyright, margin);
    }

    /**
     * Draws one card picture with its selected fields stacked in a centered panel near the bottom
     * and an optional mark line below. The cursor must be on a row laid out by buildQuery. Returns
     * null when no card bitmap can be loaded.
     */
    protected Bitmap composeImage(Cursor data, boolean copyright, boolean margin) {
        Bitmap cardImg = CardListActions.getCardBitmap(data.getInt(0), this.database, context);
        if (cardImg == null) return null;
        // 138840 equals 312 × 445, the size the resize below produces, so any picture of a
        // different area is scaled to that size through OpenCV before drawing.
        if (cardImg.getWidth() * cardImg.getHeight() != 138840) { // resize not-full size images
            Mat frame = new Mat();
            Utils.bitmapToMat(cardImg, frame);
            Imgproc.resize(frame, frame, new Size(312, 445));
            cardImg = Bitmap.createBitmap(frame.cols(), frame.rows(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(frame, cardImg);
        }
        int width = cardImg.getWidth();
        int height = cardImg.getHeight();
        // For a 312-pixel-wide card the margin is (int)9.36 = 9 and the bottom band is (int)18.72
        // = 18 with the mark enabled; without it the band equals the margin.
        int mWidth = margin ? (int)(width * 0.03f) : 0;
        int bWidth = copyright ? (int)(width * 0.06f) : mWidth;

        // Canvas size is margin + width + margin by band + margin + height, so a 312 × 445 card
        // gives 330 × 472 with both options on.
        Bitmap sf = Bitmap.createBitmap(mWidth + width + mWidth, bWidth + mWidth + height, Bitmap.Config.ARGB_8888);
        sf.eraseColor(Color.parseColor("#FAFAFA"));
        android.graphics.Canvas canvas = new android.graphics.Canvas(sf);
        canvas.drawBitmap(cardImg, mWidth, mWidth, null);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Semi-transparent fill for the rounded panel drawn behind the field text.
        paint.setColor(Color.parseColor("#EEFFFFFF"));
        float radius = width * 0.01f;
        // Vertical gap added below each drawn field; for a 445-pixel-high card it is (int)13.35 =
        // 13.
        int maxFieldHeight = (int)(height * 0.03f);
        Rect bounds = new Rect();
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.CENTER);

        // The field panel starts as an empty strip 70% of the canvas wide and one gap tall; each
        // drawn field replaces it with a taller copy.
        Bitmap text, temp = Bitmap.createBitmap((int) (sf.getWidth() * 0.7f), maxFieldHeight, Bitmap.Config.ARGB_8888);
        // The loop index starts at 1 because cursor column 0 is the card id, so field i - 1 reads
        // column i.
        for (int i = 1; i <= this.selectedFields.size(); i ++) {
            ExportField field = this.selectedFields.get(i - 1);
            String str;
            if (field.label.equals(context.getString(R.string.formatFieldName)) | field.label.equals(context.getString(R.string.formatFieldEdition))) {
                textPaint.setColor(context.getResources().getColor(R.color.colorPrimaryDark));
                textPaint.setTypeface(Typeface.create("normal", Typeface.BOLD));
                textPaint.setTextSize((int)(cardImg.getHeight() * 0.04f));
                str = formatValue(field, data.getString(i), data.getPosition());
                // Names and editions longer than 24 characters keep their first 25 characters plus
                // "...", so a 30-character name becomes 28 characters.
                if (str.length() > 24)
                    str = str.substring(0, Math.min(25, str.length())) + "...";
                textPaint.getTextBounds(str, 0, str.length(), bounds);
                // The new strip is one text height plus one gap taller; the old strip is copied on
                // top and the text baseline sits just below it, centered horizontally.
                text = Bitmap.createBitmap(temp.getWidth(), temp.getHeight() + bounds.height() + maxFieldHeight, Bitmap.Config.ARGB_8888);
                Canvas fieldCanvas = new Canvas(text);
                fieldCanvas.drawBitmap(temp, 0, 0, null);
                fieldCanvas.drawText(str, (int) (temp.getWidth() * 0.5f), temp.getHeight() + bounds.height(), textPaint);
                temp = text;
            } else if (field.label.equals(context.getString(R.string.formatFieldEditionCode)) |
                        field.label.equals(context.getString(R.string.formatFieldEditionBCodeB)) |
                        field.label.equals(context.getString(R.string.formatFieldEditionPCodeP))) {
                textPaint.setColor(context.getResources().getColor(R.color.colorPrimaryDark));
                textPaint.setTypeface(Typeface.create("normal", Typeface.NORMAL));
                textPaint.setTextSize((int)(cardImg.getHeight() * 0.04f));
                str = formatValue(field, data.getString(i), data.getPosition());
                textPaint.getTextBounds(str, 0, str.length(), bounds);
                text = Bitmap.createBitmap(temp.getWidth(), temp.getHeight() + bounds.height() + maxFieldHeight, Bitmap.Config.ARGB_8888);
                Canvas fieldCanvas = new Canvas(text);
                fieldCanvas.drawBitmap(temp, 0, 0, null);
                fieldCanvas.drawText(str, (int) (temp.getWidth() * 0.5f), temp.getHeight() + bounds.height(), textPaint);
                temp = text;
            } else if (field.label.equals(context.getString(R.string.formatFieldPrice)) ||
                    field.label.equals(context.getString(R.string.formatFieldTotalPrice)) ||
                    field.label.equals(context.getString(R.string.formatFieldFoil)) ||
                    field.label.equals(context.getString(R.string.formatFieldQuantity)) ||
                    field.label.equals(context.getString(R.string.formatFieldQuantityX))) {
                // Price, foil and quantity fields are drawn larger, at 6% of the card height, and
                // in the green color.
                textPaint.setColor(context.getResources().getColor(R.color.colorPrimaryGreen));
                textPaint.setTypeface(Typeface.create("normal", Typeface.BOLD));
                textPaint.setTextSize((int)(cardImg.getHeight() * 0.06f));
                str = formatValue(field, data.getString(i), data.getPosition());
                // The plain quantity gets an x here so it reads like the quantity-with-x field;
                // the foil field yields an empty string for non-foil copies and is skipped below.
                if (field.label.equals(context.getString(R.string.formatFieldQuantity)))
                    str += "x";
                if (!str.isEmpty()) {
                    textPaint.getTextBounds(str, 0, str.length(), bounds);
                    text = Bitmap.createBitmap(temp.getWidth(), temp.getHeight() + bounds.height() + maxFieldHeight, Bitmap.Config.ARGB_8888);
                    Canvas fieldCanvas = new Canvas(text);
                    fieldCanvas.drawBitmap(temp, 0, 0, null);
                    fieldCanvas.drawText(str, (int) (temp.getWidth() * 0.5f), temp.getHeight() + bounds.height(), textPaint);
                    temp = text;
                }
            } else if (field.label.equals(context.getString(R.string.formatFieldNote)) |
                        field.label.equals(context.getString(R.string.formatFieldLanguage)) |
                        field.label.equals(context.getString(R.string.formatFieldCondition))) {
                textPaint.setColor(context.getResources().getColor(R.color.textColor));
                textPaint.setTypeface(Typeface.create("normal", Typeface.NORMAL));
                textPaint.setTextSize((int)(cardImg.getHeight() * 0.04f));
                str = formatValue(field, data.getString(i), data.getPosition());
                textPaint.getTextBounds(str, 0, str.length(), bounds);
                text = Bitmap.createBitmap(temp.getWidth(), temp.getHeight() + bounds.height() + maxFieldHeight, Bitmap.Config.ARGB_8888);
                Canvas fieldCanvas = new Canvas(text);
                fieldCanvas.drawBitmap(temp, 0, 0, null);
                fieldCanvas.drawText(str, (int) (temp.getWidth() * 0.5f), temp.getHeight() + bounds.height(), textPaint);
                temp = text;
            }
        }
        // Fields outside the four label groups above are not drawn, but any selected field still
        // triggers the panel, even if it stays empty.
        if (!this.selectedFields.isEmpty()) {
            // The panel's top leaves the band plus 11% of the card height below it; with a
            // 472-pixel canvas, an 18-pixel band and a 100-pixel strip, top is (int)(472 - 100 -
            // 18 - 48.95) = 305.
            int top = (int)(sf.getHeight() - temp.getHeight() - bWidth - (height * 0.11f));
            int bottom = temp.getHeight() + top;
            int left = (int)((sf.getWidth() * 0.5f) - (temp.getWidth() * 0.5f));
            int right = temp.getWidth() + left;
            canvas.drawRoundRect(new RectF(left, top, right, bottom), radius, radius, paint);
            canvas.drawBitmap(temp, left, top, null);
        }
        if (copyright) {
            // The mark text is 70% of the band height, so an 18-pixel band gives round(12.6) = 13.
            int size = (int)Math.round(bWidth * 0.7);
            textPaint.setTextSize(size);
            textPaint.setTextAlign(Paint.Align.RIGHT);
            textPaint.setTypeface(Typeface.create("normal", Typeface.NORMAL));
            textPaint.setColor(Color.parseColor("#212121"));
            // The text is right-aligned at the inner margin, with its baseline half a text height
            // above the bottom edge: for 330 × 472 and size 13 that is x 321 and y 466.
            int x = Math.round(sf.getWidth() - mWidth);
            int y = Math.round(sf.getHeight() - (size * 0.5f));
            canvas.drawText(context.getResources().getString(R.string.shareMark), x, y, textPaint);
        }
        return sf;
    }

    /**
     * Queries a single card by id and renders it with the saved image preferences; an empty result
     * gives the placeholder drawable, while a row whose picture cannot be loaded gives null.
     */
    public Bitmap getCardImage(int cardId) {
        Cursor data = this.database.rawQuery(this.buildQuery("("+cardId+")"), null);
        try {
            if (data.getCount() > 0) {
                data.moveToFirst();
                return renderImage(data);
            }
        } finally {
            // The cursor is closed in finally, so it is released even when rendering returns or
            // throws.
            data.close();
        }
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.nocardimage);
    }

    /**
     * Same lookup as above but with explicit mark and margin flags instead of the saved
     * preferences.
     */
    public Bitmap getCardImage(int cardId, boolean copyright, boolean margin) {
        Cursor data = this.database.rawQuery(this.buildQuery("("+cardId+")"), null);
        try {
            if (data.getCount() > 0) {
                data.moveToFirst();
                return composeImage(data, copyright, margin);
            }
        } finally {
            data.close();
        }
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.nocardimage);
    }

    // action: 0 = text (clipboard / import link), 1 = CSV file, 2 = card images
    public void share(Activity host, String idList, int action, boolean show) {

        // Runs one export for the ids in idList: action selects the output, and show chooses
        // between saving to public Downloads (true) and sharing from the cache (false). The dialog
        // shows progress and cancelling it stops the task.
        final ProgressDialog pd = new ProgressDialog(host);
        pd.setProgressNumberFormat(null);
        pd.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The anonymous task needs this instance to call buildQuery, since its own "this" is the
        // task.
        final CardExporter self = this;

        // The query runs in onPreExecute on the main thread, row formatting and file writing run
        // in doInBackground on the app executor, and results are delivered in onPostExecute.
        final AsyncTask task = new AsyncTask<Void, Integer, Intent>() {

            // Task state shared across its callbacks: dir stays null when the output folder could
            // not be prepared, preview accumulates the text output, saved records CSV creation,
            // and zipping asks the next progress update to change the dialog message.
            File dir;
            Cursor data;
            String preview;
            boolean saved;
            boolean compress = false;
            boolean zipping = false;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // The cursor is opened here and must be closed by doInBackground on every return
                // path.
                data = database.rawQuery(self.buildQuery(idList), null);

                if (action == 1 | action == 2) {
                    if (show) {
                        // Saving for the user writes to public Downloads; sharing writes to the
                        // cache images folder, which must match a path exposed through the
                        // FileProvider for getUriForFile to accept it.
                        dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    } else {
                        dir = new File(host.getCacheDir(), "images");
                    }
                    // mkdirs returns false both on failure and when the folder already exists, so
                    // only both checks failing counts as an error; dir is then nulled and the
                    // dialog setup below is skipped.
                    if (!dir.mkdirs() && !dir.exists()) {
                        Toast.makeText(host, host.getString(R.string.shareError), Toast.LENGTH_SHORT).show();
                        dir = null;
                        return;
                    }
                    if (action == 2) {
                        // More than 40 rendered images are bundled into one zip instead of being
                        // shared individually.
                        compress = data.getCount() > 40;
                    }
                }

                pd.setIndeterminate(false);
                pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // The maximum is the row count, matching the per-row positions published from
                // doInBackground.
                pd.setMax(data.getCount());
                pd.setMessage(host.getString(R.string.sharePreparingImages));
            }

            // Returns false when cancelled mid-way or when zipping fails. Progress is published
            // per zipped file index.
            private boolean zipFiles(String[] files, File out) {
                // Writes each listed file into the zip under its base name only, using a 16 KB
                // copy buffer.
                ZipOutputStream zos = null;
                BufferedInputStream origin = null;
                try {
                    FileOutputStream fos = new FileOutputStream(out);
                    zos = new ZipOutputStream(new BufferedOutputStream(fos));
                    final int buffer = 16384;
                    byte[] data = new byte[buffer];
                    for (int i = 0; i < files.length; i++) {
                        FileInputStream fi = new FileInputStream(files[i]);
                        origin = new BufferedInputStream(fi, buffer);
                        // The entry name is the part after the last slash, so the folder is not
                        // stored in the archive.
                        ZipEntry entry = new ZipEntry(files[i].substring(files[i].lastIndexOf("/") + 1));
                        zos.putNextEntry(entry);
                        int count;
                        while ((count = origin.read(data, 0, buffer)) != -1) {
                            zos.write(data, 0, count);
                        }
                        origin.close();
                        // Cancellation is checked after each file, so a cancel stops the zip
                        // without writing the remaining entries.
                        if (isCancelled())
                            return false;
                        // Publishing a progress value lets onProgressUpdate switch the dialog
                        // message the first time after zipping starts.
                        this.publishProgress(i);
                    }
                    zos.close();
                } catch(Exception e) {
                    return false;
                } finally {
                    closeQuietly(origin);
                    closeQuietly(zos);
                }
                return true;
            }

            // Close errors are ignored because this runs only as cleanup in finally.
            private void closeQuietly(Closeable c) {
                if (c == null) return;
                try {
                    c.close();
                } catch (IOException ignore) {
                }
            }

            // Builds the export text row by row, writes image or CSV files as the action requires,
            // and returns the intent to launch or null. Every early return closes the cursor
            // first, except the zip and CSV failure paths, which run after it is already closed.
            @Override
            protected Intent doInBackground(Void... voids) {

                // Returns at once when the file actions lost their output folder in onPreExecute.
                if (dir == null & (action == 2 | action == 1)) {
                    data.close();
                    return null;
                }

                preview = "";

                // Image exports start the shared text with the title line; CSV files start with
                // the header chosen by the header rule; plain text exports get no header.
                if (action == 2) {
                    if (!exportTitle.isEmpty()) {
                        preview = exportTitle + '\n';
                    }
                } else if (action == 1) {
                    if (header != null) {
                        if (header.isEmpty()) {
                            if (!selectedFields.isEmpty()) {
                                preview += selectedFields.get(0).label;
                                for (int i = 1; i < selectedFields.size(); i++)
                                    preview += separator.value + selectedFields.get(i).label;
                                preview += "\n";
                            }
                        } else {
                            preview += header + '\n';
                        }
                    }
                }

                // The cursor is read from its first row to its end, with cancellation checked
                // before each row.
                data.moveToFirst();
                ArrayList<Uri> files = new ArrayList<>();
                ArrayList<String> realFiles = new ArrayList<>();
                File file;
                FileOutputStream outputStream;
                String filename;
                Bitmap cardImg;
                while (!data.isAfterLast()) {
                    if (isCancelled()) {
                        data.close();
                        return null;
                    }

                    if (!selectedFields.isEmpty()) {
                        // The first field comes from column 1, after the id column.
                        String val = formatValue(selectedFields.get(0), data.getString(1), data.getPosition());
                        // quote for comma output, space output with more than three fields, and multi-line values
                        if (separator.label.equals(context.getString(R.string.formatSeparatorComma)) ||
                                ((separator.label.equals(context.getString(R.string.formatSeparatorSpace)) && selectedFields.size() > 3)
                                        || val.contains("\n"))) {
                            // Quoting doubles inner quotes, so the value He said "hi" becomes "He
                            // said ""hi""" in the output.
                            preview += '"' + val.replace("\"", "\"\"") + '"';
                        } else {
                            preview += val;
                        }
                        for (int i = 1; i < selectedFields.size(); i++) {
                            // Field i is read from column i + 1, matching the aliases buildQuery
                            // created.
                            val = formatValue(selectedFields.get(i), data.getString(i + 1), data.getPosition());
                            if (separator.label.equals(context.getString(R.string.formatSeparatorComma)) ||
                                    ((separator.label.equals(context.getString(R.string.formatSeparatorSpace)) && selectedFields.size() > 3)
                                            || val.contains("\n"))) {
                                preview += separator.value + '"' + val.replace("\"", "\"\"") + '"';
                            } else {
                                preview += separator.value + val;
                            }
                        }
                        preview += '\n';
                    }

                    if (action == 2) {
                        // Image files use the fixed prefix, _O_ when fields are drawn or _N_ when
                        // none are, and the id padded to six digits, so card 123 becomes
                        // …_O_000123.png.
                        filename = "delverlens" + (selectedFields.isEmpty() ? "_N_" : "_O_") +
                                String.format(Locale.getDefault(), "%06d", data.getInt(0)) + ".png";
                        try {
                            file = new File(dir, filename);
                            cardImg = renderImage(data);
                            if (cardImg != null) {
                                outputStream = new FileOutputStream(file);
                                // PNG is lossless, so the quality argument has no effect on the
                                // output.
                                cardImg.compress(Bitmap.CompressFormat.PNG, 90, outputStream);
                                outputStream.flush();
                                outputStream.close();
                                // Only images that rendered are added, so the file list can be
                                // shorter than the row count.
                                files.add(FileProvider.getUriForFile(host, "quarobex.delverlens.fileprovider", file));
                                realFiles.add(file.getPath());
                            }
                        } catch (IOException e) {
                            data.close();
                            return null;
                        }
                    }
                    // Progress reports the cursor position, which ranges from 0 to one less than
                    // the dialog's maximum.
                    this.publishProgress(data.getPosition());
                    data.moveToNext();
                }
                data.close();

                String url = importUrl;
                if (appendToUrl) {
                    if (formatName.equals("Site - MTGStand")) {
                        // For the URL-parameter preset rows are joined with ampersands, so rows
                        // "q[0]=1" and "q[1]=2" become "q[0]=1&q[1]=2" after the last newline is
                        // trimmed.
                        url += preview.trim().replace("\n", "&");
                    } else {
                        // Other appended exports keep every newline as %0A, including the final
                        // one.
                        url += preview.replace("\n", "%0A");
                    }
                }

                Intent intent;
                // Compression is only set for image exports in onPreExecute, so this zip step
                // never runs for text or CSV.
                if (this.compress) {
                    try {
                        zipping = true;
                        File zipOutputFile = new File(dir, "images.zip");
                        zipOutputFile.createNewFile();
                        Uri zip = FileProvider.getUriForFile(host, "quarobex.delverlens.fileprovider", zipOutputFile);
                        String[] rawFiles = new String[realFiles.size()];
                        for (int i = 0; i < rawFiles.length; i ++)
                            rawFiles[i] = realFiles.get(i);
                        // A failed or cancelled zip returns null, leaving the individual images on
                        // disk.
                        if (!zipFiles(rawFiles, zipOutputFile))
                            return null;
                        // After a successful zip the separate PNGs are deleted and the share list
                        // holds only the zip's URI.
                        for (String image : realFiles)
                            new File(image).delete();
                        files.clear();
                        files.add(zip);
                    } catch (IOException e) {
                        return null;
                    }
                }

                if (action == 2) {
                    intent = new Intent();
                    // A zip is shared as one stream; separate images are sent as a list of URIs
                    // together with the export text.
                    intent.setAction(compress ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
                    intent.setType(compress ? "application/zip" : "image/png");
                    intent.putExtra(Intent.EXTRA_TEXT, preview);
                    intent.putExtra(Intent.EXTRA_TITLE, exportTitle);
                    intent.putExtra(Intent.EXTRA_SUBJECT, exportTitle);
                    if (compress & !files.isEmpty())
                        intent.putExtra(Intent.EXTRA_STREAM, files.get(0));
                    else
                        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
                    return Intent.createChooser(intent, "Share CSV file");
                } else if (action != 0) {
                    Uri uri = null;
                    try {
                        if (exportTitle == null || exportTitle.isEmpty())
                            exportTitle = "dl-cards";
                        // Characters that are awkward in file names are replaced or removed; for
                        // example "My Deck: R/G #1" becomes "My_Deck-_R-G_1".
                        String title = exportTitle.replace("/", "-")
                                .replace("~", "-")
                                .replace("\"", "''")
                                .replace("#", "")
                                .replace("%", "")
                                .replace("&", "")
                                .replace("*", "")
                                .replace("<", "")
                                .replace(">", "")
                                .replace("\\", "")
                                .replace("{", "")
                                .replace("}", "")
                                .replace("|", "")
                                .replace(":", "-")
                                .replace("?", "")
                                .replace(" ", "_");
                        // A title made entirely of removed characters falls back to a fixed name
                        // so the file still gets a base name.
                        if (title.isEmpty()) title = "delver-lens";
                        file = new File(dir, title + ".csv");
                        // Any earlier export with the same name is deleted first, so the file is
                        // created fresh each time.
                        if (file.exists()) {
                            file.delete();
                        }
                        // saved records whether creation reported a new file; onPostExecute uses
                        // it for the saved or error message when saving to Downloads.
                        this.saved = file.createNewFile();
                        if (!show) {
                            uri = FileProvider.getUriForFile(host, "quarobex.delverlens.fileprovider", file);
                        }
                        outputStream = new FileOutputStream(file);
                        try {
                            // The text is encoded with the platform default charset.
                            outputStream.write(preview.getBytes());
                            outputStream.flush();
                        } finally {
                            outputStream.close();
                        }
                        // The saved file is registered with DownloadManager so it is listed as a
                        // completed download with a notification.
                        if (show) {
                            DownloadManager dm = (DownloadManager) host.getSystemService(Context.DOWNLOAD_SERVICE);
                            dm.addCompletedDownload(title, "File created!", true,
                                    "text/csv", file.getPath(), file.length(), true);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.saved = false;
                        return null;
                    }
                    // When sharing, the file goes to a chooser; when saving, the import page is
                    // opened only if the format has one, otherwise nothing is launched.
                    if (!show) {
                        intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.setType("text/csv");
                        intent.putExtra(Intent.EXTRA_TITLE, exportTitle);
                        intent.putExtra(Intent.EXTRA_SUBJECT, exportTitle);
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                        return Intent.createChooser(intent, "Share CSV file");
                    } else if (!importUrl.isEmpty()) {
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        return intent;
                    }
                } else {
                    // A text export only launches the import URL, with the text appended when the
                    // format asks for it; the text also reaches the clipboard in onPostExecute.
                    if (!importUrl.isEmpty()) {
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        return intent;
                    }
                }
                return null;
            }

            // Runs on the main thread: it dismisses the dialog, copies or reports the result, then
            // launches the returned intent if any app can handle it.
            @Override
            protected void onPostExecute(Intent intent) {
                super.onPostExecute(intent);
                try {
                    // Dismissal is wrapped because the dialog's window may already be gone if the
                    // host activity finished.
                    if (pd.isShowing()) pd.dismiss();
                } catch (Exception ignore) {
                }
                // A cancelled task shows no messages and launches nothing.
                if (this.isCancelled()) return;

                // Text and image exports always copy the accumulated text to the clipboard, even
                // when no intent follows.
                if (action == 2 | action == 0) {
                    ClipboardManager cm = (ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE);
                    cm.setPrimaryClip(ClipData.newPlainText("", preview));
                    Toast.makeText(host, host.getString(R.string.shareClip), Toast.LENGTH_SHORT).show();
                    // An image export returns no intent only when writing or zipping failed.
                    if (action == 2 & dir != null & intent == null)
                        Toast.makeText(host, host.getString(R.string.shareError), Toast.LENGTH_SHORT).show();
                } else if (show) {
                    if (saved)
                        Toast.makeText(host, host.getString(R.string.shareSaved), Toast.LENGTH_SHORT).show();
                    else Toast.makeText(host, host.getString(R.string.shareError), Toast.LENGTH_SHORT).show();
                }

                if (intent != null) {
                    // resolveActivity checks that some app can handle the intent, avoiding an
                    // exception from startActivity when none can.
                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                        host.startActivity(intent);
                    } else {
                        Toast.makeText(context, context.getString(R.string.noActivity), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
                // The flag is reset so the message switches only once, on the first progress
                // update after zipping begins.
                if (zipping) {
                    zipping = false;
                    pd.setMessage(host.getString(R.string.shareZippingImages));
                }
                // During zipping the values are file indexes rather than row positions, so the bar
                // restarts from the first file.
                pd.setProgress(values[0]);
            }
        }.executeOnExecutor(LensUtils.executor);

        // cancel(false) does not interrupt the worker; the loops notice isCancelled and stop at
        // their next check.
        pd.setOnCancelListener(dialog -> {
            task.cancel(false);
        });
        // The dialog is shown only while the host activity is alive, since showing it on a
        // finishing activity can fail.
        if (!host.isFinishing()) pd.show();
    }
}
