/*
 * Works out, once per process, which chipset, operator and SIM layout the device has, and keeps
 * the answers in static fields. Each public getter except getSimState() first calls instance(),
 * which runs init() on the first call only, so the values come from that first probe until
 * refresh() runs init() again. On MTK hardware init() reads the SIM list from SIMInfo. Elsewhere
 * it asks the contacts provider for a per-contact SIM column, and if that column is absent it
 * falls back to counting ADN rows on the card.
 */
package com.lenovo.appfeatrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.SystemProperties;
import android.provider.ContactsContract;
import android.provider.SIMInfo;

import java.util.List;

/**
 * All state is static, so the object returned by instance() carries nothing of its own; callers
 * may use the static getters alone.
 */
public class AppFeatrue {
    public static final String SIM_ID_1 = "1";
    public static final String SIM_ID_2 = "2";
    public static final int SIM_ID_1_INT = 1;
    public static final int SIM_ID_2_INT = 2;
    public static final boolean GEMINI_SUPPORT = true;
    
    public static final String PRO_CMCC_OPEN_UPPER = "OPEN";
    public static final String PRO_CMCC_OPEN_LOWER = "open";
    public static final String PRO_CMCC_RUKU_UPPER = "CMCC";
    public static final String PRO_CMCC_RUKU_LOWER = "cmcc";
    public static final String PRO_CMCCOPEN_RUKU_UPPER = "CMCCOPEN";
    public static final String PRO_CMCCOPEN_RUKU_LOWER = "cmccopen";
    public static final String OPERATOR_CMCC = "OP01";
    public static final String OPERATOR_CU = "OP02";
    public static final String OPERATOR_CT = "OP03";
    public static final String OPERATOR_ORANGE = "orange";
    public static final String HARDWARE_MTK = "mt";
    public static final String HARDWARE_QCOM = "qcom";
    public static final String HARDWARE_INTEL = "ctp";
    public static final String HARDWARE_INTEL2 = "redhook";
    public static final boolean ZIP_PC_SYNC_PACKAGE_SUPPORT = true;
    public static final boolean LENOVO_NOTEPAD_SUPPORT = false;
    public static final boolean ZIP_BACKUP_PACKAGE_SUPPORT = true;
    public static final boolean JSON_BACKUP_PACKAGE_SUPPORT = true;
    /**
     * Non-null once instance() has run, and that is the only sign that init() has already filled
     * the fields below.
     */
    private static AppFeatrue mIncetance = null;
    private static boolean mIsMtkPlatform = false;
    private static boolean mIsCmcc = false;
    private static boolean mIsQcom = false;
    private static boolean mIsSupportDrm = false;
    private static int mSimCount = 0;
    
    private static boolean mIsSimCard1Insert = false;
    private static boolean mIsSimCard2Insert = false;
    private static boolean mIsindicate_phone_or_sim_contact = false;
	/**
	 * SIM id reported when just one card is found; stays 1 when no single card is detected.
	 */
	private static int mOneSimCardId = 1;
	
	/**
	 * Slot ids keep these defaults unless the MTK probe finds exactly two SIMs, each with a slot
	 * id other than -1.
	 */
	private static long mDualSlot0SimId = 1;
	private static long mDualSlot1SimId = 2;
    
    /**
     * Codes returned by getSimState(), one for each exact value of the gsm.sim.state property.
     */
    private static final int SIM_STATE_UNKNOWN = 0;
    private static final int SIM_STATE_ABSENT = 1;
    private static final int SIM_STATE_PIN_REQUIRED = 2;
    private static final int SIM_STATE_PUK_REQUIRED = 3;
    private static final int SIM_STATE_NETWORK_LOCKED = 4;
    private static final int SIM_STATE_READY = 5;
    private static final String COLUMN_INDICATE_PHONE_OR_SIM_CONTACT = "indicate_phone_or_sim_contact";
    
    /**
     * Filled only by getSimCountFromIndicatePhoneOrSim() and then copied into the public insert
     * flags by init(); refresh() clears both pairs.
     */
    private static boolean mInternalIsSimCard1Insert = false;
    private static boolean mInternalIsSimCard2Insert = false;
    private AppFeatrue() {
        
    }
    /**
     * Fills the static fields from system properties and content providers. Flags are only ever
     * set to true here, except mIsCmcc and the indicate flag; refresh() clears the SIM count and
     * insert flags before it runs this again.
     */
    private static void init(Context context) {
        String operator = SystemProperties.get("ro.operator.optr");
        String hardware = SystemProperties.get("ro.hardware");
        // Any hardware name starting with "mt" counts as MTK, and this choice later picks the
        // SIMInfo branch.
        if (hardware != null && hardware.startsWith(HARDWARE_MTK)) {
            mIsMtkPlatform = true;
        }	
		if ((operator != null) && operator.equals(OPERATOR_CMCC)) {
		    mIsCmcc = true;
        }
		// A project name containing "CMCC" or "cmcc" keeps the flag set, including "CMCCOPEN",
		// which matches the first test. The OPEN test therefore only decides names without CMCC,
		// and a name matching neither keeps the flag true.
		if (true == mIsCmcc) {
            String lenovoProject = SystemProperties.get("ro.lenovo.project");
            if (lenovoProject != null) {
                if(lenovoProject.contains(PRO_CMCC_RUKU_UPPER)
                        || lenovoProject.contains(PRO_CMCC_RUKU_LOWER)
                        || lenovoProject.contains(PRO_CMCCOPEN_RUKU_UPPER)
                        || lenovoProject.contains(PRO_CMCCOPEN_RUKU_LOWER)) {
                    mIsCmcc = true;
                } else if(lenovoProject.contains(PRO_CMCC_OPEN_UPPER)
                        || lenovoProject.contains(PRO_CMCC_OPEN_LOWER)) {
                    mIsCmcc = false;
                }
            }
            
		}
		
		
        if ((null != hardware) && (true == hardware.startsWith(HARDWARE_QCOM))) {
            mIsQcom = true;
        }
        
        // On MTK the indicate and DRM flags are set without probing; only the SIM details come
        // from SIMInfo.
        if (true == mIsMtkPlatform) {
            mIsindicate_phone_or_sim_contact = true;
            mIsSupportDrm = true;
            try{
                List<SIMInfo> simlist = SIMInfo.getInsertedSIMList(context);
                if (simlist != null) {
                    mSimCount = simlist.isEmpty() ?0 :simlist.size();
                    int simInsertListCount = simlist.size();
                    // With one SIM, its id and slot are recorded: slot 0 sets card 1 and any other
                    // slot sets card 2. With two SIMs, only the per-slot ids are stored and
                    // neither insert flag is set.
                    if (1 == simInsertListCount) {
                        for(SIMInfo info : simlist) {
                            mOneSimCardId = (int) info.mSimId;
                            if (SIMInfo.getSlotById(context, info.mSimId) == 0) {
                                mIsSimCard1Insert = true;
                            } else {
                                mIsSimCard2Insert = true;
                            }
                        }
                    } else if (2 == simInsertListCount) {
                        SIMInfo simInfo = SIMInfo.getSIMInfoBySlot(context, 0);
                        	
                        // A missing slot or an id of -1 leaves that slot's default id in place.
                        if (null != simInfo && (-1 != simInfo.mSimId)) {
                            mDualSlot0SimId = simInfo.mSimId;
                        }
                            	
                        simInfo = SIMInfo.getSIMInfoBySlot(context, 1);
                        	
                        if (null != simInfo && (-1 != simInfo.mSimId)) {
                            mDualSlot1SimId = simInfo.mSimId;
                        }	
                   }
                }
            }catch (java.lang.NoClassDefFoundError e) {
                    
            }		
            catch (Exception e) {
                    
            }
        } else {
            // Without MTK, the SIM count comes from the contacts column when it exists; otherwise
            // the ADN table stands in.
            setIndicatePhoneOrSimContact(context);
    	    if (true == mIsindicate_phone_or_sim_contact) {
    	        mSimCount = getSimCountFromIndicatePhoneOrSim(context);
    	        mIsSimCard1Insert = mInternalIsSimCard1Insert;
    	        mIsSimCard2Insert = mInternalIsSimCard2Insert;
    	        
    	    } else {
				// Any ADN row counts as one SIM in slot 1. An empty or null cursor changes
				// nothing, so the count stays 0 after a fresh start or a refresh().
				Cursor cursor = null;
                try {
                    cursor = context.getContentResolver().query(
                            Uri.parse("content://icc/adn"), null, null, null, null);
                    if (null != cursor) {
                        if (cursor.getCount() > 0) {
                            mSimCount = 1;
							mIsSimCard1Insert = true;
							mOneSimCardId = SIM_ID_1_INT;							
                            
                        }
                    }
                } catch (SQLiteException sqliteexception) {
                    
                        // A failed ADN query reports no SIM, but insert flags already set are left
                        // as they are.
                        mSimCount = 0;
                } catch (Exception e) {
                    
                    mSimCount = 0;
                } finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
    	        
    	    }
    	    
    	    // Only when exactly one slot is flagged is the single-card id forced to match it; both
    	    // or neither keep the earlier value.
    	    if ( (true == mIsSimCard1Insert)
    			    && (false == mIsSimCard2Insert)) {
    	        mOneSimCardId =SIM_ID_1_INT;
    	    } else if ( (false == mIsSimCard1Insert)
    			    && (true == mIsSimCard2Insert)) {
    	        mOneSimCardId = SIM_ID_2_INT;
    	    }
        }
	    
    }
	
    /**
     * The field is assigned before init() runs, and only a null field leads to init(), so later
     * calls return cached values until refresh().
     */
    public static AppFeatrue instance(Context context) {
        if (null == mIncetance) {
            mIncetance = new AppFeatrue();
            init(context);
        }
        
        return mIncetance;
    }
    
	public static int getSimCardCount (Context context) {
        instance(context);
		return mSimCount;
	}
	
	public static boolean IsQcom(Context context) {
        instance(context);
        return mIsQcom;
    }
    
    public static boolean IsCmcc(Context context) {
        instance(context);
        return mIsCmcc;
    }
    
	public static boolean IsMtkPlatform(Context context) {
        instance(context);
		return mIsMtkPlatform;
	}
    /**
     * Reads the property directly on every call, needs no Context and does not depend on init().
     * An unset property or any text that is not an exact match returns SIM_STATE_UNKNOWN.
     */
    public static int getSimState(){
        String prop = SystemProperties.get("gsm.sim.state");
        if ("ABSENT".equals(prop)){
            return SIM_STATE_ABSENT;
        }else if ("PIN_REQUIRED".equals(prop)){
            return SIM_STATE_PIN_REQUIRED;
        }else if ("PUK_REQUIRED".equals(prop)){
            return SIM_STATE_PUK_REQUIRED;
        }else if ("NETWORK_LOCKED".equals(prop)){
            return SIM_STATE_NETWORK_LOCKED;
        }else if ("READY".equals(prop)){
            return SIM_STATE_READY;
        }else{
            return SIM_STATE_UNKNOWN;
        }
    }
    
    public static boolean IsSimCard1Insert(Context context) {
        instance(context);
        return mIsSimCard1Insert;
    }
    
    public static boolean IsSimCard2Insert(Context context) {
        instance(context);
        return mIsSimCard2Insert;
    }
	
	public static int getOneSimCardId (Context context) {
        instance(context);
        return mOneSimCardId;
    }
    public static boolean getIndicatePhoneOrSimContact(Context context) {
        instance(context);
        return mIsindicate_phone_or_sim_contact;
    }

	/**
	 * Sets the flag only when the contacts cursor has the indicate column. A column that is
	 * missing leaves the flag unchanged, while a null cursor or an exception clears it.
	 */
	private static void setIndicatePhoneOrSimContact(Context context){
    
	    Cursor cursor = null;
        int indicateIndex = -1;
        try{
            cursor = context.getContentResolver().query(
                ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
            
            if (cursor != null){
                indicateIndex = cursor.getColumnIndex(COLUMN_INDICATE_PHONE_OR_SIM_CONTACT);
                if (-1 != indicateIndex) {
                    mIsindicate_phone_or_sim_contact = true;
                }
            } else {
                mIsindicate_phone_or_sim_contact = false;
                
            }
        }catch(Exception ex){
            mIsindicate_phone_or_sim_contact = false;
            
        }finally {
            
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }
	
    /**
     * Requests just the indicate column, so index 0 is that column. Values 1 and 2 mark slots 1
     * and 2, and the scan stops once both are seen. For example, rows 0, 1, 1, 2 set both flags
     * and return 2.
     */
    private static int getSimCountFromIndicatePhoneOrSim(Context context) {
        boolean bSim1InsertFlag = false;
        boolean bSim2InsertFlag = false;
        final String[] COLUMNS = new String[] {   COLUMN_INDICATE_PHONE_OR_SIM_CONTACT };
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                                                          ContactsContract.Contacts.CONTENT_URI,
                                                      	  COLUMNS,
                                                          null,
                                                          null,
                                                          null);
                                                          
            if ((cursor != null) && (cursor.getCount() > 0))	{
                while (cursor.moveToNext()) {
                	int indicate_int = cursor.getInt(0);
                	if ((1 == indicate_int) && (!bSim1InsertFlag)) {
                		bSim1InsertFlag = true;
                	} else if ((2 == indicate_int) && (!bSim2InsertFlag)) {
                		bSim2InsertFlag = true;
                    }

                    if (bSim1InsertFlag && bSim2InsertFlag) {
                    	break;
                    }
                    
                }
                
            }
        } catch(Exception ex) {
            // Closes the cursor here and nulls it so that the finally block does not close it
            // again.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            	cursor = null;
            }
        
        } finally {
	        if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
    	}
        // The count is the number of distinct slots seen (0, 1 or 2). The internal flags are only
        // set here, never cleared.
        int iSimCardCount = 0;
        if (bSim1InsertFlag) {
            iSimCardCount++;
			mInternalIsSimCard1Insert = true;
        }

        if (bSim2InsertFlag) {
            iSimCardCount++;
			mInternalIsSimCard2Insert = true;
        }

        return iSimCardCount;
    }
    
    public static boolean getIsSupportDrm(Context context) {
        instance(context);
        return mIsSupportDrm;
    }
	
	/**
	 * Returns 1 unless the MTK probe saw two SIMs and slot 0 had a valid id.
	 */
	public static long getDualSimCardSlot0SimId(Context context) {
        instance(context);
        return mDualSlot0SimId;
    }
	
	public static long getDualSimCardSlot1SimId(Context context) {
        instance(context);
        return mDualSlot1SimId;
    }
   
    /**
     * Re-runs init even when instance() has just run it, so the first call probes twice. The SIM
     * count and insert flags start again from none, so a removed card is no longer reported.
     */
    public static void refresh(Context context) {
        // Makes sure the singleton exists, so init() below refills the cached fields instead of
        // being skipped by a later instance() call.
        instance(context);
        mSimCount = 0;
        mIsSimCard1Insert = mIsSimCard2Insert = false;
        mInternalIsSimCard1Insert = mInternalIsSimCard2Insert = false;
        init(context);
    }
    
}
