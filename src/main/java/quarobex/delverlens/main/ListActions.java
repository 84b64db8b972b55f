/*
 * Holds the list-management dialogs used across screens, together with the small data object that
 * list screens display. The static methods move a list to another category and tab, rename it,
 * create it (asking for a name when the preference says so), copy its cards into another or a new
 * list, and edit its notes. Each writes straight to the shared database and reports through a
 * callback or Runnable. An instance stands for one list row: its id, its name, a selected flag,
 * and items, which CategoryListFragment fills with generated want entries.
 */
package quarobex.delverlens.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import app.database.DatabaseHelper;

import quarobex.delverlens.R;
import quarobex.delverlens.preferences.PreferenceHelper;
import quarobex.delverlens.util.LensUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class ListActions {
	
	/**
	 * Item positions map to category and tab: Lists goes to 1, Want to 3, and the three deck
	 * entries to category 2 with tab 0, 1 or 2. onDone runs only after a move, never on cancel.
	 */
	public static void showMoveToDialog(int listId, Context context, Runnable onDone) {
		final String MOVE_OPTIONS[] = {"Lists", "Want", "Decks - Main","Decks - Side","Decks - Maybe"};
		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
		builder.setTitle("Move to");
		builder.setItems(MOVE_OPTIONS, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case 0: // Lists
						moveList(listId, context, 1, 0);
						onDone.run();
						break;
					case 1: // Want
						moveList(listId, context, 3, 0);
						onDone.run();
						break;
					case 2: // Decks (Main)
						moveList(listId, context, 2, 0);
						onDone.run();
						break;
					case 3: // Decks (Side)
						moveList(listId, context, 2, 1);
						onDone.run();
						break;
					case 4: // Decks (Maybe)
						moveList(listId, context, 2, 2);
						onDone.run();
						break;
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}
	
	/**
	 * Sets the list's category, then sets every card of the list to the given tab, so a move to
	 * Lists or Want puts all cards back on tab 0.
	 */
	public static void moveList(int listId, Context context, int category, int tab) {
		SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("category", category);
		db.update("lists", values, "_id = " + listId, null);
		
		// Cleared so the second update changes only tab, not category.
		values.clear();
		values.put("tab", tab);
		db.update("cards", values, "list = " + listId, null);
	}
	
	/**
	 * Shows a text field prefilled with the current name, unless the name contains the default
	 * new-list text with its %s placeholder stripped, so generated names start blank. Set writes
	 * whatever was typed, even an empty string, and passes it to the callback.
	 */
	public static void renameList(int listId, final Context context, StringCallback c) {
		final SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
		androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context, R.style.DialogTheme);
		builder.setTitle(context.getString(R.string.activityCaptureActionListName));
		
		final EditText listName = new EditText(context);
		listName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
		Cursor cur = db.rawQuery("SELECT name FROM lists WHERE _id = " + listId, null);
		cur.moveToFirst();
		if (!cur.getString(0).contains(context.getString(R.string.mainNewList).replace("%s", ""))) listName.setText(cur.getString(0));
		cur.close();
		builder.setView(listName);
		builder.setPositiveButton(context.getResources().getString(R.string.set), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String value = listName.getText().toString();
				ContentValues values = new ContentValues();
				values.put("name", value);
				String formated = "_id = " + listId;
				db.update("lists", values, formated, null);
				c.onResult(value);
			}
		});
		builder.setNegativeButton(context.getResources().getString(R.string.cancel), null);
		builder.show();
	}
	
	/**
	 * With the ask-name preference (default true) it shows a name dialog; otherwise it inserts at
	 * once. An empty name becomes the default text formatted with the category's word ('deck',
	 * 'want list' or 'list') plus a timestamp. The callback receives the new row id, which
	 * SQLiteDatabase.insert returns as -1 on failure.
	 */
	public static void createList ( Context context, int category, IntCallback callBack ) {
		final SQLiteDatabase db = DatabaseHelper.getInstance( context ).getWritableDatabase();
		SharedPreferences prefs = PreferenceHelper.getPreferences( context );
		boolean askListName = prefs.getBoolean( context.getString( R.string.prefListName ), true );
		String categoryName;
		switch(category){
			case 2:
				categoryName = "deck";
				break;
			case 3:
				categoryName = "want list";
				break;
			default:
				categoryName = "list";
				break;
		}
		
		if (askListName) {
			androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder( context, R.style.DialogTheme );
			builder.setTitle(context.getString(R.string.createNewList));
			
			// Set up the input
			final EditText input = new EditText(context);
			// Specify the type of input expected
			input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
			builder.setView(input);
			
			// Set up the buttons
			builder.setPositiveButton(context.getString(R.string.create), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String value = input.getText().toString();
					if (value.isEmpty()) {
						value = String.format(context.getResources().getString(R.string.mainNewList), categoryName) + " " + LensUtils.currentTimestamp();
					}
					
					// This exact name fills the database with sample lists instead of creating
					// one, and the callback is not called.
					if (value.equals("uuddlrlrab")) {
						insertSampleData(context, db);
						return;
					}
					
					ContentValues values = new ContentValues();
					values.put("name", value);
					values.put("category", category);
					values.put("creation", Calendar.getInstance().getTimeInMillis());
					callBack.onResult((int) db.insert("lists", null, values));
				}
			});
			builder.setNegativeButton(context.getString(R.string.cancel), null);
			
			builder.show();
		} else {
			ContentValues values = new ContentValues();
			String format = String.format(context.getResources().getString(R.string.mainNewList), categoryName);
			values.put("name", format + " " + LensUtils.currentTimestamp());
			values.put("category", category);
			values.put("creation", Calendar.getInstance().getTimeInMillis());

			callBack.onResult((int) db.insert("lists", null, values));
		}
	}
	
	/**
	 * Handles a pick in the copy-target dialog. Item 0 is the create-new entry, so later items
	 * match ids at one less. Example: picking item 3 copies into ids.get(2).
	 */
	static class CopyTargetClickListener implements DialogInterface.OnClickListener {

		final Context context;
		final int sourceListId;
		final List ids;
		final int tab;
		final Runnable onDone;
		final int category;
		final SQLiteDatabase database;

		CopyTargetClickListener(Context context, int sourceListId, List ids, int tab, Runnable onDone, int category, SQLiteDatabase database) {
			this.context = context;
			this.sourceListId = sourceListId;
			this.ids = ids;
			this.tab = tab;
			this.onDone = onDone;
			this.category = category;
			this.database = database;
		}

		public void onClick(DialogInterface dialog, int which) {
			if (which == 0) {
				AlertDialog.Builder builder =
					new AlertDialog.Builder(context, R.style.DialogTheme);
				builder.setTitle(context.getString(R.string.createNewList));
				final EditText input = new EditText(context);
				input.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
					| InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
				builder.setView(input);
				builder.setPositiveButton(context.getString(R.string.set),
					new CreateAndCopyClickListener(this, input));
				builder.setNegativeButton(context.getString(R.string.cancel), null);
				builder.show();
			} else {
				ListActions.copyCards(context, sourceListId, (Integer) ids.get(which - 1), tab);
				onDone.run();
			}
		}

		/**
		 * Creates the new list in the chosen category, using the default name with the word 'list'
		 * and a timestamp when the field is left empty. Then copies the source cards into it on
		 * the chosen tab.
		 */
		class CreateAndCopyClickListener implements DialogInterface.OnClickListener {

			final CopyTargetClickListener copyTarget;
			final EditText input;

			CreateAndCopyClickListener(CopyTargetClickListener copyTarget, EditText input) {
				this.copyTarget = copyTarget;
				this.input = input;
			}

			public void onClick(DialogInterface dialog, int which) {
				String listName = input.getText().toString();
				if (listName.isEmpty()) {
					listName = String.format(copyTarget.context.getResources().getString(R.string.mainNewList), "list") + " " + LensUtils.currentTimestamp();
				}
				ContentValues values = new ContentValues();
				values.put("name", listName);
				values.put("category", copyTarget.category);
				values.put("creation", Calendar.getInstance().getTimeInMillis());
				int newListId = (int)copyTarget.database.insert("lists", null, values);
				ListActions.copyCards(copyTarget.context, copyTarget.sourceListId, newListId, copyTarget.tab);
				copyTarget.onDone.run();
			}

		}

	}

	/**
	 * Lists every list of the category by name. The create-new entry is prepended to the labels
	 * only, which is why the click handler subtracts one from the index.
	 */
	public static void showCopyToListDialog(Context context, int sourceListId, int category, int tab, Runnable onDone) {
		List lists = new ArrayList();
		List ids = new ArrayList();
		SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
		Cursor cursor = db.rawQuery("SELECT _id, name FROM lists WHERE category = " + category + " ORDER BY name", null);
		cursor.moveToFirst();
		lists.add(context.getString(R.string.createNewList));
		while (!cursor.isAfterLast()) {
			ids.add(cursor.getInt(0));
			lists.add(cursor.getString(1));
			cursor.moveToNext();
		}
		cursor.close();
		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
		builder.setTitle("Copy to");
		builder.setItems((CharSequence[])lists.toArray(new CharSequence[lists.size()]), new CopyTargetClickListener(context, sourceListId, ids, tab, onDone, category, db));
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}

	/**
	 * Same category and tab mapping as showMoveToDialog, but each choice opens the target-list
	 * picker instead of moving.
	 */
	public static void showCopyToDialog(final Context context, final int sourceListId, final Runnable onDone) {
		final String MOVE_OPTIONS[] = {"Lists", "Want", "Decks - Main","Decks - Side","Decks - Maybe"};
		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
		builder.setTitle("Copy to");
		builder.setItems(MOVE_OPTIONS, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case 0: // Lists
						showCopyToListDialog(context, sourceListId, 1, 0, onDone);
						break;
					case 1: // Want
						showCopyToListDialog(context, sourceListId, 3, 0, onDone);
						break;
					case 2: // Decks (Main)
						showCopyToListDialog(context, sourceListId, 2, 0, onDone);
						break;
					case 3: // Decks (Side)
						showCopyToListDialog(context, sourceListId, 2, 1, onDone);
						break;
					case 4: // Decks (Maybe)
						showCopyToListDialog(context, sourceListId, 2, 2, onDone);
						break;
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}

	/**
	 * Copies every card row of the source list with one INSERT ... SELECT, keeping the card data
	 * and replacing tab and list. Example: source 7, target 42, tab 1 builds '... SELECT
	 * card,...,language,1,42 FROM cards WHERE list = 7'. The new rows get fresh ids, and the
	 * source rows are not changed.
	 */
	public static void copyCards(Context context, int sourceListId, int targetListId, int targetTab) {
		SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();

		StringBuilder sb = new StringBuilder();
		sb.append("INSERT INTO cards");
		sb.append("(card,foil,price,quantity,image,creation,note,condition,language,tab,list) ");
		sb.append(" SELECT card,foil,price,quantity,image,creation,note,condition,language,");
		sb.append(targetTab);
		sb.append(",");
		sb.append(targetListId);
		sb.append(" FROM cards WHERE list = ");
		sb.append(sourceListId);

		db.execSQL(sb.toString());
	}
	
	/**
	 * Callback when a list has been created.
	 */
	public static abstract class IntCallback {
		protected abstract void onResult(int listId);
	}
	
	/**
	 * Receives the name typed in renameList.
	 */
	public static abstract class StringCallback {
		protected abstract void onResult(String value);
	}

	/**
	 * Loads the list's note into the editor; an unknown id returns without showing a dialog. Save
	 * writes the text unless the activity is finishing, then runs onDone when one is given.
	 */
	public static void showListNotesDialog(final Activity activity, final int listId, final SQLiteDatabase db, final Runnable onDone) {
		LayoutInflater inflater = activity.getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_list_notes, null);
		
		final EditText text = (EditText)view.findViewById(R.id.listNotesText);
		
		Cursor cursor = db.rawQuery("SELECT note FROM lists WHERE _id=" + listId, null);
		if (cursor.getCount() == 0) {
			cursor.close();
			return;
		}
		cursor.moveToFirst();
		text.setText(cursor.getString(0));
		cursor.close();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(view);
		builder.setPositiveButton("Save", (dialog, which) -> {
			if (activity.isFinishing()) {
				return;
			}
			ContentValues values = new ContentValues();
			values.put("note", text.getText().toString());
			db.update("lists", values, "_id=" + listId, null);
			if(onDone != null){
				onDone.run();
			}
		});
		builder.setNegativeButton("Cancel", (dialog, which) -> {});
		AlertDialog dialog = builder.create();
		dialog.show();
		
	}

	
	/**
	 * ListEntry represents an entire list.
	 */
	public static class ListEntry {
		/**
		 * In generated want lists, collectWantedCards fills listId with a card row id, listName
		 * with the card name and category with the missing quantity.
		 */
		public int listId;
		public String listName;
		public int category;
	}
	
	/**
	 * Generated want lists are created selected; only selected lists contribute their items to
	 * totals and exports.
	 */
	public boolean selected = false;
	
	public int listId;
	public String listName;

	/**
	 * Stays empty for ordinary lists loaded by refreshList; filled only for generated want lists.
	 */
	public List<ListEntry> items = new LinkedList<ListEntry>();

	/**
	 * Inserts 40 lists with random categories from 1 to 3. Each gets fewer than 1000 random card
	 * rows, with a card id below the data_cards row count, a quantity from 0 to 998 and foil about
	 * one time in ten. Everything runs in one transaction, so the batch commits once.
	 */
	private static void insertSampleData(Context context, SQLiteDatabase db){
		Cursor cursor = db.rawQuery("SELECT count(*) FROM data_cards",null);
		cursor.moveToFirst();
		int length = cursor.getInt(0);
		cursor.close();

		Random rand = new Random();
		db.beginTransaction();
		for(int i = 0; i < 40; i++){
			ContentValues values = new ContentValues();
			values.put("name", "List - " + String.valueOf(i));
			values.put("category", rand.nextInt(3)+1);
			values.put("creation", Calendar.getInstance().getTimeInMillis());

			long theid = db.insert("lists", null, values);

			int listLength = rand.nextInt(1000);
			for(int j = 0; j < listLength; j++){
				values = new ContentValues();
				values.put("card", rand.nextInt(length));
				values.put("creation", Calendar.getInstance().getTimeInMillis());
				values.put("quantity", rand.nextInt(999));
				values.put("foil", rand.nextInt(10) == 0);
				values.put("note", String.valueOf(j) + " - The quick brown fox jumps over the lazy dog.");
				values.put("list",theid);
				db.insert("cards", null, values);
			}

		}
		db.setTransactionSuccessful();
		db.endTransaction();

	}
}
