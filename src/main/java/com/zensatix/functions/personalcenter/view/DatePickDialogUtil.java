/*
 * Builds and shows a new date dialog on each call to dateTimePicKDialog. The TextView passed in
 * both supplies the start date and receives the result, and parseInto decides which source of the
 * start date wins. Between calls only the activity and the fallback date are kept.
 */
package com.zensatix.functions.personalcenter.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * 日期选择对话框（生日）。
 * The picker starts from the date in the TextView ("yyyy-MM-dd"); when that text is not such a
 * date (empty, a placeholder), from the date given to the constructor, else from today.
 * "设置" writes the picked date back into the TextView as "yyyy-MM-dd", "取消" leaves it.
 */
public class DatePickDialogUtil {

	private static final String FORMAT = "yyyy-MM-dd";

	private Activity activity;
	private String initDate;

	public DatePickDialogUtil(Activity activity, String initDate) {
		this.activity = activity;
		this.initDate = initDate;
	}

	public AlertDialog dateTimePicKDialog(final TextView inputDate) {
		// Starts at the current time, so when neither the field nor initDate parses, the picker
		// opens on today.
		Calendar calendar = Calendar.getInstance();
		if (!parseInto(inputDate.getText().toString(), calendar)) {
			parseInto(initDate, calendar);
		}

		// The Holo theme gives spinners on every API level, so the picker fits into the dialog.
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT);
		final DatePicker datePicker = new DatePicker(builder.getContext());
		datePicker.setCalendarViewShown(false);
		// A birthday is not in the future.
		datePicker.setMaxDate(System.currentTimeMillis());
		// Calendar.MONTH and DatePicker both count months from 0, so the values pass across
		// unchanged; the same holds for getMonth in the button handler.
		datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), null);

		return builder.setTitle("选择日期").setView(datePicker)
				.setPositiveButton("设置", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Commits a value still being typed into a spinner.
						datePicker.clearFocus();
						Calendar picked = Calendar.getInstance();
						// clear() drops the current time of day, leaving only the picked year,
						// month and day in the Calendar.
						picked.clear();
						picked.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
						// Locale.US keeps the digits ASCII, so the text parses again the next time
						// the dialog opens. For example, picking 5 March 1990 writes "1990-03-05".
						inputDate.setText(new SimpleDateFormat(FORMAT, Locale.US).format(picked.getTime()));
					}
				})
				.setNegativeButton("取消", null).show();
	}

	/**
	 * Sets the calendar to the date in text and returns true, or leaves it and returns false when
	 * the text is not a "yyyy-MM-dd" date.
	 */
	private static boolean parseInto(String text, Calendar calendar) {
		if (text == null) {
			return false;
		}
		SimpleDateFormat format = new SimpleDateFormat(FORMAT, Locale.US);
		// Strict parsing, so "1990-02-30" is rejected instead of rolling over to 2 March, and the
		// caller tries the next source.
		format.setLenient(false);
		try {
			// trim() lets padded text such as " 1990-03-05 " through.
			calendar.setTime(format.parse(text.trim()));
			return true;
		} catch (ParseException e) {
			return false;
		}
	}
}
