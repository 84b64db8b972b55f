/*
 * Lets the user paste, type or load card text, choose which fields each line holds and what
 * separates them, and then hands the text to CardImporter to import into a card list. onCreate
 * builds one switch per targeted field, sets up the separator and preset spinners and copies the
 * model's state into them. The switches, spinners and extra buttons then edit model.selectedFields
 * and model.separator, and updateOrderText shows the resulting field order. Text comes from the
 * launching intent's data URI, from a picked file or from typing, and each edit reruns a separator
 * guess. Done inserts a list row if none exists, then calls model.importFile; leftover lines
 * return to the text box, otherwise the activity closes.
 */
package quarobex.delverlens.imports;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import app.database.DatabaseHelper;

import quarobex.delverlens.R;
import quarobex.delverlens.preferences.PreferenceHelper;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

public class ActivityImport extends AppCompatActivity
{
	protected EditText inputText;
	protected Spinner separatorSpinner;
	protected Spinner presetSpinner;
	protected TextView orderText;
	/**
	 * -1 means no target list yet; performImport inserts one and keeps its row id here, so a
	 * second import after leftover lines reuses the same list.
	 */
	protected int listId = -1;
	/**
	 * Read from the intent extra only on a fresh start. -1 falls back to 1 in onCreate, and
	 * performImport may raise it to 2.
	 */
	protected int category = -1;
	protected CardImporter model;
	protected LinearLayout switchContainer;
	/**
	 * One pair per switch, in importFields order, so views can be re-checked from the model by
	 * walking this list.
	 */
	protected ArrayList<Pair<CardImporter.ImportField, Switch>> fieldSwitches;
	/**
	 * Path of the cached copy of a picked file, or empty; it is passed to importFile and reset
	 * once an import finishes.
	 */
	protected String filePath = "";

	@Override
	protected void onStop()
	{
		super.onStop();
		// Persists the importer settings each time the activity leaves the foreground; model is
		// created in onCreate, so this relies on onCreate having run.
		model.savePreferences();
	}

	protected void buildFieldSwitches()
	{
		Resources r = getResources();
		// 10 dp converted to pixels for the current screen density, used for every margin and
		// padding below.
		int margins = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 10, r.getDisplayMetrics() );
		int textSize = r.getDimensionPixelSize( R.dimen.h3 );

		fieldSwitches = new ArrayList<>();
		int m_top = margins;

		for ( CardImporter.ImportField field : CardImporter.importFields )
		{
			// Fields without a target get no switch.
			if ( field.target.isEmpty() )
				continue;

			Switch fieldSwitch = new Switch( this );
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT );
			p.setMargins( margins, m_top, margins, margins );
			// Only the first switch gets a top margin; later ones are spaced by the previous
			// switch's bottom margin.
			m_top = 0;

			fieldSwitch.setLayoutParams( p );
			fieldSwitch.setPadding( margins, 0, margins, 0 );
			fieldSwitch.setText( field.label );
			fieldSwitch.setTextSize( TypedValue.COMPLEX_UNIT_PX, textSize );

			fieldSwitches.add( new Pair<>( field, fieldSwitch ) );
			// Binding needs model to exist already, because it reads model.selectedFields.
			bindFieldSwitch( fieldSwitch, field );
			switchContainer.addView( fieldSwitch );
		}
	}

	protected void bindButtonListeners()
	{
		findViewById( R.id.importAppendNoteFieldLayout ).setOnClickListener( (v) -> onAppendNoteClicked( v ) );
		findViewById( R.id.importIgnoreFieldLayout ).setOnClickListener( (v) -> onIgnoreFieldClicked( v ) );
		findViewById( R.id.importFileButton ).setOnClickListener( (v) -> onPickFileClicked( v ) );
		findViewById( R.id.importClearButton ).setOnClickListener( (v) -> onClearClicked( v ) );
		findViewById( R.id.importDoneButton ).setOnClickListener( (v) -> performImport( v ) );
		findViewById( R.id.importCancelButton ).setOnClickListener( (v) -> onCancelClicked( v ) );
	}

	/**
	 * The initial checked state is set before the listener is attached, so restoring it does not
	 * call onFieldToggled.
	 */
	protected void bindFieldSwitch( Switch s, CardImporter.ImportField field )
	{
		// Handle desired state.
		if ( model.selectedFields.contains( field ) )
			s.setChecked( true );

		s.setOnCheckedChangeListener( (v, v2) -> onFieldToggled( field, v, v2 ) );
	}

	protected void syncViewsFromModel()
	{
		// Preset.
		int pos = CardImporter.presets.indexOf( CardImporter.findPreset( model.name ) );
		// Spinner row 0 is the blank entry, so preset index i sits at row i + 1. If findPreset's
		// result is not in presets, indexOf gives -1 and row 0 is selected.
		presetSpinner.setSelection( pos + 1, false );

		// Separator.
		pos = CardImporter.separators.indexOf( CardImporter.findSeparator( model.separator.label ) );
		separatorSpinner.setSelection( pos, false );

		// Fields.
		for ( var pair : fieldSwitches )
			pair.second.setChecked( model.selectedFields.contains( pair.first ) );
	}

	protected void setupPresetSpinner()
	{
		List<String> presetNames = new ArrayList<>();
		// Blank first row stands for "no preset" and shifts every preset down by one.
		presetNames.add( "" );

		for ( int i = 0; i < CardImporter.presets.size(); ++i )
			presetNames.add( CardImporter.presets.get( i ).name );

		ArrayAdapter<String> adapter = new ArrayAdapter<>( this, R.layout.dropdown_custom, presetNames );
		presetSpinner.setAdapter( adapter );

		// Event handler.
		presetSpinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener()
		{
			// The first selection callback is skipped.
			boolean ignoreFirst = true;

			@Override
			public void onItemSelected( AdapterView<?> adapterView, View view, int i, long l )
			{
				if ( ignoreFirst )
				{
					ignoreFirst = false;
					return;
				}

				// First position is "clear preset".
				if ( l == 0 )
				{
					model.name = "";
					model.sectionsOnBlank = false;
				}
				else
				{
					// Example: row 3 selects presets.get(2).
					model.applyPreset( CardImporter.presets.get( (int) (l - 1) ) ); // Index corrected for empty prepended entry.
					int sepIndex = CardImporter.separators.indexOf( CardImporter.findSeparator( model.separator.label ) );
					separatorSpinner.setSelection( sepIndex, false );

					for ( var kvp : fieldSwitches )
						kvp.second.setChecked( model.hasField( kvp.first.label ) );

					updateOrderText();
				}
			}

			@Override
			public void onNothingSelected( AdapterView<?> adapterView )
			{
			}
		} );
	}

	protected void setupSeparatorSpinner()
	{
		List<String> separators = new ArrayList<>();

		for ( int i = 0; i < CardImporter.separators.size(); ++i )
			separators.add( CardImporter.separators.get( i ).label );

		ArrayAdapter<String> adapter = new ArrayAdapter<>( this, R.layout.dropdown_custom, separators );
		separatorSpinner.setAdapter( adapter );

		// Event handlers.
		separatorSpinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected( AdapterView<?> adapterView, View view, int i, long l )
			{
				// No blank row here, so the row id maps straight to the separators index.
				model.separator = CardImporter.separators.get( (int)l );
				updateOrderText();
			}

			@Override
			public void onNothingSelected( AdapterView<?> adapterView )
			{
			}
		} );
	}

	/**
	 * Joins the selected labels with the separator's joiner; labels A, B, C with joiner "|" give
	 * "A|B|C". Duplicates from the note and ignore buttons each appear.
	 */
	protected void updateOrderText()
	{
		if ( model.selectedFields.isEmpty() )
			orderText.setText( "" );
		else
		{
			StringBuilder builder = new StringBuilder( model.selectedFields.get( 0 ).label );

			for ( int i = 1; i < model.selectedFields.size(); ++i )
			{
				builder.append( model.separator.joiner );
				builder.append( model.selectedFields.get( i ).label );
			}

			orderText.setText( builder.toString() );
		}
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );

		// 5 is the request code used by onPickFileClicked.
		if ( requestCode == 5 ) // File picked.
		{
			if ( resultCode == RESULT_OK )
			{
				String input = "";

				try
				{
					// Returning here skips setText, so the text box keeps its contents.
					if ( data.getData() == null )
						return;

					InputStream inputStream = getContentResolver().openInputStream( data.getData() );

					if ( inputStream != null )
					{
						// Copy file to the app's cache directory.
						filePath = getCacheDir().getAbsolutePath() + "/import.txt";
						// Both streams are closed when the block ends, including on an exception.
						try ( inputStream; OutputStream outputStream = new FileOutputStream( filePath ) )
						{
							BufferedReader reader = new BufferedReader( new InputStreamReader( inputStream ) );
							String line;

							// readLine strips line endings, and each line is written back with
							// "\n", so CRLF becomes LF and the last line always ends with a
							// newline. Bytes use the platform default charset.
							while ( (line = reader.readLine() ) != null )
							{
								line += "\n";
								byte[] bytes = line.getBytes();
								outputStream.write( bytes, 0, bytes.length );
							}

							outputStream.flush();
						}
					}
					else
						input = data.getDataString();
				}
				catch ( IOException e )
				{
					Toast.makeText( this, "Error while trying to read data.", Toast.LENGTH_SHORT ).show();
				}

				// After a successful copy, input is still empty, so the box is cleared and the
				// file reaches the importer only through filePath.
				inputText.setText( input );
			}
		}
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_import );

		// Get subviews.
		inputText = findViewById( R.id.importEditText );
		separatorSpinner = findViewById( R.id.importSeparatorSpinner );
		orderText = findViewById( R.id.importOrderText );
		presetSpinner = findViewById( R.id.importPresetSpinner );
		switchContainer = findViewById( R.id.importSwitchLayout );

		// On recreation the extra is not read, so category is still -1 here and becomes 1 below.
		if ( savedInstanceState == null )
			category = getIntent().getIntExtra( "quarobex.delverlens.ACTIVITYIMPORT_CATEGORY", -1 ); // -1 = invalid category.

		if ( category == -1 )
			category = 1; // Set a default category on error.

		// Must come before the view setup, since every setup step reads model.
		model = new CardImporter( this );

		// Setup interface.
		buildFieldSwitches();
		setupSeparatorSpinner();
		setupPresetSpinner();
		bindButtonListeners();
		// Runs last because it walks fieldSwitches and selects rows in both spinners, which need
		// their adapters.
		syncViewsFromModel();

		inputText.addTextChangedListener( new TextWatcher()
		{
			@Override
			public void beforeTextChanged( CharSequence charSequence, int i, int i1, int i2 )
			{
			}

			@Override
			public void onTextChanged( CharSequence charSequence, int i, int i1, int i2 )
			{
			}

			@Override
			public void afterTextChanged( Editable editable )
			{
				// Check prevalence of vertical bar in text.
				String[] lines = editable.toString().split( "\n" );

				if ( lines.length > 10 )
				{
					int count = 0;
					int length = 0;

					for ( int i = 1; i < 10; ++i )
					{
						// The first line is skipped.
						length += lines[ i ].length();

						for ( int j = 0; j < lines[ i ].length(); ++j )
						{
							if ( lines[ i ].charAt( j ) == '|' )
								count += 1;
						}
					}

					if ( ((float)count / (float)length) > 0.05f )
					{
						int index = CardImporter.separators.indexOf( CardImporter.findSeparator( getString( R.string.importSeparatorVerticalBar ) ) );
						separatorSpinner.setSelection( index, false );
						announceSeparator( index );
						// Returning stops the lower-priority separators from being tested.
						return;
					}

					count = 0;
					length = 0;

					for ( int i = 1; i < 10; ++i )
					{
						length += lines[ i ].length();

						for ( int j = 0; j < lines[ i ].length(); ++j )
						{
							if ( lines[ i ].charAt( j ) == '\t' )
								count += 1;
						}
					}

					if ( ((float)count / (float)length) > 0.05f )
					{
						int index = CardImporter.separators.indexOf( CardImporter.findSeparator( getString( R.string.importSeparatorTab ) ) );
						separatorSpinner.setSelection( index, false );
						announceSeparator( index );
						return;
					}

					count = 0;
					length = 0;

					for ( int i = 1; i < 10; ++i )
					{
						length += lines[ i ].length();

						for ( int j = 0; j < lines[ i ].length(); ++j )
						{
							if ( lines[ i ].charAt( j ) == ';' )
								count += 1;
						}
					}

					if ( ((float)count / (float)length) > 0.05f )
					{
						int index = CardImporter.separators.indexOf( CardImporter.findSeparator( getString( R.string.importSeparatorSemicolon ) ) );
						separatorSpinner.setSelection( index, false );
						announceSeparator( index );
						return;
					}

					count = 0;
					length = 0;

					for ( int i = 1; i < 10; ++i )
					{
						length += lines[ i ].length();

						for ( int j = 0; j < lines[ i ].length(); ++j )
						{
							if ( lines[ i ].charAt( j ) == ',' )
								count += 1;
						}
					}

					if ( ((float)count / (float)length) > 0.05f )
					{
						int index = CardImporter.separators.indexOf( CardImporter.findSeparator( getString( R.string.importSeparatorComma ) ) );
						separatorSpinner.setSelection( index, false );
						announceSeparator( index );
						return;
					}

					// If we've gotten down here, just default to space.
					int index = CardImporter.separators.indexOf( CardImporter.findSeparator( getString( R.string.importSeparatorSpace ) ) );
					separatorSpinner.setSelection( index, false );
					announceSeparator( index );
				}
			}

			// Shows the guess as a toast and writes a blank preset name and the detected separator
			// label to the import preference keys.
			private void announceSeparator( int index )
			{
				String separator = CardImporter.separators.get( index ).label;
				Toast.makeText( ActivityImport.this, separator + " separator detected. Fix separator if this seems wrong.", Toast.LENGTH_LONG ).show();

				// Clear the stored preset and store the detected separator.
				SharedPreferences.Editor editor = PreferenceHelper.getPreferences( ActivityImport.this ).edit();
				editor.putString( getString( R.string.prefImportPreset ), "" );
				editor.putString( getString( R.string.prefImportSeparator ), separator );
				editor.apply();
			}
		});

		loadInputFromIntent();
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults )
	{
		// 3 is the request code used in loadInputFromIntent; on a grant the load is retried, and
		// on a denial the text box is left as it is.
		if ( requestCode == 3 )
		{
			if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
				loadInputFromIntent();
		}
	}

	/**
	 * With a data URI, the read waits for READ_EXTERNAL_STORAGE; the box is set only once access
	 * is granted. Without a URI the box is set to empty.
	 */
	private void loadInputFromIntent()
	{
		// Get data from the launching intent.
		Intent intent = getIntent();
		String input = "";

		if ( intent.getData() != null )
		{
			int permission = androidx.core.content.ContextCompat.checkSelfPermission( this, Manifest.permission.READ_EXTERNAL_STORAGE );

			if ( permission != PackageManager.PERMISSION_GRANTED )
				ActivityCompat.requestPermissions( this, new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE }, 3 );
			else
			{
				input = readTextFromUri( intent.getData() );

				// Unreadable or empty content falls back to the URI string.
				if ( input.isEmpty() )
					input = intent.getDataString();

				inputText.setText( input );
			}
		}
		else
			inputText.setText( input );
	}

	private String readTextFromUri( Uri uri )
	{
		String readText = "";

		// Both the stream and the reader are closed when the block ends.
		try ( InputStream inputStream = getContentResolver().openInputStream( uri );
			BufferedReader reader = new BufferedReader( new InputStreamReader( Objects.requireNonNull( inputStream ) ) ) )
		{
			StringBuilder builder = new StringBuilder();
			String current;

			while ( (current = reader.readLine() ) != null )
			{
				builder.append( current );
				builder.append( '\n' );
			}

			readText = builder.toString();
		}
		catch ( IOException | IllegalArgumentException e )
		{
			// Unreadable input yields an empty string.
		}

		return readText;
	}

	private void performImport( View v )
	{
		// If no list was provided, create one on the spot.
		if ( listId == -1 )
		{
			SQLiteDatabase db = DatabaseHelper.getInstance( this ).getWritableDatabase();
			DateFormat dateFormat = android.text.format.DateFormat.getDateFormat( this );
			// The list name is the importListName format filled with today's date in the device's
			// locale date format.
			String name = String.format( getString( R.string.importListName ), dateFormat.format( Calendar.getInstance().getTime() ) );

			// Imports with sections on blank lines go into category 2.
			if ( model.sectionsOnBlank )
				category = 2;

			ContentValues cv = new ContentValues();
			cv.put( "name", name );
			cv.put( "category", category );
			cv.put( "creation", Calendar.getInstance().getTimeInMillis() );
			// insert returns the new row id as a long, stored as an int for importFile.
			listId = (int)db.insert( "lists", null, cv );
		}

		model.importFile( this, inputText.getText().toString(), listId, filePath,  new CardImporter.ImportCallback()
		{
			@Override
			public void onFinished( String remainingInput )
			{
				// Cleared first so a retry with leftover lines imports only the text box.
				filePath = "";
				if ( remainingInput.isEmpty() )
					finish();
				else
				{
					// Leftover lines go back into the box and the activity stays open so the user
					// can adjust fields and import again.
					Toast.makeText( ActivityImport.this, getString( R.string.importResidualLines ), Toast.LENGTH_LONG ).show();
					inputText.setText( remainingInput );
				}
			}
		} );
	}

	public void clearFields()
	{
		// Each uncheck calls onFieldToggled, which removes that field once.
		for ( var pair : fieldSwitches )
			pair.second.setChecked( false );

		model.name = "";
		// Also drops anything the switches do not cover, such as repeated entries added by the
		// note and ignore buttons.
		model.selectedFields.clear();
		orderText.setText( "" );
		presetSpinner.setSelection( 0 );
		updateOrderText();
	}

	private void onCancelClicked( View v )
	{
		finish();
	}

	/**
	 * Fields are matched by label. Adding appends to the end, so the order shown follows the order
	 * of toggling; removing drops the first matching entry.
	 */
	private void onFieldToggled( CardImporter.ImportField field, CompoundButton button, boolean checked )
	{
		if ( checked )
		{
			if ( !model.hasField( field.label ) )
				model.selectedFields.add( field );
		}
		else
		{
			if ( model.hasField( field.label ) )
				model.selectedFields.remove( field );
		}

		updateOrderText();
	}

	private void onAppendNoteClicked( View v )
	{
		// No duplicate check: each tap appends another entry, so a note field can be repeated.
		model.selectedFields.add( CardImporter.findField( getString( R.string.importFieldAppendToNote ) ) );
		updateOrderText();
	}

	private void onIgnoreFieldClicked( View v )
	{
		model.selectedFields.add( CardImporter.findField( getString( R.string.importFieldIgnore ) ) );
		updateOrderText();
	}

	private void onPickFileClicked( View v )
	{
		// Any MIME type is offered, and the result comes back to onActivityResult with code 5.
		Intent intent = new Intent( Intent.ACTION_GET_CONTENT );
		intent.setType( "*/*" );
		startActivityForResult( intent, 5 );
	}

	private void onClearClicked( View v )
	{
		clearFields();
	}
}
