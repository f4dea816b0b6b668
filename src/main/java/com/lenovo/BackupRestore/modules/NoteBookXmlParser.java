package com.lenovo.BackupRestore.modules;

import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Reads the records of notebook.xml, as NoteBookXmlComposer writes them.
 */
public class NoteBookXmlParser {

	/**
	 * One NoteBookXmlInfo per RECORD element, in document order. Never returns null: on a parse
	 * error the records read so far are returned. The type and type count default to "", so a
	 * record without them is a note.
	 */
	public static ArrayList<NoteBookXmlInfo> parse(String xml) {
		ArrayList<NoteBookXmlInfo> records = new ArrayList<NoteBookXmlInfo>();
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			// A null xml throws inside the try, so the result is an empty list.
			parser.setInput(new StringReader(xml));
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG && NoteBookXmlInfo.RECORD.equals(parser.getName())) {
					// The other fields stay null until a matching attribute sets them.
					NoteBookXmlInfo info = new NoteBookXmlInfo("", "", null, null, null, null, null, null, null, null);
					for (int i = 0; i < parser.getAttributeCount(); i++) {
						String name = parser.getAttributeName(i);
						String value = parser.getAttributeValue(i);
						// Unknown attribute names are ignored.
						if (name.equals(NoteBookXmlInfo.NOTE_TYPE)) {
							info.setNoteType(value);
						} else if (name.equals(NoteBookXmlInfo.NOTE_TYPE_COUNT)) {
							info.setNoteTypeCount(value);
						} else if (name.equals(NoteBookXmlInfo.TITLE)) {
							info.setTitle(value);
						} else if (name.equals(NoteBookXmlInfo.NOTE)) {
							info.setNote(value);
						} else if (name.equals(NoteBookXmlInfo.NOTE_SIZE)) {
							info.setNoteSize(value);
						} else if (name.equals(NoteBookXmlInfo.CREATED_DATE)) {
							info.setCreated(value);
						} else if (name.equals(NoteBookXmlInfo.MODIFIED_DATE)) {
							info.setModified(value);
						} else if (name.equals(NoteBookXmlInfo.LAST_SYNC_TIME)) {
							info.setLastSyncTime(value);
						} else if (name.equals(NoteBookXmlInfo.NOTE_TYPE_ID)) {
							info.setNoteTypeID(value);
						} else if (name.equals(NoteBookXmlInfo.IS_SEARCH_MARKED)) {
							info.setIsSearchMarked(value);
						}
					}
					records.add(info);
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return records;
	}
}
