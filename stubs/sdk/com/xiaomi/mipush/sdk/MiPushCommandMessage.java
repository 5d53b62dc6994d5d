/*
 * Values are fixed at construction, so a test builds the whole result and broadcasts it to
 * PushMessageReceiver.
 */
package com.xiaomi.mipush.sdk;

import java.io.Serializable;
import java.util.List;

/**
 * Stand-in for the push SDK's command result (com.xiaomi.mipush.sdk.MiPushCommandMessage): the
 * command, its result code, its arguments and a reason.
 */
public class MiPushCommandMessage implements Serializable {
	private String command;
	private long resultCode;
	private List<String> commandArguments;
	private String reason;

	public MiPushCommandMessage(String command, long resultCode, List<String> commandArguments, String reason) {
		this.command = command;
		this.resultCode = resultCode;
		this.commandArguments = commandArguments;
		this.reason = reason;
	}

	public String getCommand() {
		return command;
	}

	public long getResultCode() {
		return resultCode;
	}

	public List<String> getCommandArguments() {
		return commandArguments;
	}

	public String getReason() {
		return reason;
	}

	@Override
	public String toString() {
		return "command=" + command + ", resultCode=" + resultCode + ", arguments=" + commandArguments
				+ ", reason=" + reason;
	}
}
