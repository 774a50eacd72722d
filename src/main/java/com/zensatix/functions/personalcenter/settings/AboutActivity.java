/*
 * Shows the app's version on a screen with a title bar. The version is read from the package
 * manager when the screen is created, and the title bar's back button closes the screen through
 * onClick.
 */
package com.zensatix.functions.personalcenter.settings;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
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
		setContentView(R.layout.activity_about);
		// The activity itself is the listener, so this tap reaches onClick below.
		findViewById(R.id.titlebar_back).setOnClickListener(this);
		((TextView) findViewById(R.id.titlebar_title)).setText("关于");

		PackageManager pm = getPackageManager();
		// Stays empty if the package lookup fails, and the label then reads "版本 V" with no number.
		String versionName = "";
		try {
			versionName = pm.getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		((TextView) findViewById(R.id.txt_version)).setText("版本 V" + versionName);
	}

	@Override
	public void onClick(View v) {
		// Only the back button is handled; other ids have no effect.
		switch (v.getId()) {
		case R.id.titlebar_back:
			finish();
			break;
		}
	}
}
