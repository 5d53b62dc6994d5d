/*
 * Tests subclass it to supply a host.
 */
package com.xiaomi.smack;

/**
 * Stand-in for the push SDK's connection to its server (com.xiaomi.smack.Connection): only the host
 * that com.xiaomi.stats.PushConnectionListener reports.
 */
public abstract class Connection {
	public abstract String getHost();
}
