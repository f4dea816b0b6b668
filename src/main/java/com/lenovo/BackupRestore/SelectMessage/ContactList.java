package com.lenovo.BackupRestore.SelectMessage;

import android.text.TextUtils;

import java.util.ArrayList;

/**
 * The recipients of a message, one Contact per address.
 */
public class ContactList extends ArrayList<Contact> {
    private static final long serialVersionUID = 1L;

    /**
     * Addresses are separated by ';' or ','. The names are looked up at once; canBlock and
     * replaceNumber do not change that.
     */
    public static ContactList getByNumbers(String numbers, boolean canBlock, boolean replaceNumber) {
        ContactList list = new ContactList();
        if (!TextUtils.isEmpty(numbers)) {
            // "123; 456,,789" gives three contacts; blank parts are dropped.
            for (String number : numbers.split("[;,]")) {
                number = number.trim();
                if (!TextUtils.isEmpty(number)) {
                    // One contacts query per address.
                    list.add(Contact.get(number));
                }
            }
        }
        return list;
    }

    public String formatNames(String separator) {
        StringBuilder sb = new StringBuilder();
        for (Contact contact : this) {
            // The separator goes only between names; an empty list gives "".
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(contact.getName());
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return formatNames(", ");
    }
}
