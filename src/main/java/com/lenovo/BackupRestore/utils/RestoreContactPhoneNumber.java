/*
 * Pairs one phone number string with an integer type code, both set by the public constructor.
 */
package com.lenovo.BackupRestore.utils;

public class RestoreContactPhoneNumber {
	public String number;
	public int type;
	private RestoreContactPhoneNumber(){}
	
	public RestoreContactPhoneNumber(String num, int t)
	{
		this.number = num;
		this.type = t;
	}
}
