/*
 * Shows and edits the signed-in user's profile as a preference list. initData requests the
 * profile, copies name, email, location, gender and bio into shared preferences and waits until
 * the callback reports success or failure. initUI then adds a header with the photo and names,
 * sets each summary from the profile and adds a logout footer. Clicking a preference opens a
 * dialog seeded from shared preferences; its new value is stored and passed to onPreferenceChange,
 * which updates the summary and sends the matching server field. Tapping the photo starts a camera
 * intent whose result is uploaded in onActivityResult.
 */
package com.britemex.dakota.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.ixdedor.util.Callback;
import com.ixdedor.util.Logger;
import com.ixdedor.util.android.I2hPreferenceListFragment;
import com.ixdedor.util.image.ImageFrame;
import com.ixdedor.util.ui.DialogConfirm;
import com.britemex.dakota.App;
import com.britemex.dakota.R;
import com.britemex.dakota.action.UserAction;
import com.britemex.dakota.activity.Start;
import com.britemex.dakota.activity.BriteMexActivity;
import com.britemex.dakota.data.Profile;
import com.britemex.dakota.events.Logout;
import com.britemex.dakota.preferences.CustomPreferenceDialog;
import com.britemex.dakota.preferences.DatePickerDialog;
import com.britemex.dakota.preferences.EditTextDialog;
import com.britemex.dakota.preferences.GenderPickerDialog;
import com.britemex.dakota.ui.HelperFunctions;

public class SettingsPersonalFragment extends I2hPreferenceListFragment
		implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
	private static Logger logger = Logger
			.getLogger(SettingsPersonalFragment.class);

	private Preference prefName;
	private Preference prefLocation;
	private Preference prefEmail;
	private Preference prefGender;
	private Preference prefDOB;
	private Preference prefBio;
	private ImageFrame profilePic;
	Profile profile = null;
	/**
	 * 0 while the request is pending, 1 on success, -1 on error; volatile because the callback
	 * writes it while initData polls it.
	 */
	volatile int profileReturned = 0;
	private String imageFilePath;
	/**
	 * Request code for the camera intent, matched in onActivityResult.
	 */
	public final static int SELECT_PHOTO = 100;

	@Override
	protected void initData() throws Exception {

		profileReturned = 0;
		UserAction.get().getMyProfile(getCtx(), new Callback<Profile>(getCtx()) {

			@Override
			protected void onSuccess(Profile profile) {
				// Assigned before profileReturned becomes 1, so once the wait loop sees 1 it also
				// sees this profile.
				SettingsPersonalFragment.this.profile = profile;
				PreferenceManager prefManager = getPreferenceManager();
				SharedPreferences prefs = prefManager.getSharedPreferences();
				SharedPreferences.Editor editor = prefs.edit();

				// We only use this information from the profile
				editor.putString(getString(R.string.settings_key_name),
						profile.getShortName());
				editor.putString(getString(R.string.settings_key_email),
						profile.getEmail());
				editor.putString(getString(R.string.settings_key_location),
						profile.getLocation());
				editor.putString(getString(R.string.settings_key_gender),
						profile.getGender());
				editor.putString(getString(R.string.settings_key_bio),
						profile.getBio());

				// Committed before signalling success so the stored values are in place when
				// initUI and the dialogs read them.
				editor.commit();

				profileReturned = 1;

			}

			@Override
			public void onError(Throwable e) {
				// Leaves profile null, so the check after the wait throws.
				profileReturned = -1;
			}

		});

		logger.debug("Waiting for profile to return " + profileReturned);
		while (profileReturned == 0) {
			Thread.sleep(10);
		}
		if (profile == null) {
			throw new Exception("Profile could not be loaded");
		}

	};

	@Override
	protected int getLayoutID() {
		return R.layout.settings_list_fragment;
	}

	@Override
	protected int getListID() {
		return android.R.id.list;
	}

	@Override
	protected int getXMLID() {
		return R.xml.settings_personal;
	}

	@Override
	protected void onBindPreference() {
	};

	@Override
	public void initUI() {
		super.initUI();

		View headerView = getLayoutInflater().inflate(R.layout.settings_header,
				null);
		profilePic = (ImageFrame) headerView.findViewById(R.id.profilePic);
		// profile is non-null here because initData throws when it could not be loaded.
		profilePic.setUrl(profile.getImage());

		((TextView) headerView.findViewById(R.id.textShortName))
				.setText(profile.getShortName());
		((TextView) headerView.findViewById(R.id.textUsername))
				.setText("@" + profile.getUsername());

		getListView().addHeaderView(headerView);

		profilePic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent cameraIntent = HelperFunctions
						.getCameraIntent(getCtx());
				startActivityForResult(cameraIntent, SELECT_PHOTO);
			}
		});

		prefName = findPreference(getString(R.string.settings_key_name));
		prefEmail = findPreference(getString(R.string.settings_key_email));
		prefLocation = findPreference(getString(R.string.settings_key_location));
		prefGender = findPreference(getString(R.string.settings_key_gender));
		findPreference(getString(R.string.settings_key_height));
		findPreference(getString(R.string.settings_key_weight));
		prefDOB = findPreference(getString(R.string.settings_key_dob));
		prefBio = findPreference(getString(R.string.settings_key_bio));

		prefName.setSummary(profile.getShortName());
		prefEmail.setSummary(profile.getEmail());
		prefLocation.setSummary(profile.getLocation());
		prefGender.setSummary(profile.getGender());
		prefDOB.setSummary(profile.getDOB());
		prefBio.setSummary(profile.getBio());

		prefName.setOnPreferenceClickListener(this);
		prefEmail.setOnPreferenceClickListener(this);
		prefLocation.setOnPreferenceClickListener(this);
		prefGender.setOnPreferenceClickListener(this);
		prefDOB.setOnPreferenceClickListener(this);
		prefBio.setOnPreferenceClickListener(this);

		View footerView = getLayoutInflater().inflate(
				R.layout.settings_footer, null);
		footerView.findViewById(R.id.btnLogout).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// On confirmation the user is logged out before the start screen is opened
						// and the Logout event is posted.
						DialogConfirm.showConfirm(getCtx(),
								R.string.logout_sure, R.string.yes,
								new Runnable() {
									@Override
									public void run() {
										UserAction.get().logout();
										Intent intent = new Intent(getCtx(),
												Start.class);
										// setFlags replaces any flags and addFlags then adds
										// NEW_TASK, so both flags end up set.
										intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										
										startActivity(intent);
										logger.debug("Posting logout event to eventbus");
										App.get().getEventBus().post(new Logout());
									}
								}, R.string.no);
					}
				});
		getListView().addFooterView(footerView);
	}

	@Override
	public boolean onPreferenceChange(final Preference preference, Object newValue) {
		logger.debug("onPreferenceChange" + preference.getKey() + " "
				+ newValue.toString());
		
		// Maps the preference key to the server field name, such as gender to "sex"; keys not
		// listed here leave field null and no request is sent.
		String field = null;
		if (preference.getKey().equals(getString(R.string.settings_key_name)))
			field = "short_name";
		else if (preference.getKey().equals(getString(R.string.settings_key_email)))
			field = "email";
		else if (preference.getKey().equals(getString(R.string.settings_key_location)))
			field="location";
		else if (preference.getKey().equals(getString(R.string.settings_key_gender)))
			field="sex";
		else if (preference.getKey().equals(getString(R.string.settings_key_dob)))
			field="date_of_birth";
		else if (preference.getKey().equals(getString(R.string.settings_key_bio)))
			field="bio";
		
		
		if (preference.getKey().equals(getString(R.string.settings_key_name)))
			prefName.setSummary(newValue.toString());
		else if (preference.getKey().equals(getString(R.string.settings_key_email)))
			prefEmail.setSummary(newValue.toString());
		else if (preference.getKey().equals(getString(R.string.settings_key_location)))
			prefLocation.setSummary(newValue.toString());
		else if (preference.getKey().equals(getString(R.string.settings_key_gender)))
			prefGender.setSummary(newValue.toString());
		else if (preference.getKey().equals(getString(R.string.settings_key_dob)))
			prefDOB.setSummary(newValue.toString());
		else if (preference.getKey().equals(getString(R.string.settings_key_bio)))
			prefBio.setSummary(newValue.toString());

		final Preference fPref = preference;
		
		// The value is cast to String, as every dialog in onPreferenceClick stores its value as a
		// String.
		if(field != null) UserAction.get().updateUserSetting(getCtx(), UserAction.get().getOwnUserName(), field , (String)newValue, 
				new Callback<String>(getCtx()){
					@Override
					protected void onSuccess(String result) {
						logger.debug("Successfully Update: " + fPref.getKey() + " " + newValue);						
					}
					
					@Override
					public void onError(Throwable e) {
						((BriteMexActivity)getCtx()).croutonAlert("Could not Update: " + fPref.getKey() + " " + newValue);
					}
					
				});
		
		
		// Returning true accepts the change even before the server has answered.
		return true;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Gender opens a gender picker, date of birth a date picker, and every other key,
		// including name, email, location and bio, a text dialog.
		CustomPreferenceDialog dialog;

		// Create the correct dialog object
		if (preference.getKey().equals(getString(R.string.settings_key_gender)))
			dialog = new GenderPickerDialog();
		else if (preference.getKey().equals(getString(R.string.settings_key_dob)))
			dialog = new DatePickerDialog();
		else
			dialog = new EditTextDialog();

		// Set initial value
		dialog.setValue(preference.getSharedPreferences().getString(preference.getKey(), ""));

		// Set on change listener
		dialog.setOnValueChangedListener(new CustomPreferenceDialog.OnValueChangedListener() {
			@Override
			public void onValueChanged(Object value) {
				// Committed before onPreferenceChange so the next dialog for this key opens with
				// the new value.
				SharedPreferences.Editor editor = preference.getSharedPreferences().edit();
				editor.putString(preference.getKey(), (String) value);
				editor.commit();
				SettingsPersonalFragment.this.onPreferenceChange(preference,
						value);
			};
		});
		
		// Set title
		if (preference.getTitle() != null)
			dialog.setTitle(preference.getTitle().toString());
		else if(preference.getKey().equals(getString(R.string.settings_key_bio)))
			dialog.setTitle(R.string.settings_app_bio);

		// Set no button and show
		dialog.setNoAction("Cancel");
		dialog.show(getFragManager());
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

		// Only SELECT_PHOTO is handled; other request codes only reach the superclass.
		switch (requestCode) {
		case SELECT_PHOTO:

			// The camera result is processed with profilePic passed in, and the returned file path
			// is then uploaded as the new profile photo.
			imageFilePath = HelperFunctions.processCameraIntent(getCtx(),
					resultCode, imageReturnedIntent, profilePic);

			UserAction
					.get()
					.updateProfilePhoto(
							getCtx(),
							imageFilePath);

			break;
		}

	}

}
