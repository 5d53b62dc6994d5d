package com.xiaomi.push.service;

/**
 * Stand-in for the push SDK's background service (com.xiaomi.push.service.XMPushService): only the
 * type, which com.xiaomi.stats.PushConnectionListener keeps a reference to.
 */
public class XMPushService {
}
