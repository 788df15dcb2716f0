/*
 * Edits a date held as a yyyy-MM-dd string, using three pickers for day, month and year.
 * getPreferenceView parses the current value through getDate and seeds the pickers from it. It
 * also replaces the inherited Ok action with one that corrects the day and rejects future dates
 * before calling setNewValue. getNewValue then builds the date from the pickers and formats it
 * with the same pattern used for parsing.
 */
package com.britemex.dakota.preferences;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.ixdedor.util.Logger;
import com.britemex.dakota.R;
import com.britemex.dakota.events.ToastEvent;

import de.greenrobot.event.EventBus;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import net.simonvt.numberpicker.NumberPicker;

/**
 * A dialog that allows the user to choose a date
 * via day, month and year pickers. The value is a
 * date string in yyyy-MM-dd form.
 * 
 */
public class DatePickerDialog extends CustomPreferenceDialog {

	private static Logger logger = Logger
			.getLogger(DatePickerDialog.class);

	private NumberPicker dayPicker;
	private NumberPicker monthPicker;
	private NumberPicker yearPicker;

	@Override
	public View getPreferenceView(LayoutInflater inflater, Context ctx) {
		View v = LayoutInflater.from(ctx).inflate(R.layout.dialog_date, null);
		
		Calendar date = getDate();
		this.dayPicker = (NumberPicker) v.findViewById(R.id.dayPicker);
		this.dayPicker.setMinValue(1);
		// The day range is 1 to 31 for every month. An impossible day such as 31 February
		// is set to the last day of the chosen month when Ok is pressed.
		this.dayPicker.setMaxValue(31);
		this.dayPicker.setFormatter(NumberPicker.getTwoDigitFormatter());
		this.dayPicker.setValue(date.get(Calendar.DAY_OF_MONTH));
		
		this.monthPicker = (NumberPicker) v.findViewById(R.id.monthPicker);
		// getMonths returns 13 entries for the Gregorian calendar, the last one empty, so only the
		// first 12 are copied for picker values 1 to 12.
		String[] monthNames = new String[12];
		for (int i = 0; i < 12; i++) {
			monthNames[i] = new DateFormatSymbols().getMonths()[i];
		}
		this.monthPicker.setDisplayedValues(monthNames);
		this.monthPicker.setMinValue(1);
		this.monthPicker.setMaxValue(12);
		// Calendar months run 0 to 11, so 1 is added here and subtracted again wherever the
		// pickers are read.
		this.monthPicker.setValue(date.get(Calendar.MONTH) + 1);
		
		Date now = new Date();
		this.yearPicker = (NumberPicker) v.findViewById(R.id.yearPicker);
		// getYear counts from 1900, so the range runs from 150 years before the current year up to
		// the current year. The wheel does not wrap.
		this.yearPicker.setMinValue((now.getYear() + 1900) - 150);
		this.yearPicker.setMaxValue(now.getYear() + 1900);
		this.yearPicker.setValue(date.get(Calendar.YEAR));
		this.yearPicker.setWrapSelectorWheel(false);
		
		setYesAction("Ok", new Runnable() {
			@Override
			public void run() {
				// A calendar set to day 1 of the chosen month gives that month's real length: for
				// example, month 2 gives 28 in a non-leap year and 29 in a leap year.
				int maxDay = new GregorianCalendar(DatePickerDialog.this.yearPicker.getValue(), DatePickerDialog.this.monthPicker.getValue() - 1, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
				if (DatePickerDialog.this.dayPicker.getValue() > maxDay) {
					DatePickerDialog.this.dayPicker.setValue(maxDay);
				}
				Calendar user = new GregorianCalendar(DatePickerDialog.this.yearPicker.getValue(), DatePickerDialog.this.monthPicker.getValue() - 1, DatePickerDialog.this.dayPicker.getValue());
				Calendar now = new GregorianCalendar();
				// A date after now posts a toast and resets all three pickers to today.
				// setNewValue still runs afterwards, so today's date is reported instead of the
				// future one.
				if (user.getTimeInMillis() > now.getTimeInMillis()) {
					EventBus.getDefault().post(new ToastEvent(R.string.date_in_future));
					DatePickerDialog.this.yearPicker.setValue(now.get(Calendar.YEAR));
					DatePickerDialog.this.monthPicker.setValue(now.get(Calendar.MONTH) + 1);
					DatePickerDialog.this.dayPicker.setValue(now.get(Calendar.DAY_OF_MONTH));
				}
				setNewValue();
			}
		});
		
		return v;
	}
	
	@Override
	public Object getNewValue() {
		Calendar user = new GregorianCalendar(DatePickerDialog.this.yearPicker.getValue(), DatePickerDialog.this.monthPicker.getValue() - 1, DatePickerDialog.this.dayPicker.getValue());
		return formatter().format(user.getTime());
	}

	/**
	 * @return Calendar corresponding to the chosen value
	 * of the preference or default value if no preference
	 * value chosen.
	 */
	public Calendar getDate() {

		Calendar calendar;
		Date date;
		try {
			date = formatter().parse((String) getValue());
			calendar = Calendar.getInstance();
			calendar.setTime(date);
		} catch (ParseException e) {
			// A value that cannot be parsed falls back to defaultCalendar, 1 January 1970.
			calendar = defaultCalendar();
		}

		return calendar;

	}

	public static SimpleDateFormat formatter() {
		return new SimpleDateFormat("yyyy-MM-dd");
	}

	public static Calendar defaultCalendar() {
		return new GregorianCalendar(1970,Calendar.JANUARY,1);
	}

}
