/*
 * setValue builds a row of equal-width tab TextViews, and each tab's panel opens in a PopupWindow
 * anchored below the row. mSelectPosition records the open tab, and onTabClick either toggles the
 * open panel or switches to another. Every way of closing goes through closePopup, so onDismiss
 * restores the tab's colour, calls hide() on a ViewBaseAction panel and resets the position to -1.
 */
package com.zensatix.widgets.choosebar;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A row of filter tabs. Tapping a tab drops its panel down below the bar in a popup; tapping the
 * same tab again, choosing a title with setTitle, or onPressBack closes it. Titles and panels are
 * matched by position.
 */
public class ExpandTabView extends LinearLayout implements PopupWindow.OnDismissListener {

	static final int COLOR_NORMAL = Color.DKGRAY;
	/**
	 * Shared with TextAdapter, so list rows use the same two colours.
	 */
	static final int COLOR_SELECTED = Color.rgb(0xFF, 0x66, 0x00);

	private ArrayList<TextView> mTabs = new ArrayList<TextView>();
	private ArrayList<View> mPanels = new ArrayList<View>();
	private PopupWindow mPopupWindow;
	/** 当前展开的选项卡，-1 表示没有展开 */
	private int mSelectPosition = -1;

	public ExpandTabView(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
	}

	public ExpandTabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	/**
	 * One tab per title; tab i opens panel i.
	 */
	public void setValue(ArrayList<String> textArray, ArrayList<View> viewArray) {
		// Closed before the lists are cleared, so onDismiss still finds the old tab and panel to
		// reset.
		closePopup();
		removeAllViews();
		mTabs.clear();
		mPanels.clear();
		// With more panels than titles, the extra panels are unreachable; with fewer, the extra
		// tabs open nothing.
		mPanels.addAll(viewArray);
		int pad = (int) (10 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < textArray.size(); i++) {
			TextView tab = new TextView(getContext());
			tab.setText(textArray.get(i));
			tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			tab.setTextColor(COLOR_NORMAL);
			tab.setGravity(Gravity.CENTER);
			tab.setSingleLine(true);
			tab.setPadding(0, pad, 0, pad);
			// Copied into a final local so each tab's listener keeps its own index.
			final int position = i;
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onTabClick(position);
				}
			});
			addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f));
			mTabs.add(tab);
		}
	}

	/**
	 * Sets the text of the tab at position (a position without a tab is skipped) and closes the
	 * open panel.
	 */
	public void setTitle(String title, int position) {
		// Changes the text only, then closes whatever panel is open, even one that belongs to
		// another tab.
		if (position >= 0 && position < mTabs.size()) {
			mTabs.get(position).setText(title);
		}
		closePopup();
	}

	/**
	 * Closes the open panel. Returns true if one was open.
	 */
	public boolean onPressBack() {
		if (mPopupWindow != null && mPopupWindow.isShowing()) {
			closePopup();
			return true;
		}
		return false;
	}

	private void onTabClick(int position) {
		// Worked out before closing, because closing resets mSelectPosition. Tapping the open tab
		// only closes it; tapping another tab closes the current panel and opens the new one.
		boolean wasOpen = mPopupWindow != null && mPopupWindow.isShowing() && mSelectPosition == position;
		closePopup();
		if (!wasOpen && position < mPanels.size()) {
			openPopup(position);
		}
	}

	private void openPopup(int position) {
		View panel = mPanels.get(position);
		// A view can have only one parent, and the popup from an earlier opening may still hold
		// this one, so it is detached first.
		if (panel.getParent() instanceof ViewGroup) {
			((ViewGroup) panel.getParent()).removeView(panel);
		}
		// A new PopupWindow is made on each opening; the previous one has already been dismissed.
		mPopupWindow = new PopupWindow(panel, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Not focusable and not closed by outside touches: the tab itself toggles the panel, and
		// the back key reaches the screen, which calls onPressBack.
		mPopupWindow.setFocusable(false);
		mPopupWindow.setOutsideTouchable(false);
		mPopupWindow.setOnDismissListener(this);
		mSelectPosition = position;
		TextView tab = mTabs.get(position);
		tab.setSelected(true);
		tab.setTextColor(COLOR_SELECTED);
		// show() runs before the popup is displayed; the matching hide() comes from onDismiss.
		if (panel instanceof ViewBaseAction) {
			((ViewBaseAction) panel).show();
		}
		mPopupWindow.showAsDropDown(this);
	}

	private void closePopup() {
		if (mPopupWindow != null && mPopupWindow.isShowing()) {
			mPopupWindow.dismiss();
		}
	}

	@Override
	public void onDismiss() {
		// The range check keeps an index left from an earlier tab list from reading past the
		// current one.
		if (mSelectPosition >= 0 && mSelectPosition < mTabs.size()) {
			TextView tab = mTabs.get(mSelectPosition);
			tab.setSelected(false);
			tab.setTextColor(COLOR_NORMAL);
			View panel = mPanels.get(mSelectPosition);
			if (panel instanceof ViewBaseAction) {
				((ViewBaseAction) panel).hide();
			}
		}
		mSelectPosition = -1;
	}

	@Override
	protected void onDetachedFromWindow() {
		// Dismisses the popup so it does not stay on screen after the bar leaves its window.
		closePopup();
		super.onDetachedFromWindow();
	}
}
