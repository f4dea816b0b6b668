package com.lenovo.BackupRestore.json.contact.property;

/**
 * One postal address. JSON keys "address" (the formatted address) and "type" are stored in data1 and data2 of a postal-address_v2 data row.
 */
public class Address extends TypedValueProperty
{
    public Address()
    {
        // The kind goes to column data2 and the formatted address to data1.
        super("vnd.android.cursor.item/postal-address_v2", "address", "type", "data2");
    }
}
