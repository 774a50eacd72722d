/*
 * Base for support-library fragments that gives the same click debouncing as the base activities,
 * with an 800 ms default window. Subclasses must supply a page name for statistical reports.
 */
package com.zensatix.common;

import android.support.v4.app.Fragment;
import android.view.View;

/**
 * 基础fragment
 * 
 */
public abstract class BaseV4Fragment extends Fragment implements View.OnClickListener {

	private long lastClickTime = 0;

	/**
	 * 防止快速按钮，判断是否双击
	 */
	protected boolean isFastDoubleClick(long delayTime) {
		boolean isFastDoubleClick;
		// Only accepted clicks update lastClickTime.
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

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * 获取统计报表的页面名称
	 */
	protected abstract String getStatisticalReportPageName();

}
