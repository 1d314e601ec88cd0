/*
 * Base activity that keeps a network-state receiver registered only between onResume and onPause
 * and sizes the status-bar and navigation-bar background views from window insets. setupLayout
 * applies the current bar heights at once, then listens for inset changes on the decor root or on
 * a given view.
 */
package cz.dornetix.blesk;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import cz.dornetix.blesk.tools.SettingsManager;
import cz.dornetix.tools.NetworkStateReceiver;
import cz.dornetix.tools.Tools;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Base class from which all activities should extend.
 */

class BaseActivity extends AppCompatActivity implements Constants, NetworkStateReceiver.Listener {

	private final NetworkStateReceiver networkStateReceiver = new NetworkStateReceiver();

	public BaseActivity() {}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		getWindow().getDecorView();
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the unregister in onPause, so connection callbacks only reach a resumed
		// activity.
		networkStateReceiver.register(this, this);
	}

	@Override
	public void onPause() {
		super.onPause();
		networkStateReceiver.unregister(this);
	}

	/**
	 * Empty default for subclasses that react to connectivity changes.
	 */
	@Override
	public void onConnectionChange(boolean connected) {

	}

	/*
	setupLayout() applies the window insets to the status bar and navigation bar backgrounds.

	- setupLayout(): the window's decor view is used.
	- setupLayout(view): the given view (e.g. a dialog view) is used instead.
	 */

	public void applySoftkeysBackground() {
		// The soft-key background view is optional in a layout; a missing view is skipped.
		boolean softkeysBgEnabled = SettingsManager.isSoftkeysBackgroundEnabled(this);
		View viewSkBg = findViewById(R.id.softkeys_bg);
		if (viewSkBg != null) viewSkBg.setVisibility(softkeysBgEnabled ? View.VISIBLE : View.GONE);
	}

	/**
	 * Heights are written into the views' existing layout params; a layout without these views is
	 * left unchanged.
	 */
	public void onApplyInsets(int topPaddingStatusBar, int bottomPaddingNavBar) {
		// StatusBar
		View viewNotifBg = findViewById(R.id.statusbar_bg);
		if (viewNotifBg != null) viewNotifBg.getLayoutParams().height = topPaddingStatusBar;
		// NavigationBar
		View viewSkBg = findViewById(R.id.softkeys_bg);
		if (viewSkBg != null) viewSkBg.getLayoutParams().height = bottomPaddingNavBar;
	}

	public void setupLayout(View dialogView) {
		applySoftkeysBackground();
		onApplyInsets(Tools.getStatusBarHeight(this), Tools.getNavigationBarHeight(this));

		// The listener runs on each inset dispatch, stores the navigation bar height in App and
		// returns the insets unconsumed, so child views still receive them.
		View currentView = dialogView == null ? getWindow().getDecorView().getRootView() : dialogView;
		ViewCompat.setOnApplyWindowInsetsListener(currentView, (v, insets) -> {
			int topPaddingStatusBar = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
			int bottomPaddingNavBar = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
			App.setNavigationBarHeight(bottomPaddingNavBar);
			onApplyInsets(topPaddingStatusBar, bottomPaddingNavBar);

			return insets;
		});
	}

	public void setupLayout() {
		setupLayout(null);
	}

}
