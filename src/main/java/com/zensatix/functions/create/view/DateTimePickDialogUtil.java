/*
 * Builds and shows a two-picker dialog that reads its start time from a TextView and writes the
 * chosen time back into that same view. The parser and the writer use one strict pattern, so a
 * time the dialog wrote parses back on the next open. The dialog is returned already showing.
 */
package com.zensatix.functions.create.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * 活动时间选择对话框：日期 + 时间。
 * The pickers start from the time in the TextView ("yyyy-MM-dd HH:mm"), or from now when the text
 * is not such a time (the "未选择" placeholder). "设置" writes the picked time back as
 * "yyyy-MM-dd HH:mm" (sent as addNewAct "time"), "取消" leaves the text.
 */
public class DateTimePickDialogUtil {

	private static final String FORMAT = "yyyy-MM-dd HH:mm";

	/**
	 * Dialogs are built on this activity, so it must still be running when dateTimePicKDialog is
	 * called.
	 */
	private Activity activity;

	public DateTimePickDialogUtil(Activity activity) {
		this.activity = activity;
	}

	public AlertDialog dateTimePicKDialog(final TextView inputDate) {
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat format = new SimpleDateFormat(FORMAT, Locale.US);
		// Non-lenient parsing rejects out-of-range fields, such as month 13, instead of rolling
		// them into the next year, so such text also starts from now.
		format.setLenient(false);
		try {
			calendar.setTime(format.parse(inputDate.getText().toString().trim()));
		} catch (ParseException e) {
			// Not a picked time yet: start from now.
		}

		// The Holo theme gives spinners on every API level, so both pickers fit into the dialog.
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT);
		final DatePicker datePicker = new DatePicker(builder.getContext());
		datePicker.setCalendarViewShown(false);
		// The null listener means the picker's value is read only when the positive button is
		// pressed.
		datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), null);
		final TimePicker timePicker = new TimePicker(builder.getContext());
		// 24-hour mode matches the HH field of the pattern, so no AM/PM conversion is needed when
		// the hour is read back.
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));

		LinearLayout layout = new LinearLayout(builder.getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(datePicker, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.addView(timePicker, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		// Small screens scroll instead of cutting the time picker off.
		ScrollView scrollView = new ScrollView(builder.getContext());
		scrollView.addView(layout);

		return builder.setTitle("选择活动时间").setView(scrollView)
				.setPositiveButton("设置", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Commits values still being typed into a spinner.
						datePicker.clearFocus();
						timePicker.clearFocus();
						Calendar picked = Calendar.getInstance();
						// Clearing first zeroes the seconds and milliseconds, so no part of the
						// current time is carried into the picked time.
						picked.clear();
						picked.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
								timePicker.getCurrentHour(), timePicker.getCurrentMinute());
						// Locale.US keeps the digits ASCII whatever the device locale, so the
						// written text parses again the next time the dialog opens.
						inputDate.setText(new SimpleDateFormat(FORMAT, Locale.US).format(picked.getTime()));
					}
				})
				.setNegativeButton("取消", null).show();
	}
}
