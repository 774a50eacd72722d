/*
 * Shows the fixed user-agreement text under a title bar, inside a scroll view that fills the
 * height left below the bar. Only the title-bar back button is handled, and it closes the screen.
 */
package com.zensatix.functions.personalcenter.account;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zensatix.common.BaseActivity;
import com.zensatix.yundong.R;

/**
 * 用户协议（注册页“用户协议”打开）。
 */
public class PrivateActivity extends BaseActivity {

	/**
	 * The agreement is held only in this constant, so showing it needs no network or storage. The
	 * line breaks inside it give the section layout.
	 */
	private static final String AGREEMENT = "运动伙伴用户协议\n\n"
			+ "欢迎使用运动伙伴。注册即表示您已阅读并同意本协议。\n\n"
			+ "一、账号\n"
			+ "1. 您应使用本人手机号注册，并妥善保管账号和密码。账号下的一切行为由您本人负责。\n"
			+ "2. 昵称、头像和个人简介不得含有违法、侮辱、色情或广告内容。\n\n"
			+ "二、活动与约伴\n"
			+ "1. 发起活动时，请如实填写运动类型、场馆、时间、人数和费用。\n"
			+ "2. 报名后请按时参加；不能参加时请及时取消报名。\n"
			+ "3. 线下见面和运动时请注意人身与财产安全，量力而行。因参加活动发生的纠纷和损失由参与各方自行协商解决。\n\n"
			+ "三、金币、优惠券与拍卖\n"
			+ "1. 金币只能在本应用内使用，不能兑换现金，不能转让。\n"
			+ "2. 优惠券和拍卖商品以商家公布的规则为准，出价后不可撤回。\n\n"
			+ "四、个人信息\n"
			+ "1. 为向您推荐附近的活动、场馆和伙伴，我们会使用您的位置信息。\n"
			+ "2. 您的手机号只在您被活动发起人选为参与者后向其显示，我们不会向其他第三方出售您的个人信息。\n\n"
			+ "五、其他\n"
			+ "1. 违反本协议的，我们可以删除相关内容，或暂停、注销账号。\n"
			+ "2. 本协议可能更新，更新后继续使用即视为同意新的协议。";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		float density = getResources().getDisplayMetrics().density;
		// The cast truncates, as on the other screens built in code: 12dp is 18px at density 1.5.
		int padding = (int) (12 * density);

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);

		View.inflate(this, R.layout.fragment_titlebar_simple, root);
		root.findViewById(R.id.titlebar_back).setOnClickListener(this);
		((TextView) root.findViewById(R.id.titlebar_title)).setText("用户协议");

		ScrollView scrollView = new ScrollView(this);
		TextView text = new TextView(this);
		text.setPadding(padding, padding, padding, padding);
		text.setText(AGREEMENT);
		scrollView.addView(text);
		// Height 0 with weight 1 gives the scroll view the rest of the screen below the title bar,
		// so long text scrolls instead of running past the bottom.
		root.addView(scrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(root);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_back:
			finish();
			break;
		}
	}
}
