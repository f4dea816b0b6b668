/*
 * Static helpers for the message selection screens: checking and normalizing SMS and MMS
 * addresses, formatting message timestamps with DateUtils, and building colored SIM labels.
 * parseMmsAddress tries an email address first, then a digits-only phone form built by
 * parsePhoneNumberForMms with the punctuation set in numericSugarMap, then an alias check whose
 * limits come from MmsConfig. getSimInfo builds a space-padded label with background and
 * foreground color spans, takes the background from getSimBgColor, and caches most results per sub
 * id in simInfoMap.
 */
package com.lenovo.BackupRestore.SelectMessage;

import android.content.Context;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;

import com.lenovo.BackupRestore.R;
import com.lenovo.appfeatrue.AppFeatrue;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MessageUtils {

    /**
     * MessageUtils private constructor
     */
    private MessageUtils() {
    }

    public static final String SDCARD_1 = "/mnt/sdcard";
    public static final String SDCARD_2 = "/mnt/sdcard2";

    private static Thread mRemoveOldMmsThread = null;

    private static String sLocalNumber;
    private static final Map<String, String> sRecipientAddress = new ConcurrentHashMap<String, String>(20);

    public static final int NUMBER_OF_RESIZE_ATTEMPTS = 4;

    /**
     * Several independent dialing symbols are likely to appear many times
     * within an address.
     * 
     * Group them so they are stored once to save memory
     */
    private static final char[] NUMERIC_CHARS_SUGAR =
    {
        '-', '.', ',', '(', ')', ' ', '/', '\\', '*', '#', '+',
    };

    /**
     * Hashmap for NUMERIC_CHARS_SUGAR
     */
    private static HashMap numericSugarMap = new HashMap(NUMERIC_CHARS_SUGAR.length);

    static {
        // Each character maps to itself, so the map only serves as a membership test for
        // parsePhoneNumberForMms.
        for (int i = 0; i < NUMERIC_CHARS_SUGAR.length; i++) {
            numericSugarMap.put(NUMERIC_CHARS_SUGAR[i], NUMERIC_CHARS_SUGAR[i]);
        }
    }
    
    
    // Cached SIM labels by SIM id
    public static Map<Integer, CharSequence> simInfoMap;
    
    static {
    	// A plain HashMap filled by getSimInfo; nothing in this class removes entries.
    	simInfoMap = new HashMap<Integer, CharSequence>();
    }


    /**
     * The whole address must first consist of dialable characters, and then its network portion
     * must be non-empty, not a lone "+" and dialable again. "+15551234" gives true, "+" gives
     * false, "" gives false (empty network portion), and "555 1234" gives false because of the
     * space.
     */
    public static boolean isWellFormedSmsAddress(String address) {
        boolean result = false;
        if (isDialable(address)) {
            String networkPortion =
                PhoneNumberUtils.extractNetworkPortion(address);

            // A lone "+" or an empty network portion is not a valid address.
            if (networkPortion.equals("+") ||
                TextUtils.isEmpty(networkPortion)) {
                result = false;
            } else {
                if (isDialable(networkPortion)) {
                    result = true;
                } else {
                    result = false;
                }
            }
        }
        return result;
    }

    // These methods are for SMS address/phone number
    private static boolean isDialable(String address) {
        int count = address.length();
        for (int i = 0; i < count; i++) {
            if (!isDialable(address.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private static boolean isDialable(char c) {
        // Digits, '*', '#', '+' and 'N' are accepted; separators are not, so "555-1234" is not
        // dialable.
        return (c >= '0' && c <= '9') || c == '*' || c == '#' || c == '+' || c == 'N';
    }

    /**
     * Length bounds come from MmsConfig. Within them, "a1.b" passes, while "1abc" (starts with a
     * digit) and "a_b" (underscore) fail. A null string counts as length 0.
     */
    public static boolean isAlias(String string) {
        if (!MmsConfig.isAliasEnabled()) {
            return false;
        }

        int len = string == null ? 0 : string.length();

        if (len < MmsConfig.getAliasMinChars() || len > MmsConfig.getAliasMaxChars()) {
            return false;
        }

        if (!Character.isLetter(string.charAt(0))) { // Nickname begins with a letter
            return false;
        }
        for (int i = 1; i < len; i++) {
            char c = string.charAt(i);
            if (!(Character.isLetterOrDigit(c) || c == '.')) {
                return false;
            }
        }

        return true;
    }

    /**
     * Given a phone number, return the string without syntactic sugar, meaning parens,
     * spaces, slashes, dots, dashes, etc. If the input string contains non-numeric
     * non-punctuation characters, return null.
     */
    private static String parsePhoneNumberForMms(String address) {
        // Digits are kept, punctuation from the sugar set is dropped and anything else aborts:
        // "(555) 123-4567" gives "5551234567". An empty input returns "" rather than null.
        StringBuilder builder = new StringBuilder();
        int len = address.length();

        for (int i = 0; i < len; i++) {
            char c = address.charAt(i);

            // accept the dialing prefix '+' only if it preceeds the actual
            // number
            if (c == '+' && builder.length() == 0) {
                // Only a '+' that comes before any kept character survives. A later '+' is in the
                // sugar set and is dropped, so "1+2" gives "12".
                builder.append(c);
            } else if (Character.isDigit(c)) {
                builder.append(c);
            } else if (numericSugarMap.get(c) == null) {
                // Any character that is neither a digit nor in the sugar set, such as a letter in
                // "555-CALL", rejects the whole address.
                return null;
            }
        }
        return builder.toString();
    }

    /**
     * The order matters: an email is accepted before the phone parse could reject its '@'. A phone
     * form wins over the alias check, so "1234" is returned as digits. null means none of the
     * three matched.
     */
    public static String parseMmsAddress(String address) {
        // If it's a valid Email address, use that.
        if (Telephony.Mms.isEmailAddress(address)) {
            return address;
        }

        // If it's a valid Phone number, use that.
        String retVal = parsePhoneNumberForMms(address);
        if (retVal != null) {
            return retVal;
        }

        // If it's an alias (contains only alphanumeric characters or dot),
        // then use this whole thing as is.
        if (MessageUtils.isAlias(address)) {
            return address;
        }

        // Unknown address type or decoding error, return null;
        return null;
    }


    /**
     * Passes fullFormat true, so this form always shows both date and time.
     */
    public static String formatTimeStampString(Context context, long when) {
        return formatTimeStampString(context, when, true);
    }


    public static String formatTimeStampString(Context context, long when, boolean fullFormat) {
        Time then = new Time();
        then.set(when);
        Time now = new Time();
        now.setToNow();

        // Basic settings for formatDateTime() we want for all cases.
        int format_flags = DateUtils.FORMAT_NO_NOON_MIDNIGHT |
                           DateUtils.FORMAT_CAP_AMPM |
                           DateUtils.FORMAT_ABBREV_ALL;

        // If the message is from a different year, show the date and year.
        if (then.year != now.year) {
            // The year is compared first, so a message on the same day of the year but in another
            // year still shows the year. The same year on a different day shows the date, and the
            // same day shows the time.
            format_flags |= DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE;
        } else if (then.yearDay != now.yearDay) {
            // If it is from a different day than today, show only the date.
            format_flags |= DateUtils.FORMAT_SHOW_DATE;
        } else {
            // Otherwise, if the message is from today, show the time.
            format_flags |= DateUtils.FORMAT_SHOW_TIME;
        }
        // True adds both date and time on top of the flags above; only false gives the compact
        // form, e.g. only the time for a message from earlier today.
        if (true == fullFormat) {
            format_flags |= DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME; 
        } 
        return DateUtils.formatDateTime(context, when, format_flags);
    }
    
    /**
     * Returns a color resource id, not a color; callers resolve it with getColor. Indexes 0 to 3
     * map to blue, orange, green and purple, and any other value maps to the locked color.
     */
    public static int getSimBgColor(int color){
 	   int simcolor=R.color.sim_background_locked;
 	   switch(color){
		case 0:
		   simcolor=R.color.sim_background_blue;
		   break;
		case 1:
		   simcolor=R.color.sim_background_orange;
		   break;
		case 2:
		   simcolor=R.color.sim_background_green;
		   break;
		case 3:
		   simcolor=R.color.sim_background_purple;
		   break;
 		}
 		return simcolor;
 	  }
    
    /**
     * -1 returns "" without caching. A cache hit returns the stored label object as it is.
     */
    public static CharSequence getSimInfo(Context context, int sub_id) {
        if (-1 == sub_id) {
            return "";
        } else {
            if (simInfoMap.containsKey(sub_id)) {
                return simInfoMap.get(sub_id);
            } else {
                if (AppFeatrue.IsMtkPlatform(context) == true) {
                	// On MTK platforms the label comes from SIMInfo. A missing record or a null
                	// display name is cached as "".
                	android.provider.SIMInfo info = android.provider.SIMInfo.getSIMInfoById(context, sub_id);
                    if (info != null) {
                    String displayName = info.mDisplayName;
                    if (displayName == null) {
                            simInfoMap.put(sub_id, "");
                            return "";
                        } else {
                            SpannableStringBuilder sb = new SpannableStringBuilder();
                            sb.append(" ");
                            int len = displayName.length();
                            int maxLen = 20;
                            // Names shorter than 20 characters are kept whole. Longer names keep
                            // the first 8 characters, then "...", then the characters at indexes
                            // len-9 to len-2; a 25-character name keeps 0 to 7 and 16 to 23.
                            if (len < maxLen) {
                                sb.append(displayName.substring(0, len));         	
                            } else {
                            	String shortsb= displayName.substring(0, 8)+ "..."
                            			+displayName.substring(len-9, len-1);
                            	sb.append(shortsb);
                            }
                            sb.append(" ");
                            // Both spans cover the whole label including the padding spaces. The
                            // background comes from the SIM's color index, and the foreground is
                            // always siminfo_color.
                            int simcolor=context.getResources().getColor(getSimBgColor(info.mColor));
                            sb.setSpan(new BackgroundColorSpan(simcolor), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            simcolor=context.getResources().getColor(R.color.siminfo_color);
                            ForegroundColorSpan fgColor = new ForegroundColorSpan(simcolor);
                            sb.setSpan(fgColor, 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            simInfoMap.put(sub_id, sb);
                            return sb;
                        }
                    }else{//No SIM info for this id.
                        simInfoMap.put(sub_id, "");
                        return "";
                    }
					
                } else {
                    // When no card is present, "" is returned uncached, so later calls check
                    // again.
                    int simCardCount = AppFeatrue.getSimCardCount(context);
                    if (simCardCount == 0) {
                        return "";
                    }
                    SpannableStringBuilder sb = new SpannableStringBuilder();
                    sb.append(" ");
                    int simcolor = 0;
                    // The background defaults to index 0 (blue); only sub_id 2 with two cards
                    // switches it to index 1 (orange).
                    simcolor=context.getResources().getColor(getSimBgColor(simcolor));
                    // With one card, the label names the inserted slot whatever sub_id is. With
                    // two cards, sub_id 1 or 2 picks the name. Any other id, or a count above two,
                    // leaves only the padding space.
                    if (1 == simCardCount) {
                        if (true == AppFeatrue.IsSimCard1Insert(context)) {
                            sb.append("sim1");
                        } else {
                            sb.append("sim2");
                        }
                    } else if (2 == simCardCount) {
                        if(1 == sub_id){
                            sb.append("sim1");
                        } else if (2 == sub_id) {
                            sb.append("sim2");
                            simcolor = 1;
                            simcolor =context.getResources().getColor(getSimBgColor(simcolor));
                        }
                    } 
                    sb.setSpan(new BackgroundColorSpan(simcolor), 0, sb.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    simcolor = context.getResources().getColor(R.color.siminfo_color);
                    ForegroundColorSpan fgColor = new ForegroundColorSpan(simcolor);
                    sb.setSpan(fgColor, 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // Cached per sub_id, so later card changes do not alter a label that was
                    // already built.
                    simInfoMap.put(sub_id, sb);
                    return sb;
                }
            }
        }
    }

}
