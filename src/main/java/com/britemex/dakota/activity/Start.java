/*
 * Splash screen that shows the app version, registers for push messages only when a GCM sender ID
 * is set, and parses the temporary menu. After one second it moves on to ProfileActivity when a
 * stored DATA_API_KEY marks the user as logged in, or to SplashPagerActivity otherwise.
 */
package com.britemex.dakota.activity;

import android.widget.TextView;

import com.ixdedor.util.Logger;
import com.ixdedor.util.android.I2hSplash;
import com.britemex.dakota.App;
import com.britemex.dakota.Const;
import com.britemex.dakota.R;
import com.britemex.dakota.data.TempMenu;
import com.britemex.dakota.push.GCMIntentService;

public class Start extends I2hSplash {
	private static Logger logger = Logger.getLogger(Start.class);

	@Override
	protected int getLayoutID() {
		return R.layout.splash;
	}

	@Override
	protected void initUI() {
		super.initUI();
		TextView version = (TextView) findViewById(R.id.version);
		version.setText("" + App.get().getVersion(false));
	}

	@Override
	protected void initData() {
		// A null sender ID skips push registration entirely, so no push ID is requested.
		if (Const.GCM_SENDER_ID != null) {
			GCMIntentService.registerPushID(this);
		}
		TempMenu.parseJsonToMenu();
	}

	@Override
	protected Class nextPageClass() {
		Class nextClass;
		// Only the presence of the key is checked here, not its value.
		if (getData().exists("DATA_API_KEY")) {
			logger.debug("We are logged in");
			nextClass = ProfileActivity.class;
		} else {
			logger.debug("We are not logged in");
			nextClass = SplashPagerActivity.class;
		}
		return nextClass;
	}

	@Override
	protected float getSecondsToWait() {
		return 1.0f;
	}
}
