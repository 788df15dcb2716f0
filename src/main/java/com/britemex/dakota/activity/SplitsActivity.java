/*
 * Shows a table of run splits handed over through an Intent. createLink packs a title and a list
 * of Split objects into extras, and onCreate reads them back and inflates one splits_row per
 * split. Each row shows the split's 1-based number, time, distance to two decimals and pace. The
 * side drawer is turned off, and opening and going back use opposite slide animations.
 */
package com.britemex.dakota.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ixdedor.util.Logger;
import com.ixdedor.util.android.IFragment;
import com.britemex.dakota.R;
import com.britemex.dakota.data.Split;

import java.util.ArrayList;
import java.util.List;

public class SplitsActivity extends BriteMexActivity<Integer, IFragment> {
	private static Logger logger = Logger.getLogger(SplitsActivity.class);

	private TableLayout tableSplits;

	public static Intent createLink(Context ctx, String title, List<Split> splitsList) {
		Intent i = new Intent(ctx, SplitsActivity.class);
		// The list must be an ArrayList at runtime, or this cast throws ClassCastException; its
		// elements travel as Parcelables under the "Splits" key that onCreate reads.
		i.putParcelableArrayListExtra("Splits", (ArrayList<? extends Parcelable>) splitsList);
		i.putExtra("Title", title);
		return i;
	}

	@Override
	protected boolean isDrawerEnabled() {
		return false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slideinfromleft, R.anim.slideouttoright);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The transition is overridden before super.onCreate so the screen slides in from the
		// right, mirroring the slide back out in onBackPressed.
		overridePendingTransition(R.anim.slideinfromright, R.anim.slideouttoleft);
		super.onCreate(savedInstanceState);
		getLayoutInflater().inflate(R.layout.splits, getContentPane());
		getActBar().setTitle(getIntent().getStringExtra("Title"));
		getActBar().setDisplayHomeAsUpEnabled(true);

		tableSplits = (TableLayout) findViewById(R.id.tableSplits);

		ArrayList<Split> splitsList = getIntent().getParcelableArrayListExtra("Splits");
		// Row numbers start at 1 and also drive the stripe colour below.
		int i = 1;
		for (Split split : splitsList) {
			TableRow tableRow = (TableRow) getLayoutInflater().inflate(R.layout.splits_row, null);

			((TextView) tableRow.findViewById(R.id.splitText)).setText("" + i);
			((TextView) tableRow.findViewById(R.id.timeText)).setText("" + secondsToString(split.getTime()));
			((TextView) tableRow.findViewById(R.id.distanceText)).setText("" + String.format("%.2f", split.getDistance()));
			((TextView) tableRow.findViewById(R.id.averagePaceText)).setText("" + secondsToString(split.getPace()));
			// Rows alternate colours by parity: with i starting at 1 the first row gets
			// white_text, the second hint_text, the third white_text again.
			tableRow.setBackgroundColor(getResources().getColor(((i % 2 == 0) ? R.color.hint_text : R.color.white_text)));
			tableSplits.addView(tableRow);
			i += 1;
		}
	}

	public String secondsToString(float secs) {
		// Drops the fraction, then writes minutes and zero-padded seconds: 125.7 gives "2:05".
		// Minutes are never folded into hours, so 3725 gives "62:05".
		return (((int) secs / 60) + ":" + String.format("%02d", ((int) secs % 60)));
	}

	@Override
	protected IFragment createFragment(Integer key) {
		return null;
	}
}
