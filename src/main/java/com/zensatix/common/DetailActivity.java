/*
 * Gives detail screens a share action that puts the page URL into a plain-text send intent, with
 * the picture URL on a second line when one is given, and lets the user pick the target app.
 */
package com.zensatix.common;

import android.content.Intent;
import android.text.TextUtils;

/**
 * 详情页基础activity，带分享
 * 
 */
public abstract class DetailActivity extends BaseActivity {

	/**
	 * 分享：把页面地址（有图片时连同图片地址）交给系统的分享选择框。
	 */
	protected void showShare(String url, String picture) {
		String text = url;
		if (!TextUtils.isEmpty(picture)) {
			text = url + "\n" + picture;
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		startActivity(Intent.createChooser(intent, "分享到"));
	}
}
