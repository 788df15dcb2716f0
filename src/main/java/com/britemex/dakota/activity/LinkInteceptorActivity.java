/*
 * Routes an incoming link to a screen by turning the link into an argument array and matching it
 * against known routes. Web links opened with the view action contribute their URI path segments,
 * while links using the app's own scheme have the scheme prefix removed and the rest split on
 * slashes. A recognised route starts its activity and closes this one; otherwise the arguments are
 * shown in a confirmation message.
 */
package com.britemex.dakota.activity;

import android.content.Intent;
import android.os.Bundle;

import com.ixdedor.util.Logger;
import com.ixdedor.util.Printer;
import com.ixdedor.util.android.IFragment;
import com.britemex.dakota.R;

import java.util.Arrays;
import java.util.List;

public class LinkInteceptorActivity extends BriteMexActivity<Integer, IFragment> {

	private static Logger logger = Logger
			.getLogger(LinkInteceptorActivity.class);

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		getLayoutInflater().inflate(R.layout.link_inteceptor, getContentPane());

		String data = this.getIntent().getData().toString();
		logger.error("Intercept Link: " + data);

		Intent intent = getIntent();
		String action = intent.getAction();
		String[] arguments;
		// Web links are only routed when the intent action is the view action; other actions fall
		// through and leave the inflated layout on screen.
		if (data.contains("http://")) {// look for internet links
			if (Intent.ACTION_VIEW.equals(action)) {
				List<String> segments = intent.getData().getPathSegments();
				parseLink(segments.toArray(new String[segments.size()]));
			}
		} else if (data.contains("com.britemex.dakota://")) {// look for
																// application
																// links
			data = data.replace("com.britemex.dakota://", "");
			arguments = data.split("/");
			parseLink(arguments);
		}
	}

	/**
	 * Reads the first element directly, so callers must pass at least one argument.
	 */
	private void parseLink(String[] arguments) {
		String arg1 = arguments[0];
		Intent intent = null;
		Printer.print(arguments);
		// Only a route of exactly two parts beginning with "users" matches, opening the profile
		// for the second part.
		if (arg1.equals("users") && arguments.length == 2)
			intent = ProfileActivity.createLink(getCtx(), arguments[1]);

		if (intent != null) {
			startActivity(intent);
			finish();
		} else {
			((BriteMexActivity) getCtx()).croutonConfirm(Arrays
					.toString(arguments));
		}
	}

	@Override
	protected IFragment createFragment(Integer key) {
		return null;
	}
}
