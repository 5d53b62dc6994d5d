/*
 * Only extra can be filled here; content, topic and alias stay null and isNotified false, unlike
 * messages the SDK delivers, which carry them.
 */
package com.xiaomi.mipush.sdk;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the push SDK's message (com.xiaomi.mipush.sdk.MiPushMessage): what a push carries to
 * the app's PushMessageReceiver. setExtra is for whoever plays the push service.
 */
public class MiPushMessage implements Serializable {
	private String content;
	private String topic;
	private String alias;
	private boolean notified;
	private HashMap<String, String> extra = new HashMap<String, String>();

	public String getContent() {
		return content;
	}

	public String getTopic() {
		return topic;
	}

	public String getAlias() {
		return alias;
	}

	public boolean isNotified() {
		return notified;
	}

	public Map<String, String> getExtra() {
		return extra;
	}

	public void setExtra(Map<String, String> extra) {
		this.extra = new HashMap<String, String>(extra);
	}

	@Override
	public String toString() {
		return "content=" + content + ", topic=" + topic + ", alias=" + alias + ", notified=" + notified
				+ ", extra=" + extra;
	}
}
