// Stand-in for the Easemob chat SDK's EMChatManager: logs in against the stand-in chat server
// (ChatService), whose conversations it reads and sends to.
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

import com.easemob.EMCallBack;

public class EMChatManager {

	/** 登录失败：账号或密码不对 */
	public static final int ERROR_INVALID_USER = 202;

	/** 发送失败：未登录聊天 */
	public static final int ERROR_NOT_LOGIN = 201;

	/** 发送失败：对方账号不存在 */
	public static final int ERROR_NO_RECIPIENT = 204;

	private static final EMChatManager instance = new EMChatManager();

	/** 当前登录的账号，未登录为 null */
	private String currentUser;

	public static EMChatManager getInstance() {
		return instance;
	}

	public void login(String user, String pwd, EMCallBack callback) {
		// The callback runs before login returns, whereas Easemob's SDK logs in asynchronously and
		// calls back from another thread.
		String error = ChatService.check(user, pwd);
		if (error != null) {
			callback.onError(ERROR_INVALID_USER, error);
			return;
		}
		synchronized (this) {
			currentUser = user;
		}
		callback.onSuccess();
	}

	/**
	 * 加载当前账号参与的所有会话：会话存在聊天服务器（ChatService），getConversation 直接读取
	 */
	public synchronized void loadAllConversations() {
		if (currentUser == null) {
			throw new IllegalStateException("not logged in");
		}
	}

	/** 当前登录的账号，未登录为 null */
	public synchronized String getCurrentUser() {
		return currentUser;
	}

	/**
	 * 和对方账号的会话（最早的消息在前），对方发来的消息也会出现在里面；未登录时为空
	 */
	public synchronized List<String[]> getConversation(String username) {
		if (currentUser == null) {
			return new ArrayList<String[]>();
		}
		return ChatService.conversation(currentUser, username);
	}

	/**
	 * 给对方账号发一条文字消息，每条消息是 {发送方, 接收方, 文字}
	 */
	public void sendMessage(String to, String text, EMCallBack callback) {
		String from = getCurrentUser();
		if (from == null) {
			callback.onError(ERROR_NOT_LOGIN, "未登录聊天服务器");
			return;
		}
		// The callback also runs synchronously here, unlike the SDK's asynchronous send.
		String error = ChatService.send(from, to, text);
		if (error != null) {
			callback.onError(ERROR_NO_RECIPIENT, error);
			return;
		}
		callback.onSuccess();
	}

	public synchronized void updateCurrentUserNick(String nick) {
		if (currentUser != null && nick != null) {
			ChatService.nicks.put(currentUser, nick);
		}
	}

	public synchronized void logout() {
		currentUser = null;
	}
}
