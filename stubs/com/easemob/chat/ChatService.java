// Stand-in for the Easemob chat server: the accounts and conversations the SDK stand-ins talk to.
// The backend stand-in (stubs/backend) creates an account here for every user it registers.
package com.easemob.chat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ChatService {

	/** 账号 → 密码 */
	private static final Map<String, String> accounts = new ConcurrentHashMap<String, String>();

	/** 账号 → 昵称 */
	static final Map<String, String> nicks = new ConcurrentHashMap<String, String>();

	/**
	 * Conversations keyed by the two accounts in sorted order ("a|b"); each message is
	 * {from, to, text}.
	 */
	static final Map<String, List<String[]>> conversations = new ConcurrentHashMap<String, List<String[]>>();

	/**
	 * Creates (or creates anew) an account; a new account has no conversations yet.
	 */
	public static void createAccount(String user, String pwd) {
		accounts.put(user, pwd);
		for (String key : conversations.keySet()) {
			String[] users = key.split("\\|");
			if (users[0].equals(user) || users[1].equals(user)) {
				conversations.remove(key);
			}
		}
	}

	/**
	 * @return null when user and password match an account, else the reason for the failure
	 */
	static String check(String user, String pwd) {
		if (user == null || !accounts.containsKey(user)) {
			return "用户不存在";
		}
		if (!accounts.get(user).equals(pwd)) {
			return "密码错误";
		}
		return null;
	}

	/**
	 * Delivers a text message to both accounts' conversation.
	 *
	 * @return null when it was delivered, else the reason for the failure
	 */
	static String send(String from, String to, String text) {
		if (to == null || !accounts.containsKey(to)) {
			return "对方用户不存在";
		}
		conversation(from, to).add(new String[] { from, to, text });
		return null;
	}

	/**
	 * The messages between two accounts, oldest first; the same list for either order of the two.
	 */
	public static List<String[]> conversation(String user1, String user2) {
		String key = user1.compareTo(user2) < 0 ? user1 + "|" + user2 : user2 + "|" + user1;
		List<String[]> list = conversations.get(key);
		if (list == null) {
			conversations.putIfAbsent(key, Collections.synchronizedList(new ArrayList<String[]>()));
			list = conversations.get(key);
		}
		return list;
	}
}
