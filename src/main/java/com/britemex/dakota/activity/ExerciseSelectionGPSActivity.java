/*
 * A drawer-less picker that shows one exercise list of the GPS type and returns the chosen
 * exercise to its caller in the "Exercise" extra. A selection that arrives as a result under
 * request code 1082 goes to onExerciseSelected, which sets RESULT_OK and finishes. The back key
 * closes the screen with a shrink-to-center exit animation.
 */
package com.britemex.dakota.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.ixdedor.util.Logger;
import com.britemex.dakota.R;
import com.britemex.dakota.data.Exercise;
import com.britemex.dakota.fragment.ExerciseListFragment;

public class ExerciseSelectionGPSActivity  extends SingleFragmentActivity<ExerciseSelectionGPSActivity.ExerciseListFragmentImpl> {

	private static Logger logger = Logger.getLogger(ExerciseSelectionGPSActivity.class);
	
	@Override
	protected boolean isDrawerEnabled() {
		return false;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActBar().setDisplayHomeAsUpEnabled(true);
    }

	@Override
	protected ExerciseListFragmentImpl createFragment() {
	
		return new ExerciseListFragmentImpl();
	}
	
	public static Intent createLink(Context ctx) {
		return new Intent(ctx, ExerciseSelectionGPSActivity.class);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

	    if(keyCode == KeyEvent.KEYCODE_BACK) {
	        finish();
	        // Passing 0 as the enter animation means only this screen's exit is animated.
	        overridePendingTransition(0, R.anim.shrinktocenter);
	        // Consumes the key so the default back handling does not also run.
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	} //onKeyDown
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{

	    if (requestCode == 1082) 
	    {
	        if (resultCode == RESULT_OK) 
	        {  

				Exercise ex = data.getParcelableExtra("Exercise");
				onExerciseSelected(ex);
	        } 
	    }  
	}//onActivityResult

    public void onExerciseSelected(Exercise ex) 
    {
    	Intent data = new Intent();
		data.putExtra("Exercise", ex);
		setResult(RESULT_OK, data);

	    finish();

    }
    
	public static final class ExerciseListFragmentImpl extends ExerciseListFragment{ 
		/**
		 * The public no-argument constructor lets the framework recreate the fragment after it has
		 * been destroyed.
		 */
		public ExerciseListFragmentImpl(){}
		
		@Override 
		public int getType(){ return EXERCISE_GPS; }
		
		@Override
		protected boolean loadNextPage() throws Exception {
			// Returning false means the list loads no further pages.
			return false;
		}

		@Override
		public int getParentID() {
			// Reports 0 as the parent ID for the GPS list.
			return 0;
		}
	}
}
