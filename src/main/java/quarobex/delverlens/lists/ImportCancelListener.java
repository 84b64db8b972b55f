/*
 * Backing out of the import progress dialog requests cancellation without interrupting the task's
 * worker thread.
 */
package quarobex.delverlens.lists;

import android.content.DialogInterface;

class ImportCancelListener implements DialogInterface.OnCancelListener
{
    final ImportCardsTask task;

    ImportCancelListener (ImportCardsTask task)
    {
        this.task = task;
    }

    @Override
    public void onCancel (DialogInterface dialog)
    {
        task.cancel(false);
    }
}
