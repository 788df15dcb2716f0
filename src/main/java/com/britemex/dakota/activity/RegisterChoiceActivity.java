/*
 * Offers two sign-up routes: the email button opens RegisterDetailsActivity, and the Facebook
 * button runs the Facebook SDK's authorize flow. The saved token and expiry are loaded into the
 * shared Facebook object first, then authorize is called with a LoginDialogListener. When the SDK
 * reports completion, the listener saves the token and passes it to UserAction.passFacebookAuth.
 * It then routes the backend result to its own abstract onSuccess or onError. onActivityResult
 * must forward to authorizeCallback so a result delivered to this activity reaches that flow.
 */
package com.britemex.dakota.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.ixdedor.util.Callback;
import com.ixdedor.util.Logger;
import com.ixdedor.util.android.IFragment;
import com.ixdedor.util.data.Data;
import com.britemex.dakota.App;
import com.britemex.dakota.Const;
import com.britemex.dakota.R;
import com.britemex.dakota.action.UserAction;
import com.britemex.dakota.data.Profile;

public class RegisterChoiceActivity extends BriteMexActivity<Integer,IFragment> implements View.OnClickListener{
	
	private static Logger logger = Logger.getLogger(RegisterChoiceActivity.class);
	Context ctx;
	
	@Override
	protected boolean requiresLogin() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ctx = this;
		setContentView(R.layout.register_choice);
		getActBar().hide();
				
		findViewById(R.id.btnSignUpEmail).setOnClickListener(this);
		findViewById(R.id.btnSignUpFacebook).setOnClickListener(this);
	}

	@Override
	protected IFragment createFragment(Integer key) {
		return null;
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		
		switch (v.getId()) {
		case R.id.btnSignUpFacebook:
			loginWithFacebookIfNeeded(getCtx());
			break;
		case R.id.btnSignUpEmail:
			intent =  new Intent(getCtx(),RegisterDetailsActivity.class);
			startActivity(intent);
			break;
		}
	}
	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		logger.debug("onActivityResult: " + requestCode);
		// Passes the returned activity result to the Facebook object so a pending authorize call
		// can finish and call the listener; the base class still receives the result afterwards.
		App.get().getFacebook(getCtx()).authorizeCallback(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public void loginWithFacebookIfNeeded(Context context){
		logger.debug("Facebook not authorized yet");

		Data data = getData();

		// Seeds the Facebook object with the saved session; with nothing saved, the defaults are a
		// null token and an expiry of 0.
		App.get().getFacebook(context).setAccessToken(data.getString("access_token", null));
		App.get().getFacebook(context).setAccessExpires(data.getLong("expires_in", 0L));

		// The context is cast to Activity here, and LoginDialogListener casts it to
		// BriteMexActivity. Callers must pass such an activity.
		App.get().getFacebook(context).authorize((Activity) context, Const.PERMISSIONS, new LoginDialogListener(context){
			@Override
			public void onSuccess(Profile profile) {
				App.track(RegisterChoiceActivity.this,"registration", "facebook", "success", null);
				// mContext is the context given to the listener constructor, so the profile opens
				// from that activity and finish closes it.
				Intent intent = ProfileActivity.createLink(mContext);
				mContext.startActivity(intent);
				mContext.finish();
			}
			@Override
			public void onError(String msg) {
				((BriteMexActivity<?,?>)RegisterChoiceActivity.this.getCtx()).croutonAlert(msg);
			}
		});	
	}	
	
	/**
	 * Turns the SDK's four dialog callbacks into two. onComplete ends in onSuccess or onError
	 * after the backend check, and the dialog error, Facebook error and cancel callbacks each call
	 * onError with a fixed text.
	 */
	public static abstract class LoginDialogListener implements Facebook.DialogListener {
	
		BriteMexActivity<?,?> mContext;
		
		LoginDialogListener(Context context){
			mContext = (BriteMexActivity<?,?>) context;
		}
		
		@Override
		public void onComplete(Bundle values) {
			logger.debug("Facebook onComplete");
			logger.debug("ACCT: " + (App.get().getFacebook(mContext).getAccessToken() != null ? "present" : "null"));
			logger.debug("Exp:  " + App.get().getFacebook(mContext).getAccessExpires());

			Data data = new Data(App.get().getApplicationContext());
			
			logger.debug("Setting access token");
			// The token and expiry are saved, and logged_in set, only when the SDK holds a token.
			if(App.get().getFacebook(mContext).getAccessToken() != null){
				data.set("access_token", App.get().getFacebook(mContext).getAccessToken());
				data.set("expires_in", App.get().getFacebook(mContext).getAccessExpires());
				data.set("logged_in", true);
			}
			
			String accessToken = mContext.getData().getString("access_token", "");
			// With an empty stored token no backend call is made, so neither onSuccess nor onError
			// runs.
			if (!accessToken.equals("")){
				UserAction.get().passFacebookAuth(mContext, accessToken, new Callback<Profile>(mContext){
					@Override
					protected void onSuccess(Profile result) {
						logger.debug("Facebook authenticated");
						LoginDialogListener.this.onSuccess(result);
					}

					@Override
					protected void onError(Throwable error) {
						 // oops, something went wrong with facebook or on the backend!
						logger.error("Could not pass along facebook authentication", error);
						// The backend failure text gets a prefix, so a message "timeout" reaches
						// onError as "Facebook Error: timeout".
						LoginDialogListener.this.onError("Facebook Error: " + error.getMessage());
					}
				});
			}
		}
					
		@Override
		public void onFacebookError(FacebookError e) {
			logger.error("login FacebookError", e);
			onError("Error logging in");
		}
	
		@Override
		public void onError(DialogError e) {
			logger.error("login DialogError", e);
			onError("Error logging in");
		}
	
		@Override
		public void onCancel() {
			logger.error("login onCancel");
			onError("Login Cancelled");
		}
		
		public abstract void onSuccess(Profile profile);
		
		public abstract void onError(String msg);
	}	
}
