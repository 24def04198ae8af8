/*
 * Sends a multipart SMS through the SmsManager of the subscription slot2Sub returns for the slot,
 * hiding SimAdapter's static default-manager version; an invalid slot sends nothing and reports no
 * error.
 */
package com.mitara.handinhand.multi.adapter;

import android.app.PendingIntent;
import android.telephony.SmsManager;

import java.util.ArrayList;

public class MultiSimAdapter extends SimAdapter {
    public static void sendMultipartTextMessage(String destinationAddress, String scAddress,
             ArrayList<String> parts, ArrayList<PendingIntent> sentIntents,
             ArrayList<PendingIntent> deliveryIntents, int slot) {
        if (isValidSlot(slot)) {
            SmsManager sm = SmsManager.getSmsManagerForSubscriptionId(slot2Sub(slot));
            sm.sendMultipartTextMessage(destinationAddress, scAddress, parts, sentIntents,
                    deliveryIntents);
        }
    }
}
