/*
 * Shows an error message in a dialog hosted by its own activity, and closes that activity once the
 * dialog goes away. showError only starts the activity with the message as an extra.
 * showFatalError also finishes the calling activity. onCreate builds the dialog fragment from the
 * intent and onStart shows it under a fixed tag. Pressing the button, dismissing or cancelling the
 * dialog each finish the host activity through action.
 */
package eu.galrezo.bi.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.wearable.activity.WearableActivity;

public class ErrorActivity extends WearableActivity {
	private static final String MESSAGE = "message";
	ErrorDialogFragment mErrorDialogFragment;

	public static void showError(Context context, String message) {
		Intent intent = new Intent(context, ErrorActivity.class);
		intent.putExtra(MESSAGE, message);
		context.startActivity(intent);
	}

	public static void showFatalError(Activity context, String message) {
		Intent intent = new Intent(context, ErrorActivity.class);
		// With both flags, an ErrorActivity already in the task is reused and the activities above
		// it are cleared, instead of a new one being stacked on top.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra(MESSAGE, message);
		context.startActivity(intent);
		// Finishing the caller keeps the user from returning to the failed screen after the error
		// activity closes.
		context.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_error);

		if (getIntent() != null) {
			// A missing extra gives a null message, which the dialog later replaces with the error
			// title string.
			mErrorDialogFragment = ErrorDialogFragment.newInstance(getIntent().getStringExtra(MESSAGE));
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Added once: the dialog fragment stays added while the screen is away, and shows its dialog
		// again when the screen comes back.
		if (getFragmentManager().findFragmentByTag("MyErrorDialog") == null) {
			mErrorDialogFragment.show(getFragmentManager(), "MyErrorDialog");
		}
	}

	public static class ErrorDialogFragment extends DialogFragment {
		private static final String MESSAGE = "message";

		public static ErrorDialogFragment newInstance(String message) {
			ErrorDialogFragment f = new ErrorDialogFragment();

			Bundle args = new Bundle();
			args.putString(MESSAGE, message);
			f.setArguments(args);

			return f;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			// Bundle.getString with a default also returns the default when the stored value is
			// null, so a null message shows the title text.
			builder.setMessage(getArguments().getString(MESSAGE, getResources().getString(R.string.dialog_error_title)));
			builder.setPositiveButton(R.string.dialog_error_button, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					action();
				}
			});
			// With the builder set non-cancelable, the back key does not close the dialog, so it
			// normally ends through the button.
			builder.setCancelable(false);

			return builder.create();
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			super.onDismiss(dialog);
			// onDismiss runs for every way the dialog closes, including after the button click, so
			// each path ends in action.
			action();
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			super.onCancel(dialog);
			action();
		}

		private void action() {
			// getActivity() is null once the fragment is detached, for example when the dialog is
			// dismissed during teardown.
			if (getActivity() != null) {
				getActivity().finish();
			}
		}
	}
}
