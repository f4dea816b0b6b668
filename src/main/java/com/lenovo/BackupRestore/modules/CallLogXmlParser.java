/*
 * Turns an XML string into a list of call log entries with a pull parser. The attributes of each
 * "record" element are copied into a fresh CallLogXmlInfo, and the entry is appended when that
 * record's end tag is reached. Parsing errors are printed and swallowed, so the caller always gets
 * a list, possibly empty or holding only the records completed before the failure.
 */
package com.lenovo.BackupRestore.modules;

import android.content.Context;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class CallLogXmlParser {

	public static ArrayList<CallLogXmlInfo> parse(Context context, String xml) {
		CallLogXmlInfo calllogInfo = null;
		ArrayList<CallLogXmlInfo> callLogs = new ArrayList<CallLogXmlInfo>();

		int attrNum;
		String name;
		String value;

		XmlPullParserFactory factory;
		XmlPullParser parser;
		int eventType;

		try {
			factory = XmlPullParserFactory.newInstance();
			parser = factory.newPullParser();

			// A null xml makes the StringReader constructor throw NullPointerException, which the
			// last catch absorbs, giving an empty list.
			parser.setInput(new StringReader(xml));

			eventType = parser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:

					break;

				case XmlPullParser.START_TAG:
					// A new object is made for every start tag, record or not, and it is filled
					// only when the tag is a record.
					calllogInfo = new CallLogXmlInfo();

					if (parser.getName().equals(CallLogXmlInfo.RECORD)) {

						attrNum = parser.getAttributeCount();
						for (int i = 0; i < attrNum; i++) {
							name = parser.getAttributeName(i);
							value = parser.getAttributeValue(i);

							// Attribute names are matched exactly and case-sensitively; unknown
							// names are ignored, and a repeated name keeps its last value.
							if (name.equals("name")) {
								calllogInfo.setCached_name(value);
							} else if (name.equals("numberlabel")) {
								calllogInfo.setCached_number_label(value);
							} else if (name.equals("numbertype")) {
								calllogInfo.setCached_number_type(value);
							} else if (name.equals("vnd.android.cursor.item/calls")) {
								calllogInfo.setContent_item_type(value);
							} else if (name.equals("vnd.android.cursor.dir/calls")) {
								calllogInfo.setContent_type(value);
							} else if (name.equals("date")) {
								calllogInfo.setDate(value);
							} else if (name.equals("date DESC")) {
								calllogInfo.setDefault_sort_order(value);
							} else if (name.equals("duration")) {
								calllogInfo.setDuration(value);
							} else if (name.equals("is_read")) {
								calllogInfo.setIs_read(value);
							} else if (name.equals("new")) {
								calllogInfo.setCallLogNew(value);
							} else if (name.equals("number")) {
								calllogInfo.setNumber(value);
							} else if (name.equals("type")) {
								calllogInfo.setType(value);
							} else {
								if(name.equals("simid"))
									calllogInfo.setSimId(value);
								if(name.equals("vtcall"))
									calllogInfo.setVtcall(value);
								if(name.equals("sub_id"))
									calllogInfo.setSubId(value);
								if(name.equals("raw_contact_id"))
									calllogInfo.setRaw_contact_id(value);
								if(name.equals("data_id"))
									calllogInfo.setData_id(value);
								if(name.equals("ip_prefix"))
									calllogInfo.setIp_prefix(value);
							}
						}
					}

					break;

				case XmlPullParser.END_TAG:
					// The entry is added only here, so a record whose end tag never arrives is
					// dropped.
					if (parser.getName().equals(CallLogXmlInfo.RECORD)) {
						if (calllogInfo != null) {
							callLogs.add(calllogInfo);
						}
					}
					break;
				default:

					break;
				}

				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return callLogs;
	}

}
