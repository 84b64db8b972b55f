/*
 * Rewrites every stored card image on a background thread. Each non-null image blob is decoded,
 * scaled with OpenCV to the chosen width and height, and re-encoded as JPEG at quality 90; when
 * images are not to be kept, it is set to null instead. All updates share one transaction that is
 * committed only after the last row, and the progress dialog's maximum is the row count.
 */
package quarobex.delverlens.preferences;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import quarobex.delverlens.R;

import java.io.ByteArrayOutputStream;

import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

class ResizeWorker extends Thread{
    final ResizeConfirmListener confirmListener;
    final ProgressDialog progressDialog;

    ResizeWorker(ResizeConfirmListener cL, ProgressDialog d)
    {
        confirmListener = cL;
        progressDialog = d;
    }

    @Override
    public void run()
    {
        Cursor cursor = confirmListener.preference.database.rawQuery("SELECT _id, image FROM cards", null);
        cursor.moveToFirst();
        Size newSize = new Size();
        if (!confirmListener.storedSize.equals(confirmListener.context.getString(R.string.prefStorageImageResDontKeep))) {
            // A size such as "223x310" splits into width 223 and height 310.
            String[] widthHeight = confirmListener.storedSize.split("x");
            newSize.width = Integer.valueOf(widthHeight[0]);
            newSize.height = Integer.valueOf(widthHeight[1]);
        }
        progressDialog.setMax(cursor.getCount());
        // One transaction covers the whole table. A cancelled run ends it without marking it
        // successful, so every row written so far is rolled back.
        confirmListener.preference.database.beginTransaction();
        for (int i = 0; !cursor.isAfterLast(); i++) {
            // Progress advances once per row, including rows without an image.
            progressDialog.setProgress(i);
            byte[] imageBlob = cursor.getBlob(1);
            if (imageBlob != null) {
                ContentValues contentValues = new ContentValues();
                if (!confirmListener.storedSize.equals(confirmListener.context.getString(R.string.prefStorageImageResDontKeep))) {
                    Bitmap image = BitmapFactory.decodeByteArray(imageBlob, 0, imageBlob.length);
                    Mat originalImageMat = new Mat();
                    org.opencv.android.Utils.bitmapToMat(image, originalImageMat);
                    Mat newImageMat = originalImageMat;
                    Imgproc.resize(originalImageMat, newImageMat, newSize);
                    // The target bitmap must have the same dimensions as the resized Mat for
                    // matToBitmap, hence newSize is reused here.
                    Bitmap newImage = Bitmap.createBitmap((int) newSize.width, (int) newSize.height, Bitmap.Config.ARGB_8888);
                    org.opencv.android.Utils.matToBitmap(newImageMat, newImage);
                    ByteArrayOutputStream newImageByteArray = new ByteArrayOutputStream();
                    newImage.compress(Bitmap.CompressFormat.JPEG, 90, newImageByteArray);
                    originalImageMat.release();
                    image.recycle();
                    newImage.recycle();
                    contentValues.put("image", newImageByteArray.toByteArray());
                }
                else
                    contentValues.put("image", (byte[]) null);
                String id = "_id = " + cursor.getInt(0);
                // Cancellation is checked only on rows that hold an image, just before each write.
                if(confirmListener.cancelled) {
                    confirmListener.preference.database.endTransaction();
                    cursor.close();
                    return;
                }
                confirmListener.preference.database.update("cards", contentValues, id, null);
            }
            cursor.moveToNext();
        }
        cursor.close();
        confirmListener.preference.database.setTransactionSuccessful();
        confirmListener.preference.database.endTransaction();
        try {
            // Any exception from dismissing the dialog is swallowed, so the thread still ends
            // quietly.
            if (progressDialog.isShowing())
                progressDialog.dismiss();
        } catch (Exception ignored) { }
    }
}
