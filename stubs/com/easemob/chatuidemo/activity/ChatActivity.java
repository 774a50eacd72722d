// Stand-in for the Easemob chat UI demo's ChatActivity (one-to-one chat screen): shows the
// conversation with the account in extra "userId" (extra "nickname" names them) and sends text.
package com.easemob.chatuidemo.activity;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.zensatix.yundong.R;

public class ChatActivity extends Activity implements View.OnClickListener {

	/** 对方的聊天账号 */
	private String toChatUsername;
	private String nickname;
	private EditText mEditTextContent;
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chatting_activity_chat);
		toChatUsername = getIntent().getStringExtra("userId");
		nickname = getIntent().getStringExtra("nickname");
		((TextView) findViewById(R.id.name)).setText(TextUtils.isEmpty(nickname) ? toChatUsername : nickname);
		mEditTextContent = (EditText) findViewById(R.id.et_sendmessage);
		findViewById(R.id.btn_send).setOnClickListener(this);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		((ListView) findViewById(R.id.list)).setAdapter(adapter);
		refresh();
	}

	@Override
	protected void onResume() {
		super.onResume();
		refresh();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_send) {
			String content = mEditTextContent.getText().toString();
			// 空消息不发送
			if (TextUtils.isEmpty(content.trim())) {
				return;
			}
			sendText(content);
		}
	}

	private void sendText(String content) {
		// Only text is sent here; the Easemob demo's chat screen also sends voice, pictures and
		// location.
		EMChatManager.getInstance().sendMessage(toChatUsername, content, new EMCallBack() {
			@Override
			public void onSuccess() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mEditTextContent.setText("");
						refresh();
					}
				});
			}

			@Override
			public void onError(int code, final String message) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(ChatActivity.this, "发送失败：" + message, Toast.LENGTH_SHORT).show();
					}
				});
			}

			@Override
			public void onProgress(int progress, String status) {
			}
		});
	}

	/** 重新显示会话：自己发的前面是“我”，对方发的前面是对方昵称 */
	private void refresh() {
		String me = EMChatManager.getInstance().getCurrentUser();
		List<String[]> messages = EMChatManager.getInstance().getConversation(toChatUsername);
		adapter.clear();
		synchronized (messages) {
			for (String[] message : messages) {
				String from = message[0].equals(me) ? "我" : (TextUtils.isEmpty(nickname) ? message[0] : nickname);
				adapter.add(from + "：" + message[2]);
			}
		}
		adapter.notifyDataSetChanged();
	}
}
