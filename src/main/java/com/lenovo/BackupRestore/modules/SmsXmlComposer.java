/*
 * Builds an in-memory XML document with an sms root and one empty record element per message,
 * whose attributes come from an SmsXmlInfo. startCompose must run first because it creates the
 * serializer and the writer. addOneSmsRecord may then run any number of times, endCompose closes
 * the root, and getXmlInfo returns the text written so far.
 */
package com.lenovo.BackupRestore.modules;

import android.util.Xml;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class SmsXmlComposer {
	XmlSerializer serializer = null;
	StringWriter writer = null;
	
	public boolean startCompose() {
		boolean result = false;
		serializer = Xml.newSerializer();
		writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			// No encoding is declared, and standalone is false.
			serializer.startDocument(null, false);
			serializer.startTag("", "sms");
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public boolean endCompose() {
		boolean result = false;
		try {
			// endDocument closes any open tags and flushes the output, so getXmlInfo should be
			// called after this to get the complete text.
			serializer.endTag("", "sms");
			serializer.endDocument();
			result = true;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch(IllegalStateException ed){
			ed.printStackTrace();
		} catch(IOException ex){
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * If this is called before startCompose, serializer is null, and the NullPointerException is
	 * not among the caught exceptions.
	 */
	public boolean addOneSmsRecord(SmsXmlInfo record) {
		boolean result = false;
		try {
			serializer.startTag("", "record");
			serializer.attribute("", "category", record.getCategory());
			serializer.attribute("", "_id", record.getID());
			serializer.attribute("", "isread", record.getIsRead());
			serializer.attribute("", "local_date", record.getLocalDate());
			serializer.attribute("", "st", record.getST());
			serializer.attribute("", "msg_box", record.getMsgBox());
			serializer.attribute("", "date", record.getDate());
			serializer.attribute("", "m_size", record.getSize());

			serializer.attribute("", "seen", record.getSeen());
			serializer.attribute("", "sim_id", record.getSimID());
			serializer.endTag("", "record");
			result = true;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch(IllegalStateException ed){
			ed.printStackTrace();
		} catch(IOException ex){
			ex.printStackTrace();
		}
		return result;
	}

	public String getXmlInfo() {
		String xml = null;
		if (writer != null) {
			xml = writer.toString();
		}
		return xml;
	}
}
