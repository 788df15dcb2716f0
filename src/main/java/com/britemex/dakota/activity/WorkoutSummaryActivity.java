/*
 * Lists the items of a planned workout, or of a free-form activity when no workout is given, and
 * lets the user tick items done, edit, add, copy and swipe-delete them before handing everything
 * to a post screen. The activity builds an action-bar header with a title and a save button, and
 * hosts one fragment that owns a WorkoutProgress and an optional Workout. The fragment's initData
 * reads both from its arguments; when the workout has no items it loads the workout through
 * WorkoutAction and polls until a callback sets the workout or an error. initUI then builds a list
 * whose adapter reads the progress list directly. Items are edited in WorkoutAddActivity, and
 * onActivityResult stores each returned item at its index and redraws. In workout mode, when the
 * progress has additional items, one extra separator row sits in the list, so several methods
 * shift positions after it by one.
 */
package com.britemex.dakota.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdedor.util.Logger;
import com.ixdedor.util.android.I2hFragmentLoader;
import com.ixdedor.util.image.ImageFrame;
import com.ixdedor.util.ui.ConfirmDialog;
import com.britemex.dakota.R;
import com.britemex.dakota.action.WorkoutAction;
import com.britemex.dakota.data.Exercise;
import com.britemex.dakota.data.ItemProgress;
import com.britemex.dakota.data.Workout;
import com.britemex.dakota.data.WorkoutProgress;
import com.britemex.dakota.ui.ShowCaseHelper;

import de.timroes.swipetodismiss.SwipeDismissList;

/**
 * The fragment's initUI sets the text of the private title field, which onCreate assigns from the
 * inflated action-bar header.
 */
public class WorkoutSummaryActivity extends SingleFragmentActivity<WorkoutSummaryActivity.WorkoutProgressFragment> {
	private static Logger logger = Logger.getLogger(WorkoutSummaryActivity.class);

	/**
	 * The fragment's initData reads these same extra keys from its arguments. With no
	 * "WorkoutProgress" given, initUI builds a fresh WorkoutProgress from this workout.
	 */
	public static Intent createLink(Context ctx, Workout workout) {
		Intent intent = new Intent(ctx, WorkoutSummaryActivity.class);
		intent.putExtra("Workout", workout);
		return intent;
	}

	/**
	 * Only a positive workout id adds a Workout built from that id alone. The fragment reloads a
	 * workout whose item list is null or empty. With an id of 0 or less, no Workout is set and the
	 * screen runs in activity mode.
	 */
	public static Intent createLink(Context ctx, WorkoutProgress workoutProgress) {
		Intent intent = new Intent(ctx, WorkoutSummaryActivity.class);
		if (workoutProgress.getWorkoutID() > 0) {
			logger.debug("Workout id>0: adding workout to extras "+workoutProgress.getWorkoutID());
			intent.putExtra("Workout", new Workout(workoutProgress.getWorkoutID()));
		}
		intent.putExtra("WorkoutProgress", workoutProgress);
		return intent;
	}

	@Override
	protected boolean isDrawerEnabled() {
		return false;
	}

	public static final class WorkoutProgressFragment extends I2hFragmentLoader implements View.OnClickListener {
		/**
		 * Request code used when picking an exercise to add. ACTION_WORKOUT_PROGRESS is used when
		 * editing one item. onActivityResult branches on these two codes.
		 */
		private static final int ACTION_ADD_ACTIVITY = 1098;
		private static final int ACTION_WORKOUT_PROGRESS = 1099;
		private TextView textTitle;
		private ListView listView;
		/**
		 * Volatile so the polling loop in initData sees the values the load callback writes.
		 */
		private volatile Workout workout;
		private volatile Throwable loadError;
		/**
		 * When workout is null, the screen is in free-form activity mode. Many branches below test
		 * this.
		 */
		private WorkoutProgress workoutProgress;
		private WorkoutItemAdapter adapter;
		private CheckBox checkBoxAll;
		private View textAdditionalActivity;

		@Override
		protected int getLayoutID() {
			return R.layout.workout_summary;
		}

		@Override
		protected void initData() throws Exception {
			this.workout = getArguments().getParcelable("Workout");
			this.workoutProgress = getArguments().getParcelable("WorkoutProgress");
			// In activity mode, if no item has been added yet, the editor opens at once for item
			// 0. Cancelling it leaves for exercise selection, as handled in onActivityResult.
			if (this.workout == null && !this.workoutProgress.firstActivityAdded) {
				Intent intent = WorkoutAddActivity.createLink(getCtx(), workoutProgress.getItemProgress(0), 0);
				this.startActivityForResult(intent, ACTION_WORKOUT_PROGRESS);
				getActivity().overridePendingTransition(R.anim.slideinfromright, R.anim.slideouttoleft);
			}
			if (this.workout != null) {
				// A workout with null or no items is treated as carrying only an id. It is cleared
				// so the loop below waits for the callback to fill it. For example, a link built
				// from progress with workout id 7 reloads workout 7.
				if (this.workout.getWorkoutItems() == null || this.workout.getWorkoutItems().size() == 0) {
					int id = this.workout.getId();
					this.workout = null;
					// Cleared so the wait loop only ends on this load's own result.
					loadError = null;
					WorkoutAction.get().getWorkout(getCtx(), id, new com.ixdedor.util.Callback<Workout>(getCtx()) {

						@Override
						protected void onSuccess(Workout result) throws Exception {
							workout = result;
						}

						@Override
						public void onError(Throwable t) {
							loadError = t;
						}
					});
				}
				// Wait until the full workout has been loaded
				while (this.workout == null && loadError == null) {
					// This polls every 10 ms until onSuccess assigns the loaded workout or onError
					// reports a failure.
					Thread.sleep(10);
				}
				// Reached with a null workout only when the callback reported an error. The
				// exception wraps that Throwable. A workout that already had items skips the loop
				// entirely.
				if (this.workout == null) {
					throw new Exception("workout could not be loaded", loadError);
				}
			}

		}

		@SuppressWarnings("deprecation")
		@Override
		protected void initUI() throws Exception {
			listView = (ListView) findViewById(android.R.id.list);
			// Footer and header are added before redrawItems attaches the adapter, which older
			// ListView versions require. The header also shifts row positions by one.
			listView.addFooterView(getLayoutInflater().inflate(R.layout.workout_summary_footer, null));
			listView.addHeaderView(getLayoutInflater().inflate(R.layout.workout_summary_header, null));
			logger.debug("Setting listview onitemclick ");
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					// For example, with one header, a tap on list position 3 gives pos 2. Taps on
					// the header or footer fall outside 0..count-1 and are ignored.
					int pos = position - listView.getHeaderViewsCount();
					if (pos < 0 || pos >= adapter.getCount()) {
						return;
					}
					adapter.doOnClick(pos);
				}
			});
			View workoutSummaryHeader = findViewById(R.id.workoutSummaryHeader);
			textTitle = (TextView) findViewById(R.id.textTitle);
			TextView numberDuration = (TextView) findViewById(R.id.numberDuration);
			TextView numberDifficulty = (TextView) findViewById(R.id.numberDifficulty);
			findViewById(R.id.btnAddActivity).setOnClickListener(this);
			// The button label and the activity title depend on the mode.
			if (this.workout == null) {
				((TextView)findViewById(R.id.btnAddActivityText)).setText(R.string.add_activity);
				((WorkoutSummaryActivity) getActivity()).title.setText(R.string.activity);
			} else {
				((TextView)findViewById(R.id.btnAddActivityText)).setText(R.string.add_additional);
				((WorkoutSummaryActivity) getActivity()).title.setText(R.string.workout);
			}
			textAdditionalActivity = findViewById(R.id.textAdditionalActivity);
			checkBoxAll = (CheckBox) findViewById(R.id.checkBoxAll);
			checkBoxAll.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Copies the master checkbox state into every item, writes each item back, and
					// then redraws.
					for (int i = 0; i < workoutProgress.size(); i++) {
						ItemProgress itemProgress = workoutProgress.getItemProgress(i);
						itemProgress.completed = checkBoxAll.isChecked();
						workoutProgress.setItemProgress(i, itemProgress);
					}
					redrawItems();
				}
			});
			workoutSummaryHeader.setVisibility(workout == null ? View.GONE : View.VISIBLE);
			if (this.workout != null) {
				numberDifficulty.setVisibility(this.workout.getDifficulty() == null ? View.GONE : View.VISIBLE);
				textTitle.setText(this.workout.getName());
				numberDuration.setText(this.workout.getDuration() + "m");
				// A zero duration hides both the duration and its dot separator.
				if (this.workout.getDuration() == 0) {
					numberDuration.setVisibility(View.GONE);
					findViewById(R.id.textDifficultyDot).setVisibility(View.GONE);
				}
				numberDifficulty.setText(this.workout.getDifficulty());
			}
			// Must run before setupSwipeToDismiss and redrawItems, because the adapter reads
			// workoutProgress on every call.
			if (this.workoutProgress == null) {
				this.workoutProgress = new WorkoutProgress(this.workout);
			}
			setupSwipeToDismiss();
			redrawItems();

		}

		public void setupSwipeToDismiss() {
			logger.debug("Using swipe to dismiss");
			// The callback turns a list position into an item index and removes that item from the
			// progress list. Undo puts it back at the same index.
			SwipeDismissList.OnDismissCallback callback = new SwipeDismissList.OnDismissCallback() {

				@Override
				public SwipeDismissList.Undoable onDismiss(AbsListView listView, int position) {
					if (listView instanceof ListView) {
						// For example, with one header, a swipe on list position 4 becomes 3. If
						// the separator sits at 2 in workout mode, 3 is past it and becomes item
						// index 2.
						position = position - ((ListView) listView).getHeaderViewsCount();
					}
					// Rows below the "i did some extra" line are one ahead of their item index,
					// as in doOnClick.
					if (workout != null && workoutProgress.hasAdditional() && position > workoutProgress.postionFirstAdditional()) {
						position--;
					}
					// getItem reads the progress list, so this removal changes the progress data
					// itself, not just the display.
					final ItemProgress itemToDelete = adapter.getItem(position);
					// Remove the item from the adapter.
					adapter.remove(itemToDelete);

					final int finalPosition = position;
					return new SwipeDismissList.Undoable() {

						@Override
						public void undo() {
							adapter.insert(itemToDelete, finalPosition);
						}

						@Override
						public void discard() {

						}
					};
				}
			};
			// SINGLE_UNDO keeps a single pending undo.
			SwipeDismissList swipeList = new SwipeDismissList(listView, callback, SwipeDismissList.UndoMode.SINGLE_UNDO);
			swipeList.setRequireTouchBeforeDismiss(false);
			
			swipeList.setUndoString(getString(R.string.swipe_deleted_text));
			swipeList.setUndoMultipleString(getString(R.string.swipe_deleted_text_multiple));
		}

		/**
		 * The first call creates and attaches the adapter; later calls only notify it. The master
		 * checkbox is synced only in workout mode.
		 */
		public void redrawItems() {
			if (adapter == null) {
				adapter = new WorkoutItemAdapter();
				listView.setAdapter(adapter);
			} else {
				adapter.notifyDataSetChanged();
			}
			if (this.workout != null) {
				checkBoxAll.setChecked(this.workoutProgress.allDone());
			}
		}

		public class WorkoutItemAdapter extends BaseAdapter {
			@Override
			public int getCount() {

				// Counts one extra row for the separator. For example, 3 items with additional
				// entries give 4 rows.
				return workout != null && workoutProgress.hasAdditional() ? workoutProgress.getItemProgresses().size() + 1
						: workoutProgress.getItemProgresses().size();
			}

			@Override
			public ItemProgress getItem(int position) {
				// Takes an item index, not a row index. Callers adjust for the separator first.
				return workoutProgress.getItemProgresses().get(position);
			}

			public void remove(ItemProgress item) {
				workoutProgress.getItemProgresses().remove(item);
				notifyDataSetChanged();
			}

			public void insert(ItemProgress itemToDelete, int position) {
				workoutProgress.getItemProgresses().add(position, itemToDelete);
				notifyDataSetChanged();
			}

			@Override
			public long getItemId(int position) {
				// The id is just the row position.
				return position;
			}

			/**
			 * Takes a row index with the header already removed. A tap on the separator does
			 * nothing, and rows after it step back one. For example, with the separator at 2, row
			 * 3 opens item 2.
			 */
			public void doOnClick(int pos) {
				if (workout != null && workoutProgress.hasAdditional()) { // Have
					// to
					// add
					// something
					// for
					// the
					// "i did some extra" line
					if (pos == workoutProgress.postionFirstAdditional()) {
						return;
					} else if (pos > workoutProgress.postionFirstAdditional()) {
						pos--;
					}
				}
				logger.debug("Pos: " + pos + " " + workoutProgress.hasAdditional() + " "
						+ workoutProgress.postionFirstAdditional());
				// The editor receives the item index, and onActivityResult writes its result back
				// at that index.
				Intent intent = WorkoutAddActivity.createLink(getCtx(), workoutProgress.getItemProgress(pos), pos);
				startActivityForResult(intent, ACTION_WORKOUT_PROGRESS);
				getActivity().overridePendingTransition(R.anim.slideinfromright, R.anim.slideouttoleft);
			}

			@Override
			public View getView(int pos, View convertView, ViewGroup parent) {
				// Rows are recycled, so every visibility, tag and listener below is reset for each
				// row.
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.workout_item_item_checkbox, null);
				}
				convertView.findViewById(R.id.textAdditionalActivity).setVisibility(View.GONE);
				convertView.findViewById(R.id.mainContentHolder).setVisibility(View.VISIBLE);
				logger.debug("GetView Pos: " + pos + " " + workoutProgress.hasAdditional() + " "
						+ workoutProgress.postionFirstAdditional());
				if (workout != null && workoutProgress.hasAdditional()) { // Have
																		  // to
																		  // add
																		  // something
																		  // for
																		  // the
																		  // "i did some extra" line
					if (pos == workoutProgress.postionFirstAdditional()) {
						convertView.findViewById(R.id.textAdditionalActivity).setVisibility(View.VISIBLE);
						convertView.findViewById(R.id.mainContentHolder).setVisibility(View.GONE);
						// The separator row is tagged and returned without any item data.
						convertView.setTag("TAG_DISALLOW_SWIPE");
						return convertView;
					} else if (pos > workoutProgress.postionFirstAdditional()) {
						pos--;
					}
				}
				// This is the item index, captured for the listeners below.
				final int position = pos;
				ItemProgress itemProgress = workoutProgress.getItemProgresses().get(pos);
				logger.debug("Item: " + (workout != null) + position + " " + itemProgress.getName());
				// Activity mode shows a copy button; workout mode shows a completion checkbox.
				if (workout == null) {
					convertView.findViewById(R.id.btnCopy).setVisibility(View.VISIBLE);
					convertView.findViewById(R.id.checkBox).setVisibility(View.GONE);
				} else {
					convertView.findViewById(R.id.btnCopy).setVisibility(View.GONE);
					convertView.findViewById(R.id.checkBox).setVisibility(View.VISIBLE);
				}
				convertView.findViewById(R.id.btnCopy).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Stores a copy of this item at index size(), past the last current item,
						// and then redraws.
						workoutProgress.setItemProgress(workoutProgress.size(),
								new ItemProgress(workoutProgress.getItemProgress(position)));
						redrawItems();
					}
				});
				logger.debug("Item has swipe: " + itemProgress.additional);
				// Only additional items get a null tag; all others are tagged
				// "TAG_DISALLOW_SWIPE".
				convertView.setTag(itemProgress.additional ? null : "TAG_DISALLOW_SWIPE");
				TextView textSubText = (TextView) convertView.findViewById(R.id.textSubText);
				TextView textSubTextDone = (TextView) convertView.findViewById(R.id.textSubTextDone);
				TextView textTitle = (TextView) convertView.findViewById(R.id.textTitle);
				ImageFrame imageFrame = (ImageFrame) convertView.findViewById(R.id.img);
				final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
				textTitle.setText(itemProgress.getName());
				imageFrame.setUrl(itemProgress.getImage());
				checkBox.setChecked(itemProgress.completed);
				checkBox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Updates the item in place without a redraw, and keeps the master
						// checkbox in step with allDone.
						ItemProgress itemProgress = workoutProgress.getItemProgress(position);
						itemProgress.completed = checkBox.isChecked();
						checkBoxAll.setChecked(workoutProgress.allDone());
					}
				});
				itemProgress.setWorkoutAmountsDoneText(getCtx(), textSubText, textSubTextDone);

				return convertView;
			}

			@Override
			public void notifyDataSetChanged() {
				super.notifyDataSetChanged();
			}
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {

			// The reverse slide animation plays for both OK and cancel.
			if (requestCode == ACTION_WORKOUT_PROGRESS) {
				getActivity().overridePendingTransition(R.anim.slideinfromleft, R.anim.slideouttoright);

				if (resultCode == Activity.RESULT_OK) {
					// "Position" is the index given to WorkoutAddActivity.createLink. The returned
					// item is marked completed and stored there, and firstActivityAdded is set.
					int pos = data.getExtras().getInt("Position");
					ItemProgress itemProgress = data.getExtras().getParcelable("WorkoutItemProgress");
					itemProgress.completed = true;
					logger.debug("Adding workout progress " + pos + " " + itemProgress.getName() + " "
							+ itemProgress.getAmount() + " " + itemProgress.getWeight());
					this.workoutProgress.firstActivityAdded = true;
					this.workoutProgress.setItemProgress(pos, itemProgress);
					redrawItems();
				} else {
					logger.debug("Action cancel, not adding workout item");
					// A cancel while firstActivityAdded is still false sends the user to exercise
					// selection and finishes this screen.
					if (!this.workoutProgress.firstActivityAdded) {
						Intent intent = ExerciseSelectionActivity.createLink(getCtx(), true);
						startActivity(intent);
						getCtx().finish();
					}
				}
			} else if (requestCode == ACTION_ADD_ACTIVITY) {
				if (resultCode == Activity.RESULT_OK) {
					// The chosen exercise becomes a new item at index size(), which opens in the
					// editor. Its OK result then goes through the ACTION_WORKOUT_PROGRESS branch,
					// which stores it at that index.
					Exercise exercise = data.getExtras().getParcelable("Exercise");
					int pos = this.workoutProgress.size();
					ItemProgress itemProgress = new ItemProgress(pos, exercise);
					Intent intent = WorkoutAddActivity.createLink(getCtx(), itemProgress, pos);
					startActivityForResult(intent, ACTION_WORKOUT_PROGRESS);
					getActivity().overridePendingTransition(R.anim.slideinfromright, R.anim.slideouttoleft);
				}
			}
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnAddActivity:
				Intent intent = ExerciseSelectionActivity.createLink(getCtx(), false);
				startActivityForResult(intent, ACTION_ADD_ACTIVITY);
				break;
			default:
				break;
			}
		}

		@Override
		public WorkoutSummaryActivity getCtx() {
			return ((WorkoutSummaryActivity)super.getCtx());
		}

		/**
		 * The post screen gets the whole progress plus a title: the workout name, or the activity
		 * string in activity mode.
		 */
		public void doSaveWorkout() {
			Intent intent = PostActivity.createLink(getCtx(), this.workoutProgress, this.workout == null ? getString(R.string.activity)
					: this.workout.getName());
			startActivity(intent);
			getCtx().finish();
		}

		@Override
		public void onResume() {
			super.onResume();
			// The swipe-to-delete hint is shown only once there are at least two items.
			if(this.workoutProgress != null && this.workoutProgress.size()>1) {
				ShowCaseHelper.showCaseSwipeToDelete(this.getCtx());
			}
		}
	}

	@Override
	protected WorkoutProgressFragment createFragment() {
		return new WorkoutProgressFragment();
	}

	private TextView title;
	private Button saveButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getArgumentString("Title", ""));
		View header = getLayoutInflater().inflate(R.layout.workout_summary_ab_header, null);
		title = (TextView) header.findViewById(R.id.title);
		title.setText(R.string.workout);
		saveButton = (Button) header.findViewById(R.id.saveButton);
		saveButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				getFragment().doSaveWorkout();
			}
		});
		// 0x0 is a fully transparent ARGB color for the header background.
		header.setBackgroundColor(0x0);
		getActBar().setCustomView(header);
		getActBar().setDisplayShowCustomEnabled(true);
		getActBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public void onBackPressed() {
		// Asks for confirmation only when items exist, with titles and messages chosen by mode.
		// "Yes" finishes the activity; an empty list leaves at once.
		if (getFragment().workoutProgress.size() > 0) {
			ConfirmDialog confirmDialog = new ConfirmDialog();
			confirmDialog.setYesAction(getString(R.string.yes), new Runnable() {
				@Override
				public void run() {
					finish();
				}
			});
			confirmDialog.setTitle(getFragment().workout == null ? R.string.exit_activity : R.string.exit_workout);
			confirmDialog.setMessage(getFragment().workout == null ? R.string.exit_activity_message: R.string.exit_workout_message);
			confirmDialog.setNoAction(R.string.no);
			confirmDialog.show(getSupportFragmentManager());
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

}
