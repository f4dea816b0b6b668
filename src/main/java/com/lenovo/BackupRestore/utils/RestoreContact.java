/*
 * Holds one contact to restore: a display name and a list of phone numbers, both kept exactly as
 * passed to the constructor.
 */
package com.lenovo.BackupRestore.utils;

import java.util.ArrayList;

public class RestoreContact {
	public RestoreContactDisplayName displayName;
	public ArrayList<RestoreContactPhoneNumber> phone;    
	public RestoreContact(RestoreContactDisplayName displayName2, ArrayList<RestoreContactPhoneNumber> phoneNumbers)
	{
		displayName = displayName2;
		phone = phoneNumbers;
	}
}
