/*
 * Keeps the Context and Contact given to its constructor in package-visible fields; insert and
 * insertBatch take no arguments and return nothing.
 */
package com.lenovo.BackupRestore.json.contact.property;

import android.content.Context;

public class ContactInserter {
    Contact mContact = null;
    Context mContext = null;
    public ContactInserter(Context context, Contact contact){
        mContact = contact;
        mContext = context;
    }
    
    public void insert(){
        
    }
    
    public void insertBatch(){
        
    }
}
