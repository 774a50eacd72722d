/*
 * Shows a three-page ViewPager under three tab labels, with an image that slides beneath the
 * selected label, and lets the user pick a phone contact to receive an invite text message.
 * onCreate wires the clicks, then initImageView computes the indicator offset before initViewPager
 * builds the page listener, which reads that offset when it is constructed. Label clicks change
 * the page, and each page change animates the indicator from currIndex to the new index. The edit
 * button starts the contact picker with request code 1. onActivityResult then resolves a phone
 * number through getContactPhone and hands it to doSendSMSTo, which opens the messaging app with a
 * prefilled invite.
 */
package com.zensatix.functions.personalcenter.inviterank;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.telephony.PhoneNumberUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.zensatix.common.BaseActivity;
import com.zensatix.model.PersonalInfo;
import com.zensatix.yundong.R;

public class InviteCharmRankListActivity extends BaseActivity {

	/**
	 * Indicator image under the tab labels; its image matrix holds the starting offset, and page
	 * changes animate it.
	 */
	private ImageView mImageView;
	/**
	 * Page the indicator currently sits under; it is the start point of the next animation and is
	 * updated on each page change.
	 */
	private int currIndex = 0;// 当前页卡编号
	private int bmpW;// 动画图片宽度
	/**
	 * Left margin that centers the indicator inside one third of the screen width, set by
	 * initImageView.
	 */
	private int offset = 0;// 动画图片偏移量
	private ViewPager mViewPager;
	private ViewPagerAdapter mViewPagerAdapter;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_inviterank);
		findViewById(R.id.titlebar_back).setOnClickListener(this);
		findViewById(R.id.titlebar_edit).setOnClickListener(this);
		findViewById(R.id.txt_hot_topic).setOnClickListener(this);
		findViewById(R.id.txt_godson_experience).setOnClickListener(this);
		findViewById(R.id.txt_mental_health).setOnClickListener(this);
		// initImageView must run first. TabOnPageChangeListener computes tabDistance from offset
		// and bmpW in its field initializer, so building it earlier would fix the distance at zero
		// and the indicator would never move.
		initImageView();
		initViewPager();
	}

	@Override
	public void onClick(View v) {
		// Clicks that isFastDoubleClick rejects are dropped before any action is taken.
		if (isFastDoubleClick())
			return;
		switch (v.getId()) {
		case R.id.titlebar_back:
			finish();
			break;
		case R.id.titlebar_edit:
			// 选择联系人
			Intent pickIntent = new Intent(Intent.ACTION_PICK,
					ContactsContract.Contacts.CONTENT_URI);
			// Request code 1 is the value onActivityResult matches to treat the result as a picked
			// contact.
			startActivityForResult(pickIntent, 1);
			break;
		case R.id.txt_hot_topic:
			// Changing the page fires onPageSelected, which moves the indicator, so the label
			// clicks need no animation of their own.
			mViewPager.setCurrentItem(0);
			break;
		case R.id.txt_godson_experience:
			mViewPager.setCurrentItem(1);
			break;
		case R.id.txt_mental_health:
			mViewPager.setCurrentItem(2);
			break;
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1:
			// Cancelling the picker returns a code other than RESULT_OK, so nothing is queried or
			// sent.
			if (resultCode == RESULT_OK) {
				// 获得所选联系人
				Uri contactData = data.getData();
				Cursor cursor = managedQuery(contactData, null, null, null,
						null);
				// getContactPhone reads from the cursor's current row, so the cursor is moved onto
				// the first row here.
				cursor.moveToFirst();
				String num = getContactPhone(cursor);

				// 发送邀请短信
				doSendSMSTo(
						num,
						"我下载了运动伙伴app客户端！运动让生活更健康！我也邀请您的加入,在注册的时候，别忘了填写我的ID"
								+ PersonalInfo.getid());
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Only opens the device's messaging screen with the number and body filled in; the user still
	 * sends the message. The log records whether PhoneNumberUtils accepts the number as a global
	 * phone number, and that result does not change what happens.
	 */
	public void doSendSMSTo(String phoneNumber, String message) {
		Log.i("CYLOG",
				"doSendSMSTo=" + PhoneNumberUtils.isGlobalPhoneNumber(phoneNumber));
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"
				+ phoneNumber));
		intent.putExtra("sms_body", message);
		startActivity(intent);
	}

	/**
	 * Expects a cursor positioned on a row of the contacts table. When HAS_PHONE_NUMBER is 0 it
	 * returns an empty string. Otherwise it queries the phone rows whose CONTACT_ID matches and
	 * walks all of them, each one overwriting result, so a contact with both a mobile and a work
	 * number yields whichever row comes last. If the query returns no rows, the result is also "".
	 */
	private String getContactPhone(Cursor cursor) {
		int phoneColumn = cursor
				.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER);
		int phoneNum = cursor.getInt(phoneColumn);
		String result = "";
		if (phoneNum > 0) {

			// 获得联系人的ID号
			int idColumn = cursor.getColumnIndex(ContactsContract.Contacts._ID);
			String contactId = cursor.getString(idColumn);
			// 获得联系人的电话号码的cursor;
			Cursor phones = getContentResolver().query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID
							+ "=" + contactId,
					null, null);
			if (phones.moveToFirst()) {
				while (!phones.isAfterLast()) {
					int index = phones
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
					int typeindex = phones
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
					// 手机号码类型：家庭、公司或移动号码。
					phones.getInt(typeindex);

					String phoneNumber = phones.getString(index);
					result = phoneNumber;
					phones.moveToNext();
				}
				if (!phones.isClosed()) {
					phones.close();
				}
			}
		}
		return result;
	}

	@Override
	public void onResume() {
		// Tells the ViewPager to re-check its pages each time the activity comes back to the
		// foreground.
		mViewPagerAdapter.notifyDataSetChanged();
		super.onResume();
	}

	/**
	 * 初始化动画
	 */
	private void initImageView() {
		mImageView = (ImageView) findViewById(R.id.cursor);
		bmpW = BitmapFactory.decodeResource(getResources(),
				R.drawable.border_bottom_img).getWidth();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;
		// Centers the indicator in the first third of the screen. With a 1080 px screen and a 120
		// px image, offset = (360 - 120) / 2 = 120. Integer division drops any remainder.
		offset = (screenW / 3 - bmpW) / 2;
		Matrix matrix = new Matrix();
		matrix.postTranslate(offset, 0);
		mImageView.setImageMatrix(matrix);
	}

	/**
	 * 初始化
	 */
	private void initViewPager() {
		mViewPagerAdapter = new ViewPagerAdapter(this);
		mViewPager = (ViewPager) findViewById(R.id.msg_viewPager);
		mViewPager.setOnPageChangeListener(new TabOnPageChangeListener());
		mViewPager.setAdapter(mViewPagerAdapter);
	}

	/**
	 * 切换动画
	 */
	public class TabOnPageChangeListener implements ViewPager.OnPageChangeListener {
		/**
		 * Distance between the same point on neighbouring tabs. With offset 120 and bmpW 120 this
		 * is 120*2 + 120 = 360, one third of a 1080 px screen.
		 */
		int tabDistance = offset * 2 + bmpW;

		public void onPageScrollStateChanged(int arg0) {

		}

		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		/**
		 * Animates from the old tab's x to the new tab's x. Going from page 0 to page 2 with
		 * tabDistance 360 moves the image from 0 to 720. setFillAfter keeps the image at the end
		 * position, because the animation does not change the view's layout.
		 */
		public void onPageSelected(int index) {
			Animation animation = new TranslateAnimation(tabDistance
					* currIndex, tabDistance * index, 0, 0);
			currIndex = index;
			animation.setFillAfter(true);
			animation.setDuration(300);
			mImageView.startAnimation(animation);

		}
	}

}
