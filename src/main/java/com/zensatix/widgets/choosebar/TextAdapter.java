/*
 * Adapter that builds its own TextView rows from a string array and keeps one selected index.
 * getView paints each row from selectedPosition. A row tap updates the index through
 * setSelectedPosition, which redraws the list, and then calls the OnItemClickListener.
 */
package com.zensatix.widgets.choosebar;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Rows of plain text for a choose bar. The selected row gets selectedDrawable as background and
 * the others normalDrawable; tapping a row selects it and tells the listener.
 */
public class TextAdapter extends BaseAdapter {

	private Context mContext;
	private String[] mItems;
	private int selectedDrawable;
	private int normalDrawable;
	private float textSize = 15.0F;
	/**
	 * -1 means no row is selected.
	 */
	private int selectedPosition = -1;
	private OnItemClickListener mOnItemClickListener;

	public TextAdapter(Context context, String[] items, int selectedDrawable, int normalDrawable) {
		this.mContext = context;
		this.mItems = items;
		this.selectedDrawable = selectedDrawable;
		this.normalDrawable = normalDrawable;
	}

	/** 文字大小，单位 sp */
	public void setTextSize(float size) {
		// Takes effect in the next getView; nothing is redrawn here.
		this.textSize = size;
	}

	public void setSelectedPosition(int position) {
		selectedPosition = position;
		// Redraws all rows, so the previously selected row loses its background.
		notifyDataSetChanged();
	}

	/** For use before the adapter is attached to a list, when there is nothing to redraw. */
	public void setSelectedPositionNoNotify(int position) {
		selectedPosition = position;
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	@Override
	public int getCount() {
		return mItems.length;
	}

	@Override
	public String getItem(int position) {
		return mItems[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		TextView view;
		// A recycled row keeps its padding and layout params, so only the text, size, colours and
		// listener are set again below.
		if (convertView instanceof TextView) {
			view = (TextView) convertView;
		} else {
			view = new TextView(mContext);
			int padH = (int) (16 * mContext.getResources().getDisplayMetrics().density);
			int padV = (int) (12 * mContext.getResources().getDisplayMetrics().density);
			view.setPadding(padH, padV, padH, padV);
			view.setGravity(Gravity.CENTER_VERTICAL);
			view.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		}
		view.setText(mItems[position]);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		boolean selected = position == selectedPosition;
		view.setBackgroundResource(selected ? selectedDrawable : normalDrawable);
		view.setTextColor(selected ? ExpandTabView.COLOR_SELECTED : ExpandTabView.COLOR_NORMAL);
		// Set again on every bind, so a recycled row reports its current position. Because the row
		// handles the tap itself, a ListView item click listener does not receive it.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The selection changes before the listener runs, so the listener already sees the
				// new row marked.
				setSelectedPosition(position);
				if (mOnItemClickListener != null) {
					mOnItemClickListener.onItemClick(v, position);
				}
			}
		});
		return view;
	}

	public interface OnItemClickListener {
		void onItemClick(View view, int position);
	}
}
