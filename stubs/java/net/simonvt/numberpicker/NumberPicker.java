/*
 * Stand-in for the number picker widget net.simonvt.numberpicker.NumberPicker as this project had
 * it: besides the usual members it offers changeValueTo(int), getFormatter() and an overridable
 * validateInputTextView(View), which the published release lacks. It is a plain number field with
 * an up and a down step (layout np__number_picker, input id np__numberpicker_input), bounds,
 * optional wrapping, displayed values, a formatter and a value-change listener; there is no
 * flinging selector wheel.
 */
package net.simonvt.numberpicker;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.britemex.dakota.R;

public class NumberPicker extends LinearLayout {

	/** Turns a value into the text shown for it. */
	public interface Formatter {
		String format(int value);
	}

	public interface OnValueChangeListener {
		void onValueChange(NumberPicker picker, int oldVal, int newVal);
	}

	private static final Formatter TWO_DIGIT_FORMATTER = new Formatter() {
		@Override
		public String format(int value) {
			return String.format("%02d", value);
		}
	};

	/** Pads values below 10 with a zero: 5 shows as "05". */
	public static final Formatter getTwoDigitFormatter() {
		return TWO_DIGIT_FORMATTER;
	}

	private final EditText inputText;
	private int minValue = 0;
	private int maxValue = 0;
	private int value = 0;
	private boolean wrapSelectorWheel = false;
	private String[] displayedValues;
	private Formatter formatter;
	private OnValueChangeListener onValueChangeListener;

	public NumberPicker(Context context) {
		this(context, null);
	}

	public NumberPicker(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public NumberPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.np__number_picker, this, true);

		inputText = (EditText) findViewById(R.id.np__numberpicker_input);
		inputText.setInputType(InputType.TYPE_CLASS_NUMBER);
		// Typed text takes effect when the field loses focus.
		inputText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					validateInputTextView(v);
				}
			}
		});
		findViewById(R.id.np__increment).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				step(1);
			}
		});
		findViewById(R.id.np__decrement).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				step(-1);
			}
		});
		updateInputTextView();
	}

	public int getValue() {
		return value;
	}

	/** Sets the value without telling the listener; it is kept within the bounds. */
	public void setValue(int value) {
		setValueInternal(value, false);
	}

	/** Sets the value as if the user had picked it, so the listener hears of the change. */
	public void changeValueTo(int value) {
		setValueInternal(value, true);
	}

	public void setMinValue(int minValue) {
		this.minValue = minValue;
		if (maxValue < minValue) {
			maxValue = minValue;
		}
		setValueInternal(value, false);
	}

	public void setMaxValue(int maxValue) {
		this.maxValue = maxValue;
		if (minValue > maxValue) {
			minValue = maxValue;
		}
		setValueInternal(value, false);
	}

	/** With wrapping on, stepping past one bound goes on from the other. */
	public void setWrapSelectorWheel(boolean wrapSelectorWheel) {
		this.wrapSelectorWheel = wrapSelectorWheel;
	}

	/** Texts shown for minValue, minValue + 1, ... instead of the numbers. */
	public void setDisplayedValues(String[] displayedValues) {
		this.displayedValues = displayedValues;
		inputText.setInputType(displayedValues == null ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);
		updateInputTextView();
	}

	public Formatter getFormatter() {
		return formatter;
	}

	public void setFormatter(Formatter formatter) {
		this.formatter = formatter;
		updateInputTextView();
	}

	public void setOnValueChangedListener(OnValueChangeListener onValueChangeListener) {
		this.onValueChangeListener = onValueChangeListener;
	}

	/**
	 * Takes the value typed into the given text view: a number, or one of the displayed values.
	 * Text that means nothing puts the current value back; a number out of bounds is brought
	 * within them.
	 */
	public void validateInputTextView(View v) {
		String str = String.valueOf(((TextView) v).getText()).trim();
		int typed = parse(str);
		if (typed == Integer.MIN_VALUE) {
			updateInputTextView();
		} else {
			setValueInternal(typed, true);
		}
	}

	private int parse(String str) {
		if (str.length() == 0) {
			return Integer.MIN_VALUE;
		}
		if (displayedValues != null) {
			String lower = str.toLowerCase();
			for (int i = 0; i < displayedValues.length; i++) {
				if (displayedValues[i].toLowerCase().startsWith(lower)) {
					return minValue + i;
				}
			}
		}
		try {
			return Integer.parseInt(str);
		} catch (NumberFormatException e) {
			return Integer.MIN_VALUE;
		}
	}

	private void step(int by) {
		int next = value + by;
		if (next > maxValue) {
			next = wrapSelectorWheel ? minValue : maxValue;
		} else if (next < minValue) {
			next = wrapSelectorWheel ? maxValue : minValue;
		}
		setValueInternal(next, true);
	}

	private void setValueInternal(int newValue, boolean notify) {
		newValue = Math.max(minValue, Math.min(maxValue, newValue));
		int oldValue = value;
		value = newValue;
		updateInputTextView();
		if (notify && oldValue != newValue && onValueChangeListener != null) {
			onValueChangeListener.onValueChange(this, oldValue, newValue);
		}
	}

	private String formatValue(int v) {
		if (displayedValues != null && v - minValue >= 0 && v - minValue < displayedValues.length) {
			return displayedValues[v - minValue];
		}
		return formatter != null ? formatter.format(v) : String.valueOf(v);
	}

	/**
	 * Shows the current value. The text is only replaced when it differs, so a text watcher that
	 * validates on every change settles at once.
	 */
	private void updateInputTextView() {
		String text = formatValue(value);
		if (!text.equals(String.valueOf(inputText.getText()))) {
			inputText.setText(text);
			inputText.setSelection(text.length());
		}
	}
}
