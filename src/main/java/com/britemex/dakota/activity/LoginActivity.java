/*
 * Login screen that signs the user in either with a username and password or through Facebook,
 * opening the profile screen on success. The username field is first filled from stored data and
 * then overridden by "Username" and "Password" extras when present, which createLink supplies.
 * While a login request runs, the inputs are disabled and the button row is swapped for a progress
 * view. The form is restored when the request finishes or the Facebook login fails. Facebook
 * authorization results come back through onActivityResult and are handed to the Facebook object
 * before normal handling.
 */
package com.britemex.dakota.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixdedor.util.Callback;
import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Logger;
import com.ixdedor.util.android.IFragment;
import com.ixdedor.util.data.Data;
import com.britemex.dakota.App;
import com.britemex.dakota.Const;
import com.britemex.dakota.R;
import com.britemex.dakota.action.UserAction;
import com.britemex.dakota.data.Profile;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

public class LoginActivity extends BriteMexActivity<Integer, IFragment>
		implements View.OnClickListener {
	private static Logger logger = Logger.getLogger(LoginActivity.class);

	Context ctx;

	private EditText editUsername;
	private EditText editPassword;
	private View loginView;
	private View progressView;
	private View loginButtonsLayout;
	private Button btnLogIn;

	/**
	 * Reports that this screen can be shown without an existing login.
	 */
	@Override
	protected boolean requiresLogin() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ctx = this;
		setContentView(R.layout.login);

		editUsername = ((EditText) findViewById(R.id.editUsername));
		editPassword = (EditText) findViewById(R.id.editPassword);

		// Each field shows its hint only while unfocused, so the hint never overlaps typing.
		editUsername
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					public void onFocusChange(View v, boolean hasFocus) {
						editUsername.setHint(hasFocus ? ""
								: getString(R.string.login_email_user));
					}
				});
		editPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				editPassword.setHint(hasFocus ? "" : LoginActivity.this
						.getString(R.string.login_password));
			}
		});

		editPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;

				// Only the keyboard's done action submits and hides the soft keyboard; returning
				// false for other actions leaves them to the default handling.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					login();

					// Hide the keypad
					InputMethodManager inputMethodManager = (InputMethodManager) getCtx()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(
							v.getWindowToken(), 0);

					handled = true;
				}
				return handled;
			}
		});

		Data data = getData();
		String username = data.getString("DATA_USERNAME", "");

		editUsername.setText(username);

		findViewById(R.id.btnForgotPass).setOnClickListener(this);
		findViewById(R.id.btnLoginUpFacebook).setOnClickListener(this);

		loginButtonsLayout = findViewById(R.id.loginButtonsLayout);

		btnLogIn = (Button) findViewById(R.id.btnLogIn);
		btnLogIn.setOnClickListener(this);

		loginView = findViewById(R.id.loginView);
		progressView = findViewById(R.id.progressView);
		// Close the hanbar for LoginActivity
		getActBar().hide();
		
		// Runs after the stored username is applied, so a "Username" extra takes precedence over
		// it.
		if (!GenUtils.isBlank(getArgumentString("Username"))) {
			editUsername.setText(getArgumentString("Username"));
		}
		if (!GenUtils.isBlank(getArgumentString("Password"))) {
			editPassword.setText(getArgumentString("Password"));
		}

	}

	@Override
	protected IFragment createFragment(Integer key) {
		return null;
	}

	private void login() {
		String username = editUsername.getText().toString();
		String password = editPassword.getText().toString();

		// Username is checked before password, so with both blank only the missing-username alert
		// appears.
		if (GenUtils.isBlank(username)) {
			Crouton.makeText(this, R.string.login_no_username, Style.ALERT)
					.show();
		} else if (GenUtils.isBlank(password)) {
			Crouton.makeText(this, R.string.login_no_password, Style.ALERT)
					.show();
		} else {
			editUsername.setEnabled(false);
			editPassword.setEnabled(false);
			progressView.setVisibility(View.VISIBLE);
			// Invisible rather than gone keeps the button row's space, so the layout does not
			// shift while the progress view shows.
			loginButtonsLayout.setVisibility(View.INVISIBLE);

			UserAction.get().login(getCtx(), username, password,
					new Callback<Void>(getCtx()) {

						// On success the profile screen is opened and this activity finished so
						// back does not return to the login form.
						@Override
						protected void onSuccess(Void result) {
							LoginActivity.this.getCtx().startActivity(ProfileActivity.createLink(LoginActivity.this.getCtx()));
							LoginActivity.this.finish();
						}

						// Re-enables the form and brings the buttons back after the request ends.
						@Override
						public void onFinish() {
							editUsername.setEnabled(true);
							editPassword.setEnabled(true);
							progressView.setVisibility(View.INVISIBLE);
							loginButtonsLayout.setVisibility(View.VISIBLE);
						}

					});
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		logger.debug("onActivityResult: " + requestCode);
		// Facebook is given the result before the superclass so its pending authorization can
		// complete.
		App.get().getFacebook(getCtx())
				.authorizeCallback(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void loginFacebook() {
		editUsername.setEnabled(false);
		editPassword.setEnabled(false);
		progressView.setVisibility(View.VISIBLE);
		loginButtonsLayout.setVisibility(View.INVISIBLE);

		// Seeds Facebook with any stored token and expiry, defaulting to null and 0 when none were
		// saved.
		Data data = getData();
		App.get()
				.getFacebook(getCtx())
				.setAccessToken(
						data.getString("access_token", null));
		App.get()
				.getFacebook(getCtx())
				.setAccessExpires(
						data.getLong("expires_in", 0L));
		App.get().getFacebook(getCtx())
				.authorize(getCtx(), Const.PERMISSIONS, new RegisterChoiceActivity.LoginDialogListener(getCtx()) {

					@Override
					public void onSuccess(Profile result) {
						LoginActivity.logger.debug("Facebook authenticated, launching profile");

						Intent intent = ProfileActivity.createLink(LoginActivity.this.getCtx());
						mContext.startActivity(intent);
						mContext.finish();

					}

					// A failed Facebook login restores the form the same way as the password flow
					// and shows the error as an alert.
					@Override
					public void onError(String error) {
						editUsername.setEnabled(true);
						editPassword.setEnabled(true);
						progressView.setVisibility(View.INVISIBLE);
						loginButtonsLayout.setVisibility(View.VISIBLE);
						((BriteMexActivity) LoginActivity.this.getCtx()).croutonAlert(error);
					}

				});

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnLogIn:
			login();
			break;
		case R.id.btnLoginUpFacebook:
			loginFacebook();
			break;
		case R.id.btnForgotPass: {
			Intent intent = new Intent(getCtx(), ForgotPassActivity.class);
			startActivity(intent);
			break;
		}

		default:
			break;
		}
	}

	/**
	 * Logs out the current user first, then packs the credentials as extras that onCreate uses to
	 * prefill both fields.
	 */
	public static Intent createLink(Context ctx, String username, String password) {
		UserAction.get().logout();
		Intent i= new Intent(ctx, LoginActivity.class);
		i.putExtra("Username", username);
		i.putExtra("Password", password);
		return i;
	}
}
