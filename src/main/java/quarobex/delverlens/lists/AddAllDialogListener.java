/*
 * Handles the positive button of a dialog where an edition is picked from a spinner. It uses the
 * spinner's selected position to look up a display name in editionNames, then shows a yes/cancel
 * confirmation whose message is formatted with that name. Yes hands control to
 * ConfirmImportListener, which reads this listener's fields back: fragment, editionIds, the
 * spinner and onComplete. editionNames and editionIds are both indexed by the spinner position, so
 * they must stay parallel to the spinner's items.
 */
package quarobex.delverlens.lists;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Spinner;

import androidx.fragment.app.FragmentActivity;

import quarobex.delverlens.R;

import java.util.List;

class AddAllDialogListener implements DialogInterface.OnClickListener
{
    /**
     * Read by ConfirmImportListener and ImportCardsTask for its activity, database, list id and
     * view pager.
     */
    final FragmentList fragment;
    final List editionNames;
    final Spinner editionSpinner;
    final List editionIds;
    /**
     * Run by ConfirmImportListener as soon as the import task has been started.
     */
    final Runnable onComplete;

    AddAllDialogListener (FragmentList fragment, List editionNames,
                          Spinner editionSpinner, List editionIds,
                          Runnable onComplete)
    {
        this.fragment = fragment;
        this.editionNames = editionNames;
        this.editionSpinner = editionSpinner;
        this.editionIds = editionIds;
        this.onComplete = onComplete;
    }

    @Override
    public void onClick (DialogInterface dialog, int which)
    {
        FragmentActivity activity = fragment.getActivity();
        // Once the fragment is detached there is no activity to build the confirmation on, so the
        // click does nothing.
        if (activity == null) {
            return;
        }
        String edition = (String)editionNames.get(
            editionSpinner.getSelectedItemPosition());
        AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(activity);
        confirmBuilder.setTitle(fragment.getString(R.string.areYouSure));
        confirmBuilder.setMessage(
            String.format(fragment.getString(R.string.addAllCards), edition));
        confirmBuilder.setPositiveButton(fragment.getString(R.string.yes),
            new ConfirmImportListener(this));
        // A null listener means Cancel only closes the confirmation, and no import starts.
        confirmBuilder.setNegativeButton(fragment.getString(R.string.cancel),
            null);
        confirmBuilder.show();
    }
}
