/*
 * Lets the user apply to become a coach at a chosen venue. Tapping the create_name row opens
 * SelectBusActitvity for a result. onActivityResult stores the returned bid and name and writes
 * the name into that row. The title bar's save button then calls beCoash, which checks the network
 * and that a venue was picked. It sends uid and bid to applyBeCoach, and on success returns
 * RESULT_OK to the caller and closes.
 */
package com.zensatix.functions.personalcenter;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.zensatix.common.DetailActivity;
import com.zensatix.common.PHPJsonHttpResponseHandler;
import com.zensatix.functions.create.ui.SelectBusActitvity;
import com.zensatix.model.PersonalInfo;
import com.zensatix.tools.NetClient;
import com.zensatix.tools.ToastUtil;
import com.zensatix.tools.Utils;
import com.zensatix.yundong.R;

import org.apache.http.Header;
import org.json.JSONObject;

public class ApplyCoashActivity extends DetailActivity {

	private String mBid = "";
	private String mBusName = "";
	/**
	 * Request code matched in onActivityResult to recognise the venue picker's reply.
	 */
	public static final int REQUEST_CODE_BUS = 0x000f;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_applycoach);
		initLoadingWaitDialog(this);

		findViews(savedInstanceState);

	}

	@Override
	public void onClick(View v) {
		// Returns early for taps that isFastDoubleClick flags, before any button is handled.
		if (isFastDoubleClick()) {
			return;
		}
		switch (v.getId()) {
		case R.id.titlebar_back:
			finish();
			break;
		case R.id.titlebar_edit:
			beCoash();
			break;
		case R.id.create_name:
			startActivityForResult(new Intent(this, SelectBusActitvity.class), REQUEST_CODE_BUS);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_CODE_BUS:
			// A cancelled pick or a missing Intent keeps the earlier venue, if any.
			if (resultCode != RESULT_OK || data == null) {
				return;
			}
			// A missing "name" extra leaves mBusName null, which the TextUtils.isEmpty check in
			// beCoash still rejects.
			mBid = data.getStringExtra("bid");
			mBusName = data.getStringExtra("name");
			writeInfo(findViewById(R.id.create_name), mBusName);
			break;

		default:
			break;
		}
	}

	private void beCoash() {
		if (!Utils.isNetworkAvailable(this)) {
			ToastUtil.showShort(this, "没有网络");
			return;
		}
		// The name, not the bid, is what shows a venue was chosen; both are set together, and only
		// in onActivityResult.
		if (TextUtils.isEmpty(mBusName)) {
			ToastUtil.showMessage("请选择场馆");
			return;
		}
		ContentValues cv = new ContentValues();
		cv.put("uid", PersonalInfo.getid());
		cv.put("bid", mBid);
		NetClient.get("applyBeCoach", cv, new PHPJsonHttpResponseHandler() {

			@Override
			public void onStart() {
				showLoadingWaitDialog();
				setLoadingWaitDialogText("申请成为教练中...");
			}

			@Override
			public void onFinish() {
				hideLoadingWaitDialog();
			}

			@Override
			public void onFailure(int statusCode, String responseString) {
				ToastUtil.showMessage("" + responseString);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
					JSONObject errorResponse) {
				ToastUtil.showMessage("申请成为教练失败" + statusCode);
			}

			// The loading dialog opens in onStart and closes in onFinish. Only success sets
			// RESULT_OK, so the caller can tell a sent application from a screen closed with back.
			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				ToastUtil.showMessage("申请成为教练成功");
				updateUI();
				setResult(RESULT_OK);
				finish();
			}
		});
	}

	protected void findViews(Bundle savedInstanceState) {
		((TextView) findViewById(R.id.titlebar_title)).setText("申请教练");
		((TextView) findViewById(R.id.titlebar_button)).setText("保存");
		findViewById(R.id.create_name).setOnClickListener(this);
		findViewById(R.id.titlebar_edit).setOnClickListener(this);
		findViewById(R.id.titlebar_back).setOnClickListener(this);
	}

	private void updateUI() {
	}

	/**
	 * Rows are containers whose text child carries the tag "txt"; each helper below finds that
	 * child by tag rather than by id.
	 */
	private void writeInfo(View parent, String originTxt) {
		TextView txt = (TextView) parent.findViewWithTag("txt");
		txt.setText(originTxt);
	}

	private String getText(View parent) {
		TextView txt = (TextView) parent.findViewWithTag("txt");
		return txt.getText().toString();
	}

	private void setText(int id, String text) {
		TextView txt = (TextView) findViewById(id).findViewWithTag("txt");
		txt.setText(text);
	}

	private TextView getTextView(int id) {
		return (TextView) findViewById(id).findViewWithTag("txt");
	}
}
