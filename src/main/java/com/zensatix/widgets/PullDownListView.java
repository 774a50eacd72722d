/*
 * A vertical LinearLayout with a variable-height header TextView above a ListView whose last row
 * is the load-more footer. onInterceptTouchEvent takes over a downward drag only when the list is
 * at its top and no refresh is running. onTouchEvent then sizes the header and, on release, either
 * starts a refresh or collapses the header. isRefreshing and isLoadingMore stay set until the
 * caller's onRefreshComplete or onLoadMoreComplete. Until then they block new drags and repeated
 * page requests. Both kinds of request go to the one OnRefreshListioner.
 */
package com.zensatix.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A list with pull-to-refresh and load-more. The header above the list grows while the list,
 * scrolled to its top, is dragged down; letting go past REFRESH_HEIGHT starts a refresh. The
 * footer "加载更多" is shown only while setHasMore(true), and loads the next page when tapped (or,
 * with auto load on, when the list is scrolled to its end). Callers end both states with
 * onRefreshComplete / onLoadMoreComplete.
 */
public class PullDownListView extends LinearLayout implements AbsListView.OnScrollListener {

	/** 下拉超过这个高度(dp)松开即刷新，刷新时头部也保持这个高度 */
	private static final int REFRESH_HEIGHT = 56;

	/**
	 * The inner list; the footer row is added to it in the constructor and counts among its footer
	 * views.
	 */
	public ListView mListView;
	private TextView mHeaderView;
	private TextView mFooterView;
	private OnRefreshListioner mRefreshListioner;

	private boolean isAutoLoadMore = true;
	private boolean hasMore = false;
	private boolean isRefreshing = false;
	private boolean isLoadingMore = false;
	private boolean isDragging = false;
	private float mDownY;
	private int mRefreshHeight;
	private int mTouchSlop;

	public PullDownListView(Context context) {
		this(context, null);
	}

	public PullDownListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		float density = getResources().getDisplayMetrics().density;
		// Converts REFRESH_HEIGHT from dp to pixels: 56 dp at density 3.0 is 168 px.
		mRefreshHeight = (int) (REFRESH_HEIGHT * density);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		mHeaderView = new TextView(context);
		mHeaderView.setGravity(Gravity.CENTER);
		mHeaderView.setTextColor(Color.GRAY);
		mHeaderView.setText("下拉刷新");
		// Starts at height 0, so the header takes no room until a drag or a refresh sets its
		// height.
		addView(mHeaderView, new LayoutParams(LayoutParams.MATCH_PARENT, 0));

		mListView = new ListView(context);
		mListView.setOnScrollListener(this);
		// Height 0 with weight 1 lets the list take whatever space the header leaves, so a taller
		// header pushes the list down.
		addView(mListView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));

		// The text sits in a holder so that hiding it leaves a footer row of no height.
		mFooterView = new TextView(context);
		mFooterView.setGravity(Gravity.CENTER);
		mFooterView.setTextColor(Color.GRAY);
		mFooterView.setText("加载更多");
		int pad = (int) (14 * density);
		mFooterView.setPadding(0, pad, 0, pad);
		mFooterView.setVisibility(View.GONE);
		mFooterView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				loadMore();
			}
		});
		FrameLayout footerHolder = new FrameLayout(context);
		footerHolder.addView(mFooterView, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		// The footer row is not selectable as a list item; taps reach the text's own click
		// listener instead.
		mListView.addFooterView(footerHolder, null, false);
	}

	public void setRefreshListioner(OnRefreshListioner listener) {
		mRefreshListioner = listener;
	}

	/** 设置是否滚动到底部自动加载分页 */
	public void setAutoLoadMore(boolean autoLoadMore) {
		isAutoLoadMore = autoLoadMore;
	}

	/** 有下一页时才显示"加载更多" */
	public void setHasMore(boolean more) {
		hasMore = more;
		// Only shows or hides the footer text; a page load already in progress is not touched.
		mFooterView.setVisibility(more ? View.VISIBLE : View.GONE);
	}

	/** Shows the refreshing header and asks the listener for the first page. */
	public void onFirstLoad() {
		startRefresh();
	}

	public void onRefreshComplete() {
		// Collapses the header at once, with no animation.
		isRefreshing = false;
		setHeaderHeight(0);
		mHeaderView.setText("下拉刷新");
	}

	public void onLoadMoreComplete() {
		// hasMore is left as it is; callers update it with setHasMore once the new page is in.
		isLoadingMore = false;
		mFooterView.setText("加载更多");
	}

	private void startRefresh() {
		isRefreshing = true;
		setHeaderHeight(mRefreshHeight);
		mHeaderView.setText("正在刷新...");
		if (mRefreshListioner != null) {
			mRefreshListioner.onRefresh();
		}
	}

	private void loadMore() {
		// Stops a second request while a page is still loading, as repeated onScroll calls would
		// make, and stops a tap when there is no next page.
		if (isLoadingMore || !hasMore) {
			return;
		}
		isLoadingMore = true;
		mFooterView.setText("正在加载...");
		if (mRefreshListioner != null) {
			mRefreshListioner.onLoadMore();
		}
	}

	private void setHeaderHeight(int height) {
		LayoutParams lp = (LayoutParams) mHeaderView.getLayoutParams();
		lp.height = height;
		mHeaderView.setLayoutParams(lp);
	}

	private boolean isListAtTop() {
		// An empty list counts as at the top, so pulling works with no rows.
		if (mListView.getChildCount() == 0) {
			return true;
		}
		return mListView.getFirstVisiblePosition() == 0
				&& mListView.getChildAt(0).getTop() >= mListView.getPaddingTop();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			isDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Only a downward move past the touch slop, with the list at its top, becomes a drag.
			// Upward moves, and any move during a refresh, stay with the list.
			if (!isRefreshing && ev.getY() - mDownY > mTouchSlop && isListAtTop()) {
				isDragging = true;
			}
			break;
		}
		// Returning true takes the rest of the gesture from the list and sends it to onTouchEvent.
		return isDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (!isRefreshing) {
				// Half the finger's travel, so the header follows with some resistance.
				int pull = Math.max(0, (int) ((ev.getY() - mDownY) / 2));
				setHeaderHeight(pull);
				mHeaderView.setText(pull >= mRefreshHeight ? "松开刷新" : "下拉刷新");
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			isDragging = false;
			if (!isRefreshing) {
				// Only a real release past the refresh height refreshes; a cancelled gesture or a
				// shorter pull collapses the header.
				if (ev.getAction() == MotionEvent.ACTION_UP
						&& mHeaderView.getLayoutParams().height >= mRefreshHeight) {
					startRefresh();
				} else {
					setHeaderHeight(0);
				}
			}
			break;
		}
		// Always consumes, so a gesture that starts on the header is handled here too.
		return true;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Header and footer rows count too, so this needs at least one data row on screen.
		int dataCount = totalItemCount - mListView.getHeaderViewsCount() - mListView.getFooterViewsCount();
		if (isAutoLoadMore && hasMore && !isRefreshing && dataCount > 0
				&& firstVisibleItem + visibleItemCount >= totalItemCount) {
			loadMore();
		}
	}

	/**
	 * Each callback has to be ended with the matching complete call, or that state stays set.
	 */
	public interface OnRefreshListioner {
		void onRefresh();

		void onLoadMore();
	}
}
