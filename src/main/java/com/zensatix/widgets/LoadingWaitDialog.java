/*
 * A full-screen wait dialog that the user cannot dismiss by the back key or an outside touch;
 * callers change its message through setTextMessage.
 */
package com.zensatix.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zensatix.yundong.R;

public class LoadingWaitDialog extends Dialog {

	private TextView mTextView;
	
	public LoadingWaitDialog(Context context, int theme) {
		super(context, theme);
	}

	protected LoadingWaitDialog(Context context, boolean cancelable,
			OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}
	
	public LoadingWaitDialog(Context context) {
		super(context, R.style.processDialog);
		
		// Only this constructor inflates the layout and finds the message view; the others just
		// apply the given theme.
		View view = View.inflate(context, R.layout.loading_wait_dialog, null);
		mTextView = (TextView) view.findViewById(R.id.txt_wait_msg);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		setContentView(view, params);
		// With both flags off, only a dismiss call closes the dialog.
		setCanceledOnTouchOutside(false);
		setCancelable(false);
	}
	
	public void setTextMessage(String msg) {
		mTextView.setText(msg);
	}
}
