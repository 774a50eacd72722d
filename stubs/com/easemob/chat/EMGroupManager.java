// Stand-in for the Easemob chat SDK's EMGroupManager. The stand-in chat server has no groups.
package com.easemob.chat;

public class EMGroupManager {

	private static final EMGroupManager instance = new EMGroupManager();

	public static EMGroupManager getInstance() {
		return instance;
	}

	/**
	 * 加载所有群组；聊天服务替身没有群组，所以没有可加载的
	 */
	public void loadAllGroups() {
	}
}
