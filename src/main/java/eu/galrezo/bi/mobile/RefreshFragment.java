/*
 * Card showing when the charts last synced, with a button that asks the host activity for a new
 * sync. onAttach requires the host to implement RefreshFragmentInteractionListener and throws
 * RuntimeException otherwise. Pressing the button hides the date, shows the progress view and
 * calls onRefresh. A later update reads the last sync time from Preferences again, shows it and
 * hides the progress view, which ends the loading state the button started.
 */
package eu.galrezo.bi.mobile;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class RefreshFragment extends UpdatableFragment {
	private static final String TAG = RefreshFragment.class.getSimpleName();

	private RefreshFragmentInteractionListener mListener;

	private TextView mLastUpdate;
	private View mProgress;

	public RefreshFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_refresh, container, false);

		mLastUpdate = view.findViewById(R.id.tv_update);
		mProgress = view.findViewById(R.id.progress);

		// The click is forwarded so the button logic stays in one method that checks the listener
		// first.
		view.findViewById(R.id.bt_refresh).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onRefreshButtonPressed();
			}
		});

		updateUi();

		return view;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof RefreshFragmentInteractionListener) {
			mListener = (RefreshFragmentInteractionListener) context;
		} else {
			throw new RuntimeException(
					context.getClass().getCanonicalName() + " must implement RefreshFragmentInteractionListener");
		}
	}

	@Override
	void update() {
		updateUi();
	}

	private void onRefreshButtonPressed() {
		Log.d(TAG, "onRefreshButtonPressed()");
		if (mListener == null) {
			return;
		}
		// The progress view stays visible until something calls update on this card.
		mLastUpdate.setVisibility(View.GONE);
		mProgress.setVisibility(View.VISIBLE);
		mListener.onRefresh();
	}

	public void updateUi() {
		// Detached, the fragment has no activity to read preferences from, so the views keep their
		// current state.
		if (getActivity() == null) {
			return;
		}
		long lastSync = Preferences.getLastSync(getActivity());
		mLastUpdate.setText(Utils.getPrettyDate(getActivity(), lastSync));
		mLastUpdate.setVisibility(View.VISIBLE);
		// Shown after every update, even when no refresh is pending.
		mProgress.setVisibility(View.GONE);
	}

	public interface RefreshFragmentInteractionListener {
		void onRefresh();
	}
}
