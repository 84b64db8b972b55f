/*
 * Handles the yes answer to the resize prompt. It shows a horizontal progress dialog whose cancel
 * is wired to ResizeCancelListener, then starts a ResizeWorker thread. The worker reads
 * storedSize, context and cancelled from this object.
 */
package quarobex.delverlens.preferences;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import quarobex.delverlens.R;

class ResizeConfirmListener implements DialogInterface.OnClickListener{
    final String storedSize;
    final DialogImageSize preference;
    final Context context;
    /**
     * Volatile because the UI thread sets it through ResizeCancelListener while the worker thread
     * polls it.
     */
    volatile boolean cancelled;

    ResizeConfirmListener(DialogImageSize p, String storedSize, Context c)
    {
        preference = p;
        this.storedSize = storedSize;
        context = c;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i)
    {
        final ProgressDialog d = new ProgressDialog(preference.getContext());
        if (!storedSize.equals(context.getString(R.string.prefStorageImageResDontKeep)))
            d.setMessage(String.format(context.getString(R.string.prefDialogResizingTo), storedSize));
        else
            d.setMessage(context.getString(R.string.deleting));
        d.setIndeterminate(false);
        d.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        d.setOnCancelListener(new ResizeCancelListener(this));
        // Cleared before the worker starts, so the run begins uncancelled.
        cancelled = false;
        d.show();
        new ResizeWorker(this, d).start();
    }
}
