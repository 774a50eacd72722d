/*
 * Builds a title bar and three text rows in code, then fetches one coupon and fills the rows when
 * the answer arrives. The loading dialog stays up for the life of the request through onStart and
 * onFinish. Each failure path shows a toast and leaves the rows empty.
 */
package com.zensatix.functions.personalcenter;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensatix.common.DetailActivity;
import com.zensatix.common.PHPJsonHttpResponseHandler;
import com.zensatix.functions.personalcenter.model.Coupon;
import com.zensatix.model.PersonalInfo;
import com.zensatix.tools.NetClient;
import com.zensatix.tools.ToastUtil;
import com.zensatix.tools.Utils;
import com.zensatix.yundong.R;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 优惠券详情：extra "cid" 是优惠券 id。
 * Loads the coupon from "getCouponDetail" (cid, uid) and shows its title, id and validity; the
 * response carries the coupon under "info", with the keys of the Coupon model.
 */
public class CouponActivity extends DetailActivity {

	private TextView title, number, time;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		float density = getResources().getDisplayMetrics().density;
		// 12dp in pixels. The cast truncates, so this is 18px at density 1.5 and 15px at density
		// 1.33.
		int padding = (int) (12 * density);

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);

		// Inflating with root as the parent attaches the title bar as root's first child, which is
		// why the back view is looked up through root.
		View.inflate(this, R.layout.fragment_titlebar_simple, root);
		root.findViewById(R.id.titlebar_back).setOnClickListener(this);
		((TextView) root.findViewById(R.id.titlebar_title)).setText("优惠券");

		title = new TextView(this);
		title.setTextSize(20);
		title.setPadding(padding, padding, padding, padding);
		root.addView(title);
		number = new TextView(this);
		number.setPadding(padding, 0, padding, padding);
		root.addView(number);
		time = new TextView(this);
		time.setPadding(padding, 0, padding, padding);
		root.addView(time);
		setContentView(root);

		// The dialog must exist before loadData runs, because the handler's onStart shows it.
		initLoadingWaitDialog(this);
		loadData(getIntent().getStringExtra("cid"));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_back:
			finish();
			break;
		}
	}

	private void loadData(String cid) {
		// Without network no request is made and the three rows stay empty.
		if (!Utils.isNetworkAvailable(this)) {
			ToastUtil.showMessage("没有网络");
			return;
		}
		ContentValues params = new ContentValues();
		params.put("cid", cid);
		params.put("uid", PersonalInfo.getid());
		NetClient.get("getCouponDetail", params, new PHPJsonHttpResponseHandler() {
			@Override
			public void onStart() {
				showLoadingWaitDialog();
				setLoadingWaitDialogText("加载数据...");
			}

			@Override
			public void onFinish() {
				hideLoadingWaitDialog();
			}

			@Override
			public void onFailure(int statusCode, String responseString) {
				// The "" prefix turns a null message into the text "null" instead of passing null
				// to the toast.
				ToastUtil.showMessage("" + responseString);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				ToastUtil.showMessage("加载数据失败" + statusCode);
			}

			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				// When setCoupon returns null, the rows stay blank and only the not-found toast
				// appears.
				Coupon coupon = Coupon.setCoupon(response.optJSONObject("info"));
				if (coupon == null) {
					ToastUtil.showMessage("没有找到优惠券");
					return;
				}
				title.setText(coupon.title);
				number.setText("券号：" + coupon.id);
				// The start and end times go on two lines of the same view.
				time.setText("开始时间：" + coupon.startTime + "\n结束时间：" + coupon.endTime);
			}
		});
	}
}
