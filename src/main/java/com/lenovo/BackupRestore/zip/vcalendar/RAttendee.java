/*
 * Builds and reads one vCalendar ATTENDEE line. Role, status and RSVP are kept as ints that index
 * the parallel ROLE_LIST, STATUS_LIST and RSVP_LIST arrays, whose order matches the ROLE_ and
 * STATUS_ constants. getVCalendar writes the CN, ROLE, STATUS and RSVP parameters and then the
 * mailto value. setVCalendar(String) finds each marker with getAttrValue and maps the text back to
 * an index with getValueIndex.
 */
package com.lenovo.BackupRestore.zip.vcalendar;

import com.lenovo.BackupRestore.json.calendar.Charset;
import com.lenovo.BackupRestore.json.calendar.StringUtil;
public class RAttendee {
    public final static int ROLE_NONE = 0;
    public final static int ROLE_ATTENDEE = 1;
    public final static int ROLE_ORGANIZER = 2;
    public final static int ROLE_PERFORMER = 3;
    public final static int ROLE_SPEAKER = 4;

    public final static int STATUS_NONE = 0;
    public final static int STATUS_ACCEPTED = 1;
    public final static int STATUS_DECLINED = 2;
    public final static int STATUS_INVITED = 3;
    public final static int STATUS_TENTATIVE = 4;

    String mEmail;
    String mName;
    
    int mRelationship;
    int mStatus;
    int mType;
    //mRSVP mType
    private static final String ATTENDEE_ROLE = "ROLE=";
    private static final String ATTENDEE_STATUS = "STATUS=";
    private static final String ATTENDEE_RSVP = "RSVP=";
    private static final String ATTENDEE_CN = "CN=";
    private static final String ATTENDEE_MAIL = "mailto:";

    /**
     * An entry's position in each array is the stored int, so these entries must stay in step with
     * the constants above.
     */
    private static final String[] ROLE_LIST = { "NONE", "ATTENDEE", "ORGANIZER", "PERFORMER", "SPEAKER"};
    private static final String[] STATUS_LIST = { "NONE", "ACCEPTED", "DECLINED", "INVITED", "TENTATIVE"};
    private static final String[] RSVP_LIST = { "NONE", "YES", "NO"};

    RAttendee() {
        
    }
    
    RAttendee(int relationship, int status, int type,
            String name, String email) {
        mRelationship = relationship;
        mStatus = status;
        mType = type;
        mName = name;
        mEmail = email;
    }

    public String getVCalendar() {
        StringBuffer buffer = new StringBuffer();
        
        buffer.append("ATTENDEE");
        if (!StringUtil.isNullOrEmpty(mName)) {
            buffer.append(';');
            buffer.append(ATTENDEE_CN);
            buffer.append(mName);
        }
        // Index 0 means NONE and is left out. Any stored value must be below its array's length
        // (5, 5 and 3), or the indexing throws.
        if (mRelationship > 0) {
            buffer.append(';');
            buffer.append(ATTENDEE_ROLE);
            buffer.append(ROLE_LIST[mRelationship]);
        }
        if (mStatus > 0) {
            buffer.append(';');
            buffer.append(ATTENDEE_STATUS);
            buffer.append(STATUS_LIST[mStatus]);
        }
        if (mType > 0) {
            buffer.append(';');
            buffer.append(ATTENDEE_RSVP);
            buffer.append(RSVP_LIST[mType]);
        }
        //e.g. ATTENDEE;CN=...;ROLE=SPEAKER:mailto:...
        if (!StringUtil.isNullOrEmpty(mEmail)) {
            buffer.append(':');
            buffer.append(ATTENDEE_MAIL);
            buffer.append(mEmail);
        }
        return buffer.toString();
    }
    
    /**
     * Each marker is searched for anywhere in str, so parameter order does not matter. For
     * example, "ATTENDEE;CN=Guest;ROLE=SPEAKER:mailto:x" gives name "Guest" (ended by ';'), role 4
     * (ended by ':') and email "x" (ended by the string's end). A missing STATUS gives null, which
     * maps to 0.
     */
    public void setVCalendar(String str) {
        mName = Charset.decoding(getAttrValue(str,ATTENDEE_CN,';'));
        mRelationship = getValueIndex(ROLE_LIST, getAttrValue(str,ATTENDEE_ROLE,';'));
        mStatus = getValueIndex(STATUS_LIST, getAttrValue(str,ATTENDEE_STATUS,';'));
        mType = getValueIndex(RSVP_LIST, getAttrValue(str,ATTENDEE_RSVP,';'));
        mEmail = Charset.decoding(getAttrValue(str,ATTENDEE_MAIL,';'));
    }
    
    /**
     * Returns null when atte is missing. Otherwise it returns the text after the first match, up
     * to the next endChar, the ':' before the line's value, or the end of the string.
     */
    private String getAttrValue(String str,String atte,char endChar){
        String attVal =null; 
        int pos = str.indexOf(atte);
        if(pos>=0){
            int posEnd = str.indexOf(endChar, pos);
            if(posEnd<0)
                posEnd=str.length();
            int colon = str.indexOf(':', pos + atte.length());
            if(colon>=0 && colon<posEnd)
                posEnd=colon;
            attVal = str.substring(pos+atte.length(), posEnd);
        }
        return attVal;
    }
    
    /**
     * Unknown text and null both give 0 (NONE), since equals with a null argument is false.
     */
    private int getValueIndex(String[] list,String str){
        for(int i=0;i<list.length;i++){
            if(list[i].equals(str)) return i;
        }
        return 0;
    }
    
    /**
     * Unlike the single-string form, this stores name and email as given, without
     * Charset.decoding. Unmatched role, status or type text falls back to 0.
     */
    public void setVCalendar(String role,String status,String type,String name,String email){
        mRelationship = getValueIndex(ROLE_LIST, role);
        mStatus = getValueIndex(STATUS_LIST, status);
        mType = getValueIndex(RSVP_LIST, type);
        mEmail = email;
        mName = name;
    }
}
