/*
 * Shows a single 0–999 number wheel with an OK button, reports the choice through the listener and
 * then closes itself. The view is built in code in onCreate, so the starting value is worked out
 * from the constructor's number each time the dialog is created.
 */
package com.zensatix.functions.create.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

/**
 * 数字选择对话框（人数、身高、体重）。
 * Starts at the number given as text (clamped to the range; not a number gives 0). "确定" hands
 * the picked number back as text together with the caller's mode, which tells the caller what
 * the number is for; the dialog itself does not look at the mode.
 */
public class NumberPickerDialog extends Dialog {

	/** Wide enough for every caller: head counts, heights in cm, weights in kg. */
	private static final int MIN = 0;
	private static final int MAX = 999;

	public interface OnMyNumberSetListener {
		void onNumberSet(String number, int mode);
	}

	private OnMyNumberSetListener listener;
	private String number;
	private int mode;

	/**
	 * listener must not be null, since OK calls it without a check. number may be null or
	 * non-numeric: the parse in onCreate then fails and the wheel starts at 0.
	 */
	public NumberPickerDialog(Context context, OnMyNumberSetListener listener, String number, int mode) {
		super(context);
		this.listener = listener;
		this.number = number;
		this.mode = mode;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("请选择");

		int start = MIN;
		try {
			start = Integer.parseInt(number.trim());
		} catch (Exception e) {
		}
		// Clamping keeps the wheel's value legal: "1500" starts at 999 and "-4" starts at 0.
		start = Math.max(MIN, Math.min(MAX, start));

		final NumberPicker picker = new NumberPicker(getContext());
		picker.setMinValue(MIN);
		picker.setMaxValue(MAX);
		picker.setValue(start);
		// With wrapping off, scrolling past 999 stops there instead of jumping back to 0.
		picker.setWrapSelectorWheel(false);

		Button ok = new Button(getContext());
		ok.setText("确定");
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Commits a value still being typed into the picker.
				picker.clearFocus();
				listener.onNumberSet(String.valueOf(picker.getValue()), mode);
				dismiss();
			}
		});

		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		layout.addView(picker, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.addView(ok, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		setContentView(layout);
	}
}
