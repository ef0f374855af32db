package com.torlarel.messages;

import java.io.Serializable;

/**
 * A push message: it may link to a tab of the app and carry a URL.
 */
public class BZMessageEntity implements Serializable {

	/**
	 * Serializable so a message can travel as an Intent extra.
	 */
	private final String id;
	private final String tabId;
	private final String url;
	/**
	 * Every message starts as new until setIsNew(false).
	 */
	private boolean isNew = true;

	public BZMessageEntity(String id, String tabId, String url) {
		this.id = id;
		this.tabId = tabId;
		this.url = url;
	}

	public String getId() {
		return id;
	}

	public String getTabId() {
		return tabId;
	}

	public String getUrl() {
		return url;
	}

	public boolean isNew() {
		return isNew;
	}

	public void setIsNew(boolean isNew) {
		this.isNew = isNew;
	}
}
