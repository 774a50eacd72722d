// Stand-in for the Easemob chat UI demo's ShowNewsActivity (the chat message list screen).
package com.easemob.chatuidemo.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class ShowNewsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView news = new TextView(this);
		news.setText("news");
		setContentView(news);
	}
}
