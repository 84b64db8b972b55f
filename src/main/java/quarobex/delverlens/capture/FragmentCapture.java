/*
 * Drives a camera scanning screen: it opens an android.hardware.Camera, sizes and rotates its
 * preview onto a SurfaceView, and attaches a shared CardScanner as the preview callback so that
 * frames are matched to cards. Scanning runs either continuously or as single manual passes, and
 * the paused flag decides which; pauseScanning, resumeScanning and the scanner callbacks all read
 * and write it. The camera, the detector and the preview callback are torn down and rebuilt
 * together whenever the camera, the edition filter or the promo setting changes. Each saved card
 * becomes the last card: loadLastCard reads it from SQLite, shows it in an editable overlay, may
 * speak it, hands it to a background PriceLookupTask through a static queue, and a ten second
 * timer clears it. Filter controls keep their values in shared preferences and push them into the
 * detector when one exists.
 */
package quarobex.delverlens.capture;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.billing.BillingHelper;
import app.database.DatabaseHelper;
import app.prices.PriceManager;

import quarobex.delverlens.R;
import quarobex.delverlens.cardview.ActivityCardView;
import quarobex.delverlens.lists.CardListActions;
import quarobex.delverlens.lists.CardListAdapter;
import quarobex.delverlens.preferences.PreferenceHelper;
import quarobex.delverlens.util.LensUtils;
import quarobex.delverlens.util.SuggestionTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * Uses the camera to capture digital images of cards and pass them through a detection algorithm
 * to identify and save those cards
 */
public class FragmentCapture extends Fragment {
    /**
     * Static and bounded to 100 entries, so every instance of this fragment shares it.
     * loadLastCard offers ids without checking the result, so an id offered while the queue is
     * full is never priced.
     */
    private final static BlockingQueue<Integer> pendingCardQueue = new LinkedBlockingDeque<>(100);
    /**
     * Static, so a scanner built by one fragment instance can outlive it. releaseCamera sets it to
     * null and openCamera rebuilds it through createDetector, which is why most callers test it
     * for null before use.
     */
    private static CardScanner detector;
    /**
     * Static flag that lets pauseScanning call openCamera once without camera permission, so the
     * permission dialog is requested a single time. onCreateView resets it only on a fresh start
     * with no saved state.
     */
    private static boolean permissionRequested = false;
    protected Camera camera;
    protected SQLiteDatabase database;
    protected int listId;
    protected PriceManager.PriceFormatter currencyFormatter;
    /**
     * Handed through unchanged as the last argument of every CardScanner constructor call.
     */
    private byte[] scanData;
    private SurfaceHolder surfaceHolder;
    private Camera.CameraInfo cameraInfo;
    private CardListener listener;
    private TextToSpeech speechSynthesizer;
    /**
     * Starting at -1 makes the first openCamera(cameraId) take the switching path, which computes
     * (-1 + 1) % count = 0 and so opens the first camera. The value is saved and restored with
     * instance state.
     */
    private int cameraId = -1;
    /**
     * Degrees computed by updateCameraRotation; each new CardScanner receives it so detection can
     * relate preview frames to the screen orientation.
     */
    private int cameraRotation;
    /**
     * Starts true. pauseScanning sets it, resumeScanning clears it, and every restart path
     * (surface change, filter change, camera reopen) reads it to decide which of the two to call
     * again. It is also saved in instance state.
     */
    private boolean paused = true;
    private boolean flashAvailable;
    private boolean flashOn;
    private ImageButton flashButton;
    private ImageButton pauseButton;
    private ImageButton clearButton;
    /**
     * loadLastCard replaces it with a new Timer on each call. clearLastCard, loadLastCard and the
     * edition button cancel it, and a cancelled Timer cannot schedule again, which is why a new
     * one is created each time.
     */
    private Timer clearTimer;
    private SurfaceView cameraSurface;
    private SurfaceView foregroundSurface;
    private FrameLayout cameraLayout;
    private TextView statusTopText;
    private TextView statusBottomText;
    private LinearLayout initialHintLayout;
    private ImageButton manualHelpButton;

    private boolean debugDetection = false;

    /**
     * Ids of data_cards rows in the chosen edition; null means no edition filter. When set,
     * createDetector uses these instead of promoCardIds.
     */
    private int[] editionCardIds;
    /**
     * Filled lazily by createDetector. The promo switch resets it to null so the next detector
     * build runs the query again.
     */
    private int[] promoCardIds;

    private LinearLayout lastCardLayout;
    private ImageButton lastCardEditionButton;
    private ImageButton lastCardLanguageButton;
    private ImageButton lastCardConditionButton;
    private ImageButton lastCardFoilButton;
    private TextView lastCardNameText;
    private TextView lastCardQuantityText;

    private LinearLayout languageLayout;
    private LinearLayout conditionLayout;
    private TextView languageText;
    private TextView conditionText;
    private ImageView languageImage;
    private ImageView conditionImage;
    private ImageView foilImage;

    private LinearLayout editionLayout;
    private AutoCompleteTextView editionInput;
    private ImageView editionImage;
    private TextView editionText;
    private EditText priceInput;
    /**
     * The last saved price alert threshold, kept as text. onCardsSaved compares the price field
     * against it and writes the preference only when the two differ.
     */
    private String priceThreshold;

    private TextView languageLabel;
    private TextView conditionLabel;

    private ImageButton detectionFreeButton;
    private ImageButton detectionFlatButton;
    private ImageButton detectionTiltSmallButton;
    private ImageButton detectionTiltLargeButton;

    private SeekBar consistencyBar;
    private SeekBar lifespanBar;
    private TextView consistencyText;
    private TextView lifespanText;

    private Switch debugSwitch;
    private Switch promoSwitch;
    private Switch speakSwitch;
    private Switch foilSwitch;

    private String conditionFilter;
    private String languageFilter;
    private Toolbar toolbar;
    private ImageButton undoButton;

    private FloatingActionButton manualDetectFab;
    private FloatingActionButton viewScrollerFab;

    /**
     * surfaceCreated restarts scanning only while this flag is true. The field is package visible
     * and nothing in this class sets it.
     */
    boolean surfaceReady = false;
    private boolean autoFocusSupported;

    private boolean focusNotification;

    private boolean speakEnabled;

    private boolean foilOnly = false;

    private MediaPlayer focusSound;
    private MediaPlayer failSound;

    private AppBarLayout appBarLayout;
    private boolean appBarCollapsed = false;
    private SuggestionTask suggestionTask;
    /**
     * Read from preferences in onCreateView. onCardsSaved forwards card ids to postApiUrl only
     * when postApiActive is also true, and postApiActive is set only by the subscription gate's
     * callback.
     */
    private boolean postApiEnabled;
    private String postApiUrl;
    private ImageView videoTutorialImage;

    private boolean postApiActive = false;
    /**
     * A finished or cancelled task is replaced with a new one in loadLastCard, because an
     * AsyncTask instance can only be executed once.
     */
    private PriceLookupTask priceTask = new PriceLookupTask();
    /**
     * The card shown in the overlay. cardId -1 means none, and every overlay action checks for
     * this before touching the database.
     */
    private CardState lastCard = new CardState();
    /**
     * Kept so that createDetector can remove its previous page listener before adding a new one;
     * otherwise each detector rebuild would leave another listener on the pager.
     */
    private ViewPager.OnPageChangeListener pageListener;

    /**
     * Undoes one unit of the last card. With a quantity above 1 it decrements the row, for example
     * from 3 to 2, then refreshes the overlay and the list item. At quantity 1 it deletes the row,
     * reports the id through listener.onCardsRemoved and clears the overlay. Does nothing when
     * cardId is -1.
     */
    private void removeCard(View v) {
        // remove last card
        if (lastCard.cardId != -1) {
            List<Integer> removed = new ArrayList<>();
            removed.add(lastCard.cardId);

            if (lastCard.quantity > 1) {
                lastCard.quantity--;
                ContentValues values = new ContentValues();
                values.put("quantity", lastCard.quantity);

                String where = "_id = " + lastCard.cardId;

                database.update("cards", values, where, null);

                // Re-reading the row makes the overlay show the new quantity; loadLastCard also
                // restarts the ten second clear timer.
                loadLastCard();
                if (getActivity() instanceof ActivityCapture) {
                    ((ActivityCapture) getActivity()).listPanel.refreshItem(lastCard.cardId);
                }
            }
            else {
                String where = "_id = ?";
                String[] whereArgs = new String[]{String.valueOf(lastCard.cardId)};
                database.delete("cards", where, whereArgs);

                listener.onCardsRemoved(removed);

                // Runs after the listener is told. It sets cardId to -1 at once, so further taps
                // on the overlay buttons do nothing.
                clearLastCard();
            }
        }
    }

    /**
     * Runs after autofocus from resumeScanning. It cancels any detection in flight and reloads
     * scanner preferences before attaching, so settings changed while paused take effect.
     */
    private void startPreviewDetection() {
        detector.cancelDetection();
        detector.loadPreferences();

        // isScanningActive also pauses scanning when the capture panel is not open or the fragment
        // is hidden. In that case no callback is attached, and paused is already true when
        // updateControls runs.
        if (isScanningActive()) {
            // set up detection callback
            camera.setPreviewCallback(detector);
        }

        statusTopText.setText(getString(R.string.captureDetecting));

        updateControls();
    }

    /**
     * Fills the overlay from lastCard. The two icon ids were computed by loadLastCard, with 0
     * meaning no drawable matched. Touches views, so it must run on the UI thread; loadLastCard
     * posts it with runOnUiThread.
     */
    private void showLastCard(int setIcon, int cndIcon) {
        lastCardEditionButton.setImageResource(lastCard.editionIcon);

        lastCardNameText.setVisibility(View.VISIBLE);
        if (lastCard.legality.isEmpty()) {
            lastCardNameText.setText(Html.fromHtml(String.format("<b>%s</b>", lastCard.cardName)));
        } else {
            // Summarises legality as the first of Standard, Pioneer, Modern, Legacy or Vintage
            // found by substring match, then appends Pauper and Commander if present, then an
            // ellipsis. For the legality "Modern, Legacy, Vintage, Commander" the second line
            // reads "Legal in Modern, Commander...".
            String bestLegality = lastCard.legality.contains("Standard") ? "Standard" : "";

            if (bestLegality.isEmpty()) {
                bestLegality = lastCard.legality.contains("Pioneer") ? "Pioneer" : "";
            }

            if (bestLegality.isEmpty()) {
                bestLegality = lastCard.legality.contains("Modern") ? "Modern" : "";
            }

            if (bestLegality.isEmpty()) {
                bestLegality = lastCard.legality.contains("Legacy") ? "Legacy" : "";
            }

            if (bestLegality.isEmpty()) {
                bestLegality = lastCard.legality.contains("Vintage") ? "Vintage" : "";
            }

            if (!bestLegality.isEmpty() && lastCard.legality.contains("Pauper")) {
                bestLegality += ", Pauper";
            }

            if (!bestLegality.isEmpty() && lastCard.legality.contains("Commander")) {
                bestLegality += ", Commander";
            }

            // When none of the five main formats appears, the full legality string is shown as it
            // is. For example, "Pauper, Commander" is shown without an ellipsis.
            if (bestLegality.isEmpty()) {
                lastCardNameText.setText(Html.fromHtml(String.format("<b>%s</b><br>Legal in <i>%s</i>", lastCard.cardName, lastCard.legality)));
            } else {
                bestLegality += "...";
                lastCardNameText.setText(Html.fromHtml(String.format("<b>%s</b><br>Legal in <i>%s</i>", lastCard.cardName, bestLegality)));
            }
        }

        lastCardQuantityText.setText("" + lastCard.quantity + "x");
        if (setIcon != 0) {
            lastCardLanguageButton.setImageResource(setIcon);
        } else {
            // fallback language icon
            lastCardLanguageButton.setImageResource(2131231756);
        }
        if (cndIcon != 0) {
            lastCardConditionButton.setImageResource(cndIcon);
        } else {
            // fallback condition icon
            lastCardConditionButton.setImageResource(2131231798);
        }
        if (lastCardLayout.getVisibility() != View.VISIBLE) {
            lastCardLayout.setVisibility(View.VISIBLE);
            lastCardLayout.setVisibility(View.VISIBLE);
        }
    }


    /**
     * expandAppBar clears the collapsed flag directly. collapseAppBar leaves the flag to
     * onAppBarOffsetChanged, which sets it once the layout has actually scrolled past the toolbar.
     */
    private void expandAppBar() {
        appBarCollapsed = false;
        appBarLayout.setExpanded(true);
    }

    private void collapseAppBar() {
        appBarLayout.setExpanded(false);
    }

    /**
     * Compute the corrected camera rotation to use. It needs to account for device orientation and
     * whether the back camera is being used.
     */
    private synchronized void updateCameraRotation() {
        // exit if activity isn't available
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Converts the display rotation constant to degrees. The result is then combined with the
        // sensor orientation, which differs for front and back lenses.
        int degrees = 0;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        // Refreshed on every call. Callers of createDetector read cameraInfo.facing afterwards to
        // tell whether the front camera is in use.
        cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);

        // Front camera with sensor orientation 270 and display rotation 0: (270 + 0) % 360 = 270,
        // then (360 - 270) % 360 = 90. The second step undoes the mirroring of the front lens.
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            degrees = (cameraInfo.orientation + degrees) % 360;
            degrees = (360 - degrees) % 360;
        } else {  // back-facing
            // Back camera with sensor orientation 90: display rotation 0 gives (90 - 0 + 360) %
            // 360 = 90, and rotation 90 gives 0. Adding 360 keeps the value non-negative before
            // the modulo.
            degrees = (cameraInfo.orientation - degrees + 360) % 360;
        }

        // configure camera
        cameraRotation = degrees;
        // With no camera open, only cameraRotation is stored, ready for the next CardScanner.
        if (camera != null) {
            camera.setDisplayOrientation(degrees);
        }
    }

    /**
     * Shows the edition's icon. If the edition has at least one card, it stores their ids and
     * rebuilds the detector limited to them, keeping the current paused state. If the edition has
     * no cards, editionCardIds and the detector stay as they were.
     */
    private void applyEditionFilter(int editionId, String editionName, String editionAbbreviation) {
        // exit if activity isn't available
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        String editionIconStr = "edition_" + editionAbbreviation;
        int editionIcon = activity.getResources().getIdentifier(editionIconStr.toLowerCase(), "drawable", activity.getPackageName());
        // Drawable names are lowercase. This second try drops the first character of the
        // abbreviation, for example "Xabc" becomes "edition_abc".
        if (editionIcon == 0) {  // alternative code
            editionIconStr = "edition_" + editionAbbreviation.substring(1);
            editionIcon = activity.getResources().getIdentifier(editionIconStr.toLowerCase(), "drawable", activity.getPackageName());
        }
        if (editionIcon == 0) {
            // fallback edition icon
            editionIcon = R.drawable.set_fallback;
        }

        if (editionIcon != 0) {
            if (editionImage.getVisibility() != View.VISIBLE) {
                editionImage.setVisibility(View.VISIBLE);
            }
            editionImage.setImageResource(editionIcon);
        }
        else {
            if (editionImage.getVisibility() == View.VISIBLE) {
                editionImage.setVisibility(View.INVISIBLE);
            }

            editionText.setText(editionName);
        }

        // store ids of required editions
        String query =
                "SELECT _id " +
                "FROM data_cards " +
                "WHERE edition = " + editionId;
        // editionId is an int, so the concatenated query contains only digits after the equals
        // sign.
        Cursor data = database.rawQuery(query, null);
        if (data.getCount() > 0) {
            data.moveToFirst();

            editionCardIds = new int[data.getCount()];
            while (!data.isAfterLast()) {
                // getPosition is the zero-based row index, so each row fills the next slot of the
                // array, which was sized to getCount.
                editionCardIds[data.getPosition()] = data.getInt(0);
                data.moveToNext();
            }

            // there is at least one card in this edition -- configure the set into the model
            if (detector != null) {
                detector.cancelDetection();
                // createDetector reads editionCardIds, so the ids must be stored first. cameraInfo
                // is checked for null because it is only filled once a camera has been opened.
                createDetector(activity, cameraInfo != null && cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);

                // Calling pauseScanning or resumeScanning again makes the new detector detached or
                // attached to match the current mode.
                if (paused) {
                    pauseScanning();
                }
                else {
                    resumeScanning();
                }
            }
        }

        data.close();
    }

    /**
     * Saves the tilt mode to preferences so it survives restarts. The detector receives it
     * directly only when both it and a camera exist; otherwise only the preference changes.
     */
    private void saveDetectionTilt(int tiltMode) {
        // exit if activity isn't available
        Context context = getActivity();
        if (context == null) {
            return;
        }

        SharedPreferences preferences = PreferenceHelper.getPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(context.getString(R.string.prefManualDetectionTilt), tiltMode);
        editor.apply();

        if (detector != null && camera != null) {
            detector.setTiltMode(tiltMode);
        }
    }

    /**
     * The width and height passed in are the surface or display size; they only decide portrait
     * versus landscape. The preview is then fitted into cameraLayout's measured size. If attaching
     * or starting the preview fails, the camera is released and set to null, and openCamera checks
     * for that right after calling this.
     */
    private synchronized void configureCameraPreview(int width, int height) {
        if (camera == null) {
            return;
        }

        Camera.Parameters parameters = null;
        try {
            parameters = camera.getParameters();
        } catch (RuntimeException e) {
            // parameters stay unavailable
        }
        if (parameters != null) {
            // pick the largest preview size of at most 2073600 pixels (1920x1080)
            int idx = 0, num = 0;
            List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
            for (int i=0;i<sizes.size();i++) {
                int dims = sizes.get(i).height * sizes.get(i).width;
                if (dims > num && dims <= 2073600) {
                    num = dims;
                    idx = i;
                }
            }

            Camera.Size size = sizes.get(idx);

            parameters.setPreviewSize(size.width, size.height);
            camera.setParameters(parameters);

            // bytes per pixel of the preview format (not used further)
            int format = parameters.getPreviewFormat();
            int bitsPerPixel = ImageFormat.getBitsPerPixel(format);
            int bufferSize = (int) Math.ceil(bitsPerPixel / 8.0);

            ViewGroup.LayoutParams viewParameters = cameraSurface.getLayoutParams();
            int w = size.width, h = size.height;
            // Camera preview sizes are given in landscape, so in portrait the width and height are
            // swapped before fitting.
            if (width < height) {  // flip dimensions if phone is in portrait mode
                w = size.height;
                h = size.width;
            }

            // fit camera preview inside layout
            int actualWidth = cameraLayout.getWidth();
            int actualHeight = cameraLayout.getHeight();
            // Compares height-to-width ratios. A 1080x1600 layout (1.48) with a portrait preview
            // of 1080x1920 (1.78) takes the height branch: height 1600 and width round(1080 * 1600
            // / 1920) = 900. A layout at least as tall as 1.78 fills its width instead.
            if (((float) actualHeight) / ((float) actualWidth) >= ((float) h) / ((float) w)) { // scale to fit width
                viewParameters.width = actualWidth;
                viewParameters.height = Math.round(h * (((float) actualWidth) / w));
            }
            else { // scale to fit height
                viewParameters.height = actualHeight;
                viewParameters.width = Math.round(w * (((float) actualHeight) / h));
            }

            // Both surfaces get the same layout parameters, so whatever the detector draws on the
            // foreground surface lines up with the camera image.
            cameraSurface.setLayoutParams(viewParameters);
            foregroundSurface.setLayoutParams(viewParameters);
        }

        // Keeps the foreground surface layered above the camera surface so the overlay stays
        // visible.
        foregroundSurface.setZOrderMediaOverlay(true);

        // configure camera preview
        try {
            camera.setPreviewDisplay(surfaceHolder);  // connects device camera to surface, which displayed in the view
            camera.startPreview();
        }
        catch (IOException | RuntimeException e) {
            // stop if camera is unavailable
            camera.release();
            camera = null;
            return;
        }

        // Display orientation is applied again after each preview start, since this method also
        // runs on every surface change.
        updateCameraRotation();
    }

    /**
     * Wires the last-card overlay. Undo, edition, language, condition, foil, name and quantity
     * taps each check cardId and that the fragment is attached. Each changes the card through the
     * database or a CardListActions dialog, then calls loadLastCard and refreshes the item in the
     * capture activity's list panel.
     */
    private void bindClickListeners() {
        videoTutorialImage.setOnClickListener(v -> openVideoTutorial(v));
        undoButton.setOnClickListener(v -> removeCard(v));

        lastCardEditionButton.setOnClickListener(new View.OnClickListener() {
            // Completion callback for the edition dialog. It reloads the card, which also starts a
            // new clear timer, and resumes scanning only if scanning was running before the dialog
            // paused it.
            private void finishEdition(boolean wasPaused) {
                FragmentActivity activity = getActivity();

                // exit if activity isn't available
                if (activity == null) {
                    return;
                }

                // reload card
                loadLastCard();
                if (activity instanceof ActivityCapture) {
                    ((ActivityCapture) activity).listPanel.refreshItem(lastCard.cardId);
                }

                // resume scanning
                if (!wasPaused) {
                    resumeScanning();
                }
            }

            @Override
            public void onClick(View v) {
                if (lastCard.cardId != -1) {
                    FragmentActivity activity = getActivity();

                    // exit if activity isn't available
                    if (activity == null) {
                        return;
                    }

                    // pause clearTimer
                    clearTimer.purge();
                    clearTimer.cancel();

                    // pause scanner
                    boolean wasPaused = paused;
                    if (!wasPaused) {
                        pauseScanning();
                    }

                    // edit edition
                    CardListActions.changeEditionDialog(lastCard.cardId, activity, () -> finishEdition(wasPaused), false);
                }
            }
        });

        lastCardNameText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (lastCard.cardId != -1) {

                    // exit if activity isn't available
                    Activity activity = getActivity();
                    if (activity == null || !isAdded()) {
                        return;
                    }

                    // open card
                    ArrayList<Integer> cardIds = new ArrayList<>();
                    cardIds.add(lastCard.cardId);
                    Intent intent = new Intent(activity, ActivityCardView.class);
                    // The card view receives a one-element list of card-row ids under this extra
                    // key. Request code 3 identifies the result in the activity.
                    intent.putExtra("quarobex.delverlens.ACTIVITYCARDVIEW_CARDIDS", cardIds);
                    // resolveActivity returns null when nothing can handle the intent; starting it
                    // anyway would throw ActivityNotFoundException, so a toast is shown instead.
                    if (intent.resolveActivity(activity.getPackageManager()) != null) {
                        activity.startActivityForResult(intent, 3);
                    }
                    else {
                        Toast.makeText(activity, activity.getString(R.string.noActivity), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        lastCardFoilButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (lastCard.cardId != -1) {

                    // exit if activity isn't available
                    FragmentActivity activity = getActivity();
                    if (activity == null || !isAdded()) {
                        return;
                    }

                    // set foil
                    CardListActions.setFoil(lastCard.cardId, activity, null, !lastCard.foil);

                    // reload card
                    loadLastCard();
                    if (activity instanceof ActivityCapture) {
                        ((ActivityCapture) activity).listPanel.refreshItem(lastCard.cardId);
                    }
                }
            }
        });

        // One empty state set matches every state, so the button keeps this single tint whether
        // pressed, focused or idle.
        ColorStateList colorStateList = new ColorStateList(
                new int[][]{new int[]{}},
                new int[]{Color.parseColor("#FF0D47A1")}
        );
        manualDetectFab.setBackgroundTintList(colorStateList);
        manualDetectFab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // exit if activity isn't available
                Context context = getActivity();
                if (context == null || !isAdded()) {
                    return;
                }

                SharedPreferences preferences = PreferenceHelper.getPreferences(context);
                // The manual preference falls back to the current paused flag when it was never
                // saved. True runs one detection pass; false switches back to continuous scanning.
                if (preferences.getBoolean(context.getString(R.string.prefManual), paused)) {
                    onManualDetect();
                }
                else {
                    resumeScanning();
                }
            }
        });

        colorStateList = new ColorStateList(
                new int[][]{new int[]{}},
                new int[]{getResources().getColor(R.color.colorBackground)}
        );
        viewScrollerFab.setBackgroundTintList(colorStateList);
        viewScrollerFab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                collapseAppBar();
            }
        });

        lastCardLanguageButton.setOnClickListener(new View.OnClickListener() {
            private void finishEdition() {
                FragmentActivity activity = getActivity();

                // exit if activity isn't available
                if (activity == null || !isAdded()) {
                    return;
                }

                // reload card
                loadLastCard();
                if (activity instanceof ActivityCapture) {
                    ((ActivityCapture) activity).listPanel.refreshItem(lastCard.cardId);
                }
            }

            @Override
            public void onClick(View v) {
                if (lastCard.cardId != -1) {
                    FragmentActivity activity = getActivity();

                    // exit if activity isn't available
                    if (activity == null || !isAdded()) {
                        return;
                    }

                    // edit language
                    CardListActions.setLanguageDialog(lastCard.cardId, activity, () -> finishEdition());
                }
            }
        });

        lastCardConditionButton.setOnClickListener(new View.OnClickListener() {
            private void finishEdition() {
                FragmentActivity activity = getActivity();

                // exit if activity isn't available
                if (activity == null || !isAdded()) {
                    return;
                }

                // reload card
                loadLastCard();
                if (activity instanceof ActivityCapture) {
                    ((ActivityCapture) activity).listPanel.refreshItem(lastCard.cardId);
                }
            }

            @Override
            public void onClick(View v) {
                if (lastCard.cardId != -1) {
                    FragmentActivity activity = getActivity();

                    // exit if activity isn't available
                    if (activity == null || !isAdded()) {
                        return;
                    }

                    // set condition
                    CardListActions.setConditionDialog(lastCard.cardId, activity, new Runnable() {
                        public void run() {
                            finishEdition();
                        }
                    });
                }
            }
        });

        lastCardFoilButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (lastCard.cardId != -1) {
                    FragmentActivity activity = getActivity();

                    // exit if activity isn't available
                    if (activity == null || !isAdded()) {
                        return;
                    }

                    // set foil
                    CardListActions.setFoil(lastCard.cardId, activity, null, !lastCard.foil);

                    // reload card
                    loadLastCard();
                    if (activity instanceof ActivityCapture) {
                        ((ActivityCapture) activity).listPanel.refreshItem(lastCard.cardId);
                    }
                }
            }
        });

        lastCardNameText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (lastCard.cardId != -1) {
                    Activity activity = getActivity();

                    // exit if activity isn't available
                    if (activity == null || !isAdded()) {
                        return;
                    }

                    // open card

                    Intent intent = new Intent(activity, ActivityCardView.class);
                    ArrayList<Integer> cardIds = new ArrayList<>();
                    cardIds.add(lastCard.cardId);
                    intent.putExtra("quarobex.delverlens.ACTIVITYCARDVIEW_CARDIDS", cardIds);
                    if (intent.resolveActivity(activity.getPackageManager()) != null) {
                        activity.startActivityForResult(intent, 3);
                    }
                    else {
                        Toast.makeText(activity, activity.getString(R.string.noActivity), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        lastCardQuantityText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (lastCard.cardId != -1) {
                    // exit if activity isn't available
                    FragmentActivity activity = getActivity();
                    if (activity == null || !isAdded()) {
                        return;
                    }

                    // increment quantity
                    List<Integer> removed = new ArrayList<>();
                    // Only the quantity update below uses the database. Each tap adds one, for
                    // example 2 becomes 3, and loadLastCard then re-reads the row so overlay and
                    // list agree.
                    removed.add(lastCard.cardId);
                    lastCard.quantity ++;

                    ContentValues values = new ContentValues();
                    values.put("quantity", lastCard.quantity);

                    String where = "_id = " + lastCard.cardId;

                    database.update("cards", values, where, null);

                    // reload card
                    loadLastCard();
                    if (activity instanceof ActivityCapture) {
                        ((ActivityCapture) activity).listPanel.refreshItem(lastCard.cardId);
                    }
                }
            }
        });
    }

    /**
     * Sets up tap-to-focus on both surfaces and registers SurfaceHolder callbacks that configure,
     * restart or release the camera as the preview surface appears, changes size or goes away.
     */
    private void setupCameraSurface() {
        cameraSurface.setKeepScreenOn(true);

        // initialize hardware autofocus upon user touch
        View.OnClickListener onClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                // exit if camera or activity isn't available
                if (camera == null) {
                    return;
                }
                if (getActivity() == null) {
                    return;
                }
                if (surfaceHolder == null) {
                    return;
                }

                // A tap while the app bar is collapsed only expands it; no clearing or focusing
                // happens.
                if (appBarCollapsed) {
                    expandAppBar();
                    return;
                }

                // Any other tap dismisses the last-card overlay first.
                if (lastCard.cardId != -1) {
                    clearLastCard();
                }

                // When the separate clear button is hidden, tapping the preview also clears:
                // speech stops and the detector is asked to redraw.
                if (clearButton.getVisibility() != View.VISIBLE) {  // if clear button isn't enabled
                    // stop current speech
                    if (speechSynthesizer != null) {
                        speechSynthesizer.stop();
                    }

                    // clear detected cards
                    detector.requestRedraw();
                }

                if (!autoFocusSupported) {  // if autofocus not supported
                    return;
                }

                // stop detection callback
                camera.setPreviewCallback(null);
                detector.cancelDetection();
                statusTopText.setText(getString(R.string.captureFocusing));

                // try to focus camera
                try {
                    camera.autoFocus(new Camera.AutoFocusCallback() {
                        // ensures callback is only handled once
                        boolean firstCallback = true;

                        public void onAutoFocus(boolean success, Camera camera) {
                            // If scanning stopped meanwhile, the callback stays detached;
                            // isScanningActive has already paused scanning in that case.
                            if (!isScanningActive()) {
                                return;
                            }

                            // turn off callback for this function to allow future callbacks
                            if (firstCallback) {
                                firstCallback = false;

                                // The single & evaluates both sides. The sound plays only when
                                // focus succeeded and the focus notification preference is on.
                                if (success & focusNotification) { // play sound
                                    if (focusSound != null) {
                                        focusSound.start();
                                    }
                                }

                                // restart detection callback
                                statusTopText.setText(getString(R.string.captureDetecting));
                                // In manual mode the tracking reset uses the same arguments as
                                // pauseScanning and onManualDetect before the detector is
                                // reattached.
                                if (paused) {  // reset detection
                                    detector.setTracking(1, 1);
                                }
                                camera.setPreviewCallback(detector);
                            }
                        }
                    });
                }
                catch (RuntimeException e) {  // autofocus failure
                    // restart detection callback
                    statusTopText.setText(getString(R.string.captureDetecting));
                    if (paused) {
                        detector.setTracking(1, 1);
                    }
                    if (isScanningActive()) {
                        camera.setPreviewCallback(detector);
                    }
                }
            }
        };

        // initialize hardware autofocus upon user touch
        cameraSurface.setOnClickListener(onClickListener);
        foregroundSurface.setOnClickListener(onClickListener);
        foregroundSurface.setZOrderMediaOverlay(true);

        // get camera surface
        SurfaceHolder holder = cameraSurface.getHolder();
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // callbacks for surface preparation
        holder.addCallback(new SurfaceHolder.Callback() {
            // openCamera returns early while surfaceHolder is null, so storing the holder here is
            // what later allows the camera to open.
            public void surfaceCreated(SurfaceHolder newHolder) {
                // save surface
                surfaceHolder = newHolder;

                // initialize camera when surface becomes available
                if (surfaceReady) {
                    if (!paused) {
                        resumeScanning();
                    }
                    else {
                        pauseScanning();
                    }
                }
            }

            // The preview is stopped and detection detached before changing the preview size.
            // configureCameraPreview restarts the preview, or releases the camera if it fails; in
            // that case the following pause or resume call tries to reopen it.
            public void surfaceChanged(SurfaceHolder newHolder, int format, int w, int h) {
                // save surface
                surfaceHolder = newHolder;

                // exit if camera isn't available
                if (camera == null) {
                    return;
                }

                camera.stopPreview();
                camera.setPreviewCallback(null);  // clear detection callback

                configureCameraPreview(w, h);   // sets appropriate camera width/height

                // restart detection callback that was paused during configuration
                if (paused) {
                    pauseScanning();
                }
                else {
                    resumeScanning();
                }
            }

            // Releases the camera when its surface goes away so the preview never targets a
            // destroyed surface. Unlike releaseCamera, this keeps the detector.
            public void surfaceDestroyed(SurfaceHolder arg0) {
                if (camera != null) {
                    detector.cancelDetection();

                    camera.stopPreview();
                    camera.setPreviewCallback(null);  // clear detection callback
                    camera.release();  // release camera lock
                    camera = null;
                }
            }
        });
    }

    /**
     * Loads the filter panel's starting values from preferences and binds each control. Changes
     * are saved back and pushed into the detector when it exists; edition and promo changes
     * rebuild the detector instead.
     */
    private void setupFilterControls() {
        // exit if activity isn't available
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        SharedPreferences preferences = PreferenceHelper.getPreferences(activity);

        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);

        ViewGroup.LayoutParams parameters = toolbar.getLayoutParams();
        // The toolbar is sized to 30 percent of the display height, for example 576 pixels on a
        // display 1920 pixels tall.
        parameters.height = (int) (size.y * .3);
        toolbar.setLayoutParams(parameters);

        editionLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!appBarCollapsed) {
                    collapseAppBar();
                }
            }
        });

        detectionFreeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Free mode (-1) only saves the tilt. The flat and tilted modes (0, 1 and 2) first
                // switch to manual mode through saveManualMode, which pauses scanning.
                saveDetectionTilt(-1);
            }
        });

        detectionFlatButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                saveManualMode();
                saveDetectionTilt(0);
            }
        });

        detectionTiltSmallButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                saveManualMode();
                saveDetectionTilt(1);
            }
        });

        detectionTiltLargeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                saveManualMode();
                saveDetectionTilt(2);
            }
        });

        manualHelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initialHintLayout.setVisibility(View.VISIBLE);
            }
        });

        // initialize language control
        final String[] languages = preferences.getString(
                activity.getString(R.string.prefLanguage),
                activity.getString(R.string.prefDefaultLanguages)).split("\n"
        );
        // The first configured language becomes the filter each time the view is created; a
        // language picked later is not saved.
        if (languages.length > 0) {
            languageFilter = languages[0];
            languageText.setText(languageFilter);

            // The drawable name is the language lowercased with spaces turned into underscores, so
            // "Simplified Chinese" looks for "simplified_chinese". With no such drawable, the
            // label shows up to three uppercase letters, for example "English" becomes "ENG".
            String languageIconStr = languageFilter.toLowerCase().replace(" ", "_");
            int languageIcon = activity.getResources().getIdentifier(languageIconStr.toLowerCase(), "drawable", activity.getPackageName());
            if (languageIcon != 0) {
                if (languageImage.getVisibility() != View.VISIBLE) {
                    languageImage.setVisibility(View.VISIBLE);
                }
                languageImage.setImageResource(languageIcon);
            }
            else {
                if (languageImage.getVisibility() == View.VISIBLE) {
                    languageImage.setVisibility(View.INVISIBLE);
                }

                languageLabel.setText(languageFilter.toUpperCase().substring(0, Math.min(languageFilter.length(), 3)));
            }
        }

        // show language options on click
        languageLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The list is read again from preferences on each tap, so changes made in settings
                // appear without recreating the view. The dialog's which index refers to this same
                // array.
                final String[] languages = PreferenceHelper.getPreferences(activity).getString(
                        activity.getString(R.string.prefLanguage),
                        activity.getString(R.string.prefDefaultLanguages)).split("\n"
                );

                // create language dialog and apply selection to filter
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogTheme);
                builder.setTitle(activity.getString(R.string.listCardLanguageMenu));
                builder.setNegativeButton(activity.getString(R.string.cancel), null);
                builder.setItems(languages, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        languageFilter = languages[which];
                        languageText.setText(languageFilter);
                        // The current detector gets the new language immediately. Detectors built
                        // later get it from languageFilter in createDetector.
                        if (detector != null) {
                            detector.setLanguage(languageFilter);
                        }

                        String languageIconStr = languageFilter.toLowerCase().replace(" ", "_");
                        int languageIcon = activity.getResources().getIdentifier(languageIconStr.toLowerCase(), "drawable", activity.getPackageName());
                        if (languageIcon != 0) {
                            if (languageImage.getVisibility() != View.VISIBLE) {
                                languageImage.setVisibility(View.VISIBLE);
                            }
                            languageImage.setImageResource(languageIcon);
                        }
                        else {
                            if (languageImage.getVisibility() == View.VISIBLE) {
                                languageImage.setVisibility(View.INVISIBLE);
                            }

                            languageLabel.setText(languageFilter.toUpperCase().substring(0, Math.min(languageFilter.length(), 3)));
                        }
                    }
                });
                builder.show();  // show language dialog
            }
        });

        // initialize condition control
        final String[] conditions = preferences.getString(
                activity.getString(R.string.prefConditions),
                activity.getString(R.string.prefDefaultConditions)).split("\n"
        );
        if (conditions.length > 0) {
            // Same rules as the language control: the first configured condition is the starting
            // filter, and the icon name or three-letter label is derived from it.
            conditionFilter = conditions[0];
            conditionText.setText(conditionFilter);

            String conditionIconStr = conditionFilter.toLowerCase().replace(" ", "_");
            int conditionIcon = activity.getResources().getIdentifier(conditionIconStr.toLowerCase(), "drawable", activity.getPackageName());
            if (conditionIcon != 0) {
                if (conditionImage.getVisibility() != View.VISIBLE) {
                    conditionImage.setVisibility(View.VISIBLE);
                }
                conditionImage.setImageResource(conditionIcon);
            }
            else {
                if (conditionImage.getVisibility() == View.VISIBLE) {
                    conditionImage.setVisibility(View.INVISIBLE);
                }

                conditionLabel.setText(conditionFilter.toUpperCase().substring(0, Math.min(conditionFilter.length(), 3)));
            }
        }

        // show condition options on click
        conditionLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final String[] conditions = PreferenceHelper.getPreferences(activity).getString(
                        activity.getString(R.string.prefConditions),
                        activity.getString(R.string.prefDefaultConditions)).split("\n"
                );

                // create condition dialog and apply selection to filter
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogTheme);
                builder.setTitle(activity.getString(R.string.listCardConditionMenu));
                builder.setNegativeButton(activity.getString(R.string.cancel), null);
                builder.setItems(conditions, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The chosen condition goes to the current detector now and to later
                        // detectors through conditionFilter.
                        conditionFilter = conditions[which];
                        conditionText.setText(conditionFilter);
                        if (detector != null) {
                            detector.setCondition(conditionFilter);
                        }

                        String conditionIconStr = conditionFilter.toLowerCase().replace(" ", "_");
                        int conditionIcon = activity.getResources().getIdentifier(conditionIconStr.toLowerCase(), "drawable", activity.getPackageName());
                        if (conditionIcon != 0) {
                            if (conditionImage.getVisibility() != View.VISIBLE) {
                                conditionImage.setVisibility(View.VISIBLE);
                            }
                            conditionImage.setImageResource(conditionIcon);
                        }
                        else {
                            if (conditionImage.getVisibility() == View.VISIBLE) {
                                conditionImage.setVisibility(View.INVISIBLE);
                            }

                            conditionLabel.setText(conditionFilter.toUpperCase().substring(0, Math.min(conditionFilter.length(), 3)));
                        }
                    }
                });
                builder.show();  // show condition dialog
            }
        });

        // initialize foil switch
        foilSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton switchView, boolean isChecked) {
                // Kept in a field so that createDetector can pass it to every new detector.
                foilOnly = isChecked;
                if (detector != null) {
                    detector.setFoil(foilOnly);
                }

                if (isChecked) { // show foil indicator
                    if (foilImage.getVisibility() != View.VISIBLE) {
                        foilImage.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (foilImage.getVisibility() == View.VISIBLE) {
                        foilImage.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });

        // initialize suggestion box
        suggestionTask = new SuggestionTask(
                activity,
                editionInput,
                "SELECT data_editions.name FROM data_editions WHERE name LIKE ? ORDER BY name",
                () -> {} ,
                null
        );

        editionInput.addTextChangedListener(new TextWatcher() {
            // Every edit pauses scanning, then looks for an edition whose name matches the text.
            // LIKE gets no wildcards added, so only a full name matches, case-insensitively for
            // ASCII letters. Exactly one match applies that edition; no match removes any edition
            // filter and rebuilds the detector; several matches change nothing.
            public void afterTextChanged(Editable s) {
                // stop detection callback
                pauseScanning();

                String query =
                    "SELECT _id,tl_abb,tl_abb " +
                    "FROM data_editions " +
                    "WHERE name LIKE ?";
                String[] queryArgs = new String[]{s.toString()};
                Cursor data = database.rawQuery(query, queryArgs);

                // is there a single match?
                if (data.getCount() == 1) {
                    data.moveToFirst();

                    // Columns 1 and 2 both hold tl_abb, so the abbreviation is passed for both the
                    // name and the abbreviation parameters.
                    applyEditionFilter(data.getInt(0), data.getString(2), data.getString(1));
                }  // it was erased
                else if (data.getCount() == 0) {
                    if (editionImage.getVisibility() == View.VISIBLE) {
                        editionImage.setVisibility(View.INVISIBLE);
                    }

                    // if there is a current filter applied, reset and reload detector
                    if (editionCardIds != null) {
                        editionCardIds = null;

                        // reconfigure detector
                        if (detector != null) {
                            detector.cancelDetection();
                            createDetector(activity, cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
                        }
                    }
                }
                data.close();

                // update suggestions
                if (suggestionTask.getStatus() == AsyncTask.Status.RUNNING) {
                    suggestionTask.cancel(false);
                }
                suggestionTask = suggestionTask.copy();
                suggestionTask.executeOnExecutor(LensUtils.executor, s.toString());
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // initialize consistency filter
        int consistency = Integer.valueOf(preferences.getString(activity.getString(R.string.prefConsistency), "2"));
        consistency --;
        consistencyBar.setProgress(consistency);

        consistencyText.setText(activity.getString(R.string.prefConsistencyTitle) + ": " + (consistency + 1));
        consistencyBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are saved. The setProgress calls made during setup also fire
                // this listener, but with fromUser false.
                if (fromUser) {
                    String consistencyStr = "" + (progress + 1);

                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString(activity.getString(R.string.prefConsistency), consistencyStr);
                    editor.apply();

                    consistencyText.setText(activity.getString(R.string.prefConsistencyTitle) + ": " + consistencyStr);

                    if (detector != null) {
                        detector.loadConsistency();
                    }
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // initialize lifespan filter
        String lifespan = preferences.getString(activity.getString(R.string.prefLifespan), "1.0");
        // Lifespan moves in half steps: progress is round(value * 2). The default "1.0" gives 2,
        // and dragging to 3 saves "1.5".
        lifespanBar.setProgress(Math.round(Float.parseFloat(lifespan) * 2));

        lifespanText.setText(activity.getString(R.string.prefLifespanTitle) + ": " + lifespan);
        lifespanBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    String lifespan = "" + (double) progress * .5;

                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString(activity.getString(R.string.prefLifespan), lifespan);
                    editor.apply();

                    lifespanText.setText(activity.getString(R.string.prefLifespanTitle) + ": " + lifespan);

                    if (detector != null) {
                        detector.loadLifespan();
                    }
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        boolean promoEditionSwitchState = preferences.getBoolean(activity.getString(R.string.prefPromoEditions), true);
        promoSwitch.setChecked(promoEditionSwitchState);
        promoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton switchView, boolean isChecked) {
                // save state in preferences
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(activity.getString(R.string.prefPromoEditions), isChecked);
                editor.apply();

                // reset saved promo editions
                promoCardIds = null;

                // reconfigure detector
                if (detector != null) {
                    detector.cancelDetection();
                    createDetector(activity, cameraInfo != null && cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);

                    if (paused) {
                        pauseScanning();
                    }
                    else {
                        resumeScanning();
                    }
                }
            }
        });

        debugDetection = preferences.getBoolean(activity.getString(R.string.prefDebugDetection), false);
        debugSwitch.setChecked(debugDetection);
        debugSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton switchView, boolean isChecked) {
                // save state in preferences
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(activity.getString(R.string.prefDebugDetection), isChecked);
                editor.apply();

                debugDetection = isChecked;
                if (detector != null) {
                    detector.showDebug = debugDetection;
                }
            }
        });
        // Applies the loaded debug flag to a detector that already exists; new detectors receive
        // it as a constructor argument.
        if (detector != null) {
            detector.showDebug = debugDetection;
        }

        // create speech output switch and load initial state
        speakEnabled = preferences.getBoolean(activity.getString(R.string.prefScanSpeak), false);
        speakSwitch.setChecked(speakEnabled);
        speakSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton switchView, boolean isChecked) {
                // save state in preferences
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(activity.getString(R.string.prefScanSpeak), isChecked);
                editor.apply();

                speakEnabled = isChecked;
            }
        });
    }

    /**
     * Builds a new CardScanner for the current list, filters, rotation and lens, and stores it in
     * the static detector. Needs the open camera's preview size. When camera is null,
     * getParameters throws a NullPointerException, which is a RuntimeException and is caught, so
     * previewSize stays null. Foil, condition, language and tab are copied in after construction.
     */
    private void createDetector(Activity activity, boolean isFront) {
        // query promo cards not in standard
        if (promoCardIds == null) {
            SharedPreferences preferences = PreferenceHelper.getPreferences(activity);
            // Runs only while the promo preference is on (default true) and only until
            // promoCardIds is filled. It selects every card whose promo column is 0 and whose
            // edition row exists.
            if (preferences.getBoolean(getString(R.string.prefPromoEditions), true)) {
                String query =
                    "SELECT data_cards._id FROM data_cards " +
                    "JOIN data_editions " +
                    "ON data_cards.edition = data_editions._id " +
                    "WHERE data_cards.promo = 0";
                Cursor data = database.rawQuery(query, null);
                if (data.getCount() > 0) {
                    this.promoCardIds = new int[data.getCount()];
                    data.moveToFirst();
                    while (!data.isAfterLast()) {
                        promoCardIds[data.getPosition()] = data.getInt(0);
                        data.moveToNext();
                    }
                }
                data.close();
            }
        }

        // get cards from both promo and edition filters
        Set<Integer> limitIdSet = new HashSet<>();
        // Edition ids take precedence; promo ids are used only without an edition filter. Neither
        // gives an empty array. The HashSet drops duplicates, and limitIds follows the set's
        // iteration order rather than the query order.
        if (editionCardIds != null) {
            for (int id : editionCardIds) {
                limitIdSet.add(id);
            }
        }
        else if (promoCardIds != null) {
            for (int id : promoCardIds) {
                limitIdSet.add(id);
            }
        }

        int[] limitIds = new int[limitIdSet.size()];
        int i = 0;
        for (int limitId : limitIdSet) {
            limitIds[i] = limitId;
            ++ i;
        }

        // get preview render size
        Camera.Size previewSize = null;
        try {
            Camera.Parameters parameters;
            parameters = camera.getParameters();
            if (parameters != null) {
                previewSize = parameters.getPreviewSize();
            }
        } catch (RuntimeException e) {
            // preview size stays unavailable
        }

        // Cancels the old scanner's work before the static field is replaced.
        if (detector != null) {
            detector.cancelDetection();
        }

        detector = new CardScanner(activity, listId, limitIds, foregroundSurface, previewSize, cameraRotation, isFront, new CardScanner.ScannerListener() {
            @Override
            public void onDetectorLoading() {
                // exit if fragment isn't current
                if (!isAdded()) {
                    return;
                }

                // set loading message as overlay
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            // exit if fragment isn't current
                            if (!isAdded()) {
                                return;
                            }

                            statusTopText.setText(getString(R.string.captureStarting));
                        }
                    });
                }
            }

            @Override
            public void onFrameStart() {
                // exit if fragment isn't current
                if (!isAdded()) {
                    return;
                }

                // Only in manual mode: the start of each frame resets the top status to the
                // detecting message.
                if (paused) {
                    // reset cards found status
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(() -> resetStatus());
                    }
                }
            }

            private void resetStatus() {
                // exit if fragment isn't current
                if (!isAdded()) {
                    return;
                }

                statusTopText.setText(getString(R.string.captureDetecting));
            }

            @Override
            public void returnBuffer(byte[] data) {
                // if the detector hasn't loaded yet, detection will not occur and the status
                // overlay needs to be replaced
                if (detector != null && detector.loadingDetector) {
                    if (!statusTopText.getText().toString().equals(getString(R.string.captureStarting))) {  // overlay isn't what it needs to be
                        Activity activity = getActivity();
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    // exit if fragment isn't current
                                    if (!isAdded()) {
                                        return;
                                    }

                                    statusTopText.setText(getString(R.string.captureStarting));
                                }
                            });
                        }
                    }
                }
            }

            @Override
            public void onCardsSaved(List<Integer> cardIds) {
                // Only the first saved id becomes the last card; the full list still goes to the
                // listener below.
                if (cardIds.size() > 0) {
                    lastCard.cardId = cardIds.get(0);
                    loadLastCard();
                }

                // The price alert threshold is committed when cards are saved. An empty field is
                // stored as "0", and the parsed value goes to CardListAdapter.alertThreshold;
                // typing "2.5" stores "2.5" and sets 2.5f.
                String newPriceStr = priceInput.getText().toString();
                if (!priceThreshold.equals(newPriceStr)) {
                    priceThreshold = newPriceStr.isEmpty() ? "0" : newPriceStr;

                    SharedPreferences preferences = PreferenceHelper.getPreferences(activity);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString(getString(R.string.prefPriceNotificationThreshold), priceThreshold);
                    editor.apply();
                    CardListAdapter.alertThreshold = Float.parseFloat(priceThreshold);
                }

                // With the post API enabled but not active, each saved card shows a toast and
                // queues -1 instead of its id. If the activity is gone at that point, the method
                // returns before listener.onCardsFound is called.
                if (postApiEnabled) {
                    for (Integer cardId : cardIds) {
                        if (postApiActive) {
                            // while inside post api logic, post card for lookup
                            LensUtils.queueCardFetch(database, postApiUrl, cardId);
                        }
                        else {
                            // exit if fragment isn't current
                            Activity activity = getActivity();
                            if (activity == null || !isAdded()) {
                                return;
                            }

                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    // exit if fragment isn't current
                                    Activity activity = getActivity();
                                    if (activity == null || !isAdded()) {
                                        return;
                                    }
                                    Toast.makeText(activity, "Subscription not found.", Toast.LENGTH_SHORT).show();
                                }
                            });

                            LensUtils.queueCardFetch(database, postApiUrl, -1);
                        }
                    }
                }

                listener.onCardsFound(cardIds);
            }

            @Override
            public void clearOverlay() {
                // exit if fragment isn't current
                if (!isAdded()) {
                    return;
                }

                if (paused) { // clear overlay
                    statusTopText.setText(getString(R.string.capturePaused));
                }
            }

            // Smoothing state for the FPS readout: an exponential moving average giving weight 0.6
            // to each new sample, plus a smoothed spread of the samples.
            float smoothing = 0.6f;
            float fps = 0;
            float fpsDeviation = 0;
            float elapsedSinceUpdate = 0;

            @Override
            @SuppressLint("SetTextI18n")
            public void recordFrameTime(long frameTime) {
                // exit if fragment isn't current
                if (!isAdded()) {
                    return;
                }

                // In manual mode a reported frame time ends the single pass. It plays the fail
                // sound if nothing is tracked, pauses scanning and shows the count and the seconds
                // taken; 3 cards in 850 ms show 3 and 0.85.
                if (paused) {
                    if (detector.trackedCards.size() == 0) {
                        if (focusNotification & failSound != null) {
                            failSound.start();
                        }
                    }

                    pauseScanning();
                    statusTopText.setText(String.format(getString(R.string.captureCardsFound), detector.trackedCards.size(), ((float) frameTime) / 1000));
                }
                else {
                    // calculate frames per second
                    float newFps = 1000 / (float) frameTime;

                    // calculate rolling average standard deviation
                    float delta = newFps - fps;
                    if (fps == 0) {  // first iteration
                        fps = newFps;
                        fpsDeviation = 1;
                    }
                    else {  // other iterations
                        fps += (smoothing * delta);
                        fpsDeviation = (1 - smoothing) * (fpsDeviation + (delta * (smoothing * delta)));
                    }

                    if (fps > 0) {
                        // Adds the estimated seconds per frame and refreshes the label once more
                        // than half a second has built up, roughly every ten frames at 20 fps.
                        elapsedSinceUpdate += 1 / fps;
                        if (elapsedSinceUpdate > 0.5) {
                            elapsedSinceUpdate = 0;
                            statusTopText.setText("FPS: " + String.format(Locale.getDefault(), "%.2f (±%.2f)", fps, fpsDeviation));
                        }
                    }
                }
            }

        }, debugDetection, 1, scanData);

        detector.setFoil(foilOnly);
        detector.setCondition(conditionFilter);
        detector.setLanguage(languageFilter);
        int currentTab = 0;
        // Only the capture activity has the list pager. The detector's tab follows the pager: it
        // starts at the current page and is updated on every page selection.
        if (activity instanceof ActivityCapture) {
            ViewPager pager = ((ActivityCapture) activity).listPanel.viewPager;
            currentTab = pager.getCurrentItem();
            // Removing the previous listener keeps exactly one page listener, bound to whatever
            // detector the static field holds.
            if (pageListener != null) {
                pager.removeOnPageChangeListener(pageListener);
            }
            pageListener = new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    if (detector != null) {
                        detector.setTab(position);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            };
            pager.addOnPageChangeListener(pageListener);
        }
        detector.setTab(currentTab);
    }

    /**
     * Lowercases first, so "{T}" and "{t}" both become "tap". Only tap, colorless and the five
     * colour symbols are spelled out; others such as "{2}" stay as written. "{T}: Add {G}."
     * becomes "tap: add green.".
     */
    private String convertManaSymbols(String rules) {
        return rules.toLowerCase()
                .replace("{t}", "tap")
                .replace("{c}", "colorless")
                .replace("{w}", "white")
                .replace("{u}", "blue")
                .replace("{b}", "black")
                .replace("{r}", "red")
                .replace("{g}", "green");
    }

    private void toggleFlash() {
        if (flashOn) {
            disableFlash();
        }
        else {
            enableFlash();
        }
    }

    /**
     * Flips between continuous and manual scanning and stores the new paused value as the manual
     * preference, which manualDetectFab reads on its next tap.
     */
    private void toggleManualMode() {
        if (paused) {
            resumeScanning();
        }
        else {
            pauseScanning();
        }

        Context context = getActivity();
        if (context == null) {
            return;
        }

        SharedPreferences preferences = PreferenceHelper.getPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(context.getString(R.string.prefManual), paused);
        editor.apply();
    }

    // single task that loads prices for recently scanned and changed cards
    class PriceLookupTask extends AsyncTask<Void, Integer, Void> {
        PriceManager.CardPrices priceSource;
        String currency;

        @Override
        protected Void doInBackground(Void... voids) {
            while (true) {
                Integer cardId;
                // The poll and the timeout-cancel happen under the queue lock, and loadLastCard
                // checks the task status under the same lock after offering. An offered id is
                // therefore taken by this task, or the check finds the task cancelled and starts a
                // new one.
                synchronized (pendingCardQueue) {
                    try{
                        cardId = pendingCardQueue.poll(2, TimeUnit.SECONDS);
                        if (cardId == null) {
                            cancel(false);
                            return null;
                        }

                        if (isCancelled()) {
                            return null;
                        }
                    }
                    catch (InterruptedException e) {
                        cancel(false);
                        return null;
                    }
                }

                // stop detection while prices load
                try {
                    // Stops the scanner while prices load. A NullPointerException is caught
                    // because releaseCamera can set detector to null at any moment.
                    detector.stopped = true;
                }
                catch (NullPointerException e) {
                    e.printStackTrace();
                }

                // Fills the price fields of the shared priceSource, which onProgressUpdate reads.
                priceSource.loadByCardId(cardId, database);

                // restart detection
                try {
                    detector.stopped = false;
                }
                catch (NullPointerException e) {
                    e.printStackTrace();
                }

                publishProgress(cardId);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

            for (int cardId : progress) {
                // Only updates the overlay when the priced id is still the last card; prices for
                // earlier cards are ignored here.
                if (cardId == lastCard.cardId) {
                    String string = lastCard.cardName;

                    // For a foil card, or when there is no regular price, the foil price is shown
                    // if positive, otherwise the unavailable note. Otherwise the regular price is
                    // shown, and a zero or negative price shows the note. A non-foil card with
                    // price 0 and foil price 3.2 shows the foil price.
                    if (lastCard.foil | priceSource.price == 0) {  // foil card or no regular price, show foil price
                        if (priceSource.priceFoil > 0) {
                            string += " - " + currencyFormatter.format(priceSource.priceFoil);
                        }
                        else {
                            string += " - <i>(price unavailable)</i>";
                        }
                    }
                    else if (priceSource.price > 0) {
                        string += " - " + currencyFormatter.format(priceSource.price);
                    }
                    else {
                        string += " - <i>(price unavailable)</i>";
                    }

                    if (lastCard.legality.isEmpty()) {
                        lastCardNameText.setText(Html.fromHtml(String.format("<b>%s</b>", string)));
                    } else {
                        // Same legality summary as showLastCard, except that the first line
                        // carries the name with its price.
                        String bestLegality = lastCard.legality.contains("Standard") ? "Standard" : "";

                        if (bestLegality.isEmpty()) {
                            bestLegality = lastCard.legality.contains("Pioneer") ? "Pioneer" : "";
                        }

                        if (bestLegality.isEmpty()) {
                            bestLegality = lastCard.legality.contains("Modern") ? "Modern" : "";
                        }

                        if (bestLegality.isEmpty()) {
                            bestLegality = lastCard.legality.contains("Legacy") ? "Legacy" : "";
                        }

                        if (bestLegality.isEmpty()) {
                            bestLegality = lastCard.legality.contains("Vintage") ? "Vintage" : "";
                        }

                        if (!bestLegality.isEmpty() && lastCard.legality.contains("Pauper")) {
                            bestLegality += ", Pauper";
                        }

                        if (!bestLegality.isEmpty() && lastCard.legality.contains("Commander")) {
                            bestLegality += ", Commander";
                        }

                        if (bestLegality.isEmpty()) {
                            lastCardNameText.setText(Html.fromHtml(String.format("<b>%s</b><br>Legal in <i>%s</i>", string, lastCard.legality)));
                        } else {
                            bestLegality += "...";
                            lastCardNameText.setText(Html.fromHtml(String.format("<b>%s</b><br>Legal in <i>%s</i>", string, bestLegality)));
                        }
                    }
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // exit if activity isn't available
            Activity activity = getActivity();
            if (activity == null || !isAdded()) {
                cancel(false);
                return;
            }

            SharedPreferences preferences = PreferenceHelper.getPreferences(activity);
            currency = preferences.getString(activity.getString(R.string.prefCurrency), Currency.getInstance(Locale.getDefault()).getCurrencyCode());

            // Created on the UI thread before doInBackground starts, so the loop always has a
            // price source.
            priceSource = new PriceManager.CardPrices(activity);
        }
    }

    /**
     * Returns true only when the fragment is attached and visible inside the capture activity with
     * its panelOpen flag set. In every other attached case it calls pauseScanning, so the check
     * also pauses scanning.
     */
    private boolean isScanningActive() {
        FragmentActivity activity = getActivity();
        boolean scanning = false;
        if (activity != null && isAdded()) {
            // pause if more critical views are being shown
            if (activity instanceof ActivityCapture && isVisible() && ((ActivityCapture) activity).panelOpen) {
                scanning = true;
            }
            if (!scanning) {
                pauseScanning();
            }
        }

        return scanning;
    }

    /**
     * Also runs on the Timer's thread, so hiding the overlay is posted to the UI thread while
     * cardId is reset at once.
     */
    private void clearLastCard() {
        lastCard.cardId = -1;
        clearTimer.cancel();
        clearTimer.purge();

        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> hideLastCard());
        }
    }

    /**
     * Handles gaining access to the camera when the app is launched, resumed, or switched cameras
     *
     * @param cameraN  the camera to attempt to access
     */
    private void openCamera(int cameraN) {
        // exit if activity isn't available
        Activity activity = getActivity();
        // Each early return leaves camera as it was; the permission path requests access with code
        // 1 and relies on a later pause or resume call to try again.
        if (activity == null) {
            return;
        }

        // exit if camera permission isn't available
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 1);
            return;
        }

        // exit if surface isn't available
        if (surfaceHolder == null) {  // the surface is not ready or failed to create
            return;
        }

        // release camera if it's already open
        releaseCamera();

        // exit if activity isn't available
        Context context = getActivity();
        if (context == null) {
            return;
        }

        // switch cameras
        if (cameraN == -1) {
            int cameraCount = Camera.getNumberOfCameras();

            // exit if insufficient camera count
            if (cameraCount <= 0) {
                Toast.makeText(context, context.getString(R.string.captureCameraError), Toast.LENGTH_SHORT).show();
                return;
            }

            // Cycles to the next camera: with two cameras, id 0 gives 1, 1 gives 0, and the
            // initial -1 gives 0.
            cameraN = (cameraId + 1) % Camera.getNumberOfCameras();
        }

        // get camera
        try {
            // Tries indices from cameraN upward until one opens, without wrapping round.
            // Camera.open throws a RuntimeException when a camera is in use or missing, and that
            // ends the attempt with the toast below.
            while (camera == null) {  // no camera has been found
                if (cameraN < Camera.getNumberOfCameras()) {  // there are still cameras to test
                    // try to open camera
                    camera = Camera.open(cameraN);
                    if (camera == null) {
                        ++ cameraN;
                    }
                }
                else {  // all cameras have been tested
                    break;
                }
            }

            // exit if no camera can be opened
            if (camera == null) {
                Toast.makeText(context, context.getString(R.string.captureCameraError), Toast.LENGTH_SHORT).show();
                return;
            }
        } catch (RuntimeException exception) {
            Toast.makeText(context, context.getString(R.string.captureCameraError), Toast.LENGTH_SHORT).show();
            return;
        }

        // The id changes only after a successful open, so a failed switch keeps the previous id.
        cameraId = cameraN;
        // configure camera parameters
        Camera.Parameters parameters = null;
        try {
            parameters = camera.getParameters();
        } catch (RuntimeException e) {
            // parameters stay unavailable
        }
        if (parameters != null) {

            List<String> supportedModes = parameters.getSupportedFocusModes();
            if ((supportedModes != null) && supportedModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                autoFocusSupported = true;
            }

            supportedModes = parameters.getSupportedFlashModes();
            // Flash counts as available only when torch mode is supported. flashOn is reset
            // because the newly opened camera starts without torch.
            flashAvailable = (supportedModes != null) && supportedModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
            flashOn = false;

            camera.setParameters(parameters);
        }

        Point point = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(point);

        // configure preview size for the display
        configureCameraPreview(point.x, point.y);
        if (camera == null) {
            return;
        }

        updateCameraRotation();

        // updateCameraRotation has just filled cameraInfo for this camera, so its facing is
        // current.
        createDetector(activity, cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
        // Returns to the mode in force before the reopen; this attaches the new detector or leaves
        // it detached.
        if (paused) {
            pauseScanning();
        }
        else {
            resumeScanning();
        }
    }

    /**
     * The preview is stopped and detection detached while parameters change, then both are
     * restored. flashOn changes only if setParameters succeeds. With no camera, or flash already
     * off, only the controls are refreshed.
     */
    private void disableFlash() {
        Context context = getActivity();

        // exit if activity isn't available
        if (context == null || !isAdded()) {
            return;
        }
        if ((camera == null) | !flashOn) {
            updateControls();
            return;
        }

        // turn off detection
        camera.stopPreview();
        detector.cancelDetection();
        camera.setPreviewCallback(null);

        // clear flash
        Camera.Parameters parameters = null;
        try {
            parameters = camera.getParameters();
        } catch (RuntimeException e) {
            // parameters stay unavailable
        }
        if (parameters == null) {
            Toast.makeText(context, context.getResources().getString(R.string.flashNotSupported), Toast.LENGTH_SHORT).show();
        }
        else {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            try {
                camera.setParameters(parameters);
                flashOn = false;
            } catch (RuntimeException e) {
                // RuntimeException caught, show Toast, and pass!
                Toast.makeText(context, context.getResources().getString(R.string.flashNotSupported), Toast.LENGTH_SHORT).show();
            }
        }

        // restart detection
        if (!paused && isScanningActive()) {
            camera.setPreviewCallback(detector);
        }
        camera.startPreview();

        updateControls();
    }

    /**
     * Mirror of disableFlash that switches the torch on. startPreview is guarded here because some
     * devices fail to start the preview with torch enabled, and a toast reports it.
     */
    private void enableFlash() {
        Context context = getActivity();

        // exit if fragment isn't current, or if no change is needed
        if (context == null || !isAdded()) {
            return;
        }
        if ((camera == null) | flashOn) {
            updateControls();
            return;
        }

        // turn off detection
        camera.stopPreview();
        detector.cancelDetection();
        camera.setPreviewCallback(null);

        // add flash
        Camera.Parameters parameters = null;
        try {
            parameters = camera.getParameters();
        } catch (RuntimeException e) {
            // parameters stay unavailable
        }
        if (parameters == null) {
            Toast.makeText(context, context.getResources().getString(R.string.flashNotSupported), Toast.LENGTH_SHORT).show();
        }
        else {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            try {
                camera.setParameters(parameters);
                flashOn = true;
            } catch (RuntimeException e) {
                // RuntimeException caught, show Toast, and pass!
                Toast.makeText(context, context.getResources().getString(R.string.flashNotSupported), Toast.LENGTH_SHORT).show();
            }
        }

        // restart detection
        if (!paused && isScanningActive()) {
            camera.setPreviewCallback(detector);
        }
        try {
            camera.startPreview();
        }
        catch (RuntimeException e) {
            Toast.makeText(context, "Failed to start camera with flash on", Toast.LENGTH_LONG).show();
        }

        updateControls();
    }

    /**
     * pauseScanning sets paused first, so the manual preference stored here is true.
     */
    private void saveManualMode() {
        pauseScanning();

        Context context = getActivity();
        if (context == null) {
            return;
        }

        SharedPreferences preferences = PreferenceHelper.getPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(context.getString(R.string.prefManual), paused);
        editor.apply();
    }

    /**
     * INVISIBLE keeps the overlay's space in the layout, so the preview does not shift.
     */
    private void hideLastCard() {
        if (lastCardLayout.getVisibility() == View.VISIBLE) {
            lastCardLayout.setVisibility(View.INVISIBLE);
            lastCardNameText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * On success the engine is set to US English. If that locale is rejected with
     * IllegalArgumentException, the synthesizer is dropped, and every speech call is then skipped
     * by its null check.
     */
    private void onTtsInit(int i) {
        if (i == TextToSpeech.SUCCESS) {
            try {
                speechSynthesizer.setLanguage(Locale.US);
            }
            catch (IllegalArgumentException e) {  // the locale could not be set
                FragmentActivity activity = getActivity();

                // exit if activity isn't available
                if (activity == null || !isAdded()) {
                    return;
                }

                speechSynthesizer = null;
                Log.d("DelverLens", e.toString());
                Toast.makeText(
                        activity,
                        "Can't start textToSpeech due to internal locale issues with Android",
                        Toast.LENGTH_SHORT
                ).show();
            }
        }
    }

    private void onAppBarOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // Offsets are negative while scrolled up. Collapsed means scrolled further than the
        // toolbar's height: -600 with a 576 pixel toolbar gives true, -300 gives false.
        appBarCollapsed = verticalOffset != 0 && -verticalOffset > toolbar.getHeight();
    }

    /**
     * Opens a fixed web address with ACTION_VIEW, letting whichever app handles it show the video.
     */
    private void openVideoTutorial(View view) {
        // exit if activity isn't available
        Context context = getContext();
        if (context == null || !isAdded()) {
            return;
        }

        // navigate to video link
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=nmBk2bwTrOo"));
        context.startActivity(intent);
    }

    /**
     * Starts one manual pass. It stops speech, requests a redraw, resets tracking when paused,
     * opens the camera if it is closed and attaches the detector if scanning is active. paused is
     * left unchanged, so in manual mode recordFrameTime ends the pass by calling pauseScanning.
     */
    void onManualDetect() {
        // set top message
        statusTopText.setText(getString(R.string.captureDetecting));
        if (speechSynthesizer != null) {
            speechSynthesizer.stop();
        }

        if (detector != null) {  // trigger detection redraw
            detector.requestRedraw();

            if (paused) {  // reset detection
                detector.setTracking(1, 1);
            }
        }

        if (camera == null) {
            openCamera(cameraId);
        }

        if ((camera != null) && isScanningActive()) {
            camera.setPreviewCallback(detector);
        }
    }

    /**
     * With no camera, it tries to open one; openCamera then calls back here with the camera open.
     * With a camera, it detaches detection and resets tracking. Package visible, so the activity
     * can pause scanning directly.
     */
    void pauseScanning() {
        paused = true;

        if (camera == null) {  // camera needs to be restarted
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }

            // without permission, only try once so the permission is requested a single time
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED || !permissionRequested) {
                openCamera(cameraId);
                permissionRequested = true;
            }
        }
        else {  // stop detection
            detector.cancelDetection();
            detector.setTracking(1, 1);
            camera.setPreviewCallback(null);

            statusTopText.setText(getString(R.string.capturePaused));
        }

        // update buttons
        updateControls();
    }

    /**
     * Refreshes the flash and pause icons, the bottom hint, the clear button and the manual FAB
     * from flashAvailable, flashOn, paused, autoFocusSupported and the separate clear preference.
     * Exits when the fragment is detached, because getString needs an attached fragment.
     */
    private void updateControls() {
        // exit if fragment isn't current
        if (!isAdded()) {
            return;
        }

        // set flash icon
        if (flashAvailable) {
            if (flashOn) {
                flashButton.setImageResource(2131231758);
            }
            else {
                flashButton.setImageResource(2131231757);
            }
        }
        else {
            // A resource id of 0 clears the image, so the flash button shows nothing when torch
            // mode is unavailable.
            flashButton.setImageResource(0);
        }

        if (paused) {
            pauseButton.setImageResource(2131231816);
        }
        else {
            pauseButton.setImageResource(2131231802);
        }

        // set status text
        String status;
        // Picks the hint for what a preview tap will do: focus only while paused, otherwise focus
        // and clear, or clear alone without autofocus.
        if (autoFocusSupported) {  // focus is available
            if (paused) {
                status = getString(R.string.captureTapToFocus);
            }
            else {
                status = getString(R.string.captureTapToFocusAndClear);
            }
        }
        else if (paused) {
            status = getString(R.string.captureTapToFocus);
        }
        else {  // clear when detecting
            status = getString(R.string.captureTapToClear);
        }

        // re-enable clear if preference is enabled
        final Context context = getActivity();
        if (context != null) {
            SharedPreferences preferences = PreferenceHelper.getPreferences(context);
            // With the separate clear preference on and scanning running, the clear button appears
            // and the hint becomes focus only. The preview tap handler checks this button's
            // visibility to decide whether a tap also clears.
            if (preferences.getBoolean(context.getString(R.string.prefSeparateClearAndFocus), false) & !paused) {
                if (clearButton.getVisibility() != View.VISIBLE) {
                    clearButton.setVisibility(View.VISIBLE);
                }

                status = getString(R.string.captureTapToFocus);
            }
            else {
                if (clearButton.getVisibility() == View.VISIBLE) {
                    clearButton.setVisibility(View.GONE);
                }
            }
        }

        // The manual detect button appears only in manual mode.
        if (paused) {
            manualDetectFab.show();
        }
        else {
            manualDetectFab.hide();
        }
        statusBottomText.setText(status);
    }

    /**
     * Reads the last card's row, builds its display name and icon ids, speaks it if enabled, posts
     * the overlay to the UI thread, queues it for pricing and schedules the automatic clear after
     * ten seconds. Returns early when there is no activity, no last card or no matching row.
     */
    private void loadLastCard() {
        Context context = getActivity();
        if (context == null) {
            return;
        }
        if (lastCard.cardId == -1) {
            return;
        }

        if (clearTimer != null) {
            clearTimer.cancel();
            clearTimer.purge();
        }

        // get card values from database
        String query =
                "SELECT data_editions.tl_abb,data_editions.tl_abb,data_cards.rarity,data_names.name,cards.quantity,cards.foil OR data_cards.foil,cards.language,cards.condition,data_names.cmana,data_names.type,data_names.type_code,data_names.rules,data_cards.rarity,data_names.power,data_names.toughness,data_names.color,data_names.reserved,data_names.legal,data_cards.name,data_cards.number " +
                "FROM cards " +
                "JOIN data_cards " +
                "ON cards.card = data_cards._id " +
                "JOIN data_editions " +
                "ON data_editions._id = data_cards.edition " +
                "JOIN data_names " +
                "ON data_names._id = data_cards.name " +
                "WHERE cards._id = " + lastCard.cardId;

        Cursor data = database.rawQuery(query, null);
        if (data.getCount() <= 0) {
            data.close();
            return;
        }
        data.moveToFirst();

        String editionIconStr = "edition_" + data.getString(1);
        lastCard.editionIcon = context.getResources().getIdentifier(editionIconStr.toLowerCase(), "drawable", context.getPackageName());
        if (lastCard.editionIcon == 0) {  // alternative code
            editionIconStr = "edition_" + data.getString(1).substring(1);
            lastCard.editionIcon = context.getResources().getIdentifier(editionIconStr.toLowerCase(), "drawable", context.getPackageName());
        }
        if (lastCard.editionIcon == 0) {
            // fallback edition icon
            lastCard.editionIcon = R.drawable.set_fallback;
        }

        lastCard.nameId = data.getInt(18);

        // Example: a foil card with reserved set, named "Name" and numbered 12, ends up as "★RL
        // Foil Name #12".
        lastCard.cardName = data.getInt(5) == 1 ? "Foil " : "";
        lastCard.cardName += data.getString(3);

        // update card name
        lastCard.cardName += " #" + data.getString(19);

        // Spaces after commas make "Standard,Modern" read "Standard, Modern" in the overlay before
        // the format checks run.
        lastCard.legality = data.getString(17).replace(",", ", ");

        lastCard.quantity = data.getInt(4);

        lastCard.foil = data.getInt(5) == 1;

        lastCard.reserved = data.getInt(16) == 1;
        if (lastCard.reserved) {
            lastCard.cardName = "★RL " + lastCard.cardName;
        }

        // get language value
        String languageIconStr = data.getString(6).toLowerCase().replace(" ", "_");
        int languageIcon = context.getResources().getIdentifier(languageIconStr.toLowerCase(), "drawable", context.getPackageName());

        // get condition value
        String conditionIconStr = data.getString(7).toLowerCase().replace(" ", "_");
        int conditionIcon = context.getResources().getIdentifier(conditionIconStr.toLowerCase(), "drawable", context.getPackageName());

        if (speakEnabled) {
            if (speechSynthesizer != null) {
                // stop speaking
                speechSynthesizer.stop();

                // speak card
                speechSynthesizer.speak(data.getString(3), TextToSpeech.QUEUE_ADD, null);

                // speak stats
                if (data.getInt(8) > 0) {  // mana cost
                    speechSynthesizer.speak(data.getString(8) + " mana", TextToSpeech.QUEUE_ADD, null);
                }
                if (data.getInt(10) == 1) {  // creature
                    speechSynthesizer.speak(data.getString(13) + " " + data.getString(14), TextToSpeech.QUEUE_ADD, null);
                }

                // speak rules
                String rarity = data.getString(12);
                // A rarity of "L" skips colour, type and rules.
                if (!rarity.equals("L")) {
                    // Only the single values 1, 2, 4, 8 and 16 are spoken; any other value,
                    // including combined ones, says no colour.
                    switch (data.getInt(15)) {
                        case 0: // no color
                            break;
                        case 1:
                            speechSynthesizer.speak("White", TextToSpeech.QUEUE_ADD, null);
                            break;
                        case 2:
                            speechSynthesizer.speak("Blue", TextToSpeech.QUEUE_ADD, null);
                            break;
                        case 4:
                            speechSynthesizer.speak("Black", TextToSpeech.QUEUE_ADD, null);
                            break;
                        case 8:
                            speechSynthesizer.speak("Red", TextToSpeech.QUEUE_ADD, null);
                            break;
                        case 16:
                            speechSynthesizer.speak("Green", TextToSpeech.QUEUE_ADD, null);
                            break;
                        default: break;
                    }

                    speechSynthesizer.speak(data.getString(9), TextToSpeech.QUEUE_ADD, null);
                    speechSynthesizer.speak(convertManaSymbols(data.getString(11)), TextToSpeech.QUEUE_ADD, null);
                }
            }
        }

        // exit if activity isn't available
        Activity activity = getActivity();
        if (activity == null || !isAdded()) {
            data.close();
            return;
        }

        // set values into activity
        activity.runOnUiThread(() -> showLastCard(languageIcon, conditionIcon));
        // The offer happens outside the lock, and the synchronized check that follows decides
        // whether a new price task must start; see the locking note in PriceLookupTask.
        pendingCardQueue.offer(lastCard.cardId);
        synchronized (pendingCardQueue) {
            if (priceTask.getStatus() != AsyncTask.Status.RUNNING || priceTask.isCancelled()) {  // start new pricing task
                priceTask = new PriceLookupTask();
                priceTask.executeOnExecutor(LensUtils.executor);
            }
        }

        // start timer task to clear the most recent card
        clearTimer = new Timer();
        // Runs clearLastCard on the Timer's own thread after 10000 ms unless another load or clear
        // cancels it first.
        clearTimer.schedule(new TimerTask() {
            public void run() {
                clearLastCard();
            }
        }, 10000);

        data.close();
    }

    // fragment implementation
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The saved keys match those written in onSaveInstanceState. The TTS engine starts
        // asynchronously and onTtsInit runs once it is ready; until then speech calls may fail
        // silently.
        super.onCreate(savedInstanceState);

        // load saved state
        if (savedInstanceState != null) {
            paused = savedInstanceState.getBoolean("quarobex.delverlens.FRAGMENTCAPTURE_PAUSED");
            listId = savedInstanceState.getInt("quarobex.delverlens.FRAGMENTCAPTURE_LISTID");
            cameraId = savedInstanceState.getInt("quarobex.delverlens.FRAGMENTCAPTURE_CAMERA");
        }

        // exit if activity isn't available
        FragmentActivity activity = getActivity();
        if (activity == null || !isAdded()) {
            return;
        }

        // create speech synthesizer
        speechSynthesizer = new TextToSpeech(activity, status -> onTtsInit(status));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Finds every view, binds the top buttons, reads preferences, opens the database, then
        // runs setupFilterControls and bindClickListeners, whose listeners need both views and
        // database. Camera surface callbacks are registered afterwards, and the price threshold is
        // loaded last.
        View rootView = inflater.inflate(R.layout.fragment_capture, container, false);

        // link buttons and text views
        ImageButton cameraButton = (ImageButton) rootView.findViewById(R.id.captureCameraButton);
        flashButton = (ImageButton) rootView.findViewById(R.id.captureFlashButton);
        pauseButton = (ImageButton) rootView.findViewById(R.id.capturePauseButton);

        cameraSurface = (SurfaceView) rootView.findViewById(R.id.captureCameraSurface);
        foregroundSurface = (SurfaceView) rootView.findViewById(R.id.captureForegroundSurface);
        statusTopText = (TextView) rootView.findViewById(R.id.captureStatusTop);
        statusBottomText = (TextView) rootView.findViewById(R.id.captureStatusBottom);
        cameraLayout = (FrameLayout) rootView.findViewById(R.id.captureCameraLayout);
        initialHintLayout = (LinearLayout) rootView.findViewById(R.id.captureInitialHint);
        manualHelpButton = (ImageButton) rootView.findViewById(R.id.captureManualHelpButton);

        clearButton = (ImageButton) rootView.findViewById(R.id.captureClearButton);

        toolbar = (Toolbar) rootView.findViewById(R.id.captureToolbar);
        appBarLayout = (AppBarLayout) rootView.findViewById(R.id.captureAppBarLayout);

        detectionFreeButton = (ImageButton) rootView.findViewById(R.id.captureDetectionFreeButton);
        detectionFlatButton = (ImageButton) rootView.findViewById(R.id.captureDetectionFlatButton);
        detectionTiltSmallButton = (ImageButton) rootView.findViewById(R.id.captureDetectionTiltSmallButton);
        detectionTiltLargeButton = (ImageButton) rootView.findViewById(R.id.captureDetectionTiltLargeButton);

        languageImage = (ImageView) rootView.findViewById(R.id.captureFilterLanguageImage);
        conditionImage = (ImageView) rootView.findViewById(R.id.captureFilterConditionImage);
        foilImage = (ImageView) rootView.findViewById(R.id.shareListFoilImage);

        conditionLabel = (TextView) rootView.findViewById(R.id.captureFilterConditionText);
        languageLabel = (TextView) rootView.findViewById(R.id.captureFilterLanguageText);

        consistencyBar = (SeekBar) rootView.findViewById(R.id.captureFilterConsistency);
        lifespanBar = (SeekBar) rootView.findViewById(R.id.captureFilterLifespan);
        consistencyText = (TextView) rootView.findViewById(R.id.captureFilterConsistencyText);
        lifespanText = (TextView) rootView.findViewById(R.id.captureFilterLifespanText);

        debugSwitch = (Switch) rootView.findViewById(R.id.captureFilterDebugDetectionSwitch);
        promoSwitch = (Switch) rootView.findViewById(R.id.captureFilterPromoSwitch);
        speakSwitch = (Switch) rootView.findViewById(R.id.captureFilterSpeakSwitch);

        manualDetectFab = (FloatingActionButton) rootView.findViewById(R.id.captureManualDetect);

        videoTutorialImage = (ImageView) rootView.findViewById(R.id.captureVideoTutorial);

        priceInput = (EditText) rootView.findViewById(R.id.captureFilterPrice);
        editionInput = (AutoCompleteTextView) rootView.findViewById(R.id.captureFilterEdition);
        editionLayout = (LinearLayout) rootView.findViewById(R.id.captureFilterEditionLayout);
        editionImage = (ImageView) rootView.findViewById(R.id.captureFilterEditionImage);
        editionText = (TextView) rootView.findViewById(R.id.captureFilterEditionText);
        languageText = (TextView) rootView.findViewById(R.id.captureFilterLanguage);
        conditionText = (TextView) rootView.findViewById(R.id.captureFilterCondition);
        foilSwitch = (Switch) rootView.findViewById(R.id.captureFilterFoil);
        conditionLayout = (LinearLayout) rootView.findViewById(R.id.captureFilterConditionLayout);
        languageLayout = (LinearLayout) rootView.findViewById(R.id.captureFilterLanguageLayout);

        lastCardLayout = (LinearLayout) rootView.findViewById(R.id.captureLastCardLayout);
        undoButton = (ImageButton) rootView.findViewById(R.id.captureLastCardUndo);
        lastCardEditionButton = (ImageButton) rootView.findViewById(R.id.captureLastCardEdition);
        lastCardLanguageButton = (ImageButton) rootView.findViewById(R.id.captureLastCardLanguage);
        lastCardConditionButton = (ImageButton) rootView.findViewById(R.id.captureLastCardCondition);
        lastCardFoilButton = (ImageButton) rootView.findViewById(R.id.captureLastCardFoil);
        lastCardNameText = (TextView) rootView.findViewById(R.id.captureLastCardName);
        lastCardQuantityText = (TextView) rootView.findViewById(R.id.captureLastCardQuantity);

        viewScrollerFab = (FloatingActionButton) rootView.findViewById(R.id.captureViewScrollerFab);

        // bind buttons
        cameraButton.setOnClickListener(v -> openCamera(-1));
        flashButton.setOnClickListener(v -> toggleFlash());
        pauseButton.setOnClickListener(v -> toggleManualMode());
        clearButton.setOnClickListener(v -> {
            // stop current speech
            if (speechSynthesizer != null) {
                speechSynthesizer.stop();
            }

            if (detector != null) {
                detector.requestRedraw();
            }
        });

        // exit if activity isn't available
        Activity activity = getActivity();
        if (activity != null) {
            // open detection sound resources
            focusSound = MediaPlayer.create(activity, R.raw.focused);
            failSound = MediaPlayer.create(activity, R.raw.fail);

            // get relevant preferences
            SharedPreferences preferences = PreferenceHelper.getPreferences(activity);
            focusNotification = preferences.getBoolean(activity.getString(R.string.prefFocusNotification), true);
            postApiEnabled = preferences.getBoolean(activity.getString(R.string.prefPostAPIEnable), false);
            postApiUrl = preferences.getString(activity.getString(R.string.prefPostAPIURL), activity.getString(R.string.prefPostAPIURLDefault));

            // enable post api mode if setting is enabled and subscription is purchased
            if (postApiEnabled) {
                // postApiActive becomes true only if the gate runs this runnable; otherwise saved
                // cards take the toast path in onCardsSaved.
                BillingHelper.runWithSubscriptionGate(
                        new Runnable() {
                            public void run() {
                                postApiActive = true;
                            }
                        },
                        false,
                        null,
                        database,
                        activity
                );
            }

            initialHintLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    initialHintLayout.setVisibility(View.GONE);
                }
            });

            // The hint shows only on the first creation; the preference is then set to false.
            if (preferences.getBoolean(getString(R.string.prefInitialHint), true)) {
                initialHintLayout.setVisibility(View.VISIBLE);

                // disable list hint in the future
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(getString(R.string.prefInitialHint), false);
                editor.apply();
            }

            // A fresh start resets the static flag so permission can be asked once more; after a
            // restore the flag is kept, which avoids asking again on every recreation.
            if (savedInstanceState == null) {
                permissionRequested = false;
            }

            // connect to database
            database = DatabaseHelper.getInstance(activity).getReadableDatabase();
            currencyFormatter = new PriceManager.PriceFormatter(activity);

            // set up filter controls
            setupFilterControls();

            // set up last card buttons
            bindClickListeners();
        }

        appBarLayout.addOnOffsetChangedListener((appBarLayout, verticalOffset) -> onAppBarOffsetChanged(appBarLayout, verticalOffset));
        setupCameraSurface();

        // An empty stored value becomes "0" so that Float.parseFloat receives a number.
        priceThreshold = PreferenceHelper.getPreferences(activity).getString(getString(R.string.prefPriceNotificationThreshold), "0");
        if (priceThreshold.isEmpty()) {
            priceThreshold = "0";
        }

        priceInput.setText(priceThreshold);
        CardListAdapter.alertThreshold = Float.parseFloat(priceThreshold);

        return rootView;
    }

    @Override
    public void onDestroy() {
        // The static detector is paused but left in place; releaseCamera is what clears it.
        super.onDestroy();
        if (detector != null) {
            detector.pause();
        }
        if (speechSynthesizer != null) {
            speechSynthesizer.shutdown();
            speechSynthesizer = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Fields are set to null after release, so the null checks in the focus and frame
        // callbacks skip playing afterwards.
        if (focusSound != null) {
            focusSound.release();
            focusSound = null;
        }
        if (failSound != null) {
            failSound.release();
            failSound = null;
        }
    }

    @Override
    public void onPause() {
        // Releasing here frees the camera for other apps while this screen is in the background.
        // releaseCamera also drops the detector, so the next open rebuilds it.
        super.onPause();
        if (detector != null) {
            detector.cancelDetection();
        }
        if (speechSynthesizer != null) {
            speechSynthesizer.stop();
        }

        releaseCamera();
    }

    /**
     * Order matters: the detector is dropped, the preview stopped and the callback detached before
     * release, so no frame reaches a scanner after the camera is gone. When no camera is open, the
     * detector is kept.
     */
    void releaseCamera() {
        if (camera != null) {
            detector = null;
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();  // release camera lock
            camera = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle instanceState) {
        instanceState.putInt("quarobex.delverlens.FRAGMENTCAPTURE_LISTID", listId);
        instanceState.putInt("quarobex.delverlens.FRAGMENTCAPTURE_CAMERA", cameraId);
        instanceState.putBoolean("quarobex.delverlens.FRAGMENTCAPTURE_PAUSED", paused);
        super.onSaveInstanceState(instanceState);
    }

    /**
     * listId is passed to every new CardScanner, and listener receives saved and removed ids. Both
     * must be set before cards are saved or undone, because the listener is called without a null
     * check.
     */
    void setListConfig(int listId, CardListener listener) {
        this.listId = listId;
        this.listener = listener;
    }

    // hides the camera surfaces when true
    void setCameraVisible(boolean hidden) {
        if (hidden) {
            cameraSurface.setVisibility(View.GONE);
            foregroundSurface.setVisibility(View.GONE);
        }
        else {
            cameraSurface.setVisibility(View.VISIBLE);
            foregroundSurface.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Clears paused. Without a camera, openCamera runs and then calls back here. With one, the
     * camera focuses once and startPreviewDetection attaches the detector; without autofocus, or
     * if autoFocus throws, it attaches directly.
     */
    public void resumeScanning() {
        paused = false;
        if (camera == null) {
            openCamera(cameraId);
        }
        else {
            Runnable runnable = () -> startPreviewDetection();

            if (!autoFocusSupported) {
                runnable.run();
            }
            else {
                try {
                    camera.autoFocus((boolean success, Camera camera) -> runnable.run());
                } catch (RuntimeException e) {
                    runnable.run();
                }
            }
        }
    }

    /**
     * Returns false when the press was used to expand a collapsed app bar, and true when the bar
     * was already expanded.
     */
    boolean handleBackPress() {
        if (appBarCollapsed) {
            expandAppBar();
            return false;
        }

        return true;
    }

    /**
     * Receives ids of card rows saved by the scanner and of rows deleted by undo.
     */
    public abstract static class CardListener {
        public abstract void onCardsFound(List<Integer> cardIds);
        public abstract void onCardsRemoved(List<Integer> cardIds);
    }


    /**
     * Mutable state of the last card, filled by loadLastCard. cardId -1 means no card; nameId
     * comes from column 18 of its query.
     */
    static class CardState {
        public String legality;
        public String cardName;
        public int quantity;
        public int cardId = -1;
        int editionIcon;
        public int nameId = -1;
        boolean foil = false;
        boolean reserved = false;
    }
}
