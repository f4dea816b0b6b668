/*
 * Converts one event attendee between stored fields and a vCalendar ATTENDEE property line.
 * getVCalendar builds "ATTENDEE;CN=..;ROLE=..;STATUS=..;RSVP=..:mailto:..", writing only the parts
 * that are set. setVCalendar finds each parameter in such a line and turns its text back into a
 * table position. Role, status and RSVP are kept as positions in ROLE_LIST, STATUS_LIST and
 * RSVP_LIST, so the int constants and those tables must stay in the same order.
 */
package com.lenovo.BackupRestore.json.calendar;

public class RAttendee {


	/**
	 * Position in ROLE_LIST; the ROLE_ constants equal those positions, e.g. ROLE_ORGANIZER 2
	 * gives "ORGANIZER".
	 */
	int mRelationship;
	public final static int ROLE_NONE = 0;
	public final static int ROLE_ATTENDEE = 1;
	public final static int ROLE_ORGANIZER = 2;
	public final static int ROLE_PERFORMER = 3;
	public final static int ROLE_SPEAKER = 4;
	
	/**
	 * Position in RSVP_LIST: 0 none, 1 "YES", 2 "NO".
	 */
	int mType;
	/**
	 * Position in STATUS_LIST, matching the STATUS_ constants.
	 */
	int mStatus;
	public final static int STATUS_NONE = 0;
	public final static int STATUS_ACCEPTED = 1;
	public final static int STATUS_DECLINED = 2;
	public final static int STATUS_INVITED = 3;
	public final static int STATUS_TENTATIVE = 4;


	String mName;
	String mEmail;
	/**
	 * VCalendar标记
	 */
	private static final String ATTENDEE_CN = "CN=";
	private static final String ATTENDEE_ROLE = "ROLE=";
	private static final String ATTENDEE_STATUS = "STATUS=";
	private static final String ATTENDEE_RSVP = "RSVP=";
	private static final String ATTENDEE_MAIL = "mailto:";
	private static final String[] ROLE_LIST = {"NONE", "ATTENDEE","ORGANIZER","PERFORMER","SPEAKER"};
	private static final String[] STATUS_LIST = {"NONE", "ACCEPTED", "DECLINED","INVITED","TENTATIVE"};
	private static final String[] RSVP_LIST = {"NONE", "YES", "NO"};
	RAttendee(){ }

	RAttendee(int relationship, int status, int type, String name, String email){
		mRelationship = relationship;
		mStatus = status;
		mType = type;
		mName = name;
		mEmail = email;
	}
	/**
	 * A role, status or RSVP value of 0 or below is left out, and a value past the end of its
	 * table throws. Example: name "X", role 1, status 0, type 1, email "x@y" gives
	 * "ATTENDEE;CN=X;ROLE=ATTENDEE;RSVP=YES:mailto:x@y".
	 */
	public String getVCalendar() {
		StringBuffer str = new StringBuffer();
		str.append("ATTENDEE");
		if(!StringUtil.isNullOrEmpty(mName)){
			str.append(';');
			str.append(ATTENDEE_CN);
			str.append(mName);
		}
		if(mRelationship>0){
			str.append(';');
			str.append(ATTENDEE_ROLE);
			str.append(ROLE_LIST[mRelationship]);
		}
		if(mStatus>0){
			str.append(';');
			str.append(ATTENDEE_STATUS);
			str.append(STATUS_LIST[mStatus]);
		}
		if(mType>0){
			str.append(';');
			str.append(ATTENDEE_RSVP);
			str.append(RSVP_LIST[mType]);
		}
		// The email is the property value after ':', not a ';' parameter, so it must come last.
		if(!StringUtil.isNullOrEmpty(mEmail)){
			str.append(':');
			str.append(ATTENDEE_MAIL);
			str.append(mEmail);
		}
		return str.toString();
	}
	
	/**
	 * Every field is overwritten, so an absent parameter leaves index 0 for role, status or RSVP.
	 * s must not be null.
	 */
	public void setVCalendar(String s) {
		mName = Charset.decoding(getAttrValue(s, ATTENDEE_CN, ';'));
		mRelationship = getValueIndex(ROLE_LIST,getAttrValue(s, ATTENDEE_ROLE, ';'));
		mStatus = getValueIndex(STATUS_LIST,getAttrValue(s, ATTENDEE_STATUS, ';'));
		mType = getValueIndex(RSVP_LIST,getAttrValue(s, ATTENDEE_RSVP, ';'));
		mEmail = Charset.decoding(getAttrValue(s, ATTENDEE_MAIL, ';'));

	}
	
	/**
	 * Returns the text from just after the name up to the next endFlag, the colon before the
	 * value, or the end of the string, or null when the name is absent. Only the first match
	 * counts, so "CN=" also matches inside a longer parameter name that appears earlier.
	 */
	private String getAttrValue(String s, String name, char endFlag) {
		int indexOf = s.indexOf(name);
		String t = null;
		if(indexOf>=0){
			int indexOf2 = s.indexOf(endFlag,indexOf);
			if(indexOf2<0){
				indexOf2 = s.length();
			}
			// The last parameter ends at the colon that starts the "mailto:" value.
			int colon = s.indexOf(':', indexOf + name.length());
			if(colon>=0 && colon<indexOf2){
				indexOf2 = colon;
			}
			t = s.substring(indexOf+name.length(),indexOf2);
		}
		return t;
	}
	
	/**
	 * Exact, case-sensitive match giving the table position, e.g. "DECLINED" in STATUS_LIST gives
	 * 2. An unknown or null value gives 0, the "NONE" entry.
	 */
	private int getValueIndex(String[] values,String value){
		for(int i =0 ; i < values.length; i++){
			if(values[i].equals(value)){
				return i;
			}
		}
		return 0;
	}
	
	/**
	 * Takes the parts already split out; name and mail are stored as given, without
	 * Charset.decoding.
	 */
	public void setVCalendar(String relationship,String status,String type,String name,String mail){
		mRelationship = getValueIndex(ROLE_LIST,relationship);
		mStatus = getValueIndex(STATUS_LIST,status);
		mType = getValueIndex(RSVP_LIST,type);
		mEmail = mail;
		mName = name;
	}
}
