package com.zensatix.functions.personalcenter.settings;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensatix.common.BaseActivity;
import com.zensatix.yundong.R;

/**
 * 关于：应用名称和版本号（取自 PackageManager）。
 */
public class AboutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		float density = getResources().getDisplayMetrics().density;
		int padding = (int) (12 * density);

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);

		LinearLayout titleBar = new LinearLayout(this);
		titleBar.setOrientation(LinearLayout.HORIZONTAL);
		titleBar.setGravity(Gravity.CENTER_VERTICAL);
		TextView back = new TextView(this);
		back.setId(R.id.titlebar_back);
		back.setText("返回");
		back.setPadding(padding, padding, padding, padding);
		back.setOnClickListener(this);
		titleBar.addView(back);
		TextView barTitle = new TextView(this);
		barTitle.setId(R.id.titlebar_title);
		barTitle.setTextSize(18);
		barTitle.setText("关于");
		titleBar.addView(barTitle);
		root.addView(titleBar);

		PackageManager pm = getPackageManager();
		String versionName = "";
		try {
			versionName = pm.getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		TextView name = new TextView(this);
		name.setTextSize(22);
		name.setGravity(Gravity.CENTER_HORIZONTAL);
		name.setPadding(padding, padding * 3, padding, padding);
		name.setText(getApplicationInfo().loadLabel(pm));
		root.addView(name);
		TextView version = new TextView(this);
		version.setGravity(Gravity.CENTER_HORIZONTAL);
		version.setText("版本 V" + versionName);
		root.addView(version);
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
