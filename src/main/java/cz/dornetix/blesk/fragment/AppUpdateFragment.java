/*
 * Shows a full-screen prompt whose button opens the app's store listing, with a boolean argument
 * that switches it to a termination variant. In that variant the resource strings for title, text
 * and button are set first. Each one is then replaced by the matching entry from
 * CNCData.getAppTerminationData when that entry is non-empty. A non-empty fourth entry makes the
 * button open that URL in a Chrome Custom Tab instead. Each resume reports the screen as "Update"
 * to Analytics and Gemius.
 */
package cz.dornetix.blesk.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import cz.dornetix.blesk.R;
import cz.dornetix.blesk.tools.Analytics;
import cz.dornetix.blesk.tools.Gemius;
import cz.dornetix.blesk.tools.Tools;
import cz.dornetix.tools.CNCData;

public class AppUpdateFragment extends Fragment {

	private static final String KEY_TERMINATE = "tr0";

	/**
	 * Use this factory instead of the constructor so the flag is stored in the arguments Bundle,
	 * which the framework restores when it recreates the fragment.
	 */
	public static AppUpdateFragment newInstance(boolean terminate) {
		Bundle args = new Bundle();
		args.putBoolean(KEY_TERMINATE, terminate);

		AppUpdateFragment fragment = new AppUpdateFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_app_update, container, false);
		TextView title = view.findViewById(R.id.title);
		TextView text = view.findViewById(R.id.text);
		Button button = view.findViewById(R.id.button);

		// This is the default action, replaced below when termination data supplies a URL;
		// getActivity() is checked because the click can arrive after detachment.
		button.setOnClickListener(v -> {
			FragmentActivity activity = getActivity();
			if (activity != null) {
				Tools.openAppInStore(activity);
			}
		});

		Bundle args = getArguments();
		if (args != null) {
			boolean terminate = args.getBoolean(KEY_TERMINATE, false);
			if (terminate) {
				title.setText(R.string.update_terminated_title);
				text.setText(R.string.update_terminated_text);
				button.setText(R.string.update_terminated_button);

				// The array is read by index as title, text, button label and URL, so it must hold
				// at least four entries.
				String[] terminationData = CNCData.getAppTerminationData(inflater.getContext());
				String terminatedTitle = terminationData[0];
				String terminatedText = terminationData[1];
				String terminatedButton = terminationData[2];
				String terminatedUrl = terminationData[3];

				// Null or empty entries keep the resource defaults set just above.
				if (!TextUtils.isEmpty(terminatedTitle)) {
					title.setText(terminatedTitle);
				}
				if (!TextUtils.isEmpty(terminatedText)) {
					text.setText(terminatedText);
				}
				if (!TextUtils.isEmpty(terminatedButton)) {
					button.setText(terminatedButton);
				}
				if (!TextUtils.isEmpty(terminatedUrl)) {
					button.setOnClickListener(v -> {
						FragmentActivity activity = getActivity();
						if (activity != null) {
							Tools.openUrlInChromeCustomTab(terminatedUrl, activity);
						}
					});
				}
			}
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (getActivity() != null) {
			Analytics.setScreenName("Update", getActivity());
			Gemius.sendScreenHit("Update", getActivity());
		}
	}
}
