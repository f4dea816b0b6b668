package com.lenovo.BackupRestore.json.contact.property;

/**
 * One instant-messaging address. JSON keys "address" and "protocol" are stored in data1 and data5 of an im data row.
 */
public class IM extends TypedValueProperty
{
    public IM()
    {
        // The protocol goes to column data5 and the address to data1.
        super("vnd.android.cursor.item/im", "address", "protocol", "data5");
    }
}
