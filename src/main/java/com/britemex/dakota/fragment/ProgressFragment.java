/*
 * Loads one exercise's progress for a user and draws it as a header plus a horizontal bar chart.
 * initData reads the exercise from the local database, starts the asynchronous progress request
 * and waits until its callback sets progress or flags a failure. initUI then fills the progress
 * header layout and builds one bar view per data point of the first chart through ChartAdapter.
 * initUI reads progress and exercise without checks, so initData must have completed first.
 * Subclasses supply the title, exercise ID and username.
 */
package com.britemex.dakota.fragment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdedor.util.Callback;
import com.ixdedor.util.Logger;
import com.ixdedor.util.android.I2hFragmentLoader;
import com.britemex.dakota.App;
import com.britemex.dakota.R;
import com.britemex.dakota.action.ProgressAction;
import com.britemex.dakota.activity.BriteMexActivity;
import com.britemex.dakota.adapter.ProgressPagerAdapter;
import com.britemex.dakota.data.Chart;
import com.britemex.dakota.data.Data;
import com.britemex.dakota.data.Exercise;
import com.britemex.dakota.data.Progress;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public abstract class ProgressFragment extends I2hFragmentLoader{
	private static Logger logger = Logger.getLogger(ProgressFragment.class);
	
	/**
	 * Written by the request callback and polled by the wait loop in initData; volatile makes the
	 * callback's write visible to the waiting thread.
	 */
	volatile Progress progress;	
	/**
	 * Set by onError so the wait loop ends without a result.
	 */
	private volatile boolean progressFailed;
	private Exercise exercise;
	private HorizontalScrollView chartScrollView;
	
	protected abstract String getTitle();

	@Override
	protected void initData() throws Exception {
		// Kept for getView, which takes the number format and conversion factor for bar labels
		// from it.
		exercise = App.get().getDatabase().getExercise(
				getExerciseID());
		logger.debug("Progress fragmnet: " + getUsername());
		// Reset on each load so a failure from an earlier load does not end the new wait at once.
		progressFailed = false;
		ProgressAction.get().getProgress(getCtx(), getUsername(),
				getExerciseID(), new Callback<Progress>(getCtx()) {

					@Override
					protected void onSuccess(Progress result) throws Exception {
						progress = result;
					}
					
					@Override
					public void onError(Throwable e) {
						// Set before the alert so the wait loop ends even when there is no context
						// to show the alert in.
						progressFailed = true;
						if (getCtx() != null)
							((BriteMexActivity) getCtx())
									.croutonAlert(R.string.no_connection);
					}

					@Override
					public void onFinish() {

					}
				});

		// Blocks this loader thread, polling every 10 ms, until onSuccess assigns progress or
		// onError reports a failure, so initUI can read progress without a null check.
		while (progress == null && !progressFailed) {
			Thread.sleep(10);
		}
		// Reached only when onError ended the wait; throwing stops here instead of returning with
		// a null progress that initUI would dereference.
		if (progress == null) {
			throw new Exception("Progress could not be loaded");
		}

	}


	@Override
	protected void initUI() throws Exception {
		ProgressPagerAdapter.setUpProgressPagerItem(findViewById(R.id.progressRoot), progress, exercise, getTitle());
		findViewById(R.id.viewProgress).setVisibility(View.GONE);
		findViewById(R.id.progressBackgroundHolder).setBackgroundResource(R.drawable.btn_progress_pager_plain);
		LinearLayout chartContainer = (LinearLayout) findViewById(R.id.chartContainer);
		chartScrollView = (HorizontalScrollView) findViewById(R.id.chartScrollView);
		
		// The no-training message shows only when the all-time total is exactly 0.0.
		findViewById(R.id.noTrainingTextView).setVisibility(progress.getAllTime() == 0.0f ? View.VISIBLE : View.GONE);
		
		// Only the first chart is drawn; with no charts the chart container is hidden.
		if(progress.getCharts().size() > 0){
			ChartAdapter chartAdapter = new ChartAdapter(progress.getCharts().get(0));
			// Bars are built by calling the adapter directly rather than through an AdapterView,
			// with a null convertView so each position inflates its own layout.
			for(int i = 0; i < chartAdapter.getCount(); i++){
				View view = chartAdapter.getView(i, null, chartContainer);
				chartContainer.addView(view);
			}		
			// Delayed so the added bar views can be laid out before scrolling; scrolling fully
			// right shows the newest bars.
			h.postDelayed(new Runnable(){
				@Override
				public void run() {
					chartScrollView.fullScroll(View.FOCUS_RIGHT); 
				}			
			}, 100);
		}else{
			chartContainer.setVisibility(View.GONE);
		}
		
	}
	
	
	/**
	 * Turns each Data point of a chart into one bar view, sized by its share of the largest total
	 * and labelled with a weekday letter counted on from the first point's date.
	 */
	public class ChartAdapter extends BaseAdapter{
		
		/**
		 * Largest total in the chart, or 1 when every total is 0, so total / max never divides by
		 * zero: totals 0 and 0 give max 1 and both bars weight 0.
		 */
		private float max = 0;
		private final List<Data> data;
		private int weekdayOffset = 0;
		
		public ChartAdapter(Chart chart){
			this.data = chart.getData();
			for(Data object : data) max = object.getTotal() > max ? object.getTotal() : max;
			if(max == 0) max = 1;
			weekdayOffset = 0;
			// Date.getDay counts from Sunday as 0, so a first date on a Wednesday gives offset 3;
			// if parsing fails the offset stays 0 and labels start at S.
			String d = data.get(0).getDate();
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			try {
				Date date = formatter.parse(d);
				weekdayOffset = date.getDay();
			} catch (ParseException e) {
				logger.error("Exception", e);
			}			
		}
		
		/**
		 * Ordered to match Date.getDay; both "S" entries get the weekend background in getView.
		 */
		private String[] weekdays = new String[]{"S", "M", "T", "W", "T", "F", "S"};

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null) convertView = getLayoutInflater().inflate(R.layout.bar_item, null);
			
			// Put in day
			String dayText = weekdays[(weekdayOffset+position) % weekdays.length];
			((TextView) convertView.findViewById(R.id.barTextDay)).setText(dayText);
			((TextView) convertView.findViewById(R.id.barTextDay)).setBackgroundColor(getResources().getColor(dayText.equals("S") ? R.color.bar_weekend_background : R.color.transparent));;
			
			// Put in data
			float total = data.get(position).getTotal();
			// For total 30 and max 120 this gives 0.25, so the bar takes weight 0.25 and the space
			// above it 0.75.
			float percentage = total /max;
			TextView textAmount = ((TextView) convertView.findViewById(R.id.textAmount));
			// Zero totals show no text; other totals are multiplied by the exercise's conversion
			// factor and printed with its chart format.
			textAmount.setText( total == 0 ? "" : String.format(exercise.getChartStringFormat(), total * exercise.getConversionFactor()) );
			LinearLayout.LayoutParams barParams = (LinearLayout.LayoutParams) convertView.findViewById(R.id.bar).getLayoutParams();
			barParams.weight = percentage;
			LinearLayout.LayoutParams overBarParams = (LinearLayout.LayoutParams) convertView.findViewById(R.id.overBar).getLayoutParams();
			overBarParams.weight = 1 - percentage;
			
			// The params are set back on the views so the changed weights take effect.
			convertView.findViewById(R.id.overBar).setLayoutParams(overBarParams);
			convertView.findViewById(R.id.bar).setLayoutParams(barParams);
			
			return convertView;
		}

		
		
		
	}

	protected int getLayoutID() {
		return R.layout.progress;
	}
	
	protected abstract int getExerciseID();
	protected abstract String getUsername();

}
