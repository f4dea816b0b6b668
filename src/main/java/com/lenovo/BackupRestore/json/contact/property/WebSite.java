package com.lenovo.BackupRestore.json.contact.property;

/**
 * One web site. JSON keys "url" and "type" are stored in data1 and data2 of a website data row.
 */
public class WebSite extends TypedValueProperty
{
    public WebSite()
    {
        // The kind goes to column data2 and the URL to data1.
        super("vnd.android.cursor.item/website", "url", "type", "data2");
    }
}
