/*
 * Tag entry screen built around one auto-complete box, where each chosen tag becomes an image chip
 * followed by the DELIM separator. The fragment loads a tag list and a sport list through
 * CachedList instances and merges them into an alphabetised allTags list. The dropdown offers
 * every entry in allTags that is not yet selected. When the box replaces a token, tag() covers the
 * new text with a TagSpan drawn from one of two template views, sport or normal, and records it in
 * selectedTags. A delete key rebuilds selectedTags from the spans that remain, and every change
 * reruns setAdapter.
 */
package com.britemex.dakota.activity;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.BaseKeyListener;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Langs;
import com.ixdedor.util.Logger;
import com.ixdedor.util.MyList;
import com.ixdedor.util.Printer;
import com.ixdedor.util.TextUtils;
import com.ixdedor.util.android.I2hFragmentLoader;
import com.ixdedor.util.data.LabelValue;
import com.britemex.dakota.App;
import com.britemex.dakota.R;
import com.britemex.dakota.ui.ArrayAdapter;
import com.britemex.dakota.ui.CachedList;
import com.britemex.dakota.ui.MyAutoCompleteTextView;

import java.util.ArrayList;
import java.util.List;

public class TagActivity extends SingleFragmentActivity<TagActivity.TagFragment> {
	/**
	 * Separator written after each completed tag; TagTokenizer splits tokens on this character
	 * alone.
	 */
	public static final char DELIM = '·';

	private static final int TYPE_SPORT = 0;
	private static final int TYPE_TAG = 1;

	private static Logger logger = Logger.getLogger(TagActivity.class);

	public static Intent createLink(Context ctx) {
		return new Intent(ctx, TagActivity.class);
	}

	@Override
	protected TagFragment createFragment() {
		return new TagFragment();
	}

	public static class TagFragment extends I2hFragmentLoader {
		MyAutoCompleteTextView tagText;

		MyList<String> selectedTags = new MyList<String>();

		CachedList<String> tags;
		CachedList<String> sports;
		CachedList<String> allTags;

		TextView sportTag;
		TextView normalTag;
		DropDownAdapter adapter;

		@Override
		protected void initData() throws Exception {
			// Each of the two source loaders sleeps one second and then returns a fixed list of
			// names.
			tags = new CachedList<String>() {

				@Override
				public List<String> loadFromNetwork() throws Exception {
					GenUtils.sleep(1);
					return new MyList<String>(new String[] { "Run", "Runner", "Marathon Running", "Marathon Training", "Toning", "Putting", "Driving", "Sand Pit" });
				}
			};
			sports = new CachedList<String>() {

				@Override
				public List<String> loadFromNetwork() throws Exception {
					GenUtils.sleep(1);
					return new MyList<String>(new String[] { "Running", "Fitness & Training", "Cycling", "Squash", "Golf" });
				}
			};
			// allTags loads both source lists itself before merging, so it can be built whatever
			// order the loads run in; the merged result is sorted alphabetically.
			allTags = new CachedList<String>() {

				@Override
				public List<String> loadFromNetwork() throws Exception {
					tags.loadList();
					sports.loadList();
					MyList<String> result = new MyList<String>(tags.size() + sports.size());
					result.addAll(tags);
					result.addAll(sports);
					result.alphabetise();
					return result;
				}
			};
			// sports has to be loaded before any chip is drawn, because makeText picks the chip
			// style by looking the tag up in it.
			tags.loadList();
			sports.loadList();
			allTags.loadList();
		}

		@Override
		protected void initUI() throws Exception {
			tagText = (MyAutoCompleteTextView) findViewById(R.id.tagText);
			tagText.setTokenizer(new TagTokenizer());
			tagText.setTextReplaceListener(new MyAutoCompleteTextView.TextReplaceListener() {

				@Override
				public void onTextReplaced(int position, CharSequence text) {
					tag(position, text);
				}
			});
			// Only the delete key is acted on: each delete resyncs selectedTags with the chips
			// still in the text. Returning false leaves the key event unconsumed.
			tagText.setKeyListener(new BaseKeyListener() {

				@Override
				public int getInputType() {
					return InputType.TYPE_TEXT_FLAG_CAP_WORDS;
				}

				@Override
				public boolean onKeyUp(View view, Editable text, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_DEL) {
						if (logger.isDebug()) {
							logger.debug("found delete");
						}
						resetSelectedTags();
					}
					return false;
				}
			});
			createTemplateTags();
			setAdapter();
		}

		@Override
		protected int getLayoutID() {
			return R.layout.tags;
		}

		private void tagAdded(String tag) {
			if (logger.isDebug()) {
				logger.debug("tagAdded(" + tag + ")");
			}
			selectedTags.add(tag);
			setAdapter();
		}

		private void tag(int position, CharSequence text) {
			try {
				if (logger.isDebug()) {
					logger.debug("tag(" + position + "," + text + ")");
				}
				String editBoxContent = tagText.getText().toString();

				if (logger.isDebug()) {
					logger.debug("editBoxContent[" + editBoxContent + "]");
				}
				// Searches forward from the reported position for the inserted text; with position
				// 5 in "Run· Golf·", "Golf" gives start 5 and end 9. If the text is missing, start
				// is -1, setSpan throws, and the catch logs it without recording the tag.
				int start = editBoxContent.indexOf(text.toString(), position);
				int end = start + text.length();
				if (logger.isDebug()) {
					logger.debug("start(" + start + ") end(" + end + ")");
				}

				Spannable str = tagText.getText();
				// EXCLUSIVE_EXCLUSIVE keeps text typed just before or after the chip out of the
				// span.
				str.setSpan(new TagSpan(text), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				tagAdded(text.toString());
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}

		/**
		 * Both template views are shared, so each call overwrites one of them; earlier chips are
		 * unaffected because each is a bitmap snapshot. Tags that are not in sports fall back to
		 * the normal style.
		 */
		private Drawable makeText(String tag) {
			TextView use = null;
			int type = TYPE_TAG;
			if (sports.contains(tag)) {
				if (logger.isDebug()) {
					logger.debug("found (" + tag + ") in sports");
				}
				type = TYPE_SPORT;
			} else {
				if (logger.isDebug()) {
					logger.debug("didn't find (" + tag + ") in sports");
				}
			}
			if (type == TYPE_SPORT) {
				use = sportTag;
			} else {
				use = normalTag;
			}
			use.setText(tag);
			return convertViewToDrawable(use);
		}

		private void createTemplateTags() {
			sportTag = createBaseView();
			sportTag.setTextColor(getResources().getColor(R.color.tag_fg));
			sportTag.setBackground(getResources().getDrawable(R.drawable.tag_sport_bg));

			normalTag = createBaseView();
			normalTag.setTextColor(getResources().getColor(R.color.tag_bg));
			normalTag.setBackground(getResources().getDrawable(R.drawable.tag_bg));
		}

		private TextView createBaseView() {
			TextView result = new TextView(getCtx());
			GenUtils.setDimensions(result, WRAP_CONTENT, WRAP_CONTENT);
			result.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			int v = GenUtils.toPixels(2, getCtx());
			int h = GenUtils.toPixels(7, getCtx());
			result.setPadding(h, v, h, v);
			return result;
		}

		/**
		 * Measures with UNSPECIFIED specs so the view takes its natural size, lays it out at the
		 * origin, and returns a drawable bounded to its intrinsic size, which ImageSpan uses to
		 * size the chip.
		 */
		public Drawable convertViewToDrawable(View view) {
			int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			view.measure(spec, spec);
			view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
			if (logger.isDebug()) {
				logger.debug("view bounds: " + view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
			}
			Bitmap b = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(b);
			c.translate(-view.getScrollX(), -view.getScrollY());
			view.draw(c);
			view.setDrawingCacheEnabled(true);
			Bitmap cacheBmp = view.getDrawingCache();
			// Copying the cache before destroyDrawingCache keeps the pixels after the cache is
			// released, and the copy is mutable.
			Bitmap viewBmp = cacheBmp.copy(Bitmap.Config.ARGB_8888, true);
			view.destroyDrawingCache();
			Drawable result = new BitmapDrawable(getResources(), viewBmp);
			result.setBounds(0, 0, result.getIntrinsicWidth(), result.getIntrinsicHeight());
			return result;
		}

		/**
		 * Rebuilds selectedTags from the TagSpans still in the text, so a chip removed by deleting
		 * returns to the dropdown list.
		 */
		private void resetSelectedTags() {
			Spannable str = tagText.getText();
			TagSpan[] spans = str.getSpans(0, str.length(), TagSpan.class);
			if (logger.isDebug()) {
				logger.debug("found spans: " + Printer.print(spans));
			}
			selectedTags.clear();
			for (int i = 0; i < spans.length; i++) {
				TagSpan span = spans[i];
				selectedTags.add(span.getTag());
			}
			setAdapter();
		}

		private void setAdapter() {
			// Copies the selection on the calling thread, so the background task filters against a
			// fixed snapshot even if selectedTags changes meanwhile.
			final MyList<String> selected = new MyList<String>(selectedTags.size());
			selected.addAll(selectedTags);
			App.get().run(new Runnable() {

				@Override
				public void run() {
					try {
						allTags.loadList();
						final MyList<String> list = new MyList<String>(allTags.size());
						list.addAll(allTags);
						for (String selectedTag : selected) {
							list.remove(selectedTag);
						}
						// The adapter is built and set in a runnable posted through h, not on the
						// background thread that did the filtering.
						h.post(new Runnable() {

							@Override
							public void run() {
								adapter = new DropDownAdapter(createAdapterList(list));
								tagText.setAdapter(adapter);
							}
						});
					} catch (Exception e) {
						logger.error(e.getMessage(), e);
					}
				}
			});
		}

		private List<LabelValue> createAdapterList(List<String> list) {
			MyList<LabelValue> result = new MyList<LabelValue>(list.size() + 1);
			for (String s : list) {
				result.add(new LabelValue(s));
			}
			return result;
		}

		/**
		 * The image replaces the tag text on screen while the text stays in the buffer. The tag
		 * string is kept so resetSelectedTags can read it back from the spans.
		 */
		class TagSpan extends ImageSpan {
			CharSequence tag;

			TagSpan(CharSequence tag) {
				super(makeText(tag.toString()));
				this.tag = tag;
			}

			@Override
			public String toString() {
				return getTag();
			}

			String getTag() {
				return tag.toString();
			}
		}

		class DropDownAdapter extends ArrayAdapter<LabelValue> {
			DropDownAdapter(List<LabelValue> objects) {
				super(getCtx(), android.R.layout.simple_dropdown_item_1line, objects);
				if (logger.isDebug()) {
					logger.debug("created adapter with list: " + objects);
				}
			}

			@Override
			protected void addAdditionalElements(String prefixString, ArrayList<LabelValue> values) {
				CharSequence tag = TextUtils.capitalise(prefixString.trim());
				LabelValue newTag = new LabelValue(Langs.get(R.string.creating_tag, tag), tag);
				int existingIndex = values.indexOf(newTag);
				if (existingIndex != -1) {
					values.add(0, values.remove(existingIndex));
				} else {
					values.add(0, newTag);
				}
			}

		}

		private class TagTokenizer implements MultiAutoCompleteTextView.Tokenizer {
			@Override
			public int findTokenStart(CharSequence text, int cursor) {
				int i = cursor;
				// Stepping back over a DELIM that sits right before the cursor keeps a cursor at a
				// token's end inside that token: in "Run·" with cursor 4 the start is 0.
				if (i > 0 && text.charAt(i - 1) == DELIM) {
					i--;
				}
				while (i > 0 && text.charAt(i - 1) != DELIM) {
					i--;
				}
				// Skips spaces after the separator: in "Run· Go" with cursor 7 the backward scan
				// stops at 4 and this moves the start to 5.
				while (i < cursor && text.charAt(i) == ' ') {
					i++;
				}
				if (logger.isDebug()) {
					logger.trace("found token(" + text + ") at cursor(" + cursor + ") start: " + i);
				}
				return i;
			}

			@Override
			public int findTokenEnd(CharSequence text, int cursor) {
				// Returns the index of the next DELIM at or after the cursor, or the text length
				// when no separator follows.
				int i = cursor;
				int len = text.length();
				while (i < len) {
					if (text.charAt(i) == DELIM) {
						if (logger.isDebug()) {
							logger.debug("found token(" + text + ") at cursor(" + cursor + ") end: " + i);
						}
						return i;
					} else {
						i++;
					}
				}
				if (logger.isDebug()) {
					logger.debug("using end of line for token(" + text + ") at cursor(" + cursor + ") end: " + len);
				}
				return len;
			}

			@Override
			public CharSequence terminateToken(CharSequence text) {
				if (logger.isDebug()) {
					logger.debug("terminateToken(" + text + ")");
				}
				// A token that matches an already selected tag is replaced by nothing, so it
				// cannot be chosen twice.
				if (selectedTags.contains(text)) {
					logger.warn("already here!");
					return "";
				}
				// Trailing spaces are ignored when looking for an existing separator, so "Run· "
				// is returned unchanged while "Run" becomes "Run·".
				int i = text.length();
				while (i > 0 && text.charAt(i - 1) == ' ') {
					i--;
				}
				if (i > 0 && text.charAt(i - 1) == DELIM) {
					return text;
				} else {
					StringBuilder span = new StringBuilder();
					span.append(text);
					span.append(DELIM);
					CharSequence result;
					// Spans on the incoming text are copied onto the terminated copy so its
					// styling survives the added separator.
					if (text instanceof Spanned) {
						SpannableString sp = new SpannableString(span);
						android.text.TextUtils.copySpansFrom((Spanned) text, 0, text.length(), Object.class, sp, 0);
						result = sp;
					} else {
						result = span;
					}
					if (logger.isDebug()) {
						logger.debug("terminated: " + result);
					}
					return result;
				}
			}
		}
	}
}
