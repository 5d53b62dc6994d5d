/*
 * One constant only; getValue returns its fixed code.
 */
package com.xiaomi.push.thrift;

/**
 * Stand-in for the push SDK's statistics event types (com.xiaomi.push.thrift.StatsEventType): the
 * one com.xiaomi.stats.PushConnectionListener reports.
 */
public enum StatsEventType {
	CONN_SUCCESS(1);

	private final int value;

	StatsEventType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
