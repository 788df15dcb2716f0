/*
 * Shows the library's DialogSpinner on a bare activity and checks that its own layout was
 * inflated: the loading text is visible with its 'Loading...' string and the spinner frame has a
 * background.
 */
package com.ixdedor.util.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.ixdedor.util.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The harness and the generated R at work: the spinner dialog shows its own layout. */
@RunWith(RobolectricTestRunner.class)
public class DialogSpinnerTest {
	@Test
	public void showsItsLayoutWithTheLoadingText() {
		// A plain Activity is enough as the dialog's context.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DialogSpinner spinner = new DialogSpinner(activity);
		spinner.show();
		assertTrue(spinner.isShowing());
		TextView text = (TextView) spinner.findViewById(R.id.loadingText);
		assertEquals(View.VISIBLE, text.getVisibility());
		assertEquals("Loading...", text.getText().toString());
		assertTrue(spinner.findViewById(R.id.spinnerFrame).getBackground() != null);
	}
}
