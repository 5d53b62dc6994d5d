/*
 * Holds the fields of one contact; SimpleAdapterForGetPhoneAddress reads isHead and sortKey to
 * show the group letters.
 */
package com.example.manage;

/**
 * One phone contact in GetPhoneAddressActivity's list: its name, a number, the A-Z/# letter of
 * its group and whether it is the first contact of that group.
 */
public class Contacts {
	public String name;
	public String number;
	public char sortKey;
	public boolean isHead;
}
