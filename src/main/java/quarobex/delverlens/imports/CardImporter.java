/*
 * Imports a card list from delimited text, read from a file when one can be opened or else from a
 * string split on newlines, into the cards table of the app's SQLite database under a given list
 * id. The constructor builds shared static catalogues of import fields, separators and presets,
 * then restores this instance's field order, separator and preset from shared preferences;
 * savePreferences writes them back. importFile runs a background task that splits each line into
 * tokens and pairs the i-th selected field with the i-th token. Fields with sqlMatch build a WHERE
 * clause that picks a card, the others build column/value lists for the insert. Lines that match
 * no card are collected and handed to the callback.
 */
package quarobex.delverlens.imports;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.view.WindowManager;
import android.widget.Toast;

import app.database.DatabaseHelper;
import quarobex.delverlens.R;
import quarobex.delverlens.preferences.PreferenceHelper;
import quarobex.delverlens.util.LensUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One instance is one import configuration; preset instances made by the private constructor have
 * no context or database and are only read by findPreset and copied by applyPreset.
 */
public class CardImporter {
    protected SQLiteDatabase database;
    protected Context context;

    /**
     * Saved under the preset preference key and looked up again by findPreset, so an empty name
     * restores no preset.
     */
    public String name = "";
    /**
     * When true, the first blank line sets a flag that is never reset, so every card inserted
     * after it gets tab value 1.
     */
    public boolean sectionsOnBlank = false;
    /**
     * Turns a raw token into the text placed in SQL: either a value literal for an insert column
     * or the argument for the field's WHERE format pattern.
     */
    public static abstract class FieldTransformer {
        public abstract String transform(String input);
    }
    public static class ImportField {
        ImportField(String label, String target, boolean sqlMatch) {
            this.label = label;
            this.target = target;
            this.sqlMatch = sqlMatch;
            // Default transformer passes the token through unchanged, used by fields that need no
            // conversion.
            transformer = new FieldTransformer() {
                @Override
                public String transform(String input) {return input;}
            };
        }
        ImportField(String label, String target, boolean sqlMatch, FieldTransformer transformer) {
            this.label = label;
            this.target = target;
            this.transformer = transformer;
            this.sqlMatch = sqlMatch;
        }
        /**
         * Shown to the user and also stored in preferences, so lookups by findField depend on it
         * matching exactly.
         */
        public final String label;
        /**
         * A cards column name when sqlMatch is false, a String.format WHERE pattern when it is
         * true; empty means the token is not written to any column.
         */
        final String target;
        final FieldTransformer transformer;
        /**
         * Selects whether the token filters the card lookup (true) or becomes an inserted value
         * (false).
         */
        public final boolean sqlMatch;
    }
    /**
     * A named delimiter used as the regular expression for splitting each line; "|" is escaped at
     * import time because it is special in a regex.
     */
    public static class Separator {
        Separator(String label, String delimiter, String joiner) {
            this.label = label;
            this.delimiter = delimiter;
            this.joiner = joiner;
        }
        public final String label;
        final String delimiter;
        final String joiner;
    }

    /**
     * Order matters: the field at position i reads the token at position i, and the last field
     * also takes all remaining tokens.
     */
    ArrayList<ImportField> selectedFields;
    Separator separator;

    /**
     * Static catalogues shared by every instance, created by the first constructor call and sorted
     * by label or name.
     */
    static List<ImportField> importFields;
    static List<Separator> separators;
    static List<CardImporter> presets;

    /**
     * Linear search by label; returns null when nothing matches.
     */
    static ImportField findField(String name) {
        for(ImportField field : importFields) if(field.label.equals(name)) return field;
        return null;
    }
    static CardImporter findPreset(String name) {
        for(CardImporter preset : presets) if(preset.name.equals(name)) return preset;
        return null;
    }
    static Separator findSeparator(String name) {
        for(Separator separator : separators) if(separator.label.equals(name)) return separator;
        return null;
    }

    /**
     * Levenshtein distance by a full dynamic-programming table: row 0 and column 0 hold
     * insertion/deletion counts, each other cell takes the cheapest of substitute, delete or
     * insert. For example "cat" and "cut" give 1, "abc" and "" give 3.
     */
    static int editDistance(String a, String b) {
        int [][] dp = new int[a.length() + 1][b.length() + 1];
        for(int i = 0; i <= a.length(); i++){
            for(int j = 0; j <= b.length(); j++){
                if(i == 0)
                    dp[i][j] = j;
                else if(j == 0)
                    dp[i][j] = i;
                else
                    dp[i][j] = Math.min(Math.min(dp[i - 1][j - 1]
                                    + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1),
                            dp[i - 1][j] + 1),
                            dp[i][j - 1] + 1);
            }
        }
        return dp[a.length()][b.length()];
    }

    /**
     * The preset is applied first, then the stored field list and separator override what it set,
     * so only the preset name and sectionsOnBlank survive from it.
     */
    private void loadPreferences() {
        SharedPreferences preferences = PreferenceHelper.getPreferences(context);
        CardImporter preset = findPreset(preferences.getString(context.getString(R.string.prefImportPreset), ""));
        if(preset != null) {
            applyPreset(preset);
        }

        // Fields are stored as comma-joined labels; labels that findField no longer knows are
        // skipped.
        String [] fieldNames = preferences.getString(
                context.getString(R.string.prefImportFields),
                context.getString(R.string.importFieldQuantity) + "," + context.getString(R.string.importFieldName)
        ).split(",");
        selectedFields.clear();
        for(String fieldName : fieldNames) {
            ImportField field = findField(fieldName);
            if(field != null) selectedFields.add(field);
        }
        // Falls back to Quantity then Name when the stored list yielded no known fields.
        if(selectedFields.isEmpty()) {
            selectedFields.add(findField(context.getString(R.string.importFieldQuantity)));
            selectedFields.add(findField(context.getString(R.string.importFieldName)));
        }

        separator = findSeparator(
                preferences.getString(
                        context.getString(R.string.prefImportSeparator),
                        context.getString(R.string.importSeparatorComma)
                )
        );
        // A stored separator label that no longer exists falls back to comma.
        if(separator == null) separator = findSeparator(context.getString(R.string.importSeparatorComma));
    }

    /**
     * Counts a name as known when it equals a whole entry or either side of a two-sided "Front //
     * Back" entry, using LIKE so the comparison follows SQLite LIKE rules.
     */
    private boolean cardNameExists(String name) {
        Cursor cursor = database.rawQuery(
                "SELECT _id FROM data_names WHERE name LIKE ? OR name LIKE ? OR name LIKE ?",
                new String[]{name, name + " // %", "% // " + name});
        boolean exists = cursor.getCount() > 0;
        cursor.close();
        return exists;
    }

    /**
     * Normalises integer text, e.g. "04" becomes "4"; anything unparsable, such as "4x" or "",
     * becomes "0".
     */
    private static String quantityValue(String input) {
        try {
            return String.valueOf(Integer.parseInt(input));
        } catch (NumberFormatException ignored) {
            return "0";
        }
    }

    private void createFields() {
        importFields = new ArrayList<>();

        importFields.add(new ImportField(context.getString(R.string.importFieldIgnore), "", false));
        importFields.add(new ImportField(context.getString(R.string.importFieldAppendToNote), "", false));

        // Case-insensitive: "true" or "foil" give 1, every other value gives 0.
        importFields.add(new ImportField(context.getString(R.string.importFieldFoil), "foil", false, new FieldTransformer() {
            @Override
            public String transform(String input) {
                return input.toLowerCase().equals("true") ? "1" :
                        (input.toLowerCase().equals("false") ? "0"
                                : (input.toLowerCase().equals("foil") ? "1" : "0")
                        );
            }
        }));
        // Takes the second space-separated word when there is a space, e.g. "$ 3.50" becomes
        // "3.50"; zero, negative or unparsable prices become "0".
        importFields.add(new ImportField(context.getString(R.string.importFieldPrice), "price", false, new FieldTransformer() {
            @Override
            public String transform(String input) {
                try {
                    if(input.contains(" ")) input = input.split(" ")[1];
                    if(Float.parseFloat(input) > 0) return input;
                } catch (NumberFormatException ignored) {
                }
                return "0";
            }
        }));
        importFields.add(new ImportField(context.getString(R.string.importFieldQuantity), "quantity", false, new FieldTransformer() {
            @Override
            public String transform(String input) {
                String trimmed = input.trim();
                return trimmed.isEmpty() ? "0" : quantityValue(trimmed);
            }
        }));
        // Strips one trailing x or X before parsing, e.g. "4x" gives "4" and "12 X" gives "12"; a
        // lone "x" leaves "" and so yields "0".
        importFields.add(new ImportField(context.getString(R.string.importFieldQuantityX), "quantity", false, new FieldTransformer() {
            @Override
            public String transform(String input) {
                String trimmed = input.trim();
                if(trimmed.isEmpty()) return "0";
                if(trimmed.charAt(trimmed.length() - 1) == 'x' || trimmed.charAt(trimmed.length() - 1) == 'X')
                    trimmed = trimmed.substring(0, trimmed.length() - 1);
                return quantityValue(trimmed.trim());
            }
        }));
        // Wraps the token in double quotes so it goes into the insert as a quoted value; single
        // quotes were already doubled by the caller.
        importFields.add(new ImportField(context.getString(R.string.importFieldLanguage), "language", false, new FieldTransformer() {
            @Override
            public String transform(String input) {
                return "\"" + input + "\"";
            }
        }));
        importFields.add(new ImportField(context.getString(R.string.importFieldCondition), "condition", false, new FieldTransformer() {
            @Override
            public String transform(String input) {
                return "\"" + input + "\"";
            }
        }));
        // The pattern takes the same token three times, matching a whole name or either face of a
        // "Front // Back" name. The transformer keeps only text before "//", so "Front // Back" is
        // looked up as "Front" and found through the second pattern.
        importFields.add(new ImportField(
                context.getString(R.string.importFieldName),
                "(data_names.name LIKE '%s' OR data_names.name LIKE '%s // %%' OR data_names.name LIKE '%% // %s')",
                true,
                new FieldTransformer() {
                    @Override
                    public String transform(String input) {
                        return input.contains("//") ? input.split("//")[0].trim() : input;
                    }
                }
        ));
        importFields.add(
                new ImportField(
                        context.getString(R.string.importFieldEdition),
                        "data_editions.name LIKE '%s'",
                        true,
                        new FieldTransformer() {
                            // Edition names are loaded once on first use; the cache maps each
                            // input to its chosen name so repeated editions avoid rescanning.
                            List<String> names = new ArrayList<>();
                            HashMap<String, String> cache = new HashMap<>();
                            @Override
                            public String transform(String input) {
                                if(names.isEmpty()) {
                                    Cursor cursor = database.rawQuery("SELECT name FROM data_editions", null);
                                    cursor.moveToFirst();
                                    while (!cursor.isAfterLast()) {
                                        names.add(cursor.getString(0));
                                        cursor.moveToNext();
                                    }
                                    cursor.close();
                                }
                                // closest edition name within an edit distance of 6, else match any
                                if(!cache.containsKey(input)) {
                                    // Starts above the cutoff of 6 with "%" as the result, so an
                                    // input with no edition within distance 6 leaves a LIKE that
                                    // matches any edition. Ties keep the first name found; an
                                    // exact match ends the scan.
                                    int minDistance = 100;
                                    String matchedName = "%";
                                    for(String name : names) {
                                        int distance = editDistance(name, input);
                                        if(distance > 6) continue;
                                        if(distance < minDistance) {
                                            matchedName = name;
                                            minDistance = distance;
                                            if(distance == 0) break;
                                        }
                                    }
                                    // The chosen name comes from the database, not from the
                                    // escaped input, so its quotes are doubled here before it is
                                    // placed inside '%s'.
                                    matchedName = matchedName.replace("'", "''");
                                    cache.put(input, matchedName);
                                }
                                return cache.get(input);
                            }
                        }
                )
        );
        importFields.add(new ImportField(context.getString(R.string.importFieldEditionCode), "data_editions.tl_abb LIKE '%s'", true));
        // Removes one leading '[' and one trailing ']', e.g. "[abc]" becomes "abc"; the caller
        // only transforms non-empty tokens, so charAt(0) always has a character.
        importFields.add(new ImportField(context.getString(R.string.importFieldEditionBCodeB), "data_editions.tl_abb LIKE '%s'", true, new FieldTransformer() {
            @Override
            public String transform(String input) {
                if(input.charAt(0) == '[') input = input.substring(1);
                if(input.charAt(input.length()-1) == ']') input = input.substring(0, input.length() - 1);
                return input;
            }
        }));
        // Same stripping as above for round brackets, e.g. "(abc)" becomes "abc".
        importFields.add(new ImportField(context.getString(R.string.importFieldEditionPCodeP), "data_editions.tl_abb LIKE '%s'", true, new FieldTransformer() {
            @Override
            public String transform(String input) {
                if(input.charAt(0) == '(') input = input.substring(1);
                if(input.charAt(input.length()-1) == ')') input = input.substring(0, input.length() - 1);
                return input;
            }
        }));
        // Prefix match on the collector number, so "12" also matches "12a" or "120"; the first row
        // in price order wins.
        importFields.add(new ImportField(context.getString(R.string.importFieldCollectorsNumber), "data_cards.number LIKE '%s%%'", true));

        // Sorted by label with case-sensitive String.compareTo.
        Collections.sort(
                importFields,
                new Comparator<ImportField>() {
                    @Override
                    public int compare(ImportField importField, ImportField t1) {
                        return importField.label.compareTo(t1.label);
                    }
                }
        );
    }

    /**
     * Relies on importFields and separators already existing, since every entry is looked up by
     * label; the constructor creates them first.
     */
    private void createPresets() {
        presets = new ArrayList<>();
        CardImporter preset;

        preset = new CardImporter();
        preset.name = "CSV - DeckBox Inventory";
        preset.separator = findSeparator(context.getString(R.string.importSeparatorComma));
        preset.selectedFields.add(findField(context.getString(R.string.importFieldQuantity)));
        preset.selectedFields.add(findField(context.getString(R.string.importFieldIgnore)));
        preset.selectedFields.add(findField(context.getString(R.string.importFieldName)));
        preset.selectedFields.add(findField(context.getString(R.string.importFieldEdition)));
        preset.selectedFields.add(findField(context.getString(R.string.importFieldCollectorsNumber)));
        preset.selectedFields.add(findField(context.getString(R.string.importFieldCondition)));
        preset.selectedFields.add(findField(context.getString(R.string.importFieldLanguage)));
        preset.selectedFields.add(findField(context.getString(R.string.importFieldFoil)));
        // Six note fields fill columns 9 to 14 so that Price reads the fifteenth token; as the
        // last field it also joins any tokens after it.
        preset.selectedFields.add(findField(context.getString(R.string.importFieldAppendToNote)));
        preset.selectedFields.add(findField(context.getString(R.string.importFieldAppendToNote)));
        preset.selectedFields.add(findField(context.getString(R.string.importFieldAppendToNote)));
        preset.selectedFields.add(findField(context.getString(R.string.importFieldAppendToNote)));
        preset.selectedFields.add(findField(context.getString(R.string.importFieldAppendToNote)));
        preset.selectedFields.add(findField(context.getString(R.string.importFieldAppendToNote)));
        preset.selectedFields.add(findField(context.getString(R.string.importFieldPrice)));
        presets.add(preset);

        preset = new CardImporter();
        preset.name = "DEC - MTGO";
        preset.separator = findSeparator(context.getString(R.string.importSeparatorSpace));
        preset.selectedFields.add(findField(context.getString(R.string.importFieldQuantity)));
        preset.selectedFields.add(findField(context.getString(R.string.importFieldName)));
        // Deck formats separated by spaces use a blank line to mark where a second section starts.
        preset.sectionsOnBlank = true;
        presets.add(preset);

        preset = new CardImporter();
        preset.name = "TXT - MTGGoldfish Deck";
        preset.separator = findSeparator(context.getString(R.string.importSeparatorSpace));
        preset.selectedFields.add(findField(context.getString(R.string.importFieldQuantity)));
        preset.selectedFields.add(findField(context.getString(R.string.importFieldName)));
        preset.sectionsOnBlank = true;
        presets.add(preset);

        preset = new CardImporter();
        preset.name = "TXT - TappedOut";
        preset.separator = findSeparator(context.getString(R.string.importSeparatorSpace));
        preset.selectedFields.add(findField(context.getString(R.string.importFieldQuantity)));
        preset.selectedFields.add(findField(context.getString(R.string.importFieldName)));
        preset.sectionsOnBlank = true;
        presets.add(preset);

        preset = new CardImporter();
        preset.name = "CSV - DeckBox Deck";
        preset.separator = findSeparator(context.getString(R.string.importSeparatorComma));
        preset.selectedFields.add(findField(context.getString(R.string.importFieldQuantity)));
        preset.selectedFields.add(findField(context.getString(R.string.importFieldName)));
        preset.selectedFields.add(findField(context.getString(R.string.importFieldAppendToNote)));
        presets.add(preset);

        preset = new CardImporter();
        preset.name = "CSV - MTGGoldfish Inventory";
        preset.separator = findSeparator(context.getString(R.string.importSeparatorComma));
        preset.selectedFields.add(findField(context.getString(R.string.importFieldName)));
        preset.selectedFields.add(findField(context.getString(R.string.importFieldEditionCode)));
        preset.selectedFields.add(findField(context.getString(R.string.importFieldIgnore)));
        preset.selectedFields.add(findField(context.getString(R.string.importFieldQuantity)));
        preset.selectedFields.add(findField(context.getString(R.string.importFieldFoil)));
        presets.add(preset);

        // Sorted by name with case-sensitive String.compareTo.
        Collections.sort(
                presets,
                new Comparator<CardImporter>() {
                    @Override
                    public int compare(CardImporter cardImporter, CardImporter t1) {
                        return cardImporter.name.compareTo(t1.name);
                    }
                }
        );
    }

    private void createSeparators() {
        separators = new ArrayList<>();
        // Each label is what preferences store and findSeparator matches.
        separators.add(new Separator(context.getString(R.string.importSeparatorSpace), " ", "_"));
        separators.add(new Separator(context.getString(R.string.importSeparatorTab), "\t", " -> "));
        separators.add(new Separator(context.getString(R.string.importSeparatorSemicolon), ";", "; "));
        separators.add(new Separator(context.getString(R.string.importSeparatorVerticalBar), "|", " | "));
        separators.add(new Separator(context.getString(R.string.importSeparatorComma), ",", ", "));
        Collections.sort(
                separators,
                new Comparator<Separator>() {
                    @Override
                    public int compare(Separator separator, Separator t1) {
                        return separator.label.compareTo(t1.label);
                    }
                }
        );
    }

    /**
     * The field list is cloned so edits to this instance's list do not change the preset's list;
     * the separator is re-found by label in the shared catalogue.
     */
    void applyPreset(CardImporter preset) {
        name = preset.name;
        sectionsOnBlank = preset.sectionsOnBlank;
        selectedFields = (ArrayList<ImportField>) preset.selectedFields.clone();
        separator = findSeparator(preset.separator.label);
    }

    /**
     * True when any selected field carries this label, duplicates included.
     */
    boolean hasField(String name) {
        for(ImportField field : selectedFields) {
            if(field.label.equals(name)) return true;
        }
        return false;
    }

    /**
     * Uses the file when filename is non-empty and it opens; otherwise the newline-split content
     * is used. File lines are taken untrimmed while content lines are trimmed.
     */
    void importFile(final Activity activity, String content, final int listId, String filename, final ImportCallback callback) {
        final String [] lines;
        lines = content.split("\n");

        BufferedReader reader = null;
        int totalLines = 0;

        InputStreamReader iReader;
        if(!filename.isEmpty()) {
            try {
                FileInputStream iStream = new FileInputStream(filename);
                iReader = new InputStreamReader(iStream);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                iReader = null;
            }
        } else iReader = null;

        // count the lines first, then reopen the file for the import
        if(iReader != null) {
          try {
              reader = new BufferedReader(iReader);
              while(reader.readLine() != null) ++totalLines;
              reader.close();
              iReader = new InputStreamReader(new FileInputStream(filename));
              reader = new BufferedReader(iReader);
          } catch (IOException ignored) {}
        }

        final ProgressDialog progress = new ProgressDialog(activity);
        progress.setMessage(activity.getString(R.string.importImporting));
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setIndeterminate(false);

        // The maximum matches the unit published as progress: the number of lines read so far.
        if(reader != null) progress.setMax(totalLines);
        else progress.setMax(lines.length);
        progress.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Copied into an effectively final local so the anonymous task can read it.
        final BufferedReader fileReader = reader;
        AsyncTask<Void, Integer, String> task = new AsyncTask<Void, Integer, String>() {
            // misses counts lines that raised SQLException; insertedCount drives the "check the
            // format" message.
            int misses = 0;
            int insertedCount = 0;

            // Called from both onCancelled and onPostExecute so the file is closed however the
            // task ends.
            private void closeFileReader() {
                if(fileReader == null) return;
                try {
                    fileReader.close();
                } catch (IOException ignored) {}
            }

            @Override
            protected void onCancelled(String s) {
                super.onCancelled(s);
                closeFileReader();
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                closeFileReader();

                try {
                    if(progress.isShowing()) progress.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Nothing inserted usually means the field order or separator does not fit the
                // file.
                if(insertedCount == 0) {
                    Toast.makeText(context, "Please check the format!", Toast.LENGTH_SHORT).show();
                }
                callback.onFinished(s);
            }

            @Override
            protected String doInBackground(Void... voids) {
                String line;

                String note;
                String queryWhere;
                String queryColumns;
                String queryValues;
                boolean commander;

                StringBuilder misMatches = new StringBuilder();
                int index = 0;
                boolean divide = false;

                while(true) {
                    if (fileReader != null) {
                        try {
                            if ((line = fileReader.readLine()) == null) break;
                        } catch (IOException e) {
                            break;
                        }
                    } else {
                        if ((index >= lines.length)) break;
                        line = lines[index].trim();
                    }
                    ++index;

                    // divide stays true for all later lines once set.
                    if(line.isEmpty() && sectionsOnBlank) divide = true;
                    // Backticks are turned into apostrophes before splitting, so they are escaped
                    // like any single quote later on.
                    line = line.replace("`", "'");
                    queryColumns = "";
                    queryValues  = "";
                    queryWhere   = "";
                    note         = "";
                    commander = false;

                    // The marker is replaced by a space so it does not glue neighbouring tokens
                    // together; the card is then inserted with general=1.
                    if(line.contains("*CMDR*")) {
                        commander = true;
                        line = line.replace("*CMDR*", " ");
                    }

                    String delimiter = separator.delimiter;
                    // split takes a regex, and of the delimiters only "|" is a metacharacter.
                    if(delimiter.equals("|")) delimiter = "\\|";

                    // split on the delimiter, but not inside double quotes
                    String [] tokens = line.split(delimiter + "(?=([^\"]|\"[^\"]*\")*$)");
                    // Only the first field that writes to a given target counts, so Quantity and
                    // Quantity-x, or the three edition-code fields, never add the same column or
                    // condition twice.
                    Set<String> usedColumns = new HashSet<>();
                    // i walks fields and j walks tokens; they advance together except where the
                    // name search moves j past merged tokens.
                    for(
                            int i = 0, j = 0;
                            i < selectedFields.size() && j < tokens.length;
                            ++i, ++j
                            ) {
                        if(isCancelled()) return null;

                        StringBuilder token = new StringBuilder();
                        // The last field absorbs every remaining token joined by spaces, e.g.
                        // fields Quantity, Name and line "4 Red Stone Golem" give Name "Red Stone
                        // Golem".
                        if((i + 1) == selectedFields.size()) {
                            while(j < tokens.length) {
                                String token2 = tokens[j].trim().replace("\"", "");
                                token.append(token.length() == 0 ? token2 : (" " + token2));
                                ++j;
                            }
                        } else token = new StringBuilder(tokens[j].trim().replace("\"", ""));

                        ImportField selectedField = selectedFields.get(i);

                        // card names may contain the delimiter: take the longest joined run of tokens that is a known name
                        if((separator.delimiter.equals(",") || separator.delimiter.equals(" ")) && selectedField.label.equals(context.getString(R.string.importFieldName))) {
                            // i2 remembers the last token index whose joined run is a known name.
                            // With a space delimiter, fields Name, Quantity and line "Red Stone
                            // Golem 3", if only "Red Stone Golem" exists, then i2 is 2 and the
                            // token becomes that name. j is set back to 2, so ++j makes Quantity
                            // read "3". With no match, j returns to its start.
                            int i2 = j;
                            String tempToken = "";
                            while(j < tokens.length) {
                                if(!tempToken.isEmpty()) tempToken += separator.delimiter;
                                tempToken += tokens[j].trim().replace("\"", "");

                                if(cardNameExists(tempToken)) {
                                    i2 = j;
                                    token = new StringBuilder(tempToken);
                                }

                                j++;
                            }
                            j = i2;
                        }

                        // Empty tokens and "0" are dropped; several note fields are joined with
                        // newlines.
                        if(selectedField.label.equals(context.getString(R.string.importFieldAppendToNote))) {
                            if(!token.toString().equals("0") & token.length() > 0) {
                                note += (note.length() == 0 ? "" : "\n") + token;
                            }
                        } else {
                            // Fields with an empty target, like Ignore, contribute nothing here.
                            if(!selectedField.target.isEmpty() && !usedColumns.contains(selectedField.target)) {
                                usedColumns.add(selectedField.target);
                                // Single quotes are doubled before transforming because every
                                // result ends up inside a quoted SQL literal.
                                StringBuilder escapedToken = new StringBuilder(token.toString().replace("'", "''"));

                                if(selectedField.sqlMatch) {
                                    // An empty or "0" token adds no condition, leaving that
                                    // attribute unconstrained.
                                    if(!escapedToken.toString().equals("0") & escapedToken.length() > 0) {
                                        escapedToken = new StringBuilder(selectedField.transformer.transform(escapedToken.toString()));
                                        if(selectedField.label.equals(context.getString(R.string.importFieldName)))
                                            queryWhere +=
                                                    (queryWhere.length() == 0 ? "" : " AND ") +
                                                            String.format(selectedField.target, escapedToken, escapedToken, escapedToken);
                                        else queryWhere += (queryWhere.length() == 0 ? "" : " AND ") + String.format(selectedField.target, escapedToken);
                                    }
                                } else {
                                    // Columns and values grow in step, so the nth value always
                                    // belongs to the nth column.
                                    queryColumns += (queryColumns.length() == 0 ? "" : ",") + selectedField.target;
                                    queryValues += (queryValues.length() == 0 ? "" : ",") + selectedField.transformer.transform(escapedToken.toString());
                                }
                            }
                        }
                    }

                    Cursor cursor = null;
                    try {
                        // Picks the cheapest card with a positive price, with unpriced cards
                        // ranked after all priced ones, and excludes digital cards. A line with no
                        // condition leaves "WHERE ()", which SQLite rejects, so it lands in the
                        // SQLException branch.
                        String query = "SELECT data_cards._id FROM data_cards JOIN data_names ON data_names._id = data_cards.name JOIN " +
                                "data_editions ON " +
                                "data_editions._id = data_cards.edition LEFT JOIN prices.price ON data_cards._id = prices.price.card WHERE (" +
                                queryWhere +
                                ") AND data_cards.digital = 0 ORDER BY (CASE WHEN prices.price.price > 0 THEN prices.price.price ELSE 99999 END)";
                        cursor = database.rawQuery(query, null);

                        if(cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            int card = cursor.getInt(0);

                            // A line matched only by filters is inserted with quantity 1.
                            if(queryColumns.length() == 0) {
                                queryColumns = "quantity";
                                queryValues = "1";
                            }

                            if(commander) {
                                queryColumns += ",general";
                                queryValues += ",1";
                            }

                            // creation is the current epoch time in milliseconds and tab is 1 once
                            // a section divide was seen.
                            String dbQuery = "INSERT INTO cards(" +
                                    queryColumns +
                                    ",card,list,creation,note,tab) VALUES(" +
                                    queryValues +
                                    "," + card + "," +
                                    listId + "," +
                                    System.currentTimeMillis() + "," +
                                    "'" + note.replace("'", "''") + "'" + "," + (divide ? 1 : 0) + ")";

                            cursor.close();

                            // Checked just before writing so a cancelled import performs no
                            // further inserts.
                            if(isCancelled()) return "";
                            database.execSQL(dbQuery);
                            insertedCount++;
                        } else {
                            // The line is unchanged apart from backtick and commander-marker
                            // replacement, so the user sees roughly what was read.
                            misMatches.append(line).append('\n');
                        }
                        if(!cursor.isClosed()) cursor.close();
                    } catch (SQLException e) {
                        // Blank lines and lines of 1048576 characters or more are counted as
                        // misses but not listed.
                        if(line.length() < 1048576 && !line.trim().isEmpty()) misMatches.append(line).append('\n');
                        misses++;

                        if(cursor != null && !cursor.isClosed()) cursor.close();
                        // After more than 100 SQL errors reading from content, the remaining raw
                        // lines are listed unparsed; reading from a file simply stops.
                        if(fileReader == null) {
                            if(misses > 100) {
                                while(index < lines.length) {
                                    misMatches.append(lines[index]).append('\n');
                                    ++index;
                                }
                                break;
                            }
                        } else {
                            if(misses > 100) break;
                        }
                    }
                    publishProgress(index);
                }

                // Trimmed so no trailing newline reaches the callback; an empty string means every
                // listed line matched.
                return misMatches.toString().trim();
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
                progress.setProgress(values[0]);
            }
        }.executeOnExecutor(LensUtils.executor);
        // cancel(false) does not interrupt; the loop notices isCancelled between fields and before
        // each insert.
        progress.setOnCancelListener(dialogInterface -> task.cancel(false));
        progress.show();
    }

    public static abstract class ImportCallback {
        public abstract void onFinished(String unmatchedLines);
    }

    /**
     * Does nothing when no fields are selected, so an empty list is never stored; labels are
     * comma-joined as loadPreferences expects.
     */
    void savePreferences() {
        if(!selectedFields.isEmpty()) {
            SharedPreferences.Editor editor = PreferenceHelper.getPreferences(context).edit();

            String fieldPref = selectedFields.get(0).label;
            for(int i = 1; i < selectedFields.size(); ++i)  fieldPref += "," + selectedFields.get(i).label;
            editor.putString(context.getString(R.string.prefImportFields), fieldPref);
            editor.putString(context.getString(R.string.prefImportPreset), name);
            editor.putString(context.getString(R.string.prefImportSeparator), separator.label);

            editor.apply();
        }
    }

    /**
     * The order matters: fields and separators must exist before presets, which look them up by
     * label. The tab default is only used when loadPreferences finds no separator.
     */
    public CardImporter(Context context, String name) {
        this.context = context;
        database = DatabaseHelper.getInstance(context).getWritableDatabase();
        if(importFields == null) createFields();
        if(separators == null) createSeparators();
        if(presets == null) createPresets();

        selectedFields = new ArrayList<>();
        separator = findSeparator(context.getString(R.string.importSeparatorTab));
        loadPreferences();
    }

    public CardImporter(Context context) {
        this(context, "");
    }

    /**
     * Builds a bare preset template with an empty field list and no context or database, so it
     * must not run imports.
     */
    private CardImporter() {
        selectedFields = new ArrayList<>();
    }
}
