package quarobex.delverlens.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import app.billing.BillingHelper;
import app.database.DatabaseHelper;
import app.share.ShareDialog;

import quarobex.delverlens.R;
import quarobex.delverlens.preferences.PreferenceHelper;
import quarobex.delverlens.util.LensUtils;

import java.io.File;

class CategoryListFragment {

	/**
	 * Share option for mode 0. It builds the card filter from the stored category id and flag,
	 * then hands a runnable to BillingHelper.runWithSubscriptionGate with that filter.
	 */
	class Mode0ClickListener implements View.OnClickListener {

		final int categoryId;
		final String name;
		final boolean includeAll;
		final CategoryListFragment fragment;

		Mode0ClickListener(CategoryListFragment h, int categoryId, boolean includeAll, String name) {
			this.fragment = h;
			this.categoryId = categoryId;
			this.includeAll = includeAll;
			this.name = name;
		}

		public void onClick(View view) {
			FragmentActivity a = fragment.getActivity();
			// getActivity() returns null once the fragment is detached. A late click then does
			// nothing.
			if (a == null || !isAdded()) {
				return;
			}

			BillingHelper.runWithSubscriptionGate(new Mode0Runnable(this),
				true, buildCardIdFilter(categoryId, includeAll), database, a);
			// The share dialog is dismissed right after the hand-off, without waiting for the
			// runnable to run.
			fragment.dismissShareDialog();
		}

		class Mode0Runnable implements Runnable {

			final Mode0ClickListener clickListener;

			Mode0Runnable(Mode0ClickListener clickListener) {
				this.clickListener = clickListener;
			}

			public void run() {
				Activity a2 = fragment.getActivity();
				// The runnable can run after the click returns, so the fragment and activity are
				// checked again. Showing a dialog on a finishing activity can fail.
				if (a2 == null || !isAdded() || a2.isFinishing()) {
					return;
				}
				// The filter is rebuilt here from the stored fields. The only difference from
				// Mode1 and Mode2 is the mode number 0 passed to ShareDialog.
				new ShareDialog(a2,
					buildCardIdFilter(clickListener.categoryId, clickListener.includeAll),
					clickListener.name, 0, category).show();
			}

		}

	}

	/**
	 * Same flow as Mode0ClickListener, but passes mode 1 to ShareDialog.
	 */
	class Mode1ClickListener implements View.OnClickListener {

		final int categoryId;
		final String name;
		final boolean includeAll;
		final CategoryListFragment fragment;

		Mode1ClickListener(CategoryListFragment h, int categoryId, boolean includeAll, String name) {
			this.fragment = h;
			this.categoryId = categoryId;
			this.includeAll = includeAll;
			this.name = name;
		}

		public void onClick(View view) {
			FragmentActivity a = fragment.getActivity();
			if (a == null || !isAdded()) {
				return;
			}

			BillingHelper.runWithSubscriptionGate(new Mode1Runnable(this),
				true, buildCardIdFilter(categoryId, includeAll), database, a);
			fragment.dismissShareDialog();
		}

		class Mode1Runnable implements Runnable {

			final Mode1ClickListener clickListener;

			Mode1Runnable(Mode1ClickListener clickListener) {
				this.clickListener = clickListener;
			}

			public void run() {
				Activity a2 = fragment.getActivity();
				if (a2 == null || !isAdded() || a2.isFinishing()) {
					return;
				}
				new ShareDialog(a2,
					buildCardIdFilter(clickListener.categoryId, clickListener.includeAll),
					clickListener.name, 1, category).show();
			}

		}

	}

	/**
	 * Same flow as Mode0ClickListener, but passes mode 2 to ShareDialog.
	 */
	class Mode2ClickListener implements View.OnClickListener {

		final int categoryId;
		final String name;
		final boolean includeAll;
		final CategoryListFragment fragment;

		Mode2ClickListener(CategoryListFragment h, int categoryId, boolean includeAll, String name) {
			this.fragment = h;
			this.categoryId = categoryId;
			this.includeAll = includeAll;
			this.name = name;
		}

		public void onClick(View view) {
			FragmentActivity a = fragment.getActivity();
			if (a == null || !isAdded()) {
				return;
			}

			BillingHelper.runWithSubscriptionGate(new Mode2Runnable(this),
				true, buildCardIdFilter(categoryId, includeAll), database, a);
			fragment.dismissShareDialog();
		}

		class Mode2Runnable implements Runnable {

			final Mode2ClickListener clickListener;

			Mode2Runnable(Mode2ClickListener clickListener) {
				this.clickListener = clickListener;
			}

			public void run() {
				Activity a2 = fragment.getActivity();
				if (a2 == null || !isAdded() || a2.isFinishing()) {
					return;
				}
				new ShareDialog(a2,
					buildCardIdFilter(clickListener.categoryId, clickListener.includeAll),
					clickListener.name, 2, category).show();
			}

		}

	}

	/**
	 * Asks whether images go into the exported file, then exports and shares when OK is pressed.
	 */
	class SaveImageDialogClickListener implements View.OnClickListener {

		final int categoryId;
		final boolean includeAll;
		final Activity activity;
		final CategoryListFragment fragment;

		SaveImageDialogClickListener(CategoryListFragment h, Activity activity, int categoryId, boolean includeAll) {
			this.fragment = h;
			this.activity = activity;
			this.categoryId = categoryId;
			this.includeAll = includeAll;
		}

		public void onClick(View view) {
			LinearLayout layout = new LinearLayout(activity);
			layout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			// Padding is 10dp converted to pixels. For example, at density 2.0 this gives 20px.
			int p = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, metrics);
			layout.setPadding(p, p, p, p);
			CheckBox toggle = new CheckBox(activity);
			toggle.setText(getString(R.string.prefDLensSaveImageSum));
			// The listener is attached before setChecked. When the stored value is true, the
			// unchecked box changes state and the listener writes true back.
			toggle.setOnCheckedChangeListener(new SaveImageCheckListener(this));
			SharedPreferences prefs = PreferenceHelper.getPreferences(activity);
			// This default of true must match the default read in ShareFileTask.doInBackground.
			toggle.setChecked(prefs.getBoolean(getString(R.string.prefDLensSaveImage), true));
			layout.addView(toggle);

			AlertDialog.Builder b = new AlertDialog.Builder(activity);
			b.setTitle(getString(R.string.prefDLensSaveImageTitle));
			b.setPositiveButton(getString(R.string.ok), new ShareClickListener(this));
			b.setNegativeButton(getString(R.string.cancel), new NoOpCancelListener(this));
			b.setView(layout);
			b.show();
			fragment.dismissShareDialog();
		}

		class NoOpCancelListener implements DialogInterface.OnClickListener {

			final SaveImageDialogClickListener dialog;

			NoOpCancelListener(SaveImageDialogClickListener dialog) {
				this.dialog = dialog;
			}

			public void onClick(DialogInterface dialog, int which) {
			}

		}

		class ShareClickListener implements DialogInterface.OnClickListener {

			final SaveImageDialogClickListener dialog;

			ShareClickListener(SaveImageDialogClickListener dialog) {
				this.dialog = dialog;
			}

			public void onClick(DialogInterface dialogInterface, int which) {
				FragmentActivity a = dialog.fragment.getActivity();
				if (a == null) {
					return;
				}
				// The export runs on LensUtils.executor rather than AsyncTask's default serial
				// executor.
				new ShareFileTask(this, a).executeOnExecutor(LensUtils.executor);
			}

			class ShareFileTask extends AsyncTask<Void, Void, Intent> {

				private ProgressDialog progressDialog;
				final ShareClickListener shareClickListener;
				final Context context;

				ShareFileTask(ShareClickListener shareClickListener, Context context) {
					this.shareClickListener = shareClickListener;
					this.context = context;
				}

				/**
				 * Runs off the main thread. The preference is read at export time, so the
				 * checkbox's last state applies. Its default must stay true, matching the dialog.
				 */
				protected Intent doInBackground(Void... params) {
					SharedPreferences prefs = PreferenceHelper.getPreferences(
						shareClickListener.dialog.activity);
					boolean saveImages = prefs.getBoolean(
						shareClickListener.dialog.fragment.getString(R.string.prefDLensSaveImage), true);
					File file = DatabaseHelper.exportCollection(context,
						shareClickListener.dialog.fragment.buildCardIdFilter(
							shareClickListener.dialog.categoryId, shareClickListener.dialog.includeAll),
						saveImages, "");
					// The authority must match a FileProvider declared for the app. getUriForFile
					// throws if the file lies outside that provider's configured paths.
					Uri uri = FileProvider.getUriForFile(context, "quarobex.delverlens.fileprovider", file);
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_SEND);
					// The wildcard type lets the chooser offer any app that accepts a stream.
					intent.setType("*/*");
					intent.putExtra(Intent.EXTRA_STREAM, uri);
					Intent shareIntent = Intent.createChooser(intent, "Share Delver Lens file");
					return shareIntent;
				}

				protected void onPostExecute(Intent shareIntent) {
					super.onPostExecute(shareIntent);
					if (isCancelled()) {
						return;
					}
					// A null intent shows the share error toast instead.
					if (shareIntent != null) {
						shareClickListener.dialog.fragment.startActivity(shareIntent);
					} else {
						Toast.makeText(context, shareClickListener.dialog.fragment.getString(R.string.shareError), Toast.LENGTH_SHORT).show();
					}
					progressDialog.dismiss();
				}

				/**
				 * Runs on the main thread before doInBackground. The progress dialog is
				 * cancelable, so back cancels the task.
				 */
				protected void onPreExecute() {
					super.onPreExecute();
					progressDialog = new ProgressDialog(context);
					progressDialog.setIndeterminate(true);
					progressDialog.setMessage(shareClickListener.dialog.fragment.getString(R.string.preparingFile));
					progressDialog.setOnCancelListener(new ShareCancelListener(this));
					progressDialog.show();
				}

				class ShareCancelListener implements DialogInterface.OnCancelListener {

					final ShareFileTask task;

					ShareCancelListener(ShareFileTask task) {
						this.task = task;
					}

					public void onCancel(DialogInterface dialog) {
						// cancel(true) interrupts the worker thread. If the export still finishes,
						// its intent is not started.
						task.cancel(true);
					}

				}

			}

		}

		/**
		 * Saves on every toggle, not on OK. Pressing Cancel still keeps the changed setting.
		 */
		class SaveImageCheckListener implements CompoundButton.OnCheckedChangeListener {

			final SaveImageDialogClickListener dialog;

			SaveImageCheckListener(SaveImageDialogClickListener dialog) {
				this.dialog = dialog;
			}

			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				FragmentActivity a = dialog.fragment.getActivity();
				if (a == null || !dialog.fragment.isAdded()) {
					return;
				}
				SharedPreferences prefs = PreferenceHelper.getPreferences(a);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean(dialog.fragment.getString(R.string.prefDLensSaveImage), isChecked);
				// apply() updates the in-memory preferences immediately, so a ShareFileTask
				// started right after sees the new value.
				edit.apply();
			}

		}

	}

}
