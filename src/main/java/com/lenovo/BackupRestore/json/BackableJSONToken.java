/*
 * Wraps a JSONTokener with one value of lookahead. peekValue reads a value and holds it, and the
 * next nextValue call returns that held value before reading further from the input.
 */
package com.lenovo.BackupRestore.json;

import org.json.JSONException;
import org.json.JSONTokener;

public class BackableJSONToken{
	
	boolean mIsNextValueUsePreObj = false;
	Object mPreObj;
	
	JSONTokener mJsonToken;
	
	public BackableJSONToken(String in) {
		mJsonToken = new JSONTokener(in);
	}
	
	/**
	 * 功  能：获取下一个 JSONToken。
	 * @return
	 * @throws JSONException
	 */
	public Object nextValue() throws JSONException{
		Object obj ;
		// Clearing the held value lets the following call advance in the input again.
		if(mPreObj != null){
			obj = mPreObj;
			mPreObj = null;
		}else{
			obj = mJsonToken.nextValue();
		}
		
		return obj;
	}
	
	public Object peekValue() throws JSONException{
		Object obj;
		// Repeated peeks return the same held value without consuming more input.
		if(mPreObj != null){
			obj = mPreObj;
		}else{
			obj = mJsonToken.nextValue();
			mPreObj = obj;
		}
		return obj;
	}

}
