/*
 * Stand-in for the dual-SIM vendor API android.provider.Telephony.SIMInfo, which the host
 * framework (android-all 15) does not have. It answers from the host's SubscriptionManager:
 * one entry per active subscription (id, slot, display name, colour); no SIM gives none.
 */
package android.provider;

import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import java.util.ArrayList;
import java.util.List;

public class SIMInfo {
    public long mSimId;
    public int mSlot;
    public String mDisplayName;
    public int mColor;

    private static SIMInfo from(SubscriptionInfo info) {
        SIMInfo sim = new SIMInfo();
        sim.mSimId = info.getSubscriptionId();
        sim.mSlot = info.getSimSlotIndex();
        sim.mDisplayName = info.getDisplayName() == null ? null : info.getDisplayName().toString();
        sim.mColor = info.getIconTint();
        return sim;
    }

    public static List<SIMInfo> getInsertedSIMList(Context context) {
        List<SIMInfo> list = new ArrayList<SIMInfo>();
        SubscriptionManager manager = context.getSystemService(SubscriptionManager.class);
        List<SubscriptionInfo> infos = manager == null ? null : manager.getActiveSubscriptionInfoList();
        if (infos != null) {
            for (SubscriptionInfo info : infos) {
                list.add(from(info));
            }
        }
        return list;
    }

    public static SIMInfo getSIMInfoById(Context context, long simId) {
        for (SIMInfo info : getInsertedSIMList(context)) {
            if (info.mSimId == simId) {
                return info;
            }
        }
        return null;
    }

    public static SIMInfo getSIMInfoBySlot(Context context, int slot) {
        for (SIMInfo info : getInsertedSIMList(context)) {
            if (info.mSlot == slot) {
                return info;
            }
        }
        return null;
    }

    public static int getSlotById(Context context, long simId) {
        SIMInfo info = getSIMInfoById(context, simId);
        return info == null ? -1 : info.mSlot;
    }
}
