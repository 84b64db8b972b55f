/*
 * Manages the app's local SQLite collection database, user.db, at helper version 20. It creates
 * and upgrades the schema: tables, indexes, and triggers that stamp a change time. A single shared
 * instance is built under a static lock. initDatabase compares the stored version string and, when
 * it differs, rebuilds the data_* reference tables from a raw resource through a temporary file,
 * remaps card ids for old versions and removes cards with no reference row. Backups and exports
 * write collection rows to separate SQLite files. importDatabase copies such a file to the cache,
 * brings its columns up to date with validateImportFile and merges its lists and cards into
 * user.db.
 */
package app.database;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.prices.PriceManager;

import quarobex.delverlens.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Opened only through getInstance or initDatabase, which share one static instance.
 * SQLiteOpenHelper calls onCreate for a new file and onUpgrade when the stored schema version is
 * below 20.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Created lazily on the first getInstance or initDatabase call while the lock is held. No
     * shown code resets it, so the Context passed on that first call is the one the helper keeps.
     */
    private static DatabaseHelper instance = null;
    /**
     * Held by getInstance and initDatabase around creating the instance and its first-use setup,
     * on top of their class-level synchronization.
     */
    private static Lock lock = new ReentrantLock();
    /**
     * Resource stream that loadCardData copies to dataPath and then closes. initDatabase sets it
     * just before that call, and loadCardData has no fallback when it is unset.
     */
    private InputStream dataStream;
    /**
     * Cache file path that receives the reference data. loadCardData deletes the file both before
     * writing it and after importing from it.
     */
    private String dataPath;

    /**
     * The name "user.db" is resolved in the app's databases directory. The version number 20 is
     * what decides whether onUpgrade runs.
     */
    protected DatabaseHelper(Context context) {
        super(context, "user.db", null, 20);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The tables must exist before the indexes below can reference cards and lists. A freshly
        // created file also gets all six triggers from createTables.
        createTables(db);

        // These indexes are created only for a new database. Upgraded databases get only the
        // indexes that upgradeSchema adds along the way.
        db.execSQL("CREATE INDEX cards_id_idx ON cards(_id)");
        db.execSQL("CREATE INDEX cards_card_idx ON cards(card)");
        db.execSQL("CREATE INDEX cards_list_idx ON cards(list)");
        db.execSQL("CREATE INDEX cards_condition_idx ON cards(condition)");
        db.execSQL("CREATE INDEX cards_language_idx ON cards(language)");
        db.execSQL("CREATE INDEX lists_id_idx ON lists(_id)");
        db.execSQL("CREATE INDEX lists_uuid_idx ON lists(uuid)");
        db.execSQL("CREATE INDEX cards_uuid_idx ON cards(uuid)");
    }

    /**
     * Public and static so that exportCollection can build the same empty schema in its export
     * file. The tables are created without IF NOT EXISTS, so calling this on a database that
     * already has them throws an SQLiteException.
     */
    public static void createTables(SQLiteDatabase db) {
        // Key/value table with one row per key, because key is the primary key. REPLACE INTO
        // therefore overwrites the row. The code reads and writes the 'version' and 'timestamp'
        // keys here.
        db.execSQL("CREATE TABLE delverlens" +
                " (key TEXT PRIMARY KEY," +
                "value TEXT DEFAULT '')");
        // background holds a cards._id, or -1 when there is none; upgradeSchema and importDatabase
        // both fill it that way. Lists with category -1 are excluded from the change-timestamp
        // triggers below.
        db.execSQL("CREATE TABLE lists" +
                " (_id INTEGER PRIMARY KEY," +
                "background INTEGER NOT NULL DEFAULT -1," +
                "category INTEGER NOT NULL DEFAULT 1," +
                "name TEXT NOT NULL DEFAULT ''," +
                "creation NUMERIC NOT NULL," +
                "tab INTEGER NOT NULL DEFAULT 0," +
                "uuid TEXT NOT NULL DEFAULT ''," +
                "note TEXT NOT NULL DEFAULT ''" + ")");
        // list points at lists._id. Exports and imports copy rows with explicit column lists, so
        // the column order here does not need to match other files.
        db.execSQL("CREATE TABLE cards" +
                " (_id INTEGER PRIMARY KEY," +
                "card INTEGER NOT NULL," +
                "foil INTEGER NOT NULL DEFAULT 0," +
                "price REAL NOT NULL DEFAULT 0," +
                "quantity INTEGER NOT NULL DEFAULT 1," +
                "image BLOB," +
                "creation NUMERIC NOT NULL," +
                "list INTEGER NOT NULL," +
                "note TEXT NOT NULL DEFAULT ''," +
                "condition TEXT NOT NULL DEFAULT ''," +
                "language TEXT NOT NULL DEFAULT ''," +
                "publish INTEGER NOT NULL DEFAULT 0," +
                "tab INTEGER NOT NULL DEFAULT 0," +
                "downloaded_img INTEGER NOT NULL DEFAULT 0," +
                "general INTEGER NOT NULL DEFAULT 0," +
                "img_uuid TEXT NOT NULL DEFAULT ''," +
                "uuid TEXT NOT NULL DEFAULT ''," +
                "price_acquired REAL NOT NULL DEFAULT 0," +

                "FOREIGN KEY (list) REFERENCES lists(_id))");
        // Created here and in version 16 of upgradeSchema. The shown code does not read or write
        // it.
        db.execSQL("CREATE TABLE logs" +
                " (_id INTEGER PRIMARY KEY," +
                "uuid TEXT NOT NULL," +
                "category INTEGER NOT NULL," +
                "creation NUMERIC NOT NULL)");

        // Each card insert, update or delete writes the current UTC time into the 'timestamp' key
        // as a 14-digit year-month-day-hour-minute-second string. The WHEN subquery skips cards
        // whose list has category -1.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS cards_ondelete " +
                "BEFORE DELETE ON cards WHEN OLD.list NOT IN (SELECT lists._id FROM lists WHERE lists.category = -1) " +
                "BEGIN REPLACE INTO delverlens(key, value) VALUES('timestamp', strftime('%Y%m%d%H%M%S', 'now')); END;");

        db.execSQL("CREATE TRIGGER IF NOT EXISTS cards_onupdate " +
                "AFTER UPDATE ON cards WHEN NEW.list NOT IN (SELECT lists._id FROM lists WHERE lists.category = -1) " +
                "BEGIN REPLACE INTO delverlens(key, value) VALUES('timestamp', strftime('%Y%m%d%H%M%S', 'now')); END;");

        db.execSQL("CREATE TRIGGER IF NOT EXISTS cards_oninsert " +
                "AFTER INSERT ON cards WHEN NEW.list NOT IN (SELECT lists._id FROM lists WHERE lists.category = -1) " +
                "BEGIN REPLACE INTO delverlens(key, value) VALUES('timestamp', strftime('%Y%m%d%H%M%S', 'now')); END;");

        // The list insert and update triggers have no category filter. Only lists_ondelete skips
        // lists with category -1.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS lists_onupdate " +
                "AFTER UPDATE ON lists BEGIN REPLACE INTO delverlens(key, value) VALUES('timestamp', strftime('%Y%m%d%H%M%S', 'now')); END;");

        db.execSQL("CREATE TRIGGER IF NOT EXISTS lists_oninsert " +
                "AFTER INSERT ON lists BEGIN REPLACE INTO delverlens(key, value) VALUES('timestamp', strftime('%Y%m%d%H%M%S', 'now')); END;");

        db.execSQL("CREATE TRIGGER IF NOT EXISTS lists_ondelete " +
                "BEFORE DELETE ON lists WHEN OLD.category <> -1 BEGIN REPLACE INTO delverlens(key, value) VALUES('timestamp', strftime('%Y%m%d%H%M%S', 'now')); END;");
    }

    /**
     * Builds a standalone SQLite file in cache/images holding lists and cards copied from user.db
     * and returns it, or null if the folder or file can't be prepared. ids is placed verbatim
     * after IN, so it must be a parenthesised list such as "(3,7)". An empty string exports every
     * list and card. An empty fileName gives a dated name.
     */
    public static File exportCollection(Context context, String ids, boolean images, String fileName) {
        File folder = new File(context.getCacheDir(), "images");
        if(!folder.mkdirs() && !folder.exists()) return null;
        // hh is the 12-hour clock and the pattern has no AM/PM field. Because an existing file
        // with the same name is deleted below, the export always starts from an empty database.
        DateFormat df = new SimpleDateFormat("yyyy_MMM_dd_hhmm", Locale.US);
        String date = df.format(Calendar.getInstance().getTime());

        String exportFile;
        if(fileName.isEmpty())
            exportFile = folder.getAbsolutePath() + "/" + date +"_exported.dlens";
        else
            exportFile = folder.getAbsolutePath() + "/" + fileName;
        File output = new File(exportFile);
        if(output.exists()) {
            if(!output.delete()) {
                return null;
            }
        }

        try {
            // A false result only logs a message. The method goes on and lets SQLite open whatever
            // file is at that path.
            if (!output.createNewFile()) {
                Log.e("DelverLens", "File already exists.");
            }
        } catch (IOException e) {
            return null;
        }

        // Anonymous helper with empty callbacks, used only to open the file at this absolute path.
        // The schema comes from the explicit createTables call that follows.
        SQLiteDatabase out = new SQLiteOpenHelper(context, exportFile, null, 20) {
            @Override
            public void onCreate(SQLiteDatabase db) {}

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
        }.getWritableDatabase();
        try {
        createTables(out);
        // The attach under the alias "user" lets each INSERT ... SELECT below read user.db
        // directly in one statement.
        out.execSQL("ATTACH DATABASE '" + context.getDatabasePath("user.db").getAbsolutePath() + "' AS user");
        // The transaction makes the list copy, card copy, image clearing and version stamp commit
        // together.
        out.beginTransaction();

        // With ids given, only lists that contain at least one selected card are copied. tab is
        // not copied, so exported lists get its default of 0. The insert triggers also fire inside
        // the export file and set its timestamp.
        if(ids.isEmpty())
            out.execSQL("INSERT INTO lists(" +
                    "_id,background,category,name,creation,uuid,note" +
                    ") SELECT " +
                    "_id,background,category,name,creation,uuid,note" +
                    " FROM user.lists");
        else
            out.execSQL("INSERT INTO lists(_id,background,category,name,creation,uuid,note) SELECT _id,background,category,name,creation,uuid,note FROM user.lists WHERE _id IN " +
                    "(SELECT DISTINCT list FROM user.cards WHERE _id IN " + ids + ")");

        // Cards keep their original _id and list values, so they still point at the lists copied
        // above.
        if(ids.isEmpty())
            out.execSQL("INSERT INTO cards(" +
                "_id,card,foil,price,quantity,image,creation,list,note,condition,language,publish,"+
                        "tab,downloaded_img,general,img_uuid,uuid,price_acquired" +
                    ") SELECT " +
                "_id,card,foil,price,quantity,image,creation,list,note,condition,language,publish,"+
                        "tab,downloaded_img,general,img_uuid,uuid,price_acquired FROM user.cards");
        else
            out.execSQL("INSERT INTO cards(_id,card,foil,price,quantity,image,creation,list,note,condition,language,publish,"+
                    "tab,downloaded_img,general,img_uuid,uuid,price_acquired) " +
                    "SELECT _id,card,foil,price,quantity,image,creation,list,note,condition,language,publish,"+
                    "tab,downloaded_img,general,img_uuid,uuid,price_acquired FROM user.cards WHERE " +
                    "_id IN " + ids);

        // When images are not wanted, the image BLOBs are cleared after the copy so the export
        // file holds no image data.
        if(!images)
            out.execSQL("UPDATE cards SET image=NULL");

        // validateImportFile rejects a file with no version row, so this stamp is what makes the
        // export importable.
        out.execSQL("INSERT OR REPLACE INTO delverlens (key,value) VALUES ('version','4.97')");

        // The transaction is committed before DETACH because SQLite refuses to detach a database
        // while a transaction is open.
        out.setTransactionSuccessful();
        out.endTransaction();
        out.execSQL("DETACH DATABASE user");
        } finally {
            // After an exception the transaction was never marked successful, so ending it here
            // rolls back. The file on disk is then left with whatever schema was created.
            if (out.inTransaction()) out.endTransaction();
            out.close();
        }

        return output;
    }

    /**
     * Replaces the data_editions, data_names and data_cards tables with the contents of the
     * bundled data resource. It needs dataStream and dataPath set first. It throws
     * RuntimeException if the copy fails or the copied database has zero cards.
     */
    private void loadCardData(SQLiteDatabase db) {
        try {
            int read;
            byte[] buffer = new byte[1024];
            // On first use there is no file to delete, so a failure here is only logged.
            if(!new File(dataPath).delete()) {
                Log.i("DelverLens", "Can't delete file " + dataPath);
            }
            OutputStream output = new FileOutputStream(dataPath);
            // Copies 1 KB at a time until read returns -1, meaning end of stream.
            while ((read = dataStream.read(buffer))>0) {
                output.write(buffer, 0, read);
            }
            output.flush();
            output.close();
            dataStream.close();
        } catch (IOException e) {
            throw new RuntimeException("can't write file");
        }

        // The file is opened read-only just to check that it holds card rows before anything in
        // user.db is dropped.
        SQLiteDatabase temp = SQLiteDatabase.openDatabase(dataPath, null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = temp.rawQuery("SELECT count(*) FROM cards",null);
        c.moveToFirst();

        if(c.getInt(0) == 0) {
            throw new RuntimeException("Corrupted file");
        }

        c.close();
        temp.close();

        // The drop, create and fill steps run in one transaction. SQLite DDL is transactional, so
        // a failure restores the previous data tables.
        db.execSQL("ATTACH DATABASE '" + dataPath + "' AS dbData");
        try {
            db.beginTransaction();
            db.execSQL("DROP TABLE IF EXISTS data_cards");
            db.execSQL("DROP TABLE IF EXISTS data_names");
            db.execSQL("DROP TABLE IF EXISTS data_editions");
            // The INSERT ... SELECT * statements below for names and editions depend on
            // dbData.names and dbData.editions having these columns in this order: 16 for names, 5
            // for editions.
            db.execSQL("CREATE TABLE data_names ( _id INTEGER, name TEXT, mana TEXT, cmana INTEGER, type TEXT, rules TEXT, rulings TEXT DEFAULT '', color INTEGER, type_code INTEGER, power INTEGER, toughness INTEGER, loyalty INTEGER, legal TEXT DEFAULT '', restricted TEXT DEFAULT '', alt INTEGER, reserved INTEGER, PRIMARY KEY(_id));");
            db.execSQL("CREATE TABLE data_editions ( _id INTEGER, name TEXT, release_date DATETIME, tl_abb TEXT, mtgo_id TEXT, PRIMARY KEY(_id));");
            db.execSQL("CREATE TABLE data_cards ( _id INTEGER, name INTEGER NOT NULL, edition INTEGER NOT NULL, number TEXT, rarity INTEGER, multiverseid INTEGER, foil INTEGER, promo INTEGER, digital INTEGER, price_mid REAL, price_foil REAL, tcg_productid TEXT DEFAULT '', scryfall_id TEXT DEFAULT '', disabled INTEGER DEFAULT 0, has_img INTEGER DEFAULT 0, price_timestamp INTEGER DEFAULT 0, face INTEGER DEFAULT 0, highres_img INTEGER DEFAULT 0, price_mid_1d REAL, price_foil_1d REAL, price_mid_7d REAL, price_foil_7d REAL, price_mid_30d REAL, price_foil_30d REAL, price_mid_90d REAL, price_foil_90d REAL, price_mid_365d REAL, price_foil_365d REAL, artist TEXT DEFAULT '', FOREIGN KEY(edition) REFERENCES editions(_id), PRIMARY KEY(_id), FOREIGN KEY(name) REFERENCES names(_id));");

            db.execSQL("INSERT OR REPLACE INTO data_editions SELECT * from dbData.editions");
            db.execSQL("INSERT OR REPLACE INTO data_names SELECT * from dbData.names");
            // For cards, columns are matched by position between the two explicit lists. artist
            // sits in the same place in both lists, so the source table's own column order does
            // not matter.
            db.execSQL("INSERT OR REPLACE INTO data_cards(" +
                        "_id,name,edition,number,rarity,multiverseid,foil,promo,digital,price_mid,price_foil,tcg_productid,scryfall_id," +
                        "disabled,has_img,price_timestamp,face,highres_img,price_mid_1d,price_foil_1d,price_mid_7d," +
                        "price_foil_7d,artist,price_mid_30d,price_foil_30d,price_mid_90d,price_foil_90d,price_mid_365d,price_foil_365d" +
                    ") SELECT " +
                        "_id,name,edition,number,rarity,multiverseid,foil,promo,digital,price_mid,price_foil,tcg_productid,scryfall_id,"+
                        "disabled,has_img,price_timestamp,face,highres_img,price_mid_1d,price_foil_1d,price_mid_7d,"+
                        "price_foil_7d,artist,price_mid_30d,price_foil_30d,price_mid_90d,price_foil_90d,price_mid_365d,price_foil_365d from dbData.cards");


            db.execSQL("CREATE INDEX IF NOT EXISTS data_editions_id_idx ON data_editions(_id)");
            db.execSQL("CREATE INDEX IF NOT EXISTS data_names_id_idx ON data_names(_id)");
            db.execSQL("CREATE INDEX IF NOT EXISTS data_cards_id_idx ON data_cards(_id)");

            db.setTransactionSuccessful();
        } finally {
            // Commits if setTransactionSuccessful ran and otherwise rolls back, then rethrows.
            // DETACH comes after this because it is not allowed inside a transaction.
            db.endTransaction();
        }

        db.execSQL("DETACH DATABASE dbData");
        if(!new File(dataPath).delete()) {
            Log.e("DelverLens", "Can't delete file " + dataPath);
        }
    }

    /**
     * Returns the shared helper, creating it on the first call. Each call opens the writable
     * database, and the first open runs onCreate or onUpgrade. Unlike initDatabase, it does not
     * check the version string or load reference data.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        lock.lock();
        try {
            if(instance == null) {
                instance = new DatabaseHelper(context);
            }

            SQLiteDatabase db = instance.getWritableDatabase();
            // A size of 1 means only the main database is attached. In that case the price table
            // file is prepared and PriceManager.updatePrices is called with this database, passing
            // false.
            if(db.getAttachedDbs().size() == 1) {
                createPriceTable(context);
                PriceManager.updatePrices(db, context, false);
            }
        } finally {
            lock.unlock();
        }

        return instance;
    }

    /**
     * Same setup as getInstance, then a version check. Whenever the stored version string is not
     * "4.97", including a new database where the row is missing and version stays "", it copies
     * the model resource and reloads the reference data. It then remaps card ids for versions
     * below 3.48, stamps the version and deletes cards with no reference row.
     */
    public static synchronized DatabaseHelper initDatabase(Context config) {
        try {
            lock.lock();
            if (instance == null) {
                instance = new DatabaseHelper(config);
            }

            SQLiteDatabase db = instance.getWritableDatabase();
            if (instance.getWritableDatabase().getAttachedDbs().size() == 1) {
                createPriceTable(config);
                PriceManager.updatePrices(db, config, false);
            }

            db = instance.getWritableDatabase();
            // moveToFirst on an empty cursor just returns false. The getCount check is what keeps
            // getString from running with no row.
            Cursor c = db.rawQuery("SELECT value FROM delverlens WHERE key = 'version'", null);
            c.moveToFirst();
            String version = "";
            if (c.getCount() > 0) {
                version = c.getString(0);
            }
            c.close();

            if (!version.equals("4.97")) {
                // The model resource is copied to model.dat in the databases directory with a 64
                // KB buffer. Nothing in this class reads that file.
                InputStream is = config.getResources().openRawResource(R.raw.model);
                String modelsPath = config.getDatabasePath("model.dat").getAbsolutePath();
                File newFile = new File(modelsPath);

                try {
                    int read;
                    byte[] buffer = new byte[65536];
                    OutputStream output = new FileOutputStream(newFile);
                    while ((read = is.read(buffer)) > 0)
                        output.write(buffer, 0, read);
                    output.flush();
                    output.close();
                    is.close();
                } catch (IOException e) {
                    throw new RuntimeException("Can't write model file");
                }
                // Both fields must be set here because loadCardData reads them on the next step
                // and has no fallback.
                instance.dataStream = config.getResources().openRawResource(R.raw.data);
                instance.dataPath = config.getCacheDir().getAbsolutePath() + "/data.db";

                if (instance.dataStream == null) throw new RuntimeException("Can't access resources");

                // Runs synchronously on the same database. Its RuntimeException propagates out of
                // initDatabase after the finally block releases the lock.
                instance.loadCardData(db);

                // An empty version means a new database, which has no old ids to remap. For
                // example, "3.40" parses to 3.40, which is below 3.48, so the remap runs; "4.50"
                // skips it. A non-numeric version makes parseFloat throw NumberFormatException.
                if (!version.isEmpty() && Float.parseFloat(version) < 3.48) {
                    String mapPath = config.getCacheDir().getAbsolutePath() + "/map.db";
                    // The same data resource is copied again to map.db and read for its map table
                    // of old_id to new_id pairs.
                    InputStream res = config.getResources().openRawResource(R.raw.data);
                    int read;
                    byte[] buffer = new byte[1024];
                    try {
                        OutputStream output = new FileOutputStream(mapPath);
                        while ((read = res.read(buffer)) > 0) {
                            output.write(buffer, 0, read);
                        }
                        output.flush();
                        output.close();
                        res.close();
                    } catch (IOException e) {
                        Log.d("DelverLens", e.toString());
                        // Returning here skips the version stamp, so the next initDatabase call
                        // repeats the whole reload. The lock is still released by the finally
                        // block.
                        return null;
                    }

                    db.execSQL("ATTACH DATABASE '" + mapPath + "' AS mapping");
                    // Only cards whose id appears in map.old_id are updated, so other cards keep
                    // their id instead of becoming NULL. For example, a card 120 with a map row
                    // (120, 4500) becomes 4500.
                    db.execSQL("UPDATE cards SET card = (SELECT new_id FROM mapping.map WHERE mapping.map.old_id = cards.card) WHERE cards.card IN " +
                            "(SELECT old_id FROM mapping.map)");
                    db.execSQL("DETACH DATABASE mapping");
                }
                // The version is stamped only after the load and remap succeed, so a failure
                // before this point leaves the old version and the work is retried on the next
                // call.
                db.execSQL("INSERT OR REPLACE INTO delverlens (key,value) VALUES ('version','4.97')");

                // Removes cards whose card id is not in the freshly loaded data_cards. It runs
                // after the remap so remapped cards survive.
                db.execSQL("DELETE FROM cards WHERE card NOT IN (SELECT _id FROM data_cards)");
            }
         } finally {
            lock.unlock();
        }
        return instance;
    }


    /**
     * Copies the incoming stream to cache/imp.db, validates and upgrades that file, then attaches
     * it and appends each of its lists with their cards. When the current cards table is empty,
     * original list and card _ids are kept; otherwise SQLite assigns new ones. Toasts go through
     * runOnUiThread, so it can run off the main thread. Returns true only after a full commit.
     */
    public static synchronized boolean importDatabase(Activity a, InputStream inputStream) {
        DatabaseHelper backup = getInstance(a);
        SQLiteDatabase db = backup.getWritableDatabase();
        Cursor c = db.rawQuery("SELECT count(*) FROM cards",null);
        c.moveToFirst();
        boolean emptyCollection = (c.getInt(0) == 0);
        c.close();
        int read;
        String path = a.getCacheDir().getAbsolutePath() + "/" + "imp.db";

        a.runOnUiThread(() -> Toast.makeText(a, "Copying file", Toast.LENGTH_SHORT).show());
        // try-with-resources closes both streams even on an exception. Each call allocates a 16
        // MiB copy buffer.
        try (InputStream input = inputStream;
             OutputStream output = new FileOutputStream(path)) {
            byte[] buffer = new byte[16 * 1024 * 1024];
            while ((read = inputStream.read(buffer)) > 0) {
                output.write(buffer, 0, read);
            }
            output.flush();
            output.close();
            inputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {

            return false;
        }

        a.runOnUiThread(() -> Toast.makeText(a, "Updating database", Toast.LENGTH_SHORT).show());
        // validateImportFile deletes the file itself when it fails, so the else branch below has
        // no file to remove.
        if (validateImportFile(a, path)) {
            a.runOnUiThread(() -> Toast.makeText(a, "Copying data", Toast.LENGTH_SHORT).show());
            try {
                db.execSQL("ATTACH DATABASE '" + path + "' AS imp");
                // Column 0 holds the list id inside the imported file. It is used below to pick
                // that list's cards, and as the kept _id when the collection is empty.
                Cursor lists = db.rawQuery("SELECT _id,name,creation,background,category,uuid,note FROM imp.lists", null);
                lists.moveToFirst();
                // All lists and cards are inserted in one transaction, so a failure partway leaves
                // user.db unchanged.
                db.beginTransaction();
                while (!lists.isAfterLast()) {
                    ContentValues val = new ContentValues();
                    if (emptyCollection) val.put("_id", lists.getString(0));
                    val.put("name", lists.getString(1));
                    val.put("creation", lists.getLong(2));
                    val.put("background", lists.getInt(3));
                    val.put("category", lists.getInt(4));
                    val.put("uuid", lists.getString(5));
                    val.put("note", lists.getString(6));

                    // The list is inserted first because its cards need
                    // the new ID assigned by SQLite
                    long newListId = db.insert("lists", null, val);

                    // The list column is replaced by the literal newListId, and the imported list
                    // id is bound as a parameter. For example, if imported list 5 was inserted as
                    // 12, every imp.cards row with list 5 gets list 12.
                    if (emptyCollection) {
                        db.execSQL("INSERT INTO cards(_id,card,foil,price,quantity,image,creation,list,language,condition,tab,note,"+
                                "general,downloaded_img,img_uuid,uuid,price_acquired) " +
                            " SELECT _id,card,foil,price,quantity,image,creation," + newListId + ",language,condition,tab,note," +
                                "general,downloaded_img,img_uuid,uuid,price_acquired FROM imp.cards WHERE list = ?",
                                new Object[] {lists.getString(0)});
                    } else {
                        // _id is left out so SQLite assigns fresh rowids, which cannot clash with
                        // existing cards.
                        db.execSQL("INSERT INTO cards(card,foil,price,quantity,image,creation,list,language,condition,tab,note,"+
                                "general,downloaded_img,img_uuid,uuid,price_acquired) " +
                            " SELECT card,foil,price,quantity,image,creation," + newListId + ",language,condition,tab,note," +
                                "general,downloaded_img,img_uuid,uuid,price_acquired FROM imp.cards WHERE list = ?",
                                new Object[] {lists.getString(0)});
                    }

                    // An imported background refers to an imp.cards._id. This picks a card _id in
                    // this database with the same card value, taking the first match anywhere in
                    // the cards table, or -1 when none matches.
                    db.execSQL("UPDATE lists SET background = IFNULL((SELECT _id FROM cards WHERE cards.card = (SELECT card FROM imp.cards WHERE imp.cards._id = " +
                            lists.getInt(3) + ")),-1) WHERE lists._id = " + newListId);

                    lists.moveToNext();
                }
                lists.close();

                // The commit must come before DETACH, which SQLite rejects while a transaction is
                // open.
                db.setTransactionSuccessful();
                db.endTransaction();
                db.execSQL("DETACH DATABASE imp");

                if(!new File(path).delete()) {
                    Log.e("DelverLens", "Can't delete file " + path);
                }

                return true;

            } catch (SQLiteException e) {
                // The transaction was not marked successful, so endTransaction rolls it back.
                // DETACH is attempted but may fail if ATTACH never ran, hence the ignored
                // exception.
                a.runOnUiThread(() -> Toast.makeText(a, "Error: " + e.toString(), Toast.LENGTH_LONG).show());
                Log.d("DelverLens", e.toString());
                if (db.inTransaction()) db.endTransaction();
                try {
                    db.execSQL("DETACH DATABASE imp");
                } catch (SQLiteException ignored) {}
            }
            finally {
                // Runs on both the success return and the error path, so the imported file is
                // removed either way.
                if(!new File(path).delete()) {
                    Log.e("DelverLens", "Can't delete file " + path);
                }
            }
            return false;
        } else {
            a.runOnUiThread(() -> Toast.makeText(a , "Error updating database", Toast.LENGTH_LONG).show());
            return false;
        }
    }

    /**
     * Copies the raw user.db file to make a backup. When anywhere is true, it writes a .temp file
     * in public Downloads, renames it, registers it with DownloadManager and returns null.
     * Otherwise it writes into cache/images and returns a share chooser Intent. It returns null on
     * any file error.
     */
    public static Intent createBackupIntent(Activity a, boolean images, boolean anywhere) {
        File folder = new File(a.getCacheDir(), "images");
        if(!folder.mkdirs() && !folder.exists()) {
            Toast.makeText(a, a.getString(R.string.shareError), Toast.LENGTH_SHORT).show();
            return null;
        }
        DateFormat df = new SimpleDateFormat("yyyy_MMM_dd_hh-mm", Locale.US);
        String date = df.format(Calendar.getInstance().getTime());
        String fileName = "";
        String output;
        File download = null;
        File download2 = null;

        if(anywhere) {
            fileName = date + "_backup.dlens";
            download = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DOWNLOADS), fileName+".temp");
            // requestPermissions returns at once, so the copy below runs without waiting for the
            // user's answer.
            if(ContextCompat.checkSelfPermission(a, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(a, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 7);
            }
        } else {
            output = folder.getAbsolutePath() + "/" + date + "_backup.dlens";
            download2 = new File(output);
        }
        File file;

        if(download != null) file = download;
        else file = download2;

        // An existing file is not deleted here; the FileOutputStream below truncates and rewrites
        // it.
        if(!file.exists()) {
            try {
                if (!file.createNewFile()) {
                    Log.e("DelverLens", "File already exists.");
                }
            } catch (IOException e) {
                return null;
            }
        }

        try {
            int read;
            // This is a byte copy of the database file itself, not a row copy, so every table in
            // user.db is included.
            InputStream is = new FileInputStream(a.getDatabasePath("user.db"));
            byte[] buffer = new byte[16*1024];

            OutputStream output1 = new FileOutputStream(file.getAbsolutePath());
            while ((read = is.read(buffer))>0) {
                output1.write(buffer, 0, read);
            }
            output1.flush();
            output1.close();
            is.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            return null;
        }

        // Image data is cleared only in the copy, never in user.db. The copy already carries
        // schema version 20, so opening it with version 20 runs neither callback.
        if(!images) {
            SQLiteDatabase cleanDb = new SQLiteOpenHelper(a, file.getAbsolutePath(), null, 20) {
                @Override
                public void onCreate(SQLiteDatabase db) {}

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

                }
            }.getWritableDatabase();

            cleanDb.execSQL("UPDATE cards SET image=NULL");
            cleanDb.close();
        }

        if(!anywhere) {
            // FileProvider builds a content URI for the cache file so the receiving app can read
            // it without direct file access.
            Uri i = FileProvider.getUriForFile(a, "quarobex.delverlens.fileprovider", file);
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.setType("*/*");
            share.putExtra(Intent.EXTRA_STREAM, i);

            return Intent.createChooser(share, "Share Delver Lens backup file");

        } else if(download != null) {
            // Renaming drops the .temp suffix. addCompletedDownload then lists the file in the
            // system downloads with a notification, using the final length and path.
            File done = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                            fileName);
            download.renameTo(done);
            DownloadManager manager = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
            manager.addCompletedDownload(fileName,
                    "File created!",
                    true,
                    "*/*",
                    done.getPath(),
                    done.length(),
                    true);
        }
        return null;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // oldVersion is the schema version stored in the file, so only the steps newer than it
            // run.
            upgradeSchema(db, oldVersion);
    }

    /**
     * The blocks are cumulative and run in ascending order. For example, oldVersion 15 runs the
     * blocks for below 16, 17, 18 and 19. Later trigger blocks drop and recreate triggers made by
     * earlier ones, so this order must be kept. No block exists for 15 or 20.
     */
    private static void upgradeSchema(SQLiteDatabase db, int oldVersion) {
        if(oldVersion < 4) {
            db.execSQL("ALTER TABLE cards ADD COLUMN condition TEXT NOT NULL DEFAULT ''");
            db.execSQL("ALTER TABLE cards ADD COLUMN language TEXT NOT NULL DEFAULT ''");
        }

        if(oldVersion < 5) {
            db.execSQL("ALTER TABLE cards ADD COLUMN publish INTEGER NOT NULL DEFAULT 0");
        }
        if(oldVersion < 6) {
            db.execSQL("ALTER TABLE lists ADD COLUMN background INTEGER NOT NULL DEFAULT -1");
            // Sets each list's background to the _id of its newest card by creation, or -1 for an
            // empty list.
            db.execSQL("UPDATE lists SET background = IFNULL((SELECT _id FROM cards WHERE cards.list = lists._id ORDER BY creation DESC LIMIT 1),-1)");
        }
        if(oldVersion < 7) {
            db.execSQL("CREATE INDEX cards_condition_idx ON cards(condition)");
            db.execSQL("CREATE INDEX cards_language_idx ON cards(language)");
            db.execSQL("ALTER TABLE lists ADD COLUMN category INTEGER NOT NULL DEFAULT 1");
        }
        if(oldVersion < 8) {
            db.execSQL("ALTER TABLE cards ADD COLUMN tab INTEGER NOT NULL DEFAULT 0");
        }
        if(oldVersion < 9) {
            // These version-9 triggers fire for every card and have no category filter. They are
            // replaced at 10 and again at 14.
            db.execSQL("CREATE TRIGGER IF NOT EXISTS cards_ondelete AFTER DELETE ON cards " +
                    "BEGIN REPLACE INTO delverlens(key, value) VALUES('timestamp', strftime('%Y%m%d%H%M%S', 'now')); END;");
            db.execSQL("CREATE TRIGGER IF NOT EXISTS cards_onupdate AFTER UPDATE ON cards  " +
                    "BEGIN REPLACE INTO delverlens(key, value) VALUES('timestamp', strftime('%Y%m%d%H%M%S', 'now')); END;");
            db.execSQL("CREATE TRIGGER IF NOT EXISTS lists_onupdate AFTER UPDATE ON lists  " +
                    "BEGIN REPLACE INTO delverlens(key, value) VALUES('timestamp', strftime('%Y%m%d%H%M%S', 'now')); END;");
            db.execSQL("CREATE TRIGGER IF NOT EXISTS cards_oninsert AFTER INSERT ON cards  " +
                    "BEGIN REPLACE INTO delverlens(key, value) VALUES('timestamp', strftime('%Y%m%d%H%M%S', 'now')); END;");
        }
        if(oldVersion < 10) {
            db.execSQL("DROP TRIGGER IF EXISTS cards_ondelete;");
            db.execSQL("DROP TRIGGER IF EXISTS cards_onupdate;");
            db.execSQL("DROP TRIGGER IF EXISTS lists_onupdate;");
            db.execSQL("DROP TRIGGER IF EXISTS cards_oninsert;");

            db.execSQL("CREATE TRIGGER IF NOT EXISTS cards_ondelete AFTER DELETE ON cards " +
                    "BEGIN REPLACE INTO delverlens(key, value) VALUES('timestamp', strftime('%Y%m%d%H%M%S', 'now')); END;");
            db.execSQL("CREATE TRIGGER IF NOT EXISTS cards_onupdate AFTER UPDATE ON cards  " +
                    "BEGIN REPLACE INTO delverlens(key, value) VALUES('timestamp', strftime('%Y%m%d%H%M%S', 'now')); END;");
            db.execSQL("CREATE TRIGGER IF NOT EXISTS lists_onupdate AFTER UPDATE ON lists  " +
                    "BEGIN REPLACE INTO delverlens(key, value) VALUES('timestamp', strftime('%Y%m%d%H%M%S', 'now')); END;");
            db.execSQL("CREATE TRIGGER IF NOT EXISTS cards_oninsert AFTER INSERT ON cards  " +
                    "BEGIN REPLACE INTO delverlens(key, value) VALUES('timestamp', strftime('%Y%m%d%H%M%S', 'now')); END;");
        }
        if(oldVersion < 11) {
            try {
                // Catching the error lets a database that already has this column carry on with
                // the later steps.
                db.execSQL("ALTER TABLE cards ADD COLUMN downloaded_img INTEGER NOT NULL DEFAULT 0");
            } catch(SQLiteException e) {
                e.printStackTrace();
            }
        }
        if(oldVersion < 12) {
            db.execSQL("ALTER TABLE cards ADD COLUMN general INTEGER NOT NULL DEFAULT 0");
        }
        if(oldVersion < 13) {
            db.execSQL("ALTER TABLE cards ADD COLUMN img_uuid TEXT NOT NULL DEFAULT ''");
        }
        if(oldVersion < 14) {
            db.execSQL("DROP TRIGGER IF EXISTS cards_ondelete;");
            db.execSQL("DROP TRIGGER IF EXISTS cards_onupdate;");
            db.execSQL("DROP TRIGGER IF EXISTS lists_onupdate;");
            db.execSQL("DROP TRIGGER IF EXISTS cards_oninsert;");

            // From version 14 the card triggers skip lists with category -1, and the delete
            // trigger fires BEFORE DELETE. lists_oninsert and lists_ondelete appear only from
            // version 16.
            db.execSQL("CREATE TRIGGER IF NOT EXISTS cards_ondelete " +
                    "BEFORE DELETE ON cards WHEN OLD.list NOT IN (SELECT lists._id FROM lists WHERE lists.category = -1) " +
                    "BEGIN REPLACE INTO delverlens(key, value) VALUES('timestamp', strftime('%Y%m%d%H%M%S', 'now')); END;");
            db.execSQL("CREATE TRIGGER IF NOT EXISTS cards_onupdate " +
                    "AFTER UPDATE ON cards WHEN NEW.list NOT IN (SELECT lists._id FROM lists WHERE lists.category = -1) " +
                    "BEGIN REPLACE INTO delverlens(key, value) VALUES('timestamp', strftime('%Y%m%d%H%M%S', 'now')); END;");
            db.execSQL("CREATE TRIGGER IF NOT EXISTS cards_oninsert " +
                    "AFTER INSERT ON cards WHEN NEW.list NOT IN (SELECT lists._id FROM lists WHERE lists.category = -1) " +
                    "BEGIN REPLACE INTO delverlens(key, value) VALUES('timestamp', strftime('%Y%m%d%H%M%S', 'now')); END;");
            db.execSQL("CREATE TRIGGER IF NOT EXISTS lists_onupdate " +
                    "AFTER UPDATE ON lists BEGIN REPLACE INTO delverlens(key, value) VALUES('timestamp', strftime('%Y%m%d%H%M%S', 'now')); END;");
        }
        if(oldVersion < 16) {
            db.execSQL("CREATE TABLE IF NOT EXISTS logs (_id INTEGER PRIMARY KEY,"+
                    "uuid TEXT NOT NULL,"+
                    "category INTEGER NOT NULL,"+
                    "creation NUMERIC NOT NULL)");

            // Both ALTERs share one try, so if the lists ALTER fails, the cards uuid column is not
            // added here.
            try {
                db.execSQL("ALTER TABLE lists ADD COLUMN uuid TEXT NOT NULL DEFAULT ''");
                db.execSQL("ALTER TABLE cards ADD COLUMN uuid TEXT NOT NULL DEFAULT ''");
            } catch (SQLException e) {
                e.printStackTrace();
            }

            db.execSQL("DROP TRIGGER IF EXISTS lists_oninsert;");
            db.execSQL("DROP TRIGGER IF EXISTS cards_oninsert;");
            db.execSQL("DROP TRIGGER IF EXISTS cards_ondelete;");
            db.execSQL("DROP TRIGGER IF EXISTS lists_ondelete;");

            db.execSQL("CREATE TRIGGER IF NOT EXISTS cards_oninsert " +
                    "AFTER INSERT ON cards WHEN NEW.list NOT IN (SELECT lists._id FROM lists WHERE lists.category = -1) " +
                    "BEGIN REPLACE INTO delverlens(key, value) " +
                    "VALUES('timestamp', strftime('%Y%m%d%H%M%S', 'now')); END;");

            db.execSQL("CREATE TRIGGER IF NOT EXISTS lists_oninsert " +
                    "AFTER INSERT ON lists BEGIN REPLACE INTO delverlens(key, value) VALUES('timestamp', strftime('%Y%m%d%H%M%S', 'now')); END;");

            db.execSQL("CREATE TRIGGER IF NOT EXISTS cards_ondelete " +
                    "BEFORE DELETE ON cards WHEN OLD.list NOT IN (SELECT lists._id FROM lists WHERE lists.category = -1) " +
                    "BEGIN REPLACE INTO delverlens(key, value) VALUES('timestamp', strftime('%Y%m%d%H%M%S', 'now')); END;");

            db.execSQL("CREATE TRIGGER IF NOT EXISTS lists_ondelete " +
                    "BEFORE DELETE ON lists WHEN OLD.category <> -1 BEGIN REPLACE INTO delverlens(key, value) VALUES('timestamp', strftime('%Y%m%d%H%M%S', 'now')); END;");
        }
        if(oldVersion < 17) {
            try {
                db.execSQL("ALTER TABLE lists ADD COLUMN note TEXT NOT NULL DEFAULT ''");
            } catch(SQLException e) {
                e.printStackTrace();
            }
        }
        if(oldVersion < 18) {
            try {
                db.execSQL("ALTER TABLE cards ADD COLUMN price_acquired REAL NOT NULL DEFAULT 0");
            } catch(SQLException e) {
                e.printStackTrace();
            }
        }
        if(oldVersion < 19) {
            // Drops and recreates the same four triggers as the version-16 block with the same
            // SQL. cards_onupdate and lists_onupdate keep their version-14 form.
            db.execSQL("DROP TRIGGER IF EXISTS lists_oninsert;");
            db.execSQL("DROP TRIGGER IF EXISTS cards_oninsert;");
            db.execSQL("DROP TRIGGER IF EXISTS cards_ondelete;");
            db.execSQL("DROP TRIGGER IF EXISTS lists_ondelete;");

            db.execSQL("CREATE TRIGGER IF NOT EXISTS cards_oninsert " +
                    "AFTER INSERT ON cards WHEN NEW.list NOT IN (SELECT lists._id FROM lists WHERE lists.category = -1) " +
                    "BEGIN REPLACE INTO delverlens(key, value) VALUES('timestamp', strftime('%Y%m%d%H%M%S', 'now')); END;");

            db.execSQL("CREATE TRIGGER IF NOT EXISTS lists_oninsert " +
                    "AFTER INSERT ON lists BEGIN REPLACE INTO delverlens(key, value) VALUES('timestamp', strftime('%Y%m%d%H%M%S', 'now')); END;");

            db.execSQL("CREATE TRIGGER IF NOT EXISTS cards_ondelete " +
                    "BEFORE DELETE ON cards WHEN OLD.list NOT IN (SELECT lists._id FROM lists WHERE lists.category = -1) " +
                    "BEGIN REPLACE INTO delverlens(key, value) VALUES('timestamp', strftime('%Y%m%d%H%M%S', 'now')); END;");

            db.execSQL("CREATE TRIGGER IF NOT EXISTS lists_ondelete " +
                    "BEFORE DELETE ON lists WHEN OLD.category <> -1 BEGIN REPLACE INTO delverlens(key, value) VALUES('timestamp', strftime('%Y%m%d%H%M%S', 'now')); END;");
        }
    }

    /**
     * Opens the import file read-write, because the flags omit OPEN_READONLY, and upgrades it in
     * place so importDatabase can copy its columns. It returns false and deletes the file when the
     * version row is missing or any SQLiteException occurs. It returns true after closing the
     * file.
     */
    public static boolean validateImportFile(Context c, String fileName) {
        SQLiteDatabase temp = null;
        try {
            temp = SQLiteDatabase.openDatabase(fileName, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            Cursor r = temp.rawQuery("SELECT value FROM delverlens WHERE key='version'",null);
            int rVersion;
            if(r.getCount() == 0) {
                r.close();
                temp.close();
                if(!new File(fileName).delete()) {
                    Log.e("DelverLens", "Can't delete file " + fileName);
                }
                return false;
            }else {
                r.moveToFirst();
                // The version is turned into whole hundredths. For example, "3.47" becomes 347
                // even when 3.47f * 100 evaluates to about 346.99998, because Math.round removes
                // that error.
                rVersion = Math.round(Float.parseFloat(r.getString(0))*100);
            }
            r.close();

            // Each threshold adds what files below that version lack, and the blocks run in order.
            // For example, a 1.90 file (190) skips the first two blocks and runs every later one.
            if(rVersion < 149) {
                temp.execSQL("ALTER TABLE cards ADD COLUMN condition TEXT NOT NULL DEFAULT ''");
                temp.execSQL("ALTER TABLE cards ADD COLUMN language TEXT NOT NULL DEFAULT ''");
            }
            if(rVersion < 188) {
                temp.execSQL("ALTER TABLE lists ADD COLUMN background INTEGER NOT NULL DEFAULT -1");
                temp.execSQL("UPDATE lists SET background = IFNULL((SELECT _id FROM cards WHERE cards.list = lists._id ORDER BY creation DESC LIMIT 1),-1)");
            }

            if(rVersion < 192) {
                temp.execSQL("ALTER TABLE lists ADD COLUMN category INTEGER NOT NULL DEFAULT 1");
            }

            if(rVersion < 223) {
                temp.execSQL("ALTER TABLE cards ADD COLUMN tab INTEGER NOT NULL DEFAULT 0");
            }

            // A second block with the same 223 threshold adds a different column. Both ALTERs run
            // for any file below 223.
            if(rVersion < 223) {
                temp.execSQL("ALTER TABLE cards ADD COLUMN downloaded_img INTEGER NOT NULL DEFAULT 0");
            }
            // Remaps card ids for files below 347 with the same map table from the data resource
            // that initDatabase uses. On a copy failure it closes and deletes the import file.
            if(rVersion < 347) {
                String mapPath = c.getCacheDir().getAbsolutePath() + "/map.db";
                InputStream is = c.getResources().openRawResource(R.raw.data);
                int read;
                byte[] buffer = new byte[1024];
                try {
                    OutputStream output = new FileOutputStream(mapPath);
                    while ((read = is.read(buffer))>0) {
                        output.write(buffer, 0, read);
                    }
                    output.flush();
                    output.close();
                    is.close();
                } catch (IOException e) {
                    Log.d("DelverLens", e.toString());
                    temp.close();
                    if(!new File(fileName).delete()) {
                        Log.e("DelverLens", "Can't delete file " + fileName);
                    }
                    return false;
                }

                temp.execSQL("ATTACH DATABASE '" + mapPath + "' AS mapping");
                temp.execSQL("UPDATE cards SET card = (SELECT new_id FROM mapping.map WHERE mapping.map.old_id = cards.card) WHERE cards.card IN " +
                        "(SELECT old_id FROM mapping.map)");
                temp.execSQL("DETACH DATABASE mapping");
            }

            if(rVersion < 393) {
                temp.execSQL("ALTER TABLE cards ADD COLUMN general INTEGER NOT NULL DEFAULT 0");
            }
            if(rVersion < 405) {
                temp.execSQL("ALTER TABLE cards ADD COLUMN img_uuid TEXT NOT NULL DEFAULT ''");
            }
            if(rVersion < 418) {
                try {
                    temp.execSQL("ALTER TABLE lists ADD COLUMN uuid TEXT NOT NULL DEFAULT ''");
                    temp.execSQL("ALTER TABLE cards ADD COLUMN uuid TEXT NOT NULL DEFAULT ''");
                    // Copies each row's _id into uuid, so every imported row gets a uuid unique
                    // within its table. If the lists ALTER fails, the remaining statements in this
                    // try are skipped.
                    temp.execSQL("UPDATE lists SET uuid=_id");
                    temp.execSQL("UPDATE cards SET uuid=_id");
                    temp.execSQL("CREATE INDEX IF NOT EXISTS lists_uuid_idx ON lists(uuid)");
                    temp.execSQL("CREATE INDEX IF NOT EXISTS cards_uuid_idx ON cards(uuid)");
                } catch (SQLiteException ignored) {}
            }
            if(rVersion < 430) {
                try {
                    temp.execSQL("ALTER TABLE lists ADD COLUMN note TEXT NOT NULL DEFAULT ''");
                } catch (SQLiteException e) {
                    e.printStackTrace();
                }
            }
            if(rVersion < 430) {
                try {
                    temp.execSQL("ALTER TABLE cards ADD COLUMN price_acquired REAL NOT NULL DEFAULT 0");
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            // The file must be closed before importDatabase attaches it to the main database.
            temp.close();
        } catch (SQLiteException e) {
            // This catch also handles a file that is not an SQLite database or has no lists or
            // cards table.
            Log.d("DelverLens", e.toString());
            if (temp != null) temp.close();
            if(!new File(fileName).delete()) {
                Log.e("DelverLens", "Can't delete file " + fileName);
            }
            return false;
        }
        return true;
    }

    /**
     * Opens or creates defaultPrices.db in the databases directory and makes a price table keyed
     * by card id, with regular and foil prices for the current value and the 1, 7, 30, 90 and 365
     * day columns. IF NOT EXISTS leaves an existing table as it is.
     */
    public static void createPriceTable(Context c) {
        SQLiteDatabase priceDb = SQLiteDatabase.openOrCreateDatabase(
                c.getDatabasePath("defaultPrices.db").getAbsolutePath(), null);
        priceDb.execSQL("CREATE TABLE IF NOT EXISTS price (card INTEGER PRIMARY KEY," +
                "price REAL," +
                "price_foil REAL," +
                "price_1d REAL," +
                "price_foil_1d REAL," +
                "price_7d REAL," +
                "price_foil_7d REAL," +
                "price_30d REAL," +
                "price_foil_30d REAL," +
                "price_90d REAL," +
                "price_foil_90d REAL," +
                "price_365d REAL," +
                "price_foil_365d REAL" + ")");
        priceDb.close();
    }
}
