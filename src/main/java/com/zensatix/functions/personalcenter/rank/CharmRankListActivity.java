/*
 * Shows a ViewPager with four tappable header labels and a cursor image that slides under the
 * chosen label. onCreate wires the back button and the labels to this activity's onClick, then
 * positions the cursor, then creates the adapter and the page listener. That order matters because
 * the listener captures offset and bmpW when it is built. A tapped label selects pager item 0 to
 * 3, and each page selection animates the cursor from the previous index to the new one.
 */
package com.zensatix.functions.personalcenter.rank;

import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.zensatix.common.BaseActivity;
import com.zensatix.yundong.R;

public class CharmRankListActivity extends BaseActivity {

	private ViewPagerAdapter mViewPagerAdapter;
	private ViewPager mViewPager;
	private ImageView mImageView;// 动画图片
	private int bmpW;// 动画图片宽度
	private int offset = 0;// 动画图片偏移量
	private int currIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rank);
		findViewById(R.id.titlebar_back).setOnClickListener(this);
		findViewById(R.id.txt_hot_topic).setOnClickListener(this);
		findViewById(R.id.txt_godson_experience).setOnClickListener(this);
		findViewById(R.id.txt_mental_health).setOnClickListener(this);
		findViewById(R.id.txt_teacher_classroom).setOnClickListener(this);
		// This must run before initViewPager. The listener reads offset and bmpW only once, when
		// it is constructed, so if they were still 0 then, tabDistance would be 0 and the cursor
		// would never move.
		initImageView();
		initViewPager();
	}

	@Override
	public void onClick(View v) {
		// Taps that isFastDoubleClick reports are dropped before any label or back action runs.
		if (isFastDoubleClick()) {
			return;
		}
		switch (v.getId()) {
			case R.id.titlebar_back:
				finish();
				break;
			case R.id.txt_hot_topic:
				mViewPager.setCurrentItem(0);
				break;
			case R.id.txt_godson_experience:
				mViewPager.setCurrentItem(1);
				break;
			case R.id.txt_mental_health:
				mViewPager.setCurrentItem(2);
				break;
			case R.id.txt_teacher_classroom:
				mViewPager.setCurrentItem(3);
				break;
		}
	}

	@Override
	public void onResume() {
		// The adapter is notified on every resume, including the first one right after onCreate.
		mViewPagerAdapter.notifyDataSetChanged();
		super.onResume();
	}

	/**
	 * 初始化动画图片
	 */
	private void initImageView() {
		mImageView = (ImageView) findViewById(R.id.cursor);
		bmpW = BitmapFactory.decodeResource(getResources(), R.drawable.border_bottom_img).getWidth();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;
		// This centres the cursor inside one quarter of the screen width: with a 1080 px screen
		// and a 120 px bitmap, (270 - 120) / 2 = 75.
		offset = (screenW / 4 - bmpW) / 2;

		Matrix matrix = new Matrix();
		matrix.postTranslate(offset, 0);
		mImageView.setImageMatrix(matrix);// 设置动画初始位置
	}

	/**
	 * 初始化ViewPager
	 */
	private void initViewPager() {
		mViewPagerAdapter = new ViewPagerAdapter(this);
		mViewPager = (ViewPager) findViewById(R.id.msg_viewPager);
		mViewPager.setOnPageChangeListener(new TabOnPageChangeListener());
		mViewPager.setAdapter(mViewPagerAdapter);
	}

	public class TabOnPageChangeListener implements ViewPager.OnPageChangeListener {
		/**
		 * This is the width of one tab slot; with the numbers above, 2 * 75 + 120 = 270, which is
		 * a quarter of the screen.
		 */
		int tabDistance = offset * 2 + bmpW;// 页1-页2偏移量

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int index) {
			// The animation starts at the previous slot because fillAfter leaves the cursor there,
			// so moving from page 0 to page 2 slides it from 0 to 540 px. currIndex may only be
			// updated after this line.
			Animation animation = new TranslateAnimation(tabDistance * currIndex, tabDistance * index, 0, 0);
			currIndex = index;
			animation.setFillAfter(true);// True:图片停在动画结束位置
			animation.setDuration(300);
			mImageView.startAnimation(animation);
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	}

}
