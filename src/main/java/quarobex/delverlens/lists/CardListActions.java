/*
 * Implements the per-card actions of a card list screen as static methods that read and write the
 * cards and lists tables and the printing catalog (data_cards, data_editions and the attached
 * prices database) through the DatabaseHelper singleton. Most actions read the current value, show
 * an AlertDialog, write the chosen value to the cards row named by its _id, and then run a
 * caller-supplied Runnable so the screen can refresh. Downloads and price loading run in
 * AsyncTasks on LensUtils.executor and report back through ResultCallback or through adapter
 * refreshes. Camera capture is split into takeCardPhoto and onCardPhotoTaken, which share static
 * pending fields and must be called in that order.
 */
package quarobex.delverlens.lists;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.database.DatabaseHelper;
import app.prices.PriceManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import quarobex.delverlens.R;
import quarobex.delverlens.capture.SaveCardTask;
import quarobex.delverlens.main.ListActions;
import quarobex.delverlens.preferences.PreferenceHelper;
import quarobex.delverlens.util.LensUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

/**
 * Instances carry only data in public fields and have no behaviour of their own; none of the
 * static actions below reads or writes those fields.
 */
public class CardListActions {
    public String header;
    public String footer;
    public String caption;
    public boolean highlighted;
    public Spanned styledTitle;
    public Spanned styledSubtitle;
    public String extraInfo;
    public String sourceName;
    public String remark;
    public int number;
    public int count;
    public int index;
    public String title;
    public float amount;
    public String label;
    public int position;
    public boolean enabled;
    public boolean visible;
    public int total;
    public int offset;
    public int order;
    public boolean selected;
    public boolean checked;
    public int level;
    public int kind;
    public boolean expanded;
    public String subtitle;
    public String summary;
    public boolean active;
    public String description;
    public String detail;
    public String text = "";
    public boolean pending = false;
    public boolean hidden = false;
    public boolean locked = false;

    // Row model of the list screen, the search results and their adapters. cardId is the
    // cards._id of the row (the data id for catalog search rows), variantId its printing's
    // data_cards._id and editionId its data_editions._id.
    public int cardId;
    public int variantId;
    public int editionId;
    public String name;
    public boolean foil;
    public boolean reserved;
    public float price;
    public String priceSource;
    public int quantity;
    public int typeCode;
    public int manaValue;
    public String manaCost;
    public Spanned manaCostSpanned;
    public String type;
    public String subtype;
    public String stats;
    public String rulesText;
    public Spanned rulesSpanned;
    public String extraText;
    public String collectionText;
    public boolean inCollection;
    public boolean imageDownloaded;
    public String rarity;
    public String group;
    public int editionIcon;
    public int languageIcon;
    public int conditionIcon;
    public String languageLabel;
    public String conditionLabel;
    public boolean hasNote;
    public String note;
    public boolean published;
    public boolean commander;
    public boolean refreshImage;
    public boolean refreshIcons;
    public boolean refreshText;
    public boolean checkPriceAlert;
    public boolean checkCopies;
    public boolean checkWants;

    static {
        // Loads the OpenCV native library once, when the class is initialised, because
        // onCardPhotoTaken needs it to build a Mat. An UnsatisfiedLinkError here leaves the class
        // uninitialised, so every later use of it fails as well.
        System.loadLibrary("opencv_java3");
    }

    /**
     * Returns whether the row's image blob is non-null. When no cards row has this _id it returns
     * true, so the edition and number dialogs treat a missing row like one that already has a
     * picture. Example: a row whose image column is NULL gives false, while an id with no row
     * gives true.
     */
    public static boolean hasCardImage(int cardId, SQLiteDatabase db) {
        Cursor c = db.rawQuery("SELECT image FROM cards WHERE _id = " + cardId, null);
        if (c.getCount() == 0) {
            c.close();
            return true;
        }
        c.moveToFirst();
        boolean result = c.getBlob(0) != null;
        c.close();
        return result;
    }

    /**
     * Puts one copy of a printing into list listId on tab tab and returns the (cards._id,
     * quantity) of the affected row. An existing row with the same list, printing and tab is
     * incremented, whatever its foil, condition or language. Otherwise cardRowId decides: -1
     * inserts a fresh row with quantity 1, and any other value copies that source row's
     * attributes, quantity included, into the target list and tab. Example: a matching row with
     * quantity 2 becomes 3, and (its id, 3) is returned.
     */
    public static androidx.core.util.Pair<Integer, Integer> addOrIncrementCard(int cardId, int listId, int tab, Context context, int cardRowId) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();

        Cursor cursor = db.rawQuery("SELECT _id, quantity FROM cards" +
                " WHERE cards.list = " + listId +
                " AND cards.card = " + cardId +
                " AND cards.tab = " + tab + " LIMIT 1", null);
        int id;
        int quantity;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            id = cursor.getInt(0);
            quantity = cursor.getInt(1);
            ++quantity;
            cursor.close();
            // The new quantity is computed in Java and written back as a literal, so it is read
            // and written in two separate statements.
            db.execSQL("UPDATE cards SET quantity = " + quantity + " WHERE _id = " + id);
        } else {
            quantity = 1;
            cursor.close();

            if (cardRowId == -1) {
                ContentValues insert = new ContentValues();
                insert.put("card", cardId);
                insert.put("quantity", 1);
                insert.put("creation", System.currentTimeMillis());
                insert.put("list", listId);
                insert.put("tab", tab);

                // The picture is borrowed from the first row in any list or tab that holds the
                // same printing, so the new row shows an image already stored elsewhere. With no
                // such row, the image column is left out of the insert.
                Cursor cImage = db.rawQuery("SELECT image FROM cards WHERE card = " + cardId + " LIMIT 1", null);
                if (cImage.getCount() > 0) {
                    cImage.moveToFirst();
                    insert.put("image", cImage.getBlob(0));
                }
                cImage.close();

                // SQLiteDatabase.insert returns -1 on failure, and that value then comes back as
                // the row id in the result pair.
                id = (int) db.insert("cards", null, insert);
            } else {
                // INSERT ... SELECT copies the source row in one statement and replaces only tab
                // and list. Quantity is copied too, so copying a row of 4 creates a row of 4
                // rather than 1.
                db.execSQL("INSERT INTO cards(card,foil,price,quantity,image,creation,note,condition,language,general,tab,list) " +
                        " SELECT card,foil,price,quantity,image,creation,note,condition,language,general," + tab + "," + listId +
                        " FROM cards WHERE _id = " + cardRowId);

                // execSQL gives back no row id, so the row is looked up again with the same
                // criteria. The first lookup found no match, so this query finds the copy just
                // inserted. cardRowId must name an existing row for this read to succeed.
                cursor = db.rawQuery("SELECT _id, quantity FROM cards" +
                        " WHERE cards.list = " + listId +
                        " AND cards.card = " + cardId +
                        " AND cards.tab = " + tab + " LIMIT 1", null);
                cursor.moveToFirst();
                id = cursor.getInt(0);
                quantity = cursor.getInt(1);
                cursor.close();
            }
        }

        return new androidx.core.util.Pair<>(id, quantity);
    }

    /**
     * Opens the store's deck-builder page in a browser with the given cards prefilled, then runs
     * whenReady. The two lists are paired by index and must have equal sizes; otherwise the method
     * returns at once, without opening anything or running whenReady.
     */
    public static void openCardKingdomCart(List<String> cardNames, List<Integer> cardQuantities, Activity activity, Runnable whenReady) {
        if (cardNames.size() != cardQuantities.size()) {
            return;
        }

        // Builds the quantity, a space and the name for each card, joined by "||". Example: names
        // [A, B] with quantities [4, 2] give "4 A||2 B", and empty lists give an empty string.
        StringBuilder param = new StringBuilder();
        if (!cardNames.isEmpty()) {
            param.append(cardQuantities.get(0));
            param.append(" ");
            param.append(cardNames.get(0));
        }

        for (int i = 1; i < cardNames.size(); ++i) {
            param.append("||");

            param.append(cardQuantities.get(i));
            param.append(" ");
            param.append(cardNames.get(i));
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        String url;
        try {
            // The parameter is form-encoded, so the example above travels as "4+A%7C%7C2+B". UTF-8
            // is a charset every Java platform must support, so this encoding does not fail in
            // practice; the fallback address carries no card list.
            url = "https://www.cardkingdom.com/builder/beta/?utm_source=scanapp&utm_medium=affiliate&utm_campaign=scanapp&partner=PARTNER_ID&c=" + URLEncoder.encode(param.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            url = "https://www.cardkingdom.com/builder/beta/?utm_source=scanapp&utm_medium=affiliate&utm_campaign=scanapp&partner=PARTNER_ID";
        }
        intent.setData(Uri.parse(url));

        // resolveActivity returns null when no installed app can view the address, and the user
        // then gets a toast. whenReady runs in both cases.
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
        } else {
            Toast.makeText(activity, activity.getString(R.string.noActivity), Toast.LENGTH_SHORT).show();
        }

        whenReady.run();
    }

    /**
     * Uses the same pairing rule, parameter format and error handling as the method above, for a
     * second store's mass-entry page. Its fallback address drops every query parameter, not only
     * the card list.
     */
    public static void openTcgPlayerCart(List<String> cardNames, List<Integer> cardQuantities, Activity activity, Runnable whenReady) {
        if (cardNames.size() != cardQuantities.size()) {
            return;
        }

        StringBuilder param = new StringBuilder();
        if (!cardNames.isEmpty()) {
            param.append(cardQuantities.get(0));
            param.append(" ");
            param.append(cardNames.get(0));
        }

        for (int i = 1; i < cardNames.size(); ++i) {
            param.append("||");

            param.append(cardQuantities.get(i));
            param.append(" ");
            param.append(cardNames.get(i));
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        String url;
        try {
            url = "https://store.tcgplayer.com/massentry?productline=Magic&utm_campaign=SCANAPP&utm_medium=SCANAPP&utm_source=SCANAPP&c=" + URLEncoder.encode(param.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            url = "https://store.tcgplayer.com/massentry";
        }
        intent.setData(Uri.parse(url));

        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
        } else {
            Toast.makeText(activity, activity.getString(R.string.noActivity), Toast.LENGTH_SHORT).show();
        }

        whenReady.run();
    }

    /**
     * Passes -1 as cardRowId, so a card not yet in the chosen list is added as a fresh row of
     * quantity 1 rather than as a copy of an existing row.
     */
    public static void showCopyDialog(int cardId, int category, int tab, Context c, EditionPickListener listener) {
        showCopyDialogForList(cardId, category, tab, c, listener, -1);
    }

    /**
     * Lists every list of the given category by name, under a leading entry for creating a new
     * list. Choosing a list runs addOrIncrementCard there and reports the target list, row id and
     * quantity to listener. Nothing is written when the dialog is cancelled.
     */
    public static void showCopyDialogForList(int cardId, int category, int tab, Context c, EditionPickListener listener, int cardRowId) {
        SQLiteDatabase db = DatabaseHelper.getInstance(c).getWritableDatabase();

        final List<String> names = new ArrayList<>();
        final List<Integer> ids = new ArrayList<>();
        Cursor clist = db.rawQuery("SELECT _id, name, category FROM lists" +
                " WHERE category = " + category +
                " ORDER BY name", null);
        // With no lists, the cursor starts after its end, the loop is skipped and only the create
        // entry is shown.
        clist.moveToFirst();
        names.add(c.getString(R.string.createNewList));
        while (!clist.isAfterLast()) {
            ids.add(clist.getInt(0));
            names.add(clist.getString(1));
            clist.moveToNext();
        }
        clist.close();

        AlertDialog.Builder builder = new AlertDialog.Builder(c, R.style.DialogTheme);
        builder.setTitle("Copy to");
        builder.setItems(names.toArray(new CharSequence[names.size()]), (dialog, which) -> {
            // Entry 0 is the create entry, so names is one longer than ids and other picks map
            // back with which-1; for example, which 2 selects ids[1]. For a new list, the card is
            // added only after ListActions.createList reports the new list's id.
            if (which == 0) {
                ListActions.createList(c, category, new ListActions.IntCallback() {
                    @Override
                    protected void onResult(int listId) {
                        androidx.core.util.Pair<Integer, Integer> info = addOrIncrementCard(cardId, listId, tab, c, cardRowId);
                        listener.onEditionPicked(listId, info.first, info.second);
                    }
                });
            } else {
                int listId = ids.get(which-1);
                androidx.core.util.Pair<Integer, Integer> info = addOrIncrementCard(cardId, listId, tab, c, cardRowId);
                listener.onEditionPicked(listId, info.first, info.second);
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * Downloads the picture of the row's printing in the background, stores it in cards.image with
     * downloaded_img set to 1, and reports through callback. A cancellable progress dialog shows
     * the card name in the meantime. The callback gets false only when all three download attempts
     * fail; a stored image and every cancellation, including a row with no printing, report true.
     */
    public static void fetchCardImage(int cardId, Context context, SQLiteDatabase db, ResultCallback callback) {
        new AsyncTask<Void, Void, Boolean>() {
            private ProgressDialog progressDialog;
            // These fields are filled on the UI thread in onPreExecute and read by doInBackground.
            // nameId holds data_cards._id, not a name id.
            private int multiverseId = 0;
            private int editionId = 0, nameId = 0;

            private void cancelTask(DialogInterface d) {
                // cancel(false) only sets the flag, so a download in progress runs on until the
                // next isCancelled check.
                this.cancel(false);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                String nameQuery = "SELECT multiverseid,data_names.name,data_cards._id,data_cards.edition FROM data_cards" +
                        " JOIN cards ON data_cards._id = cards.card" +
                        " JOIN data_names ON data_names._id = data_cards.name" +
                        " WHERE cards._id = " + cardId;
                Cursor cursor = db.rawQuery(nameQuery, null);
                // A row with no matching printing cancels the task before the dialog is created.
                // That leaves progressDialog null, which is why onCancelled checks for null before
                // dismissing.
                if (cursor.getCount() == 0) {
                    cursor.close();
                    this.cancel(false);
                    return;
                }

                cursor.moveToFirst();
                this.multiverseId = cursor.getInt(0);
                this.nameId = cursor.getInt(2);
                this.editionId = cursor.getInt(3);

                String name = cursor.getString(1);
                cursor.close();

                this.progressDialog = new ProgressDialog(context);
                progressDialog.setIndeterminate(true);
                progressDialog.setMessage(String.format(context.getString(R.string.fetchingImageName), name));
                progressDialog.setOnCancelListener(this::cancelTask);
                progressDialog.show();
            }

            @Override
            protected Boolean doInBackground(Void... voids) {
                // Makes up to three attempts. Any exception in one attempt, whether from the
                // network, decoding or cropping, is swallowed and the next attempt starts. Each
                // attempt checks for cancellation first, so a cancelled task stops without
                // downloading again.
                for (int tries = 0; tries < 3; ++tries) {
                    try {
                        if (this.isCancelled()) {
                            return true;
                        }

                        // The pattern from LensUtils.getImageUrl is filled with the edition id
                        // padded to four digits and the data id padded to six; edition 7 and id
                        // 1234 give 0007 and 001234. Locale.US keeps the digits ASCII whatever the
                        // device locale.
                        String urlString = String.format(Locale.US, LensUtils.getImageUrl(context, "http://images.example/img/%04d/%06d.jpg"), editionId, nameId);
                        URL url = new URL(urlString);

                        // decodeStream returns null for data it cannot decode. The crop below then
                        // throws, and the attempt counts as failed.
                        InputStream is = (InputStream) url.getContent();
                        Bitmap cardImage = BitmapFactory.decodeStream(is);
                        is.close();
                        if (this.isCancelled()) {
                            return true;
                        }

                        // Trims 10 pixels from every edge: a 500 x 700 download becomes 480 x 680,
                        // starting at (10, 10). An image of 20 pixels or less in either dimension
                        // makes createBitmap throw, which fails the attempt.
                        cardImage = Bitmap.createBitmap(cardImage, 10, 10, cardImage.getWidth() - 20, cardImage.getHeight() - 20);
                        cardImage = LensUtils.resizeBitmap(cardImage, context);

                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // Re-encodes as JPEG at quality 95, so the blob stored in cards.image is
                        // JPEG data whatever format was downloaded.
                        cardImage.compress(Bitmap.CompressFormat.JPEG, 95, stream);

                        ContentValues tvalues = new ContentValues();
                        tvalues.put("image", stream.toByteArray());
                        tvalues.put("downloaded_img", 1);

                        // This is the last check before writing, so a task cancelled during
                        // download or re-encoding leaves the row untouched.
                        if (this.isCancelled()) {
                            return true;
                        }
                        db.update("cards", tvalues, "_id = " + cardId, null);

                        return true;
                    } catch (Exception e) {
                    }
                }

                return false;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);
                // Dismissing can throw once the window hosting the dialog is gone. Any such
                // exception is ignored so the callback still runs.
                try {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                }

                // Cancellation is reported as true, the same as a stored image, so callers go on
                // with their refresh.
                if (this.isCancelled()) {
                    callback.onFinished(true);
                } else {
                    callback.onFinished(success);
                }
            }

            @Override
            protected void onCancelled(Boolean success) {
                // Runs instead of onPostExecute after a cancel, whether from the dialog or from
                // onPreExecute, and reports true so the caller's follow-up still runs.
                super.onCancelled(success);
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                }

                callback.onFinished(true);
            }
        }.executeOnExecutor(LensUtils.executor);
    }

    /**
     * Resolves the row's printing id in the background and loads its prices through
     * PriceManager.CardPrices.loadById. callback gets false when the row has no printing with a
     * data_names entry and true otherwise; nothing that was loaded is passed on.
     */
    public static void linkCardToDataId(int cardId, Context context, SQLiteDatabase db, ResultCallback callback) {
        new AsyncTask<Void, Void, Boolean>() {
            PriceManager.CardPrices prices;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Created in onPreExecute, on the UI thread, before doInBackground needs it.
                prices = new PriceManager.CardPrices(context);
            }

            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);

                if (this.isCancelled()) {
                    callback.onFinished(true);
                } else {
                    callback.onFinished(success);
                }
            }

            @Override
            protected Boolean doInBackground(Void... voids) {
                // The join with data_names only filters rows; the selected value is
                // data_cards._id, which is stored in nameId.
                String nameQuery = "SELECT data_cards._id FROM data_cards" +
                        " JOIN cards ON data_cards._id = cards.card" +
                        " JOIN data_names ON data_names._id = data_cards.name" +
                        " WHERE cards._id = " + cardId;
                Cursor cursor = db.rawQuery(nameQuery, null);
                if (cursor.getCount() == 0) {
                    cursor.close();
                    return false;
                }

                cursor.moveToFirst();
                int nameId = cursor.getInt(0);
                cursor.close();

                prices.loadById(nameId, db);
                return true;
            }
        }.executeOnExecutor(LensUtils.executor);
    }

    /**
     * Adds a new row with quantity 1 for the same printing, list, tab and image, stamped with the
     * current time. Foil, condition, language, note and prices of the source are not in the column
     * list, so the copy does not inherit them. An unknown cardId selects nothing and so inserts
     * nothing.
     */
    public static void duplicateCard(int cardId, Context c) {
        SQLiteDatabase db = DatabaseHelper.getInstance(c).getWritableDatabase();
        db.execSQL("INSERT INTO cards(card,quantity,creation,list,tab,image)" +
                " SELECT c.card,1," + System.currentTimeMillis() + ",c.list,c.tab,c.image" +
                " FROM cards c" +
                " WHERE c._id = " + cardId);
    }

    /**
     * Receives one of its two calls from decrementCard or decrementCardInTab whenever the source
     * row exists. The methods are package-private and abstract, so only subclasses in this package
     * can implement them.
     */
    public static abstract class CardCountListener {
        abstract void onCountDecreased();
        abstract void onCardRemoved();
    }

    /**
     * Moves one copy of a row to the next tab, wrapping after the last one. The copy joins a row
     * in that tab with the same list, printing, condition, language and foil, or else becomes a
     * new row of quantity 1. The source then loses one, or is deleted if it held only one, and
     * listener is told which happened. An unknown cardId returns without calling listener.
     */
    public static void decrementCard(int cardId, Context c, CardCountListener listener, int totalTabs) {
        SQLiteDatabase db = DatabaseHelper.getInstance(c).getWritableDatabase();
        Cursor oldValues = db.rawQuery("SELECT tab,quantity,list,card,condition,language,foil FROM cards WHERE _id = " + cardId, null);
        if (oldValues.getCount() == 0) {
            oldValues.close();
            return;
        }

        oldValues.moveToFirst();
        // The stored tab is clamped to the last tab before stepping, so out-of-range values wrap
        // to 0. With totalTabs 3, tab 0 goes to 1, tab 2 goes to 0, and tab 5 clamps to 2 and then
        // goes to 0. totalTabs must be at least 1, because a modulo by zero would throw
        // ArithmeticException.
        int currentTab = Math.min(totalTabs-1, oldValues.getInt(0));
        currentTab = (currentTab+1) % totalTabs;
        int quantity = oldValues.getInt(1);
        int list = oldValues.getInt(2);
        int cardId2 = oldValues.getInt(3);
        String condition = oldValues.getString(4);
        String language = oldValues.getString(5);
        int foil = oldValues.getInt(6);
        oldValues.close();

        // Condition and language are bound as arguments, while the numbers are concatenated into
        // the SQL. LIMIT 1 takes the first of any duplicate rows.
        Cursor c2 = db.rawQuery("SELECT _id FROM cards" +
                " WHERE list = " + list +
                " AND tab = " + currentTab +
                " AND condition = ?" +
                " AND language = ?" +
                " AND foil = " + foil +
                " AND card = " + cardId2 +
                " LIMIT 1", new String[]{String.valueOf(condition), String.valueOf(language)});

        if (c2.getCount() > 0) {
            c2.moveToFirst();

            String query = "UPDATE cards SET quantity = quantity + 1" +
                    " WHERE _id = " + c2.getInt(0);
            c2.close();
            db.execSQL(query);
        } else {
            c2.close();

            // Copies every attribute, creation time included, and replaces only the quantity (with
            // 1) and the tab. The single statement is wrapped in a transaction.
            db.beginTransaction();
            db.execSQL("INSERT INTO cards(card,foil,price,image,creation,list,note,condition,language,publish,uuid,general,downloaded_img,price_acquired,quantity,tab) " +
                    "SELECT card,foil,price,image,creation,list,note,condition,language,publish,uuid,general,downloaded_img,price_acquired,1," + currentTab + " FROM cards WHERE _id = " + cardId);
            db.setTransactionSuccessful();
            db.endTransaction();
        }

        // Example: with quantity 3, one copy moves and 2 remain, reported as onCountDecreased.
        // With quantity 1, the source row is deleted once the copy exists elsewhere, reported as
        // onCardRemoved.
        if (quantity > 1) {
            ContentValues values = new ContentValues();
            values.put("quantity", quantity - 1);
            db.update("cards", values, "_id = " + cardId, null);
            listener.onCountDecreased();
        } else {
            // Remove one
            db.delete("cards", "_id = " + cardId, null);
            listener.onCardRemoved();
        }
    }

    /**
     * Edits cards.price_acquired through a decimal field prefilled from the row. Set stores the
     * typed value, with empty or unparsable text stored as 0, while Auto computes the value in SQL
     * instead. Both buttons run whenReady; cancel does not. The row must exist, because the
     * prefill reads the first row without checking.
     */
    public static void setAcquiredPriceDialog(int cardId, Context c, Runnable whenReady) {
        SQLiteDatabase db = DatabaseHelper.getInstance(c).getWritableDatabase();

        LinearLayout layout = new LinearLayout(c);
        layout.setLayoutParams(new ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
        layout.setOrientation(LinearLayout.VERTICAL);
        // Converts 10 dp to pixels for the padding; at a density of 2.0 that is 20 px.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, c.getResources().getDisplayMetrics());
        layout.setPadding(margin, margin, margin, margin);

        EditText input = new EditText(c);
        input.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
        layout.addView(input);

        Cursor cursor = db.rawQuery("SELECT price_acquired FROM cards WHERE _id = " + cardId, null);
        cursor.moveToFirst();
        input.setText(cursor.getString(0));
        cursor.close();

        AlertDialog.Builder builder = new AlertDialog.Builder(c, R.style.DialogTheme);
        builder.setTitle("Set Acquired Price");
        builder.setPositiveButton(c.getString(R.string.set), (dialog, which) -> {
            float price;
            if (!input.getText().toString().isEmpty()) {
                try {
                    // Float.parseFloat accepts only "." as the decimal point, so text such as
                    // "1,5" throws and is stored as 0.
                    price = Float.parseFloat(input.getText().toString());
                } catch (NumberFormatException e) {
                    price = 0;
                }
            } else {
                price = 0;
            }

            ContentValues values = new ContentValues();
            values.put("price_acquired", price);

            String whereClause = "_id = " + cardId;
            db.update("cards", values, whereClause, null);
            whenReady.run();
        });
        builder.setNeutralButton("Auto", (dialog, which) -> {
            // Takes the row's own price when it is not 0. Otherwise it takes the printing's market
            // price, using the foil price when either the row or the printing is marked foil,
            // times PriceManager.exchangeRate as read at click time and written into the SQL text.
            // Example: price 0, not foil, market price 2.50 and rate 0.9 give 2.25.
            String priceExpr = "(CASE WHEN cards.price <> 0 THEN cards.price" +
                    " ELSE " +
                    "(CASE WHEN (cards.foil OR data_cards.foil) == 1 THEN prices.price.price_foil ELSE prices.price.price END)" +
                    "*" + PriceManager.exchangeRate +
                    " END)";

            // The correlated subquery matches the row's printing in data_cards, and the LEFT JOIN
            // keeps it when the attached prices database has no entry. IFNULL then turns the
            // missing price into 0.
            db.execSQL("UPDATE cards SET price_acquired = (" +
                    "SELECT IFNULL(" + priceExpr + ", 0) FROM data_cards" +
                    " LEFT JOIN prices.price ON data_cards._id = prices.price.card WHERE cards.card = data_cards._id)" +
                    " WHERE _id = " + cardId);
            whenReady.run();
        });
        builder.setNegativeButton(c.getString(R.string.cancel), null);
        builder.setView(layout);
        builder.show();
    }

    /**
     * Writes lists.background for one list; whenReady may be null here.
     */
    public static void setListBackground(int listId, int background, Context c, Runnable whenReady) {
        SQLiteDatabase db = DatabaseHelper.getInstance(c).getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("background", background);
        db.update("lists", values, "_id = " + listId, null);

        if (whenReady != null) {
            whenReady.run();
        }
    }

    /**
     * Offers the conditions kept in a newline-separated preference, or in the default resource
     * string when it is unset, and writes the pick to cards.condition. For example, a preference
     * holding NM and LP on separate lines gives two entries. whenReady must not be null, because
     * it is run without a check.
     */
    public static void setConditionDialog(int cardId, Context c, Runnable whenReady) {
        SharedPreferences prefs = PreferenceHelper.getPreferences(c);
        final String[] values = prefs.getString(c.getString(R.string.prefConditions), c.getString(R.string.prefDefaultConditions)).split("\n");
        final SQLiteDatabase db = DatabaseHelper.getInstance(c).getWritableDatabase();

        AlertDialog.Builder builder = new AlertDialog.Builder(c, R.style.DialogTheme);
        builder.setTitle(c.getString(R.string.listCardConditionMenu));
        builder.setNegativeButton(c.getString(R.string.cancel), null);
        builder.setItems(values, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // This read runs before the local ContentValues named values is declared, so it
                // still refers to the outer array of options. Moving it below that declaration
                // would no longer compile.
                String selectedCondition = values[which];

                // Set the card condition in the DB
                ContentValues values = new ContentValues();
                values.put("condition", selectedCondition);
                String whereClause = "_id = " + cardId;
                db.update("cards", values, whereClause, null);

                whenReady.run();
            }
        });
        builder.show();
    }

    /**
     * Lets the user switch a row to another printing of the same card name, across editions. The
     * list shows immediately with prices as "...", while a background task loads each printing's
     * price and refreshes the adapter. Picking another printing rewrites cards.card and, when
     * updateImage is set and the row already has a picture, downloads the new printing's image
     * before whenReady runs. Picking the current printing or cancelling just runs whenReady, which
     * may be null.
     */
    public static void changeEditionDialog(int cardId, Activity c, Runnable whenReady, boolean updateImage) {
        SQLiteDatabase db = DatabaseHelper.getInstance(c).getWritableDatabase();

        final AlertDialog.Builder builder = new AlertDialog.Builder(c, R.style.DialogTheme);
        builder.setTitle("Change edition");

        LinearLayout layout = new LinearLayout(c);
        layout.setLayoutParams(new ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
        layout.setOrientation(LinearLayout.VERTICAL);
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, c.getResources().getDisplayMetrics());
        layout.setPadding(margin, margin, margin, margin);

        // Get name
        Cursor cursor = db.rawQuery("SELECT data_cards.edition, data_cards.name, data_cards._id FROM data_cards" +
                " JOIN cards ON cards.card = data_cards._id WHERE cards._id = " + cardId, null);
        // An unknown cardId returns before any dialog is shown, and whenReady is not run.
        cursor.moveToFirst();
        if (cursor.getCount() == 0) {
            cursor.close();
            return;
        }
        int currentEdition = cursor.getInt(0);
        int nameId = cursor.getInt(1);
        int cardEntryId = cursor.getInt(2);
        cursor.close();

        // Get card list
        cursor = db.rawQuery("SELECT DISTINCT data_cards._id,data_cards.number,data_editions.tl_abb,data_cards.rarity," +
                "(CASE WHEN data_cards.foil = 1 THEN prices.price.price_foil ELSE prices.price.price END) *" + PriceManager.exchangeRate + " as price," +
                "data_cards.foil,data_editions.name,data_editions._id" +
                " FROM data_editions" +
                " JOIN data_cards ON data_editions._id = data_cards.edition" +
                " LEFT JOIN prices.price ON data_cards._id = prices.price.card" +
                " WHERE data_cards.name = " + nameId + " ORDER BY data_editions.name, data_cards.number", null);
        // More than 40 printings are collapsed to one entry per edition abbreviation, taking the
        // lowest data id in the group and an empty number, so the labels show only edition names.
        // Example: a name with 55 printings over 12 editions lists 12 entries.
        if (cursor.getCount() > 40) {
            cursor.close();

            cursor = db.rawQuery("SELECT DISTINCT MIN(data_cards._id),'' AS number,data_editions.tl_abb,data_cards.rarity," +
                    "(CASE WHEN data_cards.foil = 1 THEN prices.price.price_foil ELSE prices.price.price END) *" + PriceManager.exchangeRate + " as price," +
                    "data_cards.foil,data_editions.name,data_editions._id" +
                    " FROM data_editions" +
                    " JOIN data_cards ON data_editions._id = data_cards.edition" +
                    " LEFT JOIN prices.price ON data_cards._id = prices.price.card" +
                    " WHERE data_cards.name = " + nameId + " GROUP BY data_editions.tl_abb ORDER BY data_editions.name", null);
        }
        cursor.moveToFirst();
        final List<EditionAdapter.EditionItem> items = new ArrayList<>();
        while (!cursor.isAfterLast()) {
            EditionAdapter.EditionItem item = new EditionAdapter.EditionItem();
            item.cardId = cursor.getInt(0);
            // An empty number, which comes from the collapsed query, labels the entry with the
            // edition name alone. Otherwise the label is the collector number, " - " and the
            // edition name, such as "12 - " followed by that name.
            if (cursor.getString(1).isEmpty()) {
                item.label = cursor.getString(6);
            } else {
                item.label = cursor.getString(1) + " - " + cursor.getString(6);
            }
            item.rarity = cursor.getString(3);
            item.editionId = cursor.getInt(7);
            String name = "edition_" + cursor.getString(2);
            // Looks up a drawable named edition_ plus the lowercased abbreviation. When none
            // exists, it retries without the first character, then falls back to set_fallback.
            // Example: abbreviation PXYZ tries edition_pxyz, then edition_xyz.
            item.iconRes = c.getResources().getIdentifier(name.toLowerCase(), "drawable", c.getPackageName());
            if (item.iconRes == 0) {
                name = "edition_" + cursor.getString(2).substring(1);
                item.iconRes = c.getResources().getIdentifier(name.toLowerCase(), "drawable", c.getPackageName());
            }
            if (item.iconRes == 0) {
                // default edition icon
                item.iconRes = R.drawable.set_fallback;
            }
            item.foil = cursor.getInt(5) == 1;
            // The default label shares the common branch, so any code other than U, R or M gets
            // the common colour.
            switch (item.rarity) {
                case "C":
                default:
                    item.rarityColor = c.getResources().getColor(R.color.rarityCommon);
                    break;
                case "U":
                    item.rarityColor = c.getResources().getColor(R.color.rarityUncommon);
                    break;
                case "R":
                    item.rarityColor = c.getResources().getColor(R.color.rarityRare);
                    break;
                case "M":
                    item.rarityColor = c.getResources().getColor(R.color.rarityMythic);
                    break;
            }
            items.add(item);
            cursor.moveToNext();
        }
        cursor.close();

        final EditionAdapter adapter = new EditionAdapter(c, items);
        // Fills in prices after the dialog opens. Each item starts at price -1, shown as "...",
        // and then gets its printing's foil or normal price from loadById; every publishProgress
        // redraws the list on the UI thread.
        new AsyncTask<Void, Integer, Void>() {
            List<EditionAdapter.EditionItem> editions;

            PriceManager.CardPrices prices;
            String currencyCode;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                prices = new PriceManager.CardPrices(c);
                currencyCode = PreferenceHelper.getPreferences(c).getString(c.getString(R.string.prefCurrency), Currency.getInstance(Locale.getDefault()).getCurrencyCode());
                editions = items;
            }

            @Override
            protected Void doInBackground(Void... params) {
                for (int i = 0; i < editions.size(); ++i) {
                    EditionAdapter.EditionItem e = editions.get(i);
                    prices.loadById(e.cardId, db);
                    e.price = e.foil ? prices.priceFoil : prices.price;
                    publishProgress(i);
                }

                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
                adapter.notifyDataSetChanged();
            }
        }.executeOnExecutor(LensUtils.executor);

        builder.setAdapter(adapter, (dialog, which) -> {
            // Choosing the printing the row already has writes nothing and skips the image
            // download.
            if (cardEntryId == items.get(which).cardId) {
                if (whenReady != null) {
                    whenReady.run();
                }
                return;
            }

            ContentValues values = new ContentValues();
            values.put("card", items.get(which).cardId);
            String whereClause = "_id = " + cardId;
            db.update("cards", values, whereClause, null);

            // hasCardImage is also true for a missing row. The callback runs whenReady whatever
            // the download result.
            if (updateImage && hasCardImage(cardId, db)) {
                fetchCardImage(cardId, c, db, new ResultCallback() {
                    @Override
                    public void onFinished(boolean success) {
                        if (whenReady != null) {
                            whenReady.run();
                        }
                    }
                });
            } else {
                if (whenReady != null) {
                    whenReady.run();
                }
            }
        });
        builder.setNegativeButton(c.getResources().getString(R.string.cancel), (dialog, which) -> {
            if (whenReady != null) {
                whenReady.run();
            }
        });
        builder.show();
    }

    /**
     * Single-result callback used by fetchCardImage and linkCardToDataId.
     */
    public static abstract class ResultCallback {
        public abstract void onFinished(boolean success);
    }

    /**
     * Writes the given foil flag to the row, stored as 1 or 0, after showing a toast when its
     * printing is marked as existing only in foil; the write happens either way. The row must
     * exist, because the printing lookup is read without a check. whenReady may be null.
     */
    public static void setFoil(int cardId, Context c, Runnable whenReady, boolean foil) {
        SQLiteDatabase db = DatabaseHelper.getInstance(c).getWritableDatabase();

        Cursor cursor = db.rawQuery("SELECT data_cards.foil FROM data_cards" +
                " JOIN cards ON cards.card = data_cards._id" +
                " WHERE cards._id = " + cardId, null);
        cursor.moveToFirst();
        if (cursor.getInt(0) == 1) {
            Toast.makeText(c, "Card exists only as foil", Toast.LENGTH_LONG).show();
        }
        cursor.close();

        ContentValues values = new ContentValues();
        values.put("foil", foil);
        db.update("cards", values, "_id = " + cardId, null);

        if (whenReady != null) {
            whenReady.run();
        }
    }

    /**
     * Stores the row's general flag as 1 or 0; whenReady may be null.
     */
    public static void setGeneral(int cardId, Context c, Runnable whenReady, boolean general) {
        SQLiteDatabase db = DatabaseHelper.getInstance(c).getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("general", general);
        db.update("cards", values, "_id = " + cardId, null);

        if (whenReady != null) {
            whenReady.run();
        }
    }

    /**
     * Follows the same flow as setConditionDialog, using the languages preference and
     * cards.language. The outer values array is again read before the local of the same name is
     * declared.
     */
    public static void setLanguageDialog(int cardId, Context c, Runnable whenReady) {
        SharedPreferences prefs = PreferenceHelper.getPreferences(c);
        final String[] values = prefs.getString(c.getString(R.string.prefLanguage), c.getString(R.string.prefDefaultLanguages)).split("\n");
        final SQLiteDatabase db = DatabaseHelper.getInstance(c).getWritableDatabase();

        AlertDialog.Builder builder = new AlertDialog.Builder(c, R.style.DialogTheme);
        builder.setTitle(c.getString(R.string.listCardLanguageMenu));
        builder.setNegativeButton(c.getString(R.string.cancel), null);
        builder.setItems(values, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String selectedLanguage = values[which];

                // Set the card language in the DB
                ContentValues values = new ContentValues();
                values.put("language", selectedLanguage);
                String whereClause = "_id = " + cardId;
                db.update("cards", values, whereClause, null);

                whenReady.run();
            }
        });
        builder.show();
    }

    /**
     * Receives the target list id and the (row id, quantity) pair that addOrIncrementCard
     * returned.
     */
    public interface EditionPickListener {
        void onEditionPicked(int listId, int rowId, int quantity);
    }

    /**
     * Moves the row itself, not a copy, to the chosen list of this category and to the given tab;
     * entry 0 creates a list first and moves the row there. The row is not merged with a matching
     * row already in the target. whenReady must not be null.
     */
    public static void moveToListDialog(int cardId, Context c, Runnable whenReady, int category, int tab) {
        SQLiteDatabase db = DatabaseHelper.getInstance(c).getWritableDatabase();

        final List<String> names = new ArrayList<>();
        final List<Integer> ids = new ArrayList<>();
        Cursor clist = db.rawQuery("SELECT _id, name FROM lists" +
                " WHERE category = " + category +
                "  ORDER BY name", null);
        clist.moveToFirst();
        names.add(c.getString(R.string.createNewList));
        while (!clist.isAfterLast()) {
            ids.add(clist.getInt(0));
            names.add(clist.getString(1));
            clist.moveToNext();
        }
        clist.close();

        final AlertDialog.Builder builder = new AlertDialog.Builder(c, R.style.DialogTheme);
        builder.setTitle("Move to");
        builder.setItems(names.toArray(new CharSequence[names.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which - 1 maps back past the create entry, as in the copy dialog.
                if (which != 0) {
                    ContentValues values = new ContentValues();
                    values.put("list", ids.get(which - 1));
                    values.put("tab", tab);
                    String whereClause = "_id = " + cardId;
                    db.update("cards", values, whereClause, null);

                    whenReady.run();
                } else {
                    ListActions.createList(c, category, new ListActions.IntCallback() {
                        @Override
                        protected void onResult(int id) {
                            ContentValues values = new ContentValues();
                            values.put("list", id);
                            values.put("tab", tab);
                            String whereClause = "_id = " + cardId;
                            db.update("cards", values, whereClause, null);

                            whenReady.run();
                        }
                    });
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * Sets the row's note from a list whose first entry opens a free-text prompt. The other
     * entries are every distinct non-empty note stored on any card, sorted. Saving empty text
     * stores an empty string, which the distinct query skips, so a tag drops out of the choices
     * once no card holds it.
     */
    public static void setNoteDialog(int cardId, Context c, Runnable whenReady) {
        final SQLiteDatabase db = DatabaseHelper.getInstance(c).getWritableDatabase();

        final AlertDialog.Builder builder = new AlertDialog.Builder(c, R.style.DialogTheme);
        builder.setTitle(c.getString(R.string.listCardNoteMenu));

        final List<String> existingNotes = new ArrayList<>();
        existingNotes.add("* Set tag (empty removes tag)");
        Cursor notes = db.rawQuery("SELECT DISTINCT note FROM cards WHERE note IS NOT NULL and note <> '' ORDER BY note", null);
        notes.moveToFirst();
        while (!notes.isAfterLast()) {
            existingNotes.add(notes.getString(0));
            notes.moveToNext();
        }
        notes.close();

        builder.setItems((CharSequence[]) existingNotes.toArray(new CharSequence[existingNotes.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    final EditText input = new EditText(c);
                    input.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT);

                    // Show edit text dialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(c, R.style.DialogTheme);
                    builder.setTitle(c.getString(R.string.listCardNoteMenu));
                    builder.setPositiveButton(c.getString(R.string.set), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Set the note value
                            ContentValues values = new ContentValues();
                            // The text is stored as typed, so an empty string replaces the
                            // previous note.
                            values.put("note", input.getText().toString());
                            String whereClause = "_id = " + cardId;
                            db.update("cards", values, whereClause, null);

                            whenReady.run();
                        }
                    });
                    builder.setNegativeButton(c.getString(R.string.cancel), null);
                    builder.setView(input);
                    builder.show();
                } else {
                    // Set the note value
                    ContentValues values = new ContentValues();
                    values.put("note", existingNotes.get(which));
                    String whereClause = "_id = " + cardId;
                    db.update("cards", values, whereClause, null);

                    whenReady.run();
                }
            }
        });
        builder.show();
    }

    /**
     * Works like changeEditionDialog but over collector numbers. Above 20 printings of the name,
     * it keeps only those in the row's current edition, and every label is the number, " - " and
     * the edition name. The row must exist, because the first lookup is read without a count
     * check.
     */
    public static void changeCollectorNumberDialog(int cardId, Activity c, Runnable whenReady, boolean updateImage) {
        SQLiteDatabase db = DatabaseHelper.getInstance(c).getWritableDatabase();

        final AlertDialog.Builder builder = new AlertDialog.Builder(c, R.style.DialogTheme);
        builder.setTitle("Change collector's number");

        LinearLayout layout = new LinearLayout(c);
        layout.setLayoutParams(new ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
        layout.setOrientation(LinearLayout.VERTICAL);
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, c.getResources().getDisplayMetrics());
        layout.setPadding(margin, margin, margin, margin);

        // Get name
        Cursor cursor = db.rawQuery("SELECT data_cards.edition, data_cards.name, data_cards._id FROM data_cards" +
                " JOIN cards ON cards.card = data_cards._id WHERE cards._id = " + cardId, null);
        cursor.moveToFirst();
        int currentEdition = cursor.getInt(0);
        int nameId = cursor.getInt(1);
        int cardEntryId = cursor.getInt(2);
        cursor.close();

        // Get card list
        cursor = db.rawQuery("SELECT DISTINCT data_cards._id,data_cards.number,data_editions.tl_abb,data_cards.rarity," +
                "(CASE WHEN data_cards.foil = 1 THEN prices.price.price_foil ELSE prices.price.price END) *" + PriceManager.exchangeRate + " as price," +
                "data_cards.foil,data_editions.name,data_editions._id" +
                " FROM data_editions" +
                " JOIN data_cards ON data_editions._id = data_cards.edition" +
                " LEFT JOIN prices.price ON data_cards._id = prices.price.card" +
                " WHERE data_cards.name = " + nameId + " ORDER BY data_editions.name, data_cards.number", null);
        // Example: for a name with 30 printings, 5 of them in the current edition, only those 5
        // are listed.
        if (cursor.getCount() > 20) {
            cursor.close();

            cursor = db.rawQuery("SELECT DISTINCT data_cards._id,data_cards.number,data_editions.tl_abb,data_cards.rarity," +
                    "(CASE WHEN data_cards.foil = 1 THEN prices.price.price_foil ELSE prices.price.price END) *" + PriceManager.exchangeRate + " as price," +
                    "data_cards.foil,data_editions.name,data_editions._id" +
                    " FROM data_editions" +
                    " JOIN data_cards ON data_editions._id = data_cards.edition" +
                    " LEFT JOIN prices.price ON data_cards._id = prices.price.card" +
                    " WHERE data_cards.name = " + nameId + " AND data_cards.edition = " + currentEdition + " ORDER BY data_editions.name, data_cards.number", null);
        }
        cursor.moveToFirst();
        final List<EditionAdapter.EditionItem> items = new ArrayList<>();
        while (!cursor.isAfterLast()) {
            EditionAdapter.EditionItem item = new EditionAdapter.EditionItem();
            item.cardId = cursor.getInt(0);
            item.label = cursor.getString(1) + " - " + cursor.getString(6);
            item.rarity = cursor.getString(3);
            item.editionId = cursor.getInt(7);
            String name = "edition_" + cursor.getString(2);
            item.iconRes = c.getResources().getIdentifier(name.toLowerCase(), "drawable", c.getPackageName());
            if (item.iconRes == 0) {
                name = "edition_" + cursor.getString(2).substring(1);
                item.iconRes = c.getResources().getIdentifier(name.toLowerCase(), "drawable", c.getPackageName());
            }
            if (item.iconRes == 0) {
                // default edition icon
                item.iconRes = R.drawable.set_fallback;
            }
            item.foil = cursor.getInt(5) == 1;
            switch (item.rarity) {
                case "C":
                default:
                    item.rarityColor = c.getResources().getColor(R.color.rarityCommon);
                    break;
                case "U":
                    item.rarityColor = c.getResources().getColor(R.color.rarityUncommon);
                    break;
                case "R":
                    item.rarityColor = c.getResources().getColor(R.color.rarityRare);
                    break;
                case "M":
                    item.rarityColor = c.getResources().getColor(R.color.rarityMythic);
                    break;
            }
            items.add(item);
            cursor.moveToNext();
        }
        cursor.close();

        final EditionAdapter adapter = new EditionAdapter(c, items);
        new AsyncTask<Void, Integer, Void>() {
            List<EditionAdapter.EditionItem> editions;

            PriceManager.CardPrices prices;
            String currencyCode;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                prices = new PriceManager.CardPrices(c);
                currencyCode = PreferenceHelper.getPreferences(c).getString(c.getString(R.string.prefCurrency), Currency.getInstance(Locale.getDefault()).getCurrencyCode());
                editions = items;
            }

            @Override
            protected Void doInBackground(Void... params) {
                for (int i = 0; i < editions.size(); ++i) {
                    EditionAdapter.EditionItem e = editions.get(i);
                    prices.loadById(e.cardId, db);
                    e.price = e.foil ? prices.priceFoil : prices.price;
                    publishProgress(i);
                }

                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
                adapter.notifyDataSetChanged();
            }
        }.executeOnExecutor(LensUtils.executor);

        builder.setAdapter(adapter, (dialog, which) -> {
            if (cardEntryId == items.get(which).cardId) {
                if (whenReady != null) {
                    whenReady.run();
                }
                return;
            }

            ContentValues values = new ContentValues();
            values.put("card", items.get(which).cardId);
            String whereClause = "_id = " + cardId;
            db.update("cards", values, whereClause, null);

            if (updateImage && hasCardImage(cardId, db)) {
                fetchCardImage(cardId, c, db, new ResultCallback() {
                    @Override
                    public void onFinished(boolean success) {
                        if (whenReady != null) {
                            whenReady.run();
                        }
                    }
                });
            } else {
                if (whenReady != null) {
                    whenReady.run();
                }
            }
        });
        builder.setNegativeButton(c.getResources().getString(R.string.cancel), (dialog, which) -> {
            if (whenReady != null) {
                whenReady.run();
            }
        });
        builder.show();
    }

    /**
     * A single slot shared by takeCardPhoto and onCardPhotoTaken. A second capture started before
     * the first is handled overwrites it, and the values stay set after handling.
     */
    private static int pendingCardId;
    private static Runnable pendingPhotoCallback;
    private static File pendingPhotoFile;
    /**
     * Starts a camera app that writes a full-size photo to a cache file, which onCardPhotoTaken
     * then stores for cardId. Without camera permission, it only requests it with request code 1
     * and returns, so the user has to start again after granting. The capture runs with request
     * code 4, and onCardPhotoTaken must be called after it completes.
     */
    public static void takeCardPhoto(int cardId, Activity activity, Runnable whenReady) {
        int permissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 1);
            return;
        }

        pendingCardId = cardId;
        pendingPhotoCallback = whenReady;

        Intent pictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File imagePath = new File(activity.getCacheDir(), "images");
        // mkdirs returns false when the directory already exists, hence the exists() check; only a
        // directory that cannot be created stops here.
        if (!(imagePath.mkdirs() || imagePath.exists())) {
            Toast.makeText(activity, activity.getResources().getString(R.string.shareError), Toast.LENGTH_SHORT).show();
            return;
        }

        // The file name is fixed, so each capture overwrites the previous temp.jpg.
        File newFile = new File(imagePath, "temp.jpg");
        pendingPhotoFile = newFile;
        if (newFile != null) {
            // FileProvider turns the file into a content URI under the app's authority. The camera
            // app can write to it only with the grants below.
            Uri newUri = FileProvider.getUriForFile(activity, "quarobex.delverlens.fileprovider", newFile);
            pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, newUri);

            // Grants read and write access on that URI to every app that can handle the capture
            // intent, since any of them may be the one that runs.
            List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(pictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                activity.grantUriPermission(resolveInfo.activityInfo.packageName, newUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            if (pictureIntent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivityForResult(pictureIntent, 4);
            } else {
                Toast.makeText(activity, activity.getString(R.string.noActivity), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Loads the photo left by takeCardPhoto, turns it upright according to its EXIF orientation,
     * converts it to an OpenCV Mat, and hands it with the pending card id and callback to
     * SaveCardTask on LensUtils.executor. Does nothing when no capture was started; an unreadable
     * file shows a toast instead.
     */
    public static void onCardPhotoTaken(Activity activity) {
        if (pendingPhotoFile == null) {
            return;
        }

        Uri contentUri = Uri.fromFile(pendingPhotoFile);

        try {
            ExifInterface ei = new ExifInterface(contentUri.getPath());
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            Matrix matrix = new Matrix();
            matrix.postRotate(0);
            // The EXIF tag says how far the stored pixels must turn clockwise to look upright;
            // ROTATE_90 turns a 4000 x 3000 photo into 3000 x 4000. Mirrored orientations fall to
            // default and stay unrotated.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.postRotate(90);
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.postRotate(180);
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.postRotate(270);
                    break;

                default:
                    break;
            }

            Bitmap scaledBitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), contentUri);
            // createBitmap applies the matrix's rotation to a new bitmap, and the filter flag
            // smooths the result.
            scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
            Mat imageMat = new Mat(scaledBitmap.getWidth(), scaledBitmap.getHeight(), CvType.CV_8UC3);
            // bitmapToMat fills the Mat from the bitmap's pixels, using the native library loaded
            // in the static block.
            Utils.bitmapToMat(scaledBitmap, imageMat);

            new SaveCardTask(activity, pendingCardId, imageMat, pendingPhotoCallback, false)
                    .executeOnExecutor(LensUtils.executor);
        } catch (IOException e) {
            Toast.makeText(activity, "Can't read image", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Edits cards.price, starting from an empty field; empty or unparsable text stores 0. A stored
     * 0 makes the Auto acquired price fall back to the market price. whenReady must not be null.
     */
    public static void setPriceDialog(int cardId, Context c, Runnable whenReady) {
        SQLiteDatabase db = DatabaseHelper.getInstance(c).getWritableDatabase();

        final EditText input = new EditText(c);
        input.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);

        // Show edit text dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(c, R.style.DialogTheme);
        builder.setTitle(c.getString(R.string.listCardPriceMenu));
        builder.setPositiveButton(c.getString(R.string.set), (dialog, which) -> {
            float price;
            if (!input.getText().toString().isEmpty()) {
                try {
                    price = Float.valueOf(input.getText().toString());
                } catch (NumberFormatException e) {
                    price = 0;
                }
            } else {
                price = 0;
            }

            ContentValues values = new ContentValues();
            values.put("price", price);

            String whereClause = "_id = " + cardId;
            db.update("cards", values, whereClause, null);

            whenReady.run();
        });
        builder.setNegativeButton(c.getString(R.string.cancel), null);
        builder.setView(input);
        builder.show();
    }

    /**
     * Row adapter for the edition and collector-number dialogs. For each EditionItem it shows the
     * label, the price, a rarity-tinted edition icon and a thumbnail of the printing's art.
     */
    static class EditionAdapter extends BaseAdapter implements SpinnerAdapter {
        LayoutInflater inflater;
        Activity activity;
        List<EditionItem> items;
        PriceManager.PriceFormatter priceFormatter;

        public EditionAdapter(Activity a, List<EditionItem> items) {
            this.inflater = a.getLayoutInflater();
            this.priceFormatter = new PriceManager.PriceFormatter(a);
            this.activity = a;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Item ids are the printings' data ids.
            return items.get(position).cardId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            // Recycled rows are reused, and the text and icon fields are rewritten below for the
            // current item.
            if (v == null) {
                v = inflater.inflate(R.layout.dropdown_edition, null);
            }

            EditionItem item = items.get(position);
            ((TextView) v.findViewById(R.id.dropdownEditionName)).setText(item.label);

            // -1 is the not-yet-loaded marker set in EditionItem and is shown as "..."; 0 means no
            // known price and shows nothing.
            if (item.price == -1) {
                ((TextView) v.findViewById(R.id.dropdownEditionPrice)).setText("...");
            } else if (item.price == 0) {
                ((TextView) v.findViewById(R.id.dropdownEditionPrice)).setText("");
            } else {
                ((TextView) v.findViewById(R.id.dropdownEditionPrice)).setText(priceFormatter.format(item.price));
            }

            ImageView editionIcon = (ImageView) v.findViewById(R.id.dropdownEditionIcon);
            editionIcon.setImageResource(item.iconRes);
            editionIcon.setColorFilter(item.rarityColor);

            // Glide.with throws for a destroyed activity, so the art load is skipped while the
            // activity is finishing or destroyed.
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                ImageView artImage = (ImageView) v.findViewById(R.id.dropdownArtIcon);
                // Uses the same address pattern as fetchCardImage, filled here with the item's
                // edition id and data id.
                String url = String.format(Locale.US, LensUtils.getImageUrl(activity, "http://images.example/img/%04d/%06d.jpg"), item.editionId, item.cardId);
                // DiskCacheStrategy.DATA caches the downloaded bytes, so reopening the dialog
                // reuses them. The placeholder and error drawables cover loading and failure.
                Glide.with(activity)
                        .load(url)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .transform(new LensUtils.CropBorderTransformation())
                        .error(R.drawable.nocardimage)
                        .placeholder(R.drawable.loadingcard)
                        .into(artImage);
            }

            return v;
        }

        /**
         * price starts at -1 until the background task fills it in.
         */
        public static class EditionItem {
            public String label;
            public int iconRes;
            public float price = -1;
            public int cardId;
            public String rarity;
            public boolean foil;
            public int rarityColor;
            public long editionId;
        }
    }

    /**
     * Performs the same move as decrementCard, except that the target tab is given directly, with
     * no clamping or wrapping.
     */
    public static void decrementCardInTab(int cardId, Context c, int nextTab, CardCountListener listener) {
        SQLiteDatabase db = DatabaseHelper.getInstance(c).getWritableDatabase();
        Cursor oldValues = db.rawQuery("SELECT tab,quantity,list,card,condition,language,foil FROM cards WHERE _id = " + cardId, null);
        if (oldValues.getCount() == 0) {
            oldValues.close();
            return;
        }

        oldValues.moveToFirst();
        int currentTab = oldValues.getInt(0);
        int quantity = oldValues.getInt(1);
        int list = oldValues.getInt(2);
        int cardId2 = oldValues.getInt(3);
        String condition = oldValues.getString(4);
        String language = oldValues.getString(5);
        int foil = oldValues.getInt(6);
        oldValues.close();

        Cursor c2 = db.rawQuery("SELECT _id FROM cards" +
                " WHERE list = " + list +
                " AND tab = " + nextTab +
                " AND condition = ?" +
                " AND language = ?" +
                " AND foil = " + foil +
                " AND card = " + cardId2 +
                " LIMIT 1", new String[]{String.valueOf(condition), String.valueOf(language)});

        if (c2.getCount() > 0) {
            c2.moveToFirst();

            String query = "UPDATE cards SET quantity = quantity + 1" +
                    " WHERE _id = " + c2.getInt(0);
            c2.close();
            db.execSQL(query);
        } else {
            c2.close();

            db.beginTransaction();
            db.execSQL("INSERT INTO cards(card,foil,price,image,creation,list,note,condition,language,publish,uuid,general,downloaded_img,price_acquired,quantity,tab) " +
                    "SELECT card,foil,price,image,creation,list,note,condition,language,publish,uuid,general,downloaded_img,price_acquired,1," + nextTab + " FROM cards WHERE _id = " + cardId);
            db.setTransactionSuccessful();
            db.endTransaction();
        }

        if (quantity > 1) {
            ContentValues values = new ContentValues();
            values.put("quantity", quantity - 1);
            db.update("cards", values, "_id = " + cardId, null);
            listener.onCountDecreased();
        } else {
            // Remove one
            db.delete("cards", "_id = " + cardId, null);
            listener.onCardRemoved();
        }
    }

    /**
     * Edits cards.quantity with a picker from 0 to 10000, preset to the stored value. Choosing 0
     * stores 0 and does not delete the row. The row must exist, and whenReady must not be null.
     */
    public static void setQuantityDialog(int cardId, Context c, Runnable whenReady) {
        SQLiteDatabase db = DatabaseHelper.getInstance(c).getWritableDatabase();

        final NumberPicker picker = new NumberPicker(c);
        // Blocking descendant focus keeps the picker's text field from taking focus and opening
        // the keyboard, so the value changes by scrolling only.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        picker.setMinValue(0);
        picker.setMaxValue(10000);

        Cursor quantity = db.rawQuery("SELECT quantity FROM cards WHERE _id = " + cardId, null);
        quantity.moveToFirst();
        picker.setValue(quantity.getInt(0));
        quantity.close();

        AlertDialog.Builder builder = new AlertDialog.Builder(c, R.style.DialogTheme);
        builder.setTitle(c.getString(R.string.listCardQuantityMenu));
        builder.setPositiveButton(c.getString(R.string.set), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int q = picker.getValue();

                ContentValues values = new ContentValues();
                values.put("quantity", q);
                db.update("cards", values, "_id = " + cardId, null);

                whenReady.run();
            }
        });
        builder.setNegativeButton(c.getString(R.string.cancel), null);
        builder.setView(picker);
        builder.show();
    }

    /**
     * Decodes the row's stored image. It returns null when no row has cardId, the nocardimage
     * placeholder when the blob is null, and null when decoding runs out of memory or the bytes
     * are not a decodable image.
     */
    public static Bitmap getCardBitmap(int cardId, SQLiteDatabase db, Context c) {
        Bitmap result = null;
        Cursor card = db.rawQuery("SELECT image FROM cards WHERE cards._id = " + cardId, null);
        if (card.getCount() < 0) {
            card.close();
            return BitmapFactory.decodeResource(c.getResources(), R.drawable.nocardimage);
        }
        card.moveToFirst();

        if (card.getCount() == 0) {
            card.close();
            return null;
        }

        byte[] cardImage = card.getBlob(0);
        try {
            if (cardImage != null) {
                result = BitmapFactory.decodeByteArray(cardImage, 0, cardImage.length);
            } else {
                result = BitmapFactory.decodeResource(c.getResources(), R.drawable.nocardimage);
            }
        } catch (OutOfMemoryError e) {
        }

        card.close();
        return result;
    }

    /**
     * Works like getCardBitmap but without the placeholder: it returns null for a missing row, a
     * null blob, undecodable bytes or an out-of-memory decode. It is synchronized on the class, so
     * only one such decode runs at a time across threads.
     */
    public static synchronized Bitmap getCardBitmapOrNull(int cardId, SQLiteDatabase db) {
        Bitmap result = null;
        Cursor card = db.rawQuery("SELECT image FROM cards WHERE cards._id = " + cardId, null);
        if (card.getCount() < 0) {
            card.close();
            return null;
        }

        card.moveToFirst();
        if (card.getCount() == 0) {
            card.close();
            return null;
        }

        byte[] cardImage = card.getBlob(0);
        try {
            if (cardImage != null) {
                result = BitmapFactory.decodeByteArray(cardImage, 0, cardImage.length);
            }
        } catch (OutOfMemoryError e) {
        }

        card.close();
        return result;
    }
}
