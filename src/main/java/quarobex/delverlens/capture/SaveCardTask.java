/*
 * Runs card detection on a photo in the background and stores the result in the cards table. The
 * constructor reads the image size preference and picks one of two modes: updating the image of
 * one existing card row, or inserting every detected card into a list. doInBackground fills cards
 * through NativeDetector. onPostExecute, on the UI thread, then either saves rows, updates the
 * image, or offers a centered crop of the whole photo when nothing was found. onDone runs once a
 * write has finished.
 */
package quarobex.delverlens.capture;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import app.database.DatabaseHelper;

import quarobex.delverlens.R;
import quarobex.delverlens.preferences.PreferenceHelper;
import quarobex.delverlens.util.LensUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class SaveCardTask extends AsyncTask<Void, String, Void> {

    static {
        System.loadLibrary("opencv_java3");
    }

    protected final SQLiteDatabase database;
    protected final Activity activity;
    /**
     * Exactly one of cardId and listId is set; the other is -1, and onPostExecute branches on
     * which one is set.
     */
    protected final int cardId;
    protected final int listId;
    protected final Runnable onDone;

    protected final ProgressDialog progressDialog;

    protected Mat image;
    protected final Size imageSize;
    private final boolean keepImages;

    protected ArrayList<NativeCard> cards;

    /**
     * fromList decides whether id is a list to add cards to or a single card row whose image is
     * replaced.
     */
    public SaveCardTask(Activity a, int id, Mat m, Runnable onDone, boolean fromList)
    {
        activity = a;
        if (fromList){
            cardId = -1;
            listId = id;
        } else {
            cardId = id;
            listId = -1;
        }
        this.onDone = onDone;
        this.image = m;
        // Even when images are not kept, imageSize still holds the crop aspect used by
        // showCropDialog.
        String pref = PreferenceHelper.getPreferences(a).getString(
                a.getString(R.string.prefStorageImageRes), "312x445");
        imageSize = new Size();
        if (pref.equals(a.getString(R.string.prefStorageImageResDontKeep)))
        {
            // For cropping of image
            imageSize.width = 312;
            imageSize.height = 445;
            keepImages = false;
        } else {
            // This preference has the size in pixels formatted like "WxH" (e.g. "312x445").
            String[] splitTag = pref.split("x");
            imageSize.width = Integer.valueOf(splitTag[0]);
            imageSize.height = Integer.valueOf(splitTag[1]);
            keepImages = true;
        }
        database = DatabaseHelper.getInstance(a).getWritableDatabase();
        progressDialog = new ProgressDialog(a);
        progressDialog.setIndeterminate(true);
    }

    /**
     * Inserts one row per detected card, all sharing one creation timestamp; the image is stored
     * only when keepImages is set.
     */
    private void saveCards()
    {
        // Insert all scanned cards into the list
        long timestamp = System.currentTimeMillis();
        for (NativeCard card : cards) {
            ContentValues values = new ContentValues();
            values.put("card", card.id);
            values.put("creation", timestamp);
            values.put("list", listId);

            if (keepImages && imageSize.width > 0 & imageSize.height > 0) {
                // Resize
                Imgproc.resize(card.image, card.image, imageSize);

                // Get image
                Bitmap bitmap = Bitmap.createBitmap(card.image.cols(), card.image.rows(),
                        Bitmap.Config.ARGB_8888);
                Utils.matToBitmap(card.image, bitmap);

                // Set image into values
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90 /* quality */, byteArrayOutputStream);
                values.put("image", byteArrayOutputStream.toByteArray());
            }

            database.insert("cards", null, values);
        }

        // Called after every insert, on the UI thread, because saveCards runs from onPostExecute.
        onDone.run();
    }

    /**
     * Scales m through LensUtils, encodes it as JPEG at quality 90, and writes it into the image
     * column of row cardId.
     */
    private void updateCardImage(Mat m)
    {
        Bitmap bitmap = LensUtils.resizeMatToBitmap(m, activity);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);

        ContentValues contentValues = new ContentValues();
        contentValues.put("image", baos.toByteArray());

        String whereClause = "_id = " + cardId;
        database.update("cards", contentValues, whereClause, null);

        onDone.run();
    }

    // If no card was found in the image, ask to save anyway
    private void showCropDialog()
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setTitle(activity.getString(R.string.captureNoCardsFound));
        alertDialogBuilder.setMessage(activity.getString(R.string.captureSaveAnyway));
        alertDialogBuilder.setPositiveButton(activity.getString(R.string.save),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog,int id)
                    {
                        // Finds the largest centered rectangle with imageSize's aspect; e.g. a
                        // 1920x1080 image and 312x445 gives scale0 = 1080/445 ≈ 2.43, width ≈ 757
                        // ≤ 1920, so the crop is 757x1080 at x = 581, y = 0.
                        Rect cropRect = new Rect();
                        float scale0 = (float)image.rows()/(float)imageSize.height;
                        float scale1 = (float)image.cols()/(float)imageSize.width;
                        // If scaling to the full height fits within the width, height is the
                        // limiting side; otherwise width is.
                        if ((imageSize.width*scale0) <= image.cols())
                        {
                            // Use the full image height
                            cropRect.width = (int)(imageSize.width*scale0);
                            cropRect.height = image.rows();
                        } else {
                            // Use the full image width
                            cropRect.width = image.cols();
                            cropRect.height = (int)(imageSize.height*scale1);
                        }

                        cropRect.x = (image.cols() - cropRect.width)/2;
                        cropRect.y = (image.rows() - cropRect.height)/2;
                        // The crop replaces the task's image field before it is stored.
                        image = image.submat(cropRect);

                        updateCardImage(image);
                    }
                });
        alertDialogBuilder.setNegativeButton(activity.getString(R.string.no), null);
        alertDialogBuilder.show();
    }

    /**
     * Runs off the UI thread, so only publishProgress touches the dialog from here.
     */
    @Override
    protected Void doInBackground(Void... voids)
    {
        publishProgress(activity.getString(R.string.captureStarting));

        NativeDetector nativeDetector = NativeDetector.getInstance(activity);

        if (isCancelled())
            return null;

        // Scan image
        publishProgress(activity.getString(R.string.captureDetecting));
        // cards may come back null or empty; onPostExecute handles both.
        cards = nativeDetector.detect(image, 0x1L);

        return null;
    }

    /**
     * Dismissal is wrapped in try because the dialog's window may already be gone when the task
     * finishes.
     */
    @Override
    protected void onPostExecute(Void v)
    {
        super.onPostExecute(v);

        try {
            if (progressDialog.isShowing())
                progressDialog.dismiss();
        } catch (Exception e) {
            // Ignored
        }

        if (isCancelled())
            return;

        // Single-card mode keeps only the first detected card's image; null or empty results lead
        // to the crop dialog instead.
        if (cardId != -1)
        {
            if (cards == null)
            {
                showCropDialog();
            } else {
                if (cards.isEmpty()) // If no card was found
                    showCropDialog();
                else
                    updateCardImage(cards.get(0).image);
            }
        } else {
            if (listId != -1)
            {
                // With no result nothing is saved and onDone is not run.
                if (cards == null)
                    return;
                saveCards();
            }
        }

    }

    @Override
    protected void onProgressUpdate(String... caption)
    {
        super.onProgressUpdate(caption);
        // Only the first caption is shown; each publishProgress call passes one string.
        progressDialog.setMessage(caption[0]);
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        // The dialog is created in the constructor and shown here on the UI thread before
        // doInBackground starts.
        progressDialog.show();
    }
}
