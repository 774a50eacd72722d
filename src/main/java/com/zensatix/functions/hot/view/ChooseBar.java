/*
 * A RelativeLayout that shows a single-choice list of labels, each paired by index with a value
 * string. setItem stores both arrays and builds the list, so nothing is shown before it runs. The
 * first label starts selected, unless mDistance matches one of the values, in which case that
 * entry is selected instead. showText always holds the chosen label, and a tap sends both the
 * value and the label to the OnSelectListener.
 */
package com.zensatix.functions.hot.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.zensatix.widgets.choosebar.TextAdapter;
import com.zensatix.widgets.choosebar.ViewBaseAction;
import com.zensatix.yundong.R;

public class ChooseBar extends RelativeLayout implements ViewBaseAction{
	
	private ListView mListView;
	private TextAdapter adapter;
	
	private String [] items = new String[] {};
	private String [] itemsVaule = new String[] {};
	private Context mContext;
	/**
	 * When non-null, init selects the entry whose value equals this string.
	 */
	private String mDistance;
	public ChooseBar(Context context) {
		super(context);
		mContext = context;
	}
	public ChooseBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}
	public ChooseBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs,defStyle);
		mContext = context;
	}

	/**
	 * Keeps this default only until setItem runs with at least one item.
	 */
	private String showText = "item1";
	
	public String getShowText() {
		return showText;
	}
	/**
	 * 设置选项
	 * @param item
	 * @param itemsVaule
	 */
	public void setItem(String[] item, String[] itemsVaule) {
		// items and itemsVaule are read with the same index, so a value array shorter than the
		// label array fails on lookup.
		this.items = item;
		this.itemsVaule = itemsVaule;
		init();
	}

	private void init() {
		LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Because attachToRoot is true, the inflated layout is added as a child of this view, and
		// each call adds another copy.
		layoutInflater.inflate(R.layout.choose_view_distance, this, true);
		mListView = (ListView) findViewById(R.id.listView);
		adapter = new TextAdapter(mContext, items, R.drawable.choose_item_right, R.drawable.choose_eara_item_selector);
		adapter.setTextSize(17.0F);
		// With an empty array nothing is selected and showText keeps its earlier value.
		if (items.length > 0) {
			adapter.setSelectedPosition(0);
			showText = items[0];
		}
		// A value match overrides the first-item default and stops at the first hit: for values
		// {"1000","3000"} and mDistance "3000", index 1 is selected and showText becomes items[1].
		if(mDistance != null){
			for (int i = 0; i < itemsVaule.length; i++) {
				if(itemsVaule[i].equals(mDistance)){
					adapter.setSelectedPositionNoNotify(i);
					showText = items[i];
					break;
				}
			}
		}
		mListView.setAdapter(adapter);
		adapter.setOnItemClickListener(new TextAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				// Without a listener a tap does not update showText either.
				if(mOnSelectListener != null){
					showText = items[position];
					mOnSelectListener.getValue(itemsVaule[position], items[position]);
				}
			}
		});
	}
	
	@Override
	public void hide() {
	}

	@Override
	public void show() {
	}
	
	private OnSelectListener mOnSelectListener;

	public void setOnSelectListener(OnSelectListener onSelectListener) {
		this.mOnSelectListener = onSelectListener;
	}
	
	public interface OnSelectListener {
		void getValue(String value, String showText);
	}

}
