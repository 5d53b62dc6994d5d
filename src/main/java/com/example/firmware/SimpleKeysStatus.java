/*
 * Names all four combinations of two on/off flags, one constant each.
 */
package com.example.firmware;

public enum SimpleKeysStatus {
    OFF_OFF, OFF_ON, ON_OFF, ON_ON;
}
