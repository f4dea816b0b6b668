/*
 * The serializer writes into a StringWriter that both fields share, so getXmlInfo returns the text
 * as built so far at any point. Each method reports a failure by printing the stack trace and
 * returning false.
 */
package com.lenovo.BackupRestore.modules;

import android.util.Xml;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * Builds notebook.xml in memory: a NoteBookXmlInfo.ROOT element with one NoteBookXmlInfo.RECORD
 * element per note or note type, its fields as attributes (a null field is left out). Call
 * startCompose first, then add records, then endCompose, then getXmlInfo.
 */
public class NoteBookXmlComposer {
	/**
	 * Both fields are null until startCompose runs, and addOneNoteBookRecord and endCompose use
	 * the serializer without a null check.
	 */
	XmlSerializer serializer = null;
	StringWriter writer = null;

	public boolean startCompose() {
		boolean result = false;
		serializer = Xml.newSerializer();
		writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			// Writes the XML declaration with no encoding and with standalone set to no.
			serializer.startDocument(null, false);
			serializer.startTag("", NoteBookXmlInfo.ROOT);
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public boolean endCompose() {
		boolean result = false;
		try {
			serializer.endTag("", NoteBookXmlInfo.ROOT);
			// endDocument closes any open tags and flushes the serializer, so after this the
			// writer holds the full text.
			serializer.endDocument();
			result = true;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException ed) {
			ed.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return result;
	}

	public boolean addOneNoteBookRecord(NoteBookXmlInfo record) {
		boolean result = false;
		try {
			// Attributes appear in the order of these calls, and a record that holds only a title
			// gets just that one attribute.
			serializer.startTag("", NoteBookXmlInfo.RECORD);
			addAttribute(NoteBookXmlInfo.NOTE_TYPE, record.getNoteType());
			addAttribute(NoteBookXmlInfo.NOTE_TYPE_COUNT, record.getNoteTypeCount());
			addAttribute(NoteBookXmlInfo.TITLE, record.getTitle());
			addAttribute(NoteBookXmlInfo.NOTE, record.getNote());
			addAttribute(NoteBookXmlInfo.NOTE_SIZE, record.getNoteSize());
			addAttribute(NoteBookXmlInfo.CREATED_DATE, record.getCreated());
			addAttribute(NoteBookXmlInfo.MODIFIED_DATE, record.getModified());
			addAttribute(NoteBookXmlInfo.LAST_SYNC_TIME, record.getLastSyncTime());
			addAttribute(NoteBookXmlInfo.NOTE_TYPE_ID, record.getNoteTypeID());
			addAttribute(NoteBookXmlInfo.IS_SEARCH_MARKED, record.getIsSearchMarked());
			serializer.endTag("", NoteBookXmlInfo.RECORD);
			result = true;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException ed) {
			ed.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return result;
	}

	private void addAttribute(String name, String value) throws IOException {
		if (value != null) {
			serializer.attribute("", name, value);
		}
	}

	/**
	 * Null before startCompose; before endCompose the text lacks the closing root tag.
	 */
	public String getXmlInfo() {
		String xml = null;
		if (writer != null) {
			xml = writer.toString();
		}
		return xml;
	}
}
