/*
 * On confirmation, starts an ImportCardsTask on the shared LensUtils executor for the fragment's
 * current view pager tab. It then runs onComplete at once, without waiting for the import to
 * finish.
 */
package quarobex.delverlens.lists;

import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

import quarobex.delverlens.util.LensUtils;

class ConfirmImportListener implements DialogInterface.OnClickListener
{
    final AddAllDialogListener dialogListener;

    ConfirmImportListener (AddAllDialogListener dialogListener)
    {
        this.dialogListener = dialogListener;
    }

    @Override
    public void onClick (DialogInterface dialog, int which)
    {
        FragmentActivity activity = dialogListener.fragment.getActivity();
        // The task reads the fragment's database and list id, so nothing starts once the fragment
        // is detached.
        if (activity == null || !dialogListener.fragment.isAdded()) {
            return;
        }
        int tab = dialogListener.fragment.viewPager.getCurrentItem();
        ImportCardsTask task = new ImportCardsTask(this, activity, tab);
        task.executeOnExecutor(LensUtils.executor);
        dialogListener.onComplete.run();
    }
}
