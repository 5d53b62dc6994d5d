/*
 * Turns connection lifecycle callbacks into stats events through StatsHelper. A close records its
 * reason and exception as the pending failure, and a successful connection clears it, so
 * getException returns that failure until then.
 */
package com.xiaomi.stats;

import com.xiaomi.push.service.XMPushService;
import com.xiaomi.smack.Connection;
import com.xiaomi.smack.ConnectionListener;

public class  PushConnectionListener implements ConnectionListener {

  private int errorCode;
  private Exception error;
  XMPushService pushService;

  PushConnectionListener(XMPushService pushService){
    super();
    this.pushService  = pushService;
  }

  Exception getException(){
    return error;
  }

  @Override
  public void connectionStarted(Connection connection) {
    // The start is logged with the host, under the same event type that connectionSuccessful logs.
    StatsHelper.addEvent(0, com.xiaomi.push.thrift.StatsEventType.CONN_SUCCESS.getValue(), connection.getHost());
  }

  // Only the first failure is kept until the next successful connection resets it.
  @Override
  public void connectionClosed(Connection connection, int reason, Exception exception) {

    // A close with reason 0 and a null exception stores nothing, so a later close can still be
    // recorded.
    if ((errorCode == 0) && (error == null)) {
      errorCode = reason;
      error = exception;
      StatsHelper.addConnectionFailure(connection.getHost(), error);
    }
  }

  @Override
  public void reconnectionFailed(Connection connection, Exception exception) {

  }

  @Override
  public void connectionSuccessful(Connection connection) {
    // Resetting both fields lets the next close be recorded again.
    errorCode = 0;
    error = null;
    StatsHelper.addEvent(0, com.xiaomi.push.thrift.StatsEventType.CONN_SUCCESS.getValue());
  }
}
