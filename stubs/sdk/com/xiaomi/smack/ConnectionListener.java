/*
 * Connection here has only getHost, so nothing raises these events unless a test calls them.
 */
package com.xiaomi.smack;

/**
 * Stand-in for the push SDK's connection callbacks (com.xiaomi.smack.ConnectionListener), the ones
 * com.xiaomi.stats.PushConnectionListener implements.
 */
public interface ConnectionListener {
	void connectionStarted(Connection connection);

	void connectionClosed(Connection connection, int reason, Exception exception);

	void reconnectionFailed(Connection connection, Exception exception);

	void connectionSuccessful(Connection connection);
}
