/*
 * Marks the confirm listener's resize as cancelled when its progress dialog is cancelled, which
 * ResizeWorker checks before each write.
 */
package quarobex.delverlens.preferences;

import android.content.DialogInterface;

class ResizeCancelListener implements DialogInterface.OnCancelListener {
    final ResizeConfirmListener confirmListener;

    ResizeCancelListener(ResizeConfirmListener cL)
    {
        confirmListener = cL;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface)
    {
        confirmListener.cancelled = true;
    }
}
