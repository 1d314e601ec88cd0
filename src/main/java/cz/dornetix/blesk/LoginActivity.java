/*
 * Signs a user in with email and password, Facebook or Google, running each backend login on a
 * background task and closing with RESULT_OK on success. Each path first records the chosen method
 * in loginMethod and builds its input: the typed credentials, a Facebook Graph profile, or a
 * Google account turned into JSON. It then starts one of three nested tasks that call CNCData and,
 * after a successful login, check the subscription. When the backend answers RESULT_CONFIRM_TERMS,
 * TermsActivity opens, and onActivityResult either repeats the login with the recorded method or
 * warns and signs out of the provider. The password field's end drawable toggles visibility and is
 * kept in step with the text by a TextWatcher.
 */
package cz.dornetix.blesk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import cz.dornetix.blesk.tools.Analytics;
import cz.dornetix.blesk.tools.CNCData;
import cz.dornetix.blesk.tools.ConfigManager;
import cz.dornetix.blesk.tools.DataManager;
import cz.dornetix.blesk.tools.Gemius;
import cz.dornetix.blesk.tools.SettingsManager;
import cz.dornetix.tools.AsyncTask;
import cz.dornetix.tools.DataResponse;
import cz.dornetix.tools.Tools;

import java.lang.ref.WeakReference;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

@Deprecated
public class LoginActivity extends BaseActivity {

	/**
	 * Bundle keys that keep loginMethod and passwordVisible across recreation, so a terms result
	 * arriving after the activity was rebuilt still knows which login to repeat.
	 */
	private static final String KEY_LOGIN_METHOD = "lm";
	private static final String KEY_PASSWORD_VISIBLE = "pw";

	/**
	 * Default request code used by show(Activity); the caller receives RESULT_OK under it when a
	 * login finishes.
	 */
	public static final int REQUEST_LOGIN = 5002;
	/**
	 * Request codes handled in onActivityResult; any other code is passed on to the Facebook
	 * callbackManager.
	 */
	private static final int REQUEST_GOOGLE_LOGIN = 5003;
	private static final int REQUEST_TERMS_CONFIRM = 5004;

	/**
	 * Values for loginMethod; the unset value 0 matches none of them, so a terms confirmation with
	 * no recorded method repeats nothing.
	 */
	private static final int LOGIN_METHOD_EMAIL = 1;
	private static final int LOGIN_METHOD_FACEBOOK = 2;
	private static final int LOGIN_METHOD_GOOGLE = 3;

	private GoogleSignInClient googleSignInClient;
	private CallbackManager callbackManager;

	/**
	 * Written by every login entry point before work starts and read only after the terms screen
	 * returns.
	 */
	private int loginMethod;
	private boolean passwordVisible;

	private Dialog loadingDialog;
	private EditText loginEditText;
	private EditText passwordEditText;
	private Button loginButton;

	/**
	 * Sends the Facebook profile JSON to the backend. The activity is held weakly and every step
	 * checks Tools.isActivityRunning, so a finished activity is never touched.
	 */
	public static class FacebookLoginTask extends AsyncTask<Void, DataResponse, DataResponse> {

		private final JSONObject userJson;
		private final WeakReference<LoginActivity> activityRef;

		public FacebookLoginTask(JSONObject userJson, LoginActivity activity) {
			this.userJson = userJson;
			this.activityRef = new WeakReference<>(activity);
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			final LoginActivity activity = activityRef.get();
			if (Tools.isActivityRunning(activity)) {
				activity.loadingDialog.show();
			}
		}

		@Override
		public DataResponse doInBackground(Void... voids) {
			final LoginActivity activity = activityRef.get();
			if (Tools.isActivityRunning(activity)) {
				final DataResponse result =
						CNCData.facebookLogin(userJson, false, activity);
				// The subscription is checked only after a successful login, still on the
				// background thread and before the result reaches onPostExecute.
				if (result.isSuccessful()) {
					CNCData.checkSubscription(activity);
				}
				return result;
			}
			// With the activity gone, a result with code -1 is returned; onPostExecute then finds
			// no running activity and does nothing.
			return DataResponse.create(-1);
		}
		
		@Override
		public void onPostExecute(DataResponse result) {
			super.onPostExecute(result);
			final LoginActivity activity = activityRef.get();
			if (Tools.isActivityRunning(activity)) {
				if (activity.loadingDialog.isShowing()) {
					activity.loadingDialog.dismiss();
				}
				// Success closes the screen with RESULT_OK. A terms request opens TermsActivity
				// and keeps the Facebook session so a retry can reuse the token. Any other failure
				// logs out of Facebook before showing the error.
				if (result.isSuccessful()) {
					activity.setResult(RESULT_OK);
					activity.finish();

				} else if (result.getResultCode() == DataManager.RESULT_CONFIRM_TERMS) {

					activity.showTermsConfirmation(result.getMessage());

				} else {
					LoginManager.getInstance().logOut();
					cz.dornetix.blesk.tools.Tools.setErrorMessage(result, activity);
				}
			}
		}
	}

	/**
	 * Same flow as FacebookLoginTask with typed credentials; a failure has no provider session to
	 * end, so only the error is shown.
	 */
	public static class EmailLoginTask extends AsyncTask<Void, DataResponse, DataResponse> {

		private final String login;
		private final String password;
		private final WeakReference<LoginActivity> activityRef;

		public EmailLoginTask(String login, String password, LoginActivity activity) {
			this.login = login;
			this.password = password;
			this.activityRef = new WeakReference<>(activity);
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			final LoginActivity activity = activityRef.get();
			if (Tools.isActivityRunning(activity)) {
				activity.loadingDialog.show();
			}
		}

		@Override
		public DataResponse doInBackground(Void... voids) {
			final LoginActivity activity = activityRef.get();
			if (Tools.isActivityRunning(activity)) {
				final DataResponse result =
						CNCData.emailLogin(login, password, activity);
				if (result.isSuccessful()) {
					CNCData.checkSubscription(activity);
				}
				return result;
			}
			return DataResponse.create(-1);
		}

		@Override
		public void onPostExecute(DataResponse result) {
			super.onPostExecute(result);
			final LoginActivity activity = activityRef.get();
			if (Tools.isActivityRunning(activity)) {
				if (activity.loadingDialog.isShowing()) {
					activity.loadingDialog.dismiss();
				}
				if (result.isSuccessful()) {
					activity.setResult(RESULT_OK);
					activity.finish();

				} else if (result.getResultCode() == DataManager.RESULT_CONFIRM_TERMS) {

					activity.showTermsConfirmation(result.getMessage());

				} else {
					cz.dornetix.blesk.tools.Tools.setErrorMessage(result, activity);
				}
			}
		}
	}

	/**
	 * Same flow as FacebookLoginTask for a Google account; a failure other than a terms request
	 * signs out of Google through CNCData.logoutGoogle.
	 */
	public static class GoogleLoginTask extends AsyncTask<Void, DataResponse, DataResponse> {

		private final JSONObject userJson;
		private final WeakReference<LoginActivity> activityRef;

		public GoogleLoginTask(JSONObject userJson, LoginActivity activity) {
			this.userJson = userJson;
			this.activityRef = new WeakReference<>(activity);
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			final LoginActivity activity = activityRef.get();
			if (Tools.isActivityRunning(activity)) {
				activity.loadingDialog.show();
			}
		}

		@Override
		public DataResponse doInBackground(Void... voids) {
			final LoginActivity activity = activityRef.get();
			if (Tools.isActivityRunning(activity)) {
				final DataResponse result =
						CNCData.googleLogin(userJson, false, activity);
				if (result.isSuccessful()) {
					CNCData.checkSubscription(activity);
				}
				return result;
			}
			return DataResponse.create(-1);
		}

		@Override
		public void onPostExecute(DataResponse result) {
			super.onPostExecute(result);
			final LoginActivity activity = activityRef.get();
			if (Tools.isActivityRunning(activity)) {
				if (activity.loadingDialog.isShowing()) {
					activity.loadingDialog.dismiss();
				}
				if (result.isSuccessful()) {
					activity.setResult(RESULT_OK);
					activity.finish();

				} else if (result.getResultCode() == DataManager.RESULT_CONFIRM_TERMS) {

					activity.showTermsConfirmation(result.getMessage());

				} else {
					CNCData.logoutGoogle(activity);
					cz.dornetix.blesk.tools.Tools.setErrorMessage(result, activity);
				}
			}
		}
	}

	/**
	 * Attached to both fields but reads only the password field, so typing in the login field
	 * reruns the same check on unchanged password text.
	 */
	public class LoginTextWatcher implements TextWatcher {

		private LoginTextWatcher() {
		}

		@Override
		public void afterTextChanged(Editable s) {
			final int passLength = LoginActivity.this.passwordEditText
					.getText().toString().length();

			// Visibility is reapplied only when the end drawable (index 2) disagrees with the
			// text. Typing the first character while it is null adds the toggle icon, and deleting
			// the last character removes it.
			if (passLength > 0) {
				if (LoginActivity.this.passwordEditText
						.getCompoundDrawables()[2] == null) {
					setPasswordVisibility(passwordVisible);
				}
			} else {
				if (LoginActivity.this.passwordEditText
						.getCompoundDrawables()[2] != null) {
					setPasswordVisibility(passwordVisible);
				}
			}

			// An empty field uses the default typeface, so its hint matches the other fields;
			// typed text is shown in monospace.
			LoginActivity.this.passwordEditText.setTypeface(
					passLength == 0 ? Typeface.DEFAULT : Typeface.MONOSPACE);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	}

	/**
	 * Requests the user's Graph profile with the token and hands a non-null JSON body to
	 * FacebookLoginTask; a null response or body ends silently.
	 */
	private void facebookLogin(AccessToken accessToken) {
		loginMethod = LOGIN_METHOD_FACEBOOK;

		final GraphRequest request = GraphRequest.newMeRequest(accessToken,
				(object, response) -> {
					if (response != null) {
						final JSONObject userJson = response.getJSONObject();
						if (userJson != null) {
							new FacebookLoginTask(userJson, LoginActivity.this)
									.executeOnExecutor(
											AsyncTask.THREAD_POOL_EXECUTOR);
						}
					}
				});

		// These profile fields form the JSON that the backend login receives.
		Bundle parameters = new Bundle();
		parameters.putString("fields",
				"email,first_name,last_name,picture,token_for_business," +
						"birthday,location");
		request.setParameters(parameters);

		request.executeAsync();
	}

	/**
	 * Converts the account into JSON with keys id, email, first_name, last_name and avatar. A
	 * missing photo URL means null is put, which org.json treats as removing the avatar key.
	 */
	private void googleLogin(GoogleSignInAccount account) {
		loginMethod = LOGIN_METHOD_GOOGLE;
		loadingDialog.show();
		try {
			final JSONObject userJson = new JSONObject();
			userJson.put("id", account.getId());
			userJson.put("email", account.getEmail());
			userJson.put("first_name", account.getGivenName());
			userJson.put("last_name", account.getFamilyName());
			userJson.put("avatar", (account.getPhotoUrl() != null) ?
					account.getPhotoUrl().toString() : null);

			new GoogleLoginTask(userJson, this)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		} catch (Exception e) { /* ignore*/ }
	}

	/**
	 * The flag is stored even for an empty field, so it takes effect once text appears. An empty
	 * field shows only the lock icon; otherwise the input type switches and the end icon shows the
	 * opposite action.
	 */
	private void setPasswordVisibility(boolean visible) {
		final int passLength = passwordEditText.getText().toString().length();

		passwordVisible = visible;
		if (passLength == 0) {
			passwordEditText.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_lock, 0, 0, 0);
		} else {
			if (visible) {
				passwordEditText.setInputType(
						InputType.TYPE_CLASS_TEXT |
						InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				passwordEditText.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.ic_lock, 0, R.drawable.ic_invisible, 0);
			} else {
				passwordEditText.setInputType(
						InputType.TYPE_CLASS_TEXT |
						InputType.TYPE_TEXT_VARIATION_PASSWORD);
				passwordEditText.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.ic_lock, 0, R.drawable.ic_visible, 0);
			}
			// Puts the cursor back at the end after the input type change.
			passwordEditText.setSelection(
					passwordEditText.getText().length());
		}
	}

	/**
	 * Shortcut that opens the screen with REQUEST_LOGIN.
	 */
	public static void show(Activity activity) {
		show(activity, REQUEST_LOGIN);
	}

	/**
	 * The server message travels under the extra "uh"; the answer comes back in onActivityResult
	 * as REQUEST_TERMS_CONFIRM.
	 */
	private void showTermsConfirmation(String message) {
		final Intent intent = new Intent(this, TermsActivity.class);
		intent.putExtra("uh", message);
		startActivityForResult(intent, REQUEST_TERMS_CONFIRM);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Restored before the views are set up, so the setPasswordVisibility call below applies
		// the saved state.
		if (savedInstanceState != null) {
			loginMethod = savedInstanceState.getInt(KEY_LOGIN_METHOD);
			passwordVisible = savedInstanceState.getBoolean(KEY_PASSWORD_VISIBLE);
		}
		setContentView(R.layout.activity_login);

		final View statusBar = findViewById(R.id.statusbar_bg);
		final View softkeysPadding = findViewById(R.id.softkeys_padding);
		final View rootLayout = findViewById(R.id.activity_login);
		final ScrollView scrollView = findViewById(R.id.scrollView);
		final View registerButton = findViewById(R.id.register_button);
		final View softkeysBg = findViewById(R.id.softkeys_bg);

		loadingDialog = cz.dornetix.blesk.tools.Tools.getLoadingDialog(this);
		setupLayout(rootLayout);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.
				SOFT_INPUT_ADJUST_RESIZE);

		// On phones the screen fills the window. Elsewhere the scroll view shrinks to the dialog
		// width with wrapped height and a dialog background, and the softkeys padding is dropped.
		if (Tools.isPhoneDevice(this)) {
			getWindow().setBackgroundDrawableResource(R.color.background);
			softkeysBg.setVisibility(
					SettingsManager.isSoftkeysBackgroundEnabled(this) ?
							View.VISIBLE : View.GONE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				statusBar.setBackgroundResource(android.R.color.transparent);
			}
		} else {
			statusBar.setBackgroundResource(android.R.color.transparent);
			softkeysPadding.getLayoutParams().height = 0;

			scrollView.getLayoutParams().width =
					(int) getResources().getDimension(R.dimen.login_dialog_width);
			scrollView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
			scrollView.setFillViewport(false);
			scrollView.setBackgroundResource(R.drawable.dialog_bg);
		}

		// Sizes the root to the visible frame plus the padding and status bar heights. Example: a
		// keyboard leaving 0..1200 with a 60 px status bar and no padding gives 1260. If the root
		// differs, it is resized and laid out again, which runs this listener again. Once the
		// height matches and 1200 is below the screen height, the scroll view moves toward the
		// register button.
		rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
			final Rect r = new Rect();
			rootLayout.getWindowVisibleDisplayFrame(r);

			int height = (r.bottom - r.top) + softkeysPadding.getHeight() +
					statusBar.getHeight();

			if (rootLayout.getHeight() != height) {
				rootLayout.getLayoutParams().height = height;
				rootLayout.requestLayout();
			} else if (r.bottom < Tools.getScreenHeight(LoginActivity.this)) {
				scrollView.post(() ->
						scrollView.smoothScrollTo(0,
								registerButton.getTop() - scrollView.getHeight() +
										softkeysPadding.getHeight()));
			}
		});

		loginEditText = rootLayout.findViewById(R.id.login_field);
		passwordEditText = rootLayout.findViewById(R.id.password_field);
		loginButton = rootLayout.findViewById(R.id.login_button);

		loginEditText.addTextChangedListener(new LoginTextWatcher());
		passwordEditText.addTextChangedListener(new LoginTextWatcher());
		passwordEditText.setTypeface(Typeface.DEFAULT);
		// On Done, focus moves to the root and the keyboard hides; the login button is clicked
		// only if it is enabled.
		passwordEditText.setOnEditorActionListener((v, actionId, event) -> {
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				rootLayout.requestFocus();
				final InputMethodManager imm =
						(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);
				}
				if (loginButton.isEnabled()) {
					loginButton.performClick();
				}
				return true;
			}
			return false;
		});
		// On ACTION_UP, a touch whose x falls within the end drawable's width from the right edge
		// toggles visibility and consumes the event; other touches reach the field.
		passwordEditText.setOnTouchListener((v, event) -> {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				Drawable drawable = passwordEditText.getCompoundDrawables()[2];
				//check if the clicked area is the visibility image
				if (drawable != null &&
						event.getX() >= (passwordEditText.getWidth() -
						drawable.getBounds().width())) {

					setPasswordVisibility(!passwordVisible);
					return true;
				}
			}
			return false;
		});

		// Sets the input type and icons once before any typing, using either the restored flag or
		// false.
		setPasswordVisibility(passwordVisible);

		// show the free subscription warning for the "m6sblesk" subscription type
		try {
			final String subString =
					SettingsManager.getSubscription(this);
			final JSONArray subArray = new JSONArray(subString);
			for (int i = 0; i < subArray.length(); i++) {
				JSONObject subObject = (JSONObject)subArray.get(i);
				final String subType = subObject.getString("type");
				if (subType.equals("m6sblesk")) {
					rootLayout.findViewById(R.id.free_sub_warning).
							setVisibility(View.VISIBLE);
					break;
				}
			}
		} catch (Exception e) { /* ignore */ }

		// Email and profile are requested so the account carries the email, names and photo that
		// googleLogin reads.
		googleSignInClient = GoogleSignIn.getClient(this,
				new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestEmail()
				.requestProfile()
				.build());

		// The callback is registered on the shared LoginManager. Results reach it through the
		// fallback branch of onActivityResult. A cancel does nothing, and an error shows only a
		// non-null message.
		callbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

			@Override
			public void onCancel() {
			}

			@Override
			public void onError(FacebookException error) {
				if (error.getLocalizedMessage() != null) {
					cz.dornetix.blesk.tools.Tools.setErrorMessage(error.getLocalizedMessage(),
							LoginActivity.this);
				}
			}

			@Override
			public void onSuccess(LoginResult loginResult) {
				facebookLogin(loginResult.getAccessToken());
			}
		});

		// An unexpired stored Facebook token starts the Facebook login right away, without a
		// button press.
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		if (accessToken != null && !accessToken.isExpired()) {
			facebookLogin(accessToken);
		}
	}

	/**
	 * The softkeys padding follows the bottom inset; its height also enters the layout listener's
	 * calculation.
	 */
	@Override
	public void onApplyInsets(int top, int bottom) {
		super.onApplyInsets(top, bottom);
		findViewById(R.id.softkeys_padding).getLayoutParams().height = bottom;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Saved so a recreated screen can repeat the right login after the terms screen and keep
		// the password state.
		savedInstanceState.putInt(KEY_LOGIN_METHOD, loginMethod);
		savedInstanceState.putBoolean(KEY_PASSWORD_VISIBLE, passwordVisible);
	}

	@Override
	public void onResume() {
		super.onResume();
		Analytics.setScreenName("Login", this);
		Gemius.sendScreenHit("Login", this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismisses a still visible loading dialog so it does not outlive the activity's window.
		if (loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	/**
	 * Opens the screen only when ConfigManager.isCNCLoginEnabled() is false, no user is logged in,
	 * no login is in progress and a click is allowed. Otherwise it returns, and the caller
	 * receives no result.
	 */
	public static void show(Activity activity, int requestCode) {
		if (ConfigManager.isCNCLoginEnabled() ||
				CNCData.isLoggedIn() || CNCData.isLoginInProgress() ||
				!cz.dornetix.blesk.tools.Tools.isClickAllowed(activity)) {

			return;
		}

		final Intent intent = new Intent(activity, LoginActivity.class);
		activity.startActivityForResult(intent, requestCode);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// getResult throws ApiException on failure. A cancel stays silent; otherwise the user sees
		// either the no-connection error or the Google error with its status code.
		if (requestCode == REQUEST_GOOGLE_LOGIN) {
			final Task<GoogleSignInAccount> task = GoogleSignIn
					.getSignedInAccountFromIntent(data);
			try {
				final GoogleSignInAccount account = task.getResult(ApiException.class);
				if (account != null) {
					googleLogin(account);
				}
			} catch (ApiException e) {
				if (e.getStatusCode() != GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
					if (!Tools.isConnected(this)) {
						cz.dornetix.blesk.tools.Tools.setErrorMessage(getString(R.string.error_no_connection), this);
					} else {
						cz.dornetix.blesk.tools.Tools.setErrorMessage(e.getStatusCode(),
								getString(R.string.error_google_login), this);
					}
				}
			}
		} else if (requestCode == REQUEST_TERMS_CONFIRM) {
			// Accepted terms repeat the recorded login: email rereads the fields, and Facebook
			// reuses an unexpired token or starts a new login. On rejection a warning is shown and
			// the provider session ends; email has none to end.
			if (resultCode == RESULT_OK) {
				if (loginMethod == LOGIN_METHOD_EMAIL) {
					emailLoginPressed(null);
				} else if (loginMethod == LOGIN_METHOD_FACEBOOK) {
					AccessToken accessToken = AccessToken.getCurrentAccessToken();
					if (accessToken != null && !accessToken.isExpired()) {
						facebookLogin(accessToken);
					} else {
						facebookLoginPressed(null);
					}
				} else if (loginMethod == LOGIN_METHOD_GOOGLE) {
					googleLoginPressed(null);
				}
			} else {
				cz.dornetix.blesk.tools.Tools.showMessage(getString(R.string.warning),
						getString(R.string.terms_rejected), this);

				if (loginMethod == LOGIN_METHOD_FACEBOOK) {
					LoginManager.getInstance().logOut();
				} else if (loginMethod == LOGIN_METHOD_GOOGLE) {
					CNCData.logoutGoogle(this);
				}
			}
		} else {
			// Passed to the Facebook SDK, which then calls the FacebookCallback registered in
			// onCreate.
			callbackManager.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * All whitespace is stripped from the login, so " a b@c " becomes "ab@c", while the password
	 * is kept as typed. If either value is empty, nothing happens. Also called with a null view
	 * after the terms screen.
	 */
	public void emailLoginPressed(View v) {
		loginMethod = LOGIN_METHOD_EMAIL;
		String login = loginEditText.getText().toString().replaceAll("\\s+", "");
		String password = passwordEditText.getText().toString();
		if (login.length() > 0 && password.length() > 0) {
			new EmailLoginTask(login, password, this)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * The account arrives in onActivityResult under REQUEST_GOOGLE_LOGIN.
	 */
	public void googleLoginPressed(View v) {
		loginMethod = LOGIN_METHOD_GOOGLE;
		startActivityForResult(googleSignInClient.getSignInIntent(),
				REQUEST_GOOGLE_LOGIN);
	}

	/**
	 * Only the email read permission is requested; the outcome reaches the FacebookCallback
	 * through callbackManager.
	 */
	public void facebookLoginPressed(View v) {
		loginMethod = LOGIN_METHOD_FACEBOOK;
		LoginManager.getInstance().logInWithReadPermissions(this, Collections.singletonList("email"));
	}

	/**
	 * Opens the registration page in a Chrome custom tab rather than in this activity.
	 */
	public void registerPressed(View v) {
		cz.dornetix.blesk.tools.Tools.openUrlInChromeCustomTab("https://www.tabloid.example/registrace", this);
	}
}
