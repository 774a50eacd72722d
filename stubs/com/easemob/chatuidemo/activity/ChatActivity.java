// Stand-in for the Easemob chat UI demo's ChatActivity (one-to-one chat screen).
// For now it only shows who the chat is with.
package com.easemob.chatuidemo.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class ChatActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView title = new TextView(this);
		title.setText(getIntent().getStringExtra("nickname"));
		setContentView(title);
	}
}
