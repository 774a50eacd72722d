// Stand-in for the Easemob chat SDK's EMChatManager: logs in against the stand-in chat server
// (ChatService) and keeps the signed-in account's conversations.
package com.easemob.chat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.easemob.EMCallBack;

public class EMChatManager {

	/** 登录失败：账号或密码不对 */
	public static final int ERROR_INVALID_USER = 202;

	private static final EMChatManager instance = new EMChatManager();

	/** 当前登录的账号，未登录为 null */
	private String currentUser;

	/** 已加载的会话：对方账号 → 消息 */
	final Map<String, List<String[]>> loadedConversations = new HashMap<String, List<String[]>>();

	public static EMChatManager getInstance() {
		return instance;
	}

	public void login(String user, String pwd, EMCallBack callback) {
		String error = ChatService.check(user, pwd);
		if (error != null) {
			callback.onError(ERROR_INVALID_USER, error);
			return;
		}
		synchronized (this) {
			currentUser = user;
			loadedConversations.clear();
		}
		callback.onSuccess();
	}

	/**
	 * 加载当前账号参与的所有会话
	 */
	public synchronized void loadAllConversations() {
		if (currentUser == null) {
			throw new IllegalStateException("not logged in");
		}
		loadedConversations.clear();
		for (String key : ChatService.conversations.keySet()) {
			String[] users = key.split("\\|");
			if (users[0].equals(currentUser)) {
				loadedConversations.put(users[1], ChatService.conversations.get(key));
			} else if (users[1].equals(currentUser)) {
				loadedConversations.put(users[0], ChatService.conversations.get(key));
			}
		}
	}

	public synchronized void updateCurrentUserNick(String nick) {
		if (currentUser != null && nick != null) {
			ChatService.nicks.put(currentUser, nick);
		}
	}

	public synchronized void logout() {
		currentUser = null;
		loadedConversations.clear();
	}
}
