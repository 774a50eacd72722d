/*
 * Base for the app's activities: it registers each instance with PartnerApplication on create and
 * unregisters it on destroy, and it forwards resume and pause to JPush. It also offers helpers for
 * click debouncing, a loading dialog and the soft keyboard. The dialog helpers do nothing until a
 * subclass calls initLoadingWaitDialog, and again after removeLoadingWaitDialog.
 */
package com.zensatix.common;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import cn.jpush.android.api.JPushInterface;

import com.zensatix.PartnerApplication;
import com.zensatix.widgets.LoadingWaitDialog;

/**
 * 私有基础activity
 * 
 */
public abstract class BaseActivity extends GpsActivity implements View.OnClickListener {

	/**
	 * Time of the last accepted click, in milliseconds; starting at 0 lets the first call with the
	 * default 800 ms pass.
	 */
	private long lastClickTime = 0;

	/**
	 * 防止快速按钮，判断是否双击
	 */
	protected boolean isFastDoubleClick(long delayTime) {
		boolean isFastDoubleClick;
		// Only an accepted click moves lastClickTime, so a burst is timed from its first tap:
		// accepted at 1000 with delay 800, a tap at 1500 counts as fast, and a tap at 1900 is
		// accepted.
		if (System.currentTimeMillis() - lastClickTime < delayTime) {
			isFastDoubleClick = true;
		} else {
			lastClickTime = System.currentTimeMillis();
			isFastDoubleClick = false;
		}
		return isFastDoubleClick;
	}

	/**
	 * 防止快速按钮，判断是否双击
	 */
	protected boolean isFastDoubleClick() {
		return isFastDoubleClick(800);
	}

	// 加载dialog
	protected LoadingWaitDialog mLoadingWaitDialog;

	protected void initLoadingWaitDialog(Context context) {
		mLoadingWaitDialog = new LoadingWaitDialog(context);
	}

	public void showLoadingWaitDialog() {
		if (mLoadingWaitDialog != null && !mLoadingWaitDialog.isShowing()) {
			mLoadingWaitDialog.show();
		}
	}

	public void hideLoadingWaitDialog() {
		if (mLoadingWaitDialog != null && mLoadingWaitDialog.isShowing()) {
			// cancel keeps the dialog object for a later show, while removeLoadingWaitDialog
			// dismisses it and drops the reference.
			mLoadingWaitDialog.cancel();
		}
	}

	public void setLoadingWaitDialogText(String message) {
		// Text is set only while the dialog is showing, so text set before show is dropped.
		if (mLoadingWaitDialog != null && mLoadingWaitDialog.isShowing()) {
			mLoadingWaitDialog.setTextMessage(message);
		}
	}

	public void removeLoadingWaitDialog() {
		if (mLoadingWaitDialog != null) {
			mLoadingWaitDialog.dismiss();
			mLoadingWaitDialog = null;
		}
	}

	protected String getStatisticalReportPageName() {
		return this.getClass().getName();
	}

	private InputMethodManager mInputMethodManager;

	protected void hideSoftInputFromWindow(final View edit) {
		// mInputMethodManager is assigned in onCreate, so this helper works only after that.
		if (mInputMethodManager.isActive()) {
			mInputMethodManager.hideSoftInputFromWindow(edit.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	protected void displaySoftKeyboard(final View view) {
		InputMethodManager inputmgr = (InputMethodManager) getSystemService(
				Context.INPUT_METHOD_SERVICE);
		if (inputmgr != null && view != null && view.getWindowToken() != null) {
			inputmgr.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		PartnerApplication.getInstance().addActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		JPushInterface.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		removeLoadingWaitDialog();
		PartnerApplication.getInstance().finishActivity(this);
	}

}
