/*
 * Collects the fields for email sign-up, checks them locally, and sends them with an optional
 * photo path to UserAction.register while a spinner shows. Success opens the user's own profile
 * and finishes the screen; a failure message is parsed as JSON that lists errors per field. When
 * username is the only failing field, a suggested name is fetched, put in the field and offered in
 * a dialog whose accept button runs register again. The photo comes back through onActivityResult
 * under SELECT_PHOTO, and once it is set the gender switch no longer changes the placeholder
 * image.
 */
package com.britemex.dakota.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.ixdedor.util.Callback;
import com.ixdedor.util.Logger;
import com.ixdedor.util.android.IFragment;
import com.ixdedor.util.image.ImageFrame;
import com.ixdedor.util.ui.DialogConfirm;
import com.ixdedor.util.ui.ImageSwitch;
import com.britemex.dakota.App;
import com.britemex.dakota.R;
import com.britemex.dakota.action.UserAction;
import com.britemex.dakota.ui.HelperFunctions;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class RegisterDetailsActivity extends BriteMexActivity<Integer,IFragment> implements View.OnClickListener{
	
	/**
	 * Request code that ties the camera intent started in onClick to its branch in
	 * onActivityResult.
	 */
	private static final int SELECT_PHOTO = 100;
	private static Logger logger = Logger.getLogger(RegisterDetailsActivity.class);
	Context ctx;
	private ImageSwitch genderSwitch;
	private View layoutPassword;
    private ImageFrame imageThumbnail;
	private EditText editFirstName,editLastName,editEmail;
	private EditText editUsername,editPassword,editPasswordConfirm;
	private TextView editLocation;
	/**
	 * Path returned by HelperFunctions.processCameraIntent; it stays null until a photo result
	 * arrives and is sent with the registration.
	 */
	private String imageFilePath = null;
	private View spinnerView;
	
	@Override
	protected boolean requiresLogin() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ctx = this;
		setContentView(R.layout.register_details);
		getActBar().setDisplayHomeAsUpEnabled(true);
		
		layoutPassword = findViewById(R.id.layoutPassword);
		
		genderSwitch = (ImageSwitch) findViewById(R.id.genderSwitch);
		imageThumbnail = (ImageFrame) findViewById(R.id.imageThumbnail);
		
		editFirstName = (EditText) findViewById(R.id.editFirstName);
		editLastName = (EditText) findViewById(R.id.editLastName);
		editEmail = (EditText) findViewById(R.id.editEmail);
		editUsername = (EditText) findViewById(R.id.editUsername);
		
		editPassword = (EditText) findViewById(R.id.editPassword);
		editPasswordConfirm = (EditText) findViewById(R.id.editPasswordConfirm);
		editLocation = (TextView) findViewById(R.id.editLocation);
		
		spinnerView = findViewById(R.id.spinnerView);
		
		findViewById(R.id.photoContainer).setOnClickListener(this);
		imageThumbnail.setOnClickListener(this);

		findViewById(R.id.btnRegister).setOnClickListener(this);
			
		imageThumbnail.setBackgroundResource(R.drawable.nophoto_male);
		genderSwitch.setOnClickListener(new ImageSwitch.OnClickListener() {
			
			@Override
			public void onClick(ImageSwitch v) {
				// A chosen photo takes precedence, so only the placeholder follows the switch:
				// male when unchecked, female when checked.
				if (imageFilePath == null){
					if(genderSwitch.isChecked() == false){
						imageThumbnail.setBackgroundResource(R.drawable.nophoto_male);
					}
					else{
						imageThumbnail.setBackgroundResource(R.drawable.nophoto_female);
					}
				}
			}
		});
	}

	@Override
	protected IFragment createFragment(Integer key) {
		return null;
	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.photoContainer:
		case R.id.imageThumbnail:
			startActivityForResult(HelperFunctions.getCameraIntent(getCtx()), SELECT_PHOTO);
			break;
		case R.id.btnRegister:
			register();
			break;
		}
	}
	
	private void register(){
		String username = editUsername.getText().toString();
		String email = editEmail.getText().toString();
		final String firstName = editFirstName.getText().toString();
		final String lastName = editLastName.getText().toString();
		final String password = editPassword.getText().toString();
		String passwordConfirm = editPasswordConfirm.getText().toString();
		String location = editLocation.getText().toString();
		
		// Checks run in order and stop at the first failure. The email needs an '@' and a '.'
		// anywhere, so "a.b@c" passes. The password must be 6 to 12 characters inclusive, so 12
		// passes and 13 fails, and it must then equal the confirmation.
		if (!email.contains("@") || !email.contains(".")){
			// email not valid
			croutonAlert(R.string.email_invalid);
		}
		else if(password.length() < 6 || password.length() > 12){
			// Minimum of 6 letters long required maximum 12 letters
			croutonAlert(R.string.password_length);
		}else if(!password.equals(passwordConfirm)){
			// passwords don't match
			croutonAlert(R.string.password_not_match);
		}
		else{
			// The spinner stays visible until an error path or the suggestion dialog hides it; on
			// success the activity is finished instead.
			spinnerView.setVisibility(View.VISIBLE);
			
			UserAction.get().register(getCtx(), username, email, firstName, lastName, password,
					location, imageFilePath,
					new Callback<Void>(getCtx()) {

						@Override
						protected void onSuccess(Void result) {
							App.track(RegisterDetailsActivity.this,"registration", "email", "success", null);
							RegisterDetailsActivity.this.startActivity(ProfileActivity.createLink(RegisterDetailsActivity.this.getCtx(), "me"));
							
							// getActivity comes from the Callback, which is built with getCtx(),
							// and is checked for null before finishing.
							if (getActivity() != null)
								getActivity().finish();
						}

						@Override
						protected void onError(Throwable error) {
							logger.error(error);

							 // oops, something went wrong!
							String error_message = "";
							String message = error.getMessage();
							if(message != null){
								// Keeps the text up to and including the last '}', so
								// `{"email":["bad"]} tail` becomes `{"email":["bad"]}`; with no
								// '}' the index is -1 and the result is empty.
								message = message.substring(0,message.lastIndexOf("}")+1);
	
								JsonParser parser = new JsonParser();
								logger.error("message: " + message);
								JsonObject root = null;
								// A parse failure is logged and leaves root null, which falls
								// through to the generic message.
								try {
									root = parser.parse(message).getAsJsonObject();
								} catch (IllegalStateException e) {
									App.get().log("RegisterDetailsActivity IllegalStateException:" + message,error);
								} catch (JsonSyntaxException e) {
									App.get().log("RegisterDetailsActivity JsonSyntaxException:" + message,error);
								}
								if(root != null){	
									// A lone username error returns early, skipping the dialog
									// below and leaving the spinner up for the suggestion flow. If
									// starting the suggestion request throws, error_message is
									// still empty and the generic message is shown.
									if((root.entrySet().size() == 1) && root.has("username")){
										try {
											getSuggestedUsernames(firstName, lastName);
											return;
										} catch (UnsupportedEncodingException e) {
											logger.error("Could not get username suggestions");
										}
									}
									else{
										// Each field's array entries become one line each:
										// {"email":["bad"],"password":["short"]} gives
										// "bad\nshort\n".
										for (Map.Entry<String,JsonElement> entry : root.entrySet()){
											JsonArray recs =  entry.getValue().getAsJsonArray();
											for (int i=0;i < recs.size(); i++){
												JsonElement rec = recs.get(i);
	
												// Strips quotes from each error text.
												error_message += rec.getAsString().replace("\"", "") + "\n";					
											}
										}
									}
								}
							}
							
							// Covers a null message, an unparsable body and empty error arrays.
							if(error_message.equals("")){
								error_message = "Could not register, please try again";
							}	
							
							spinnerView.setVisibility(View.GONE);
							DialogConfirm.showConfirm(RegisterDetailsActivity.this.getCtx(), error_message);
						}
					});
		}
	}
	
	private void getSuggestedUsernames(final String firstName, final String lastName ) throws UnsupportedEncodingException {
		UserAction.get().getUsernameSuggestions(getCtx(), firstName, lastName, 
				new Callback<String>(getCtx()) { 
					@Override
					protected void onSuccess(String result) {
						final JsonParser parser = new JsonParser();
						JsonArray array = parser.parse(result).getAsJsonArray();
						
						// Only the first suggestion is used; toString keeps the JSON quotes of a
						// string element, so they are removed here.
						String firstSuggestedName = array.get(0).toString().replace("\"", "");
						
						String message = RegisterDetailsActivity.this.getString(R.string.username_taken, firstSuggestedName);
						
						editUsername.setText(firstSuggestedName);

						DialogConfirm.showConfirm(RegisterDetailsActivity.this.getCtx(), message, "Accept "+ firstSuggestedName, 
								new Runnable() {
									@Override
									public void run() {
										// Runs the whole validation and request again, with the
										// suggested name now in editUsername.
										register();
									}
								},"Cancel", 
								new Runnable() {
									@Override
									public void run() {
										// Declining only hides the spinner left up by the failed
										// registration; the suggested name stays in the field.
										spinnerView.setVisibility(View.GONE);
									}
								});
					}
					@Override
					protected void onError(Throwable error) {
						logger.error(error);
						// Hides the spinner that register's early return left visible.
						spinnerView.setVisibility(View.GONE);
					}
				});
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		switch (itemId) {
		case android.R.id.home:
			finish();
			break;
		}
		// Every item is reported as handled; only home acts, by finishing the screen.
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

		switch (requestCode) {
		case SELECT_PHOTO:
			// Replaces any earlier path with whatever processCameraIntent returns for this result.
			imageFilePath = HelperFunctions.processCameraIntent(getCtx(),resultCode, imageReturnedIntent, imageThumbnail);
			break;
		}
	}

}
