/*
 * A password-reset screen that works without login and has no drawer and no fragments. The
 * keyboard's Done action and the reset button both call forgotPassword, which checks the email,
 * swaps the button for a progress view and asks UserAction to send the reset. The callback shows
 * the returned message in a dialog whose OK closes the screen, or shows an error alert on failure.
 * When the request finishes, the callback brings the button back.
 */
package com.britemex.dakota.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.ixdedor.util.Callback;
import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Logger;
import com.ixdedor.util.android.IFragment;
import com.britemex.dakota.R;
import com.britemex.dakota.action.UserAction;
import com.britemex.dakota.ui.ConfirmDialog;

import java.io.UnsupportedEncodingException;

public class ForgotPassActivity extends BriteMexActivity<Integer, IFragment>
	implements View.OnClickListener
{
	/**
	 * Set to this activity in onCreate.
	 */
	Context ctx;
	private EditText editEmail;
	
	private static Logger logger = Logger.getLogger(ForgotPassActivity.class);
	   private View btnResetPass;
	   private View progressView;
	
	   
	@Override
	protected boolean isDrawerEnabled() {
		return false;
	}
	
	@Override
	protected boolean requiresLogin() {
		return false;
	}
	  
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
 
        ctx = this;
          // The layout is set directly instead of through a fragment, which matches createFragment
          // returning null.
          setContentView(R.layout.forgot);
          
          getActBar().setDisplayHomeAsUpEnabled(true);
          
          btnResetPass = findViewById(R.id.btnResetPass);
          progressView = findViewById(R.id.progressView);
          
          btnResetPass.setOnClickListener(this);
          
          editEmail = (EditText) findViewById(R.id.editEmail);
          
          getActBar().setDisplayShowCustomEnabled(true);
          getActBar().setDisplayHomeAsUpEnabled(true);
          
          editEmail.setOnEditorActionListener(new TextView.OnEditorActionListener(){

      		    @Override
      		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
      		        // Only the Done action triggers a reset; other editor actions return false so
      		        // their default handling runs.
      		        if (actionId == EditorInfo.IME_ACTION_DONE) {
      		        	try {
							forgotPassword();
						} catch (UnsupportedEncodingException e) {

							// An encoding failure from forgotPassword is shown to the user as an
							// invalid-email alert.
							croutonAlert("Error, invalid email");
						}
      		            return true;
      		        }
      		        return false;
      		    }
          	
          	});
        
    }
	
	@Override
	protected IFragment createFragment(Integer key)  {
		return null;
	}
	
	@Override
	public void onClick(View v) {
		
		// Only the reset button is handled; clicks from any other view do nothing.
		switch (v.getId()) {
		
		case R.id.btnResetPass:
	
			try {
				forgotPassword();
			} catch (UnsupportedEncodingException e) {

				croutonAlert("Error, invalid email");
			}

			break;
		}

	}

	private void forgotPassword() throws UnsupportedEncodingException {
		String email = editEmail.getText().toString();
		
		// A blank email stops here with an alert, before any view changes or the reset request.
		if (GenUtils.isBlank(email))
		{
			((BriteMexActivity)getCtx()).croutonAlert("Email cannot be blank");
		}
		else
		{
			InputMethodManager imm = (InputMethodManager)getCtx().getSystemService(
				      Context.INPUT_METHOD_SERVICE);
				// Hides the keyboard so the progress view and the later dialog are not covered.
				imm.hideSoftInputFromWindow(editEmail.getWindowToken(), 0);
				
		      // The button stays hidden while the request runs, so it cannot be pressed again
		      // until onFinish shows it.
		      btnResetPass.setVisibility(View.GONE);
		      progressView.setVisibility(View.VISIBLE);
		      UserAction.get().forgotPassword(getCtx(), email, new Callback<String>(getCtx()) 
		    		  {

						@Override
						protected void onSuccess(String result)	throws Exception {
							ConfirmDialog confirmDialog = new ConfirmDialog();
				        	confirmDialog.setTitle(R.string.pass_reset_title);
				        	// The dialog text is the string that the reset call returns.
				        	confirmDialog.setMessage(result);
				        	confirmDialog.setYesAction(R.string.ok, 
				        	   	   new Runnable()
				      		      {
					        	   		// The screen closes only after the user confirms the
					        	   		// dialog.
					        	   		@Override 
					        	   		public void run() { ForgotPassActivity.this.finish();} 
				        	   		});
				        	
				        	confirmDialog.show(getSupportFragmentManager());
				        	
						}

						@Override
						protected void onError(Throwable e) {
							logger.error(e);
							((BriteMexActivity)ForgotPassActivity.this.getCtx()).croutonAlert(R.string.error_resetting_pass);
						}
						
						@Override
						public void onFinish()
						{
					      // Restores the button and hides the progress view so the user can try
					      // again.
					      btnResetPass.setVisibility(View.VISIBLE);
					      progressView.setVisibility(View.GONE);
						}
			
					
						});
		}	//if blank
	} //forgotPassword

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    final int itemId = item.getItemId();
	    switch (itemId) {
	      case android.R.id.home:
	    	  finish();
	      break;
	  }
	  // Returns true for every item, including ones other than home, so none of them reach the
	  // default handling.
	  return true;

	} //onOptionsItemSelected

	  
}
