/*
 * Hosts the two auction tabs in a ViewPager, with header buttons that switch pages and a cursor
 * image that slides under the selected tab. onCreate measures the cursor before it builds the
 * pager, because the page-change listener computes its tab width from bmpW and offset when it is
 * constructed. onDestroy forwards to the pager adapter so each tab can stop its own work.
 */
package com.zensatix.functions.personalcenter.myAuction;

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

public class MyAuctionList extends BaseActivity {

	private ImageView mImageView;
	private ViewPager mViewPager;
	private int currIndex = 0;
	private int bmpW;
	private int offset = 0;
	private ViewPagerAdapter mViewPagerAdapter;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_auction);
		findViewById(R.id.titlebar_back).setOnClickListener(this);
		findViewById(R.id.auctioning).setOnClickListener(this);
		findViewById(R.id.auctioned).setOnClickListener(this);
	
		initImageView();
		initViewPager();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mViewPagerAdapter.onDestroy();
	}

	private void initViewPager() {
		mViewPagerAdapter = new ViewPagerAdapter(this);
		mViewPager = (ViewPager) findViewById(R.id.msg_viewPager);
		mViewPager.setOnPageChangeListener(new TabOnPageChangeListener());
		mViewPager.setAdapter(mViewPagerAdapter);
	}

	private void initImageView() {
		mImageView = (ImageView) findViewById(R.id.cursor);
		bmpW = BitmapFactory
				.decodeResource(getResources(), R.drawable.border_bottom_img)
				.getWidth();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;
		// The offset centres the cursor within half the screen: a 720-pixel screen and a 120-pixel
		// bitmap give (360 - 120) / 2 = 120.
		offset = (screenW / 2 - bmpW) / 2;
		Matrix matrix = new Matrix();
		matrix.postTranslate(offset, 0);
		mImageView.setImageMatrix(matrix);
	}


	public class TabOnPageChangeListener implements ViewPager.OnPageChangeListener {
		/**
		 * The distance between tab positions is half the screen width, up to integer rounding: 120
		 * + 2 * 120 = 360.
		 */
		int tabWidth = bmpW + 2 * offset;

		@Override
		public void onPageScrollStateChanged(int position) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {

			// The cursor animates from the old tab's position to the new one. setFillAfter keeps
			// it there, and currIndex is updated so that the next animation starts from this tab.
			Animation animation = new TranslateAnimation(tabWidth * currIndex,
					tabWidth * position, 0, 0);
			currIndex = position;
			animation.setFillAfter(true);
			animation.setDuration(300);
			mImageView.startAnimation(animation);
		}
	}



	@Override
	public void onClick(View v) {
		// When isFastDoubleClick reports true, the click is dropped.
		if(isFastDoubleClick()){
			return;
		}
		switch (v.getId()) {
		case R.id.titlebar_back:
			finish();
			break;
		case R.id.auctioning:
			// Page indexes follow the order in which ViewPagerAdapter adds the tabs: 0 is
			// auctioning, 1 is auctioned.
			mViewPager.setCurrentItem(0);
			break;
		case R.id.auctioned:
			mViewPager.setCurrentItem(1);
			break;
		default:
			break;
		}
	}


}
