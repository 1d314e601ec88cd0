/*
 * Exercises LoginActivity as CNCData.login opens it, covering e-mail, Google and Facebook sign-in
 * against accounts added to AccountServer before each test. Each test starts from the Intent that
 * CNCData.login started from a bare host activity. login() fills in and submits the form, and
 * message() reads and dismisses each error dialog. Outcomes are checked through
 * CNCData.isLoggedIn, the activity's finishing state and its result code. logoutUser after each
 * test clears the signed-in state for the next test.
 */
package cz.dornetix.blesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import cz.dornetix.blesk.tools.CNCData;
import cz.dornetix.tools.StandInTest;
import standin.AccountServer;

/** The older login screen, with accounts that the test's own calls create on the account stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest extends StandInTest {
    /**
     * The login screen under test, built anew before each test.
     */
    private LoginActivity activity;

    @Before
    public void open() {
        Robolectric.setupContentProvider(com.facebook.internal.FacebookInitProvider.class, "cz.dornetix.blesk.FacebookInitProvider");
        // Three accounts share one password. According to the tests' assertions, the account with
        // -102 is refused as blocked and the one with -110 must first confirm the terms.
        AccountServer.addAccount(new AccountServer.Account("jan@news.example", "secret", "Jan Novak", 0));
        AccountServer.addAccount(new AccountServer.Account("old@news.example", "secret", "Old Reader", -102));
        AccountServer.addAccount(new AccountServer.Account("new@news.example", "secret", "New Reader", -110));
        // CNCData.login, as the drawer and the paywall call it, while OpenID login is off in remote config.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CNCData.login(host);
        // The screen is built from the Intent that CNCData.login started, so it gets the same
        // extras as in the app.
        activity = Robolectric.buildActivity(LoginActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    @After
    public void logout() {
        CNCData.logoutUser(activity);
    }

    private void login(String email, String password) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.login_field)).setText(email);
        ((EditText) activity.findViewById(R.id.password_field)).setText(password);
        // settle lets the login answer arrive before the caller checks a dialog or a result.
        activity.findViewById(R.id.login_button).performClick();
        settle();
    }

    private String message() {
        // Returns all text of the latest dialog and dismisses that dialog.
        String text = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        ShadowDialog.getLatestDialog().dismiss();
        return text;
    }

    private Button button(String text) {
        // The social buttons share a parent with login_button. The button whose text equals the
        // label is returned, or null if there is none.
        ViewGroup panel = (ViewGroup) activity.findViewById(R.id.login_button).getParent();
        for (int i = 0; i < panel.getChildCount(); i++) {
            if (panel.getChildAt(i) instanceof Button && text.equals(((Button) panel.getChildAt(i)).getText().toString())) return (Button) panel.getChildAt(i);
        }
        return null;
    }

    @Test
    public void theEyeIconShowsThePasswordAsText() {
        EditText password = activity.findViewById(R.id.password_field);
        password.setText("secret");
        // Lays the field out 400 pixels wide and 60 high. A touch at x 396, y 30 in the field's
        // own coordinates then lands 4 pixels inside its right end and halfway down.
        password.layout(24, 0, 24 + 400, 60);
        long now = android.os.SystemClock.uptimeMillis();
        // A tap on the icon at the field's right end, in the field's own coordinates.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            password.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 400 - 4, 30, 0));
        }
        // Down followed by up on the icon must switch the input type to visible-password text.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
    }

    @Test
    public void emailLoginHandlesEachAnswer() throws Exception {
        // A wrong password leads to error_wrong_pass.
        login("jan@news.example", "wrong");
        assertTrue(message().contains(context.getString(R.string.error_wrong_pass)));
        login("old@news.example", "secret");
        assertTrue(message().contains(context.getString(R.string.error_account_blocked)));

        // Terms to confirm: the terms page opens with the user's hash and reports the confirmation.
        login("new@news.example", "secret");
        // The terms screen is started for a result and receives the user hash under
        // PARAM_USER_HASH.
        ShadowActivity.IntentForResult terms = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(TermsActivity.class.getName(), terms.intent.getComponent().getClassName());
        String hash = terms.intent.getStringExtra(TermsActivity.PARAM_USER_HASH);
        TermsActivity page = Robolectric.buildActivity(TermsActivity.class, terms.intent).setup().get();
        WebView web = page.findViewById(R.id.webview);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("external_hash=" + hash));
        // The terms client takes over navigation to the site's login page and finishes the terms
        // page with RESULT_OK.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.news.example/prihlaseni/login"));
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        // Rejected terms are reported.
        shadowOf(activity).receiveResult(terms.intent, Activity.RESULT_CANCELED, null);
        assertTrue(message().contains(context.getString(R.string.terms_rejected)));
        assertFalse(CNCData.isLoggedIn());

        login("jan@news.example", "secret");
        assertTrue(CNCData.isLoggedIn());
        // The right password signs the user in, finishes the screen and returns RESULT_OK.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void googleAndFacebookButtonsStartTheirSignIn() throws Exception {
        button("Facebook").performClick();
        Intent facebook = shadowOf(activity).getNextStartedActivity();
        assertNotNull(facebook);
        // Facebook sign-in starts an activity from the com.facebook. package.
        assertTrue(facebook.toString(), facebook.getComponent().getClassName().startsWith("com.facebook."));

        button("Google").performClick();
        ShadowActivity.IntentForResult google = shadowOf(activity).getNextStartedActivityForResult();
        // Google sign-in is started for a result; the answer is handed back below through
        // receiveResult, under the extra keys that Google's sign-in library reads from its result.
        assertNotNull(google);
        // Google's answer, handed in by the test: an account whose e-mail the account server does not know.
        shadowOf(activity).receiveResult(google.intent, Activity.RESULT_OK, new Intent()
                .putExtra("googleSignInAccount", GoogleSignInAccount.fromAccount(new android.accounts.Account("nobody@news.example", "com.google")))
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS));
        settle();
        // An e-mail the account server does not know ends in error_no_login_email.
        assertTrue(message().contains(context.getString(R.string.error_no_login_email)));

        button("Google").performClick();
        google = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(google.intent, Activity.RESULT_OK, new Intent()
                .putExtra("googleSignInAccount", GoogleSignInAccount.fromAccount(new android.accounts.Account("jan@news.example", "com.google")))
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS));
        settle();
        // A known e-mail signs the user in and closes the screen.
        assertTrue(CNCData.isLoggedIn());
        assertTrue(activity.isFinishing());
    }
}
