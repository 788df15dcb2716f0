/*
 * Robolectric tests that drive the account screens end to end against the test server reached
 * through AppTest. Each test first sets up the server's users with signUp or post and logs out
 * where it needs to. It then opens a screen, types into its fields and clicks its buttons. Because
 * replies arrive asynchronously, the test waits with a timeout in milliseconds for the result: the
 * next started intent, a crouton found in the view tree, an AlertDialog or the ConfirmDialog
 * fragment. Stored login state is read back through data() under keys such as DATA_API_KEY and
 * DATA_USER_ID.
 */
package com.britemex.dakota.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.britemex.dakota.AppTest;
import com.britemex.dakota.R;
import com.britemex.dakota.action.UserAction;
import com.google.gson.JsonObject;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

/** Log in, sign up by e-mail or with Facebook, forgotten password. */
public class AccountsTest extends AppTest {

	/** Croutons wait in one queue for the whole run: drop those of earlier tests. */
	@Before
	public void clearCroutons() {
		Crouton.cancelAllCroutons();
	}

	@Test
	public void logInWithAGoodPasswordOpensTheProfileAndARestartGoesThere() throws Exception {
		// The key the server issued at sign-up is kept so it can be compared with what the app
		// stores after logging in through the screen.
		String key = signUp("ann").get("api_key").getAsString();
		UserAction.get().logout();

		LoginActivity login = open(LoginActivity.class);
		// The login screen is expected to show ann's username already filled in, so only the
		// password is typed.
		assertEquals("ann", text(login, R.id.editUsername));
		type(login, R.id.editPassword, "secret1");
		login.findViewById(R.id.btnLogIn).performClick();
		// A good login starts ProfileActivity, finishes the login screen and stores the same key
		// the server gave at sign-up.
		assertEquals(ProfileActivity.class.getName(), nextStarted(5000).getComponent().getClassName());
		assertTrue(login.isFinishing());
		assertEquals(key, data().getString("DATA_API_KEY", ""));

		// Opening Start again checks that the saved key sends a restart straight to the profile.
		open(Start.class);
		assertEquals(ProfileActivity.class.getName(), nextStarted(5000).getComponent().getClassName());
	}

	@Test
	public void logInShowsTheCheckForABlankFieldAndTheServersErrorForAWrongPassword() throws Exception {
		signUp("bob");
		UserAction.get().logout();
		LoginActivity login = open(LoginActivity.class);

		// A username of one space is expected to fail the blank check, which shows
		// R.string.login_no_username as a crouton.
		type(login, R.id.editUsername, " ");
		type(login, R.id.editPassword, "secret1");
		login.findViewById(R.id.btnLogIn).performClick();
		assertTrue(shown(login, login.getString(R.string.login_no_username), 5000));

		type(login, R.id.editUsername, "bob");
		type(login, R.id.editPassword, "");
		login.findViewById(R.id.btnLogIn).performClick();
		assertTrue(shown(login, login.getString(R.string.login_no_password), 5000));
		// After a failed local check, the login buttons are still visible.
		assertEquals(View.VISIBLE, login.findViewById(R.id.loginButtonsLayout).getVisibility());

		type(login, R.id.editPassword, "wrong1");
		login.findViewById(R.id.btnLogIn).performClick();
		// While the request runs, the fields are disabled. The wrong password then brings the
		// server's message with its 401 code; after settling, the form is enabled again.
		assertFalse(login.findViewById(R.id.editUsername).isEnabled());
		assertTrue(shown(login, "Invalid login or password [401]", 5000));
		settle(300);
		assertTrue(login.findViewById(R.id.editUsername).isEnabled());
		assertEquals(View.VISIBLE, login.findViewById(R.id.loginButtonsLayout).getVisibility());
		// Nothing is started within 100 ms and no key is stored after the failed login.
		assertNull(nextStarted(100));
		assertEquals("", data().getString("DATA_API_KEY", ""));
	}

	@Test
	public void signUpByEmailMakesTheAccountAndOpensItsProfile() throws Exception {
		RegisterChoiceActivity choice = open(RegisterChoiceActivity.class);
		choice.findViewById(R.id.btnSignUpEmail).performClick();
		assertEquals(RegisterDetailsActivity.class.getName(), nextStarted(1000).getComponent().getClassName());

		RegisterDetailsActivity form = open(RegisterDetailsActivity.class);
		fill(form, "Cat", "Cole", "cat@example.com", "cat", "secret1", "secret1");
		form.findViewById(R.id.btnRegister).performClick();
		Intent next = nextStarted(5000);
		assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("cat", next.getStringExtra("Username"));
		assertTrue(form.isFinishing());
		assertTrue(UserAction.get().isUserLoggedIn());

		// Logs in directly at /login with the e-mail as login and no key, to confirm that the
		// server accepts the new account and returns the key the app saved.
		JsonObject body = new JsonObject();
		JsonObject user = new JsonObject();
		user.addProperty("login", "cat@example.com");
		user.addProperty("password", "secret1");
		body.add("user", user);
		assertEquals(data().getString("DATA_API_KEY", ""), post("/login", body.toString(), null).get("api_key").getAsString());
	}

	@Test
	public void signUpChecksTheFormShowsTheServersErrorsAndOffersAFreeUsername() throws Exception {
		signUp("dan");
		UserAction.get().logout();
		RegisterDetailsActivity form = open(RegisterDetailsActivity.class);

		// Three local checks in turn: an e-mail without an @, a five-letter password, then a
		// confirmation that differs. Each one must show its own crouton.
		fill(form, "Dan", "Dale", "dan.example.com", "dan2", "secret1", "secret1");
		form.findViewById(R.id.btnRegister).performClick();
		assertTrue(shown(form, form.getString(R.string.email_invalid), 5000));
		fill(form, "Dan", "Dale", "dan2@example.com", "dan2", "short", "short");
		form.findViewById(R.id.btnRegister).performClick();
		assertTrue(shown(form, form.getString(R.string.password_length), 5000));
		fill(form, "Dan", "Dale", "dan2@example.com", "dan2", "secret1", "secret2");
		form.findViewById(R.id.btnRegister).performClick();
		assertTrue(shown(form, form.getString(R.string.password_not_match), 5000));

		// Username and e-mail both taken: the server's messages, one a line.
		fill(form, "Dan", "Dale", "dan@example.com", "dan", "secret1", "secret1");
		form.findViewById(R.id.btnRegister).performClick();
		// With both fields taken, the server's two messages are listed one per line, each ending
		// in a line break, and the spinner is hidden again.
		AlertDialog dialog = dialog(5000);
		assertEquals("has already been taken\nhas already been taken\n", shadowMessage(dialog));
		assertEquals(View.GONE, form.findViewById(R.id.spinnerView).getVisibility());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// Only the username taken: a free one is offered and accepting it signs up.
		fill(form, "Dan", "Dale", "dan2@example.com", "dan", "secret1", "secret1");
		form.findViewById(R.id.btnRegister).performClick();
		dialog = dialog(5000);
		// The offered name, dandale, is the first and last name joined in lower case. It is also
		// written into the username field, so accepting the dialog signs up with it.
		assertEquals(form.getString(R.string.username_taken, "dandale"), shadowMessage(dialog));
		assertEquals("dandale", text(form, R.id.editUsername));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent next = nextStarted(5000);
		assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("dandale", next.getStringExtra("Username"));
	}

	@Test
	public void facebookSignUpMakesTheAccountAndALaterFacebookLogInFindsIt() {
		RegisterChoiceActivity choice = open(RegisterChoiceActivity.class);
		// After a Facebook sign-up, the stored user is named facebook. Its DATA_USER_ID is kept so
		// a later Facebook login can be checked to land on the same account.
		choice.findViewById(R.id.btnSignUpFacebook).performClick();
		assertEquals(ProfileActivity.class.getName(), nextStarted(5000).getComponent().getClassName());
		assertTrue(choice.isFinishing());
		assertEquals("facebook", UserAction.get().getOwnUserName());
		int id = data().getInt("DATA_USER_ID", -1);

		UserAction.get().logout();
		LoginActivity login = open(LoginActivity.class);
		login.findViewById(R.id.btnLoginUpFacebook).performClick();
		assertEquals(ProfileActivity.class.getName(), nextStarted(5000).getComponent().getClassName());
		assertTrue(login.isFinishing());
		assertEquals(id, data().getInt("DATA_USER_ID", -1));
		assertTrue(UserAction.get().isUserLoggedIn());
	}

	/**
	 * Covers the reset flow: a blank e-mail gives the exact text Email cannot be blank, and an
	 * unknown address gives R.string.error_resetting_pass. A known address opens the ConfirmDialog
	 * fragment, whose yes button finishes the screen.
	 */
	@Test
	public void forgotPasswordShowsTheServersAnswerOrTheCheck() throws Exception {
		signUp("eve");
		UserAction.get().logout();
		LoginActivity login = open(LoginActivity.class);
		login.findViewById(R.id.btnForgotPass).performClick();
		assertEquals(ForgotPassActivity.class.getName(), nextStarted(1000).getComponent().getClassName());

		ForgotPassActivity forgot = open(ForgotPassActivity.class);
		forgot.findViewById(R.id.btnResetPass).performClick();
		assertTrue(shown(forgot, "Email cannot be blank", 5000));

		type(forgot, R.id.editEmail, "nobody@example.com");
		forgot.findViewById(R.id.btnResetPass).performClick();
		assertTrue(shown(forgot, forgot.getString(R.string.error_resetting_pass), 5000));

		type(forgot, R.id.editEmail, "eve@example.com");
		forgot.findViewById(R.id.btnResetPass).performClick();
		// The yes button sits in the dialog layout two parents above the message view.
		TextView message = confirmMessage(forgot, 5000);
		assertTrue(message.getText().toString().startsWith("A password reset was requested for eve@example.com"));
		((View) message.getParent().getParent()).findViewById(R.id.yesButton).performClick();
		settle(200);
		assertTrue(forgot.isFinishing());
	}

	// ---------------------------------------------------------------------------------------

	private static String text(Activity a, int id) {
		// EditText extends TextView, so this reads input fields as well as labels.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Sets the text directly rather than sending key events.
	 */
	private static void type(Activity a, int id, String s) {
		((TextView) a.findViewById(id)).setText(s);
	}

	/**
	 * Writes the six registration fields in this order: first name, last name, e-mail, username,
	 * password, confirmation.
	 */
	private static void fill(Activity a, String first, String last, String email, String username,
			String password, String confirm) {
		type(a, R.id.editFirstName, first);
		type(a, R.id.editLastName, last);
		type(a, R.id.editEmail, email);
		type(a, R.id.editUsername, username);
		type(a, R.id.editPassword, password);
		type(a, R.id.editPasswordConfirm, confirm);
	}

	/**
	 * Checks cond, then settles 20 ms at a time until it holds or the wall-clock deadline passes.
	 * On timeout it returns false instead of throwing, so callers decide whether to assert on it.
	 */
	private boolean waitFor(BooleanSupplier cond, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				return false;
			settle(20);
		}
		return true;
	}

	/** Whether a crouton with this text shows on the screen within ms. */
	private boolean shown(Activity a, String s, long ms) {
		// The whole decor view is searched again on every round, so a crouton added after the
		// click is found once it is attached.
		return waitFor(() -> contains(a.getWindow().getDecorView(), s), ms);
	}

	/**
	 * Depth-first search for a view whose whole text equals s. EditTexts are skipped so that text
	 * typed into a field never counts as a shown message.
	 */
	private static boolean contains(View v, String s) {
		if (v instanceof TextView && !(v instanceof EditText) && s.equals(((TextView) v).getText().toString()))
			return true;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (contains(((ViewGroup) v).getChildAt(i), s))
					return true;
		return false;
	}

	/**
	 * The latest dialog is captured before waiting, so a dialog from an earlier step is not taken
	 * for the new one. On timeout this returns whatever is latest, which may be that old dialog or
	 * null.
	 */
	private AlertDialog dialog(long ms) {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing(), ms);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * The message is read from Robolectric's shadow, which keeps what was set on the dialog.
	 */
	private static String shadowMessage(AlertDialog d) {
		return shadowOf(d).getMessage().toString();
	}

	/** The message of the app's ConfirmDialog once it shows. */
	private TextView confirmMessage(ForgotPassActivity a, long ms) {
		// Waits for both the fragment and its view, because the fragment can be found before its
		// view exists. If the wait times out, the lookup below throws.
		waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("ConfirmDialog") != null
				&& a.getSupportFragmentManager().findFragmentByTag("ConfirmDialog").getView() != null, ms);
		return (TextView) a.getSupportFragmentManager().findFragmentByTag("ConfirmDialog").getView().findViewById(R.id.message);
	}
}
