package com.lenovo.BackupRestore.modules;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.lenovo.BackupRestore.utils.MyLogger;
import com.lenovo.BackupRestore.vcard.SimCardComposer;
import com.lenovo.BackupRestore.vcard.VCardComposer;
import com.lenovo.appfeatrue.AppFeatrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ContactBackupComposer extends Composer {
    /**
     * Column that, when the indicator feature is on, tells phone contacts (-1) apart from SIM
     * contacts, which carry a SIM id.
     */
    private static final String COLUMN_SIM_SOURCE_TYPE = "indicate_phone_or_sim_contact";
    private static final String CLASS_TAG = "BackupRestore/ContactBackupComposer";

    private VCardComposer mVCardComposer;
    private SimCardComposer mSimCardComposer = null;
    private SimCardComposer mQcomSim1Composer = null;
    private SimCardComposer mQcomSim2Composer = null;
    /**
     * Next position to compose, running from 0 to mCount; the phone phase and the SIM phase share
     * it.
     */
    private int mCurPosition = 0;
    /**
     * Phone contacts plus the counted SIM entries; isAfterLast and onStart both depend on it.
     */
    private int mCount;
    /**
     * Number of leading positions handled by the vCard composer; 0 when that composer was not set
     * up.
     */
    private int mVCardTotal = 0;
    /**
     * Count of picked SIM 1 entries found by getSimCondition; any value above 0 switches SIM
     * composition to those ids only.
     */
    private int mSimCard1Select = 0;
    private int mSimCard2Select = 0;
    private int mQcomSimCard1Count = 0;
    private int mQcomSimCard2Count = 0;
    FileOutputStream mOutStream;
    /**
     * SIM 1 entry ids with the 100000 offset already removed, consumed in order through
     * mSimCard1Position.
     */
    private List<Long> mSimCard1SelectIDList = null;
    private List<Long> mSimCard2SelectIDList = null;
    private int mSimCard1Position = 0;
    private int mSimCard2Position = 0;
    
    /**
     * Set by getCondition or getSimCondition when the params name a SIM; never cleared in this
     * class, so a later init keeps them.
     */
    private boolean hasSim1 = false;
    private boolean hasSim2 = false;

    public ContactBackupComposer(Context context) {
        super(context);
    }

    @Override
    public int getModuleType() {
        return 1;
    }

    @Override
    public int getCount() {
        MyLogger.logD(CLASS_TAG, "getCount():" + mCount);
        return mCount;
    }

    @Override
    public boolean init() {
        boolean result = false;
        mCount = 0;
        mVCardComposer = new VCardComposer(mContext,
                -1073741824, true);
        // getCondition also sets hasSim1 and hasSim2, which the SIM branch below reads.
        String condition = getCondition();
        Log.d("back9", "#init mVCardComposer " + condition);

        // "phone" without picked phone ids gives no condition: then all phone contacts are read.
        if (condition != null || (mParams != null && mParams.contains("phone"))) {
            // If init fails, the composer is dropped and mVCardTotal is 0, so composition goes
            // straight to SIM entries.
            if (mVCardComposer.init(condition, null)) {
                result = true;
                mCount = mVCardComposer.getCount();
                mVCardTotal = mCount;
            } else {
                mVCardComposer = null;
                mVCardTotal = 0;
            }
        } else {
            mVCardComposer = null;
            mVCardTotal = 0;
        }

        // The SIM card composer is used only when contacts do not carry the phone-or-SIM
        // indicator; otherwise SIM contacts come through the condition above.
        if (!AppFeatrue.getIndicatePhoneOrSimContact(mContext)) {
            mSimCardComposer = new SimCardComposer(mContext,
                    -1073741824, true, false, false);
            if (mSimCardComposer != null) {
                // fills the SIM card selection counters and id lists
                getSimCondition();
                if (mSimCardComposer.init(Uri.parse("content://icc/adn"), null,
                        null, null)) {
                    // When specific SIM 1 entries were selected, only those are counted; otherwise
                    // the whole SIM card is counted if SIM 1 was selected.
                    if (mSimCard1Select != 0) {
                        mCount += mSimCard1Select;
                    } else if (hasSim1) {
                        mCount += mSimCardComposer.getCount();
                    }
                }
            }

        }

        MyLogger.logD(CLASS_TAG, "init():" + result + ",count:" + mCount);

        // result reflects only the vCard composer, so a SIM-only backup returns false even when
        // mCount is above 0. Example: 3 phone contacts plus 2 picked SIM 1 ids give mCount 5 and
        // true.
        return result;
    }

    @Override
    public boolean isAfterLast() {
        // True once mCurPosition reaches mCount; with mCount 0 it is true at once.
        boolean result = true;
        if (mCurPosition < mCount) {
            result = false;
        }
        MyLogger.logD(CLASS_TAG, "isAfterLast():" + result);
        return result;
    }

    @Override
    protected boolean implementComposeOneEntity() {
        boolean result = false;

        // Positions below mVCardTotal go to the phone composer. With mVCardTotal 3 and mCount 5,
        // positions 0 to 2 write vCards, and positions 3 and 4 write SIM entries.
        if (mVCardTotal > 0 && mCurPosition < mVCardTotal) {
            Log.d("back9", "#implementComposeOneEntity mVCardComposer " + mCurPosition);

            if (mVCardComposer != null && !mVCardComposer.isAfterLast()) {
                String tmpVcard = mVCardComposer.createOneEntry();
                if (tmpVcard != null && tmpVcard.length() > 0 && null != mOutStream) {
                    // IOExceptions go to the reporter and other exceptions are only printed;
                    // either way result stays false.
                    try {
                        byte [] buf = tmpVcard.getBytes();
                        mOutStream.write(buf, 0, buf.length);
                        result = true;
                    } catch (IOException e) {
                        if (mReporter != null) {
                            mReporter.onErr(e);
                        }
                    } catch (Exception e){
                        e.printStackTrace(); 
                    }
                }
                // The position moves on even when the entry was empty or the write failed, so a
                // bad contact counts as a failure instead of stalling the loop.
                mCurPosition++;
            }
        } else if (mCurPosition < mCount && !AppFeatrue.getIndicatePhoneOrSimContact(mContext)) {
            if (mSimCardComposer != null) {
                if (!mSimCardComposer.isAfterLast()) {
                    String tmpVcard = null;
                    // Picked SIM 1 ids are composed one by one; once the list runs out, tmpVcard
                    // stays null and the position still advances.
                    if (mSimCard1Select > 0) {
                        if (null != mSimCard1SelectIDList && mSimCard1Position < mSimCard1SelectIDList.size()){
                            tmpVcard = mSimCardComposer.createSimCardOneEntry(mSimCard1SelectIDList.get(mSimCard1Position));
                            mSimCard1Position++;
                        }
                    } else {
                        // With nothing picked, the next SIM row in cursor order is written.
                        tmpVcard = mSimCardComposer.createOneEntry(null);
                    }

                    if (tmpVcard != null && tmpVcard.length() > 0 && null != mOutStream) {	
                        try {
                            byte [] buf = tmpVcard.getBytes();
                            mOutStream.write(buf, 0, buf.length);
                            result = true;
                        } catch (IOException e) {
                            if (mReporter != null) {
                                mReporter.onErr(e);
                            }
                        } catch (Exception e){
                            e.printStackTrace(); 
                        }
                    }
                    mCurPosition++;
                }
            }
        }

        MyLogger.logD(CLASS_TAG, "add result:" + result);
        return result;
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Nothing is opened when there is nothing to back up, so mOutStream stays null.
        if (getCount() > 0 ) {
            String parentFolderName = mParentFolderPath + File.separator
                    + "Contact";
            File path = new File(parentFolderName);
            if (!path.exists()) {
                path.mkdirs();
            }
            String fileName = parentFolderName + File.separator
                    + "contact.vcf";
            // A failed open leaves mOutStream null; every later compose call then returns false
            // without writing, and onEnd reports Fail.
            try {
                  mOutStream = new FileOutputStream(fileName);
            } catch (FileNotFoundException e) {
                mOutStream = null;
                if (mReporter != null) {
                    mReporter.onErr(e);
                }
            } catch (IOException e) {
                mOutStream = null;
            } catch (Exception e){ 
                e.printStackTrace(); 
            }
 
            // Positions are reset here, after init has counted, so onStart must follow init.
            mCurPosition = 0;
            mSimCard1Position = 0;
            mSimCard2Position = 0;
        }
    }

    @Override
    public void onEnd() {
        // The result is reported before the composers and the file are released.
        super.onEnd();

        if (mVCardComposer != null) {
            mVCardComposer.terminate();
            mVCardComposer = null;
        }

        if (mSimCardComposer != null) {
            mSimCardComposer.terminate();
            mSimCardComposer = null;
        }

        if (mQcomSim1Composer != null) {
            mQcomSim1Composer.terminate();
            mQcomSim1Composer = null;
        }

        if (mQcomSim2Composer != null) {
            mQcomSim2Composer.terminate();
            mQcomSim2Composer = null;
        }
        // flush and close run only when onStart managed to open the file.
        if (null != mOutStream) {
        	try {
				mOutStream.flush();
				mOutStream.close();
			} catch (IOException e) {
				mOutStream = null;
				e.printStackTrace();
			} catch (Exception e){
				e.printStackTrace(); 
			}
        }
    }

    /**
     * Builds the WHERE clause for the phone contact query from the selection params. Params may
     * hold "phone", "sim1", "sim2" and contact ids. Returns null when nothing is selected, and
     * then init skips the vCard composer unless "phone" was selected.
     */
    private String getCondition() {
        String condition = null;

        if (mParams != null) {
            List<String> selectTypeList = new ArrayList<String>();
            if (mParams.contains("sim1")) {
                selectTypeList.add("1");
                hasSim1 = true;
            }
            if (mParams.contains("sim2")) {
                selectTypeList.add("2");
                hasSim2 = true;
            }
            if (mParams.contains("phone")) {
                selectTypeList.add("-1");
            }

            // Example with the indicator feature on, params phone, sim1 and 12, on a one-SIM
            // device: indicate_phone_or_sim_contact = -1 AND _id IN (12) OR
            // indicate_phone_or_sim_contact = the one SIM's id.
            int selectTypeCount = selectTypeList.size();
            if (selectTypeCount > 0) {
                StringBuilder selectCondition = new StringBuilder();
                int simcardCount = AppFeatrue.getSimCardCount(mContext);
                int count = mParams.size();
                // Called after the SIM flags are set above, because getSelectIds drops SIM-range
                // ids only when one of those flags is true.
                String selectIDs = getSelectIds();
                if (true == AppFeatrue.getIndicatePhoneOrSimContact(mContext)) {
                    if (mParams.contains("phone")) {
                        selectCondition.append(COLUMN_SIM_SOURCE_TYPE + " = -1");
                        if (null != selectIDs) {
                            selectCondition.append(" AND " + selectIDs);
                        }
                    }
                    // Exactly one SIM was picked; on a one-SIM device its id comes from
                    // getOneSimCardId, whichever slot was named.
                    if ((hasSim1 && !hasSim2) || (!hasSim1 && hasSim2)) {
                        if (mParams.contains("phone")) {
                            selectCondition.append(" OR ");
                        }
                        if (1 == simcardCount) {
                            selectCondition.append(COLUMN_SIM_SOURCE_TYPE + " = " + AppFeatrue.getOneSimCardId(mContext));
                        } else if (hasSim1) {
                            selectCondition.append(COLUMN_SIM_SOURCE_TYPE
                                    + " = "
                                    + Long.toString(AppFeatrue.getDualSimCardSlot0SimId(mContext)));
                        } else if (hasSim2) {
                            selectCondition.append(COLUMN_SIM_SOURCE_TYPE
                                    + " = "
                                    + Long.toString(AppFeatrue.getDualSimCardSlot1SimId(mContext)));
                        }
                        if (null != selectIDs) {
                            selectCondition.append(" AND " + selectIDs);
                        }
                    } else if (hasSim1 && hasSim2) {
                        if (mParams.contains("phone")) {
                            selectCondition.append(" OR ");
                        }
                        selectCondition.append(COLUMN_SIM_SOURCE_TYPE
                                        + " = "
                                        + Long.toString(AppFeatrue.getDualSimCardSlot0SimId(mContext)));
                        if (null != selectIDs) {
                            selectCondition.append(" AND " + selectIDs);
                        }
                        selectCondition.append(" OR "
                                        + COLUMN_SIM_SOURCE_TYPE
                                        + " = "
                                        + Long.toString(AppFeatrue.getDualSimCardSlot1SimId(mContext)));
                        if (null != selectIDs) {
                            selectCondition.append(" AND " + selectIDs);
                        }

                    }
                } else {
                    // Without the indicator feature only phone ids are filtered here; count above
                    // selectTypeCount means ids were passed besides the type keywords. Picking
                    // phone alone leaves condition null, so all phone contacts are read.
                    if (count > selectTypeCount) {
                        if (mParams.contains("phone") && selectIDs != null) {
                            selectCondition.append(selectIDs);
                        }
                    }
                }

                if (selectCondition != null && selectCondition.length() > 0) {
                    condition = selectCondition.toString();
                }
            }
        }
        return condition;
    }

    /**
     * Returns "_id IN (a,b,...)" built from the non-keyword params, or null when none remain.
     * Params phone, 12 and 34 give _id IN (12,34); with sim1 also picked, 100005 is skipped. When
     * a SIM is picked, a non-numeric id makes Long.valueOf throw NumberFormatException.
     */
    private String getSelectIds() {
        int selectTypeCount = 0;
        StringBuilder selectIds = new StringBuilder();
        StringBuilder selectionTemp = new StringBuilder();
        for (String id : mParams) {
            if (id != null && !id.equalsIgnoreCase("phone")
                    && !id.equalsIgnoreCase("sim1")
                    && !id.equalsIgnoreCase("sim2")) {
                if (hasSim1 || hasSim2) {
                    long contactId = Long.valueOf(id);
                    // ids from 100000 upwards are SIM card entries
                    if (contactId >= 100000L || contactId >= 1000000L) {
                        continue;
                    }
                }
                selectIds.append(id + ",");
                selectTypeCount++;
            }
        }

        String result = null;
        if (selectTypeCount > 0) {
            // Removes the trailing comma left by the loop.
            selectIds.deleteCharAt(selectIds.length() - 1);
            selectionTemp.append("_id IN (" + selectIds + ")");

            if (selectionTemp != null && selectionTemp.length() > 0) {
                result = selectionTemp.toString();
            }
        }
        return result;
    }

    /**
     * Collects picked SIM entries from the params: ids from 100000 to 999999 belong to SIM 1 and
     * ids from 1000000 up to SIM 2, each stored with its offset removed. Fills mSimCard1Select,
     * mSimCard2Select and their id lists, and returns the string only when at least one such id
     * exists. Example: sim1, 100005, 1000003 and 42 give _id IN (5,3), SIM 1 list [5] and SIM 2
     * list [3], and 42 is left out.
     */
    private String getSimCondition() {
        String condition = null;
        mSimCard1Select = 0;
        if (mParams != null) {
            List<String> selectTypeList = new ArrayList<String>();
            if (mParams.contains("sim1")) {
                selectTypeList.add("1");
                hasSim1 = true;
            }
            if (mParams.contains("sim2")) {
                selectTypeList.add("2");
                hasSim2 = true;
            }
            if (mParams.contains("phone")) {
                selectTypeList.add("-1");
            }

            int selectTypeCount = selectTypeList.size();
            if (selectTypeCount > 0) {

                StringBuilder selectCondition = new StringBuilder();
                AppFeatrue.getSimCardCount(mContext);
                int count = mParams.size();

                if (count > selectTypeCount) {
                    selectCondition.append("_id IN (");
                }

                for (String id : mParams) {
                    if (id != null && !id.equalsIgnoreCase("phone")
                            && !id.equalsIgnoreCase("sim1")
                            && !id.equalsIgnoreCase("sim2")) {
                        if (hasSim1 || hasSim2) {
                            long contactId = Long.valueOf(id);
                            // ids are offset by 100000 for SIM 1 and by 1000000 for SIM 2
                            if (contactId < 100000L) {
                                continue;
                            } else if (contactId >= 100000L
                                    && contactId < 1000000L) {
                                id = Long.valueOf(
                                        contactId - 100000L)
                                        .toString();
                                mSimCard1Select++;
                                if (null == mSimCard1SelectIDList) {
                                    mSimCard1SelectIDList = new ArrayList<Long>();
                                }
                                mSimCard1SelectIDList.add(Long.valueOf(contactId
                                        - 100000L));
                            } else if (contactId >= 1000000L) {
                                id = Long.valueOf(
                                        contactId - 1000000L)
                                        .toString();
                                mSimCard2Select++;
                                if (null == mSimCard2SelectIDList) {
                                    mSimCard2SelectIDList = new ArrayList<Long>();
                                }
                                mSimCard2SelectIDList.add(Long.valueOf(contactId
                                        - 1000000L));
                            }
                        }

                        selectCondition.append(id + ",");
                    }
                }

                if (count > selectTypeCount) {
                    selectCondition.deleteCharAt(selectCondition.length() - 1);
                    selectCondition.append(")");
                }

                if (hasSim1 || hasSim2) {
                    if (mSimCard1Select > 0 || mSimCard2Select > 0) {
                        condition = selectCondition.toString();
                    }
                }
            }
        }
        return condition;
    }

    /**
     * Counts all phone contacts with no condition, plus every SIM row when the indicator feature
     * is off. It builds and terminates its own composers, so no instance state is touched.
     */
    public static int peekTotal(Context context) {
        int count = 0;
        // get vcard count
        VCardComposer vcardComposer = new VCardComposer(context,
                -1073741824, true);
        if (vcardComposer.init(null, null)) {
            count += vcardComposer.getCount();
        }        
        if(vcardComposer != null) {
            vcardComposer.terminate();
        }
        
        // get sim card count
        if (!AppFeatrue.getIndicatePhoneOrSimContact(context)) {
            SimCardComposer simcardComposer = new SimCardComposer(context,
                    -1073741824, true, false, false);
            if (simcardComposer.init(Uri.parse("content://icc/adn"), null,null,null)) {
                count += simcardComposer.getCount();
            }            
            if (simcardComposer != null) {
                simcardComposer.terminate();
            }
        }
        
        return count;
    }
}
