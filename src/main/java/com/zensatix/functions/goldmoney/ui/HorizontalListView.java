/*
 * Lays out every adapter item side by side inside a scroll view and rebuilds the whole row on each
 * change the adapter reports. setAdapter moves the observer from the old adapter to the new one,
 * and every rebuild scrolls back to the left edge.
 */
package com.zensatix.functions.goldmoney.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * 横向滚动的列表：把adapter的每一项依次横排在一个LinearLayout里。
 * The rows are built again from the adapter whenever it reports a data change, so callers change
 * the adapter's data and call notifyDataSetChanged. Meant for short lists (the bidders' icons).
 */
public class HorizontalListView extends HorizontalScrollView {

	private LinearLayout mContainer;
	private ListAdapter mAdapter;

	/**
	 * One observer instance is kept so that the very same object can later be unregistered from
	 * the old adapter.
	 */
	private DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			fillViews();
		}

		@Override
		public void onInvalidated() {
			fillViews();
		}
	};

	public HorizontalListView(Context context) {
		super(context);
		init(context);
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public HorizontalListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		setHorizontalScrollBarEnabled(false);
		mContainer = new LinearLayout(context);
		mContainer.setOrientation(LinearLayout.HORIZONTAL);
		// The container is the scroll view's only child. Its width wraps the items, so the row can
		// extend past the screen edge and be scrolled.
		addView(mContainer, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * Shows the adapter's items and follows its later changes. A previous adapter is let go.
	 */
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
		}
		fillViews();
	}

	private void fillViews() {
		mContainer.removeAllViews();
		if (mAdapter == null) {
			return;
		}
		for (int i = 0; i < mAdapter.getCount(); i++) {
			// convertView is always null, so nothing is recycled and each rebuild asks the adapter
			// for fresh views of every item.
			mContainer.addView(mAdapter.getView(i, null, mContainer));
		}
		scrollTo(0, 0);
	}
}
