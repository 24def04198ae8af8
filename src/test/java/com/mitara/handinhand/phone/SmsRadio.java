/*
 * Shadows SmsManager so that text is split with SmsMessage.fragmentText under
 * Phone.SIM_SUBSCRIPTION. Everything else, including the record of sent messages, comes from
 * ShadowSmsManager.
 */
package com.mitara.handinhand.phone;

import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * The phone's SMS service, which Robolectric's SmsManager lacks: a message is split into the
 * parts the network takes (SmsMessage.fragmentText, as the service does); what is sent is
 * recorded as ShadowSmsManager records it, and Phone.sendSms plays the network's report. A
 * script that sends SMS uses it with @Config(shadows = SmsRadio.class).
 */
@Implements(SmsManager.class)
public class SmsRadio extends ShadowSmsManager {
    /**
     * Returns one list entry per fragment that fragmentText produces, which is the list a
     * multipart send carries.
     */
    @Implementation
    protected ArrayList<String> divideMessage(String text) {
        return SmsMessage.fragmentText(text, Phone.SIM_SUBSCRIPTION);
    }
}
