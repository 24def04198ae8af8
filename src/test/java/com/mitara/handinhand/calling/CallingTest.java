/*
 * Runs each call scenario as two separate phone processes, each playing one CallingPhones script,
 * against a SignalServer that is started before and stopped after every test. play pairs an asker
 * script with a helper script in one directory named after the test method and waits up to
 * TIMEOUT_MS for both. The scripts keep in step through their own signals. The offline case
 * instead runs two unrelated phones in their own subdirectories, each dealing with NOBODY, a
 * number no phone signs in with.
 */
package com.mitara.handinhand.calling;

import com.mitara.handinhand.phone.PhoneProcess;
import com.mitara.handinhand.stub.signal.SignalServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;

/**
 * Two phones, each an app process of its own (CallingPhones), calling each other through the
 * signalling stand-in.
 */
public class CallingTest {
    /**
     * Two minutes for both processes together.
     */
    private static final long TIMEOUT_MS = 120000;
    private static final String ASKER = "+86-13800000101";
    private static final String HELPER = "+86-13900000102";
    private static final String NOBODY = "+86-13700000103";

    @Rule
    public TestName mName = new TestName();
    private SignalServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = SignalServer.start();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** "I need help" asks an earlier helper, who accepts: both connect, the helper controls. */
    @Test
    public void callAccepted() throws Exception {
        play("asksAnEarlierHelper", HELPER, "acceptsTheCall", ASKER);
    }

    /** "I need help" asks an earlier helper, then cancels while it rings. */
    @Test
    public void callCancelled() throws Exception {
        play("asksThenCancels", HELPER, "ringsUntilCancelled", ASKER);
    }

    /** A helper calls through a link; the phone called rejects. */
    @Test
    public void callRejected() throws Exception {
        play("rejectsTheCall", HELPER, "callsThroughALink", ASKER);
    }

    /**
     * Numbers nobody is signed in with: "I need help" offers an SMS invitation, "Help others" a
     * phone call (two phones on their own, in parallel).
     */
    @Test
    public void callToOfflineNumber() throws Exception {
        // Each phone gets its own subdirectory here, because the two phones are not on one call.
        File dir = PhoneProcess.newDir(mName.getMethodName());
        try (PhoneProcess asker = phone(new File(dir, "asker"), "asker", "invitesAnOfflineHelperBySms", ASKER, NOBODY);
             PhoneProcess helper = phone(new File(dir, "helper"), "helper", "offersToPhoneAnOfflineNumber", HELPER, NOBODY)) {
            PhoneProcess.awaitAll(TIMEOUT_MS, asker, helper);
        }
    }

    /** The helper invited by SMS calls back through its link and is accepted without a tap. */
    @Test
    public void smsInvitationAutoAccepts() throws Exception {
        play("invitesAndAutoAccepts", HELPER, "opensTheSmsLink", ASKER);
    }

    /** The asker phone (ASKER) and the helper phone (HELPER) together, each playing its script. */
    private void play(String asker, String askerOther, String helper, String helperOther) throws Exception {
        File dir = PhoneProcess.newDir(mName.getMethodName());
        try (PhoneProcess helperPhone = phone(dir, "helper", helper, HELPER, helperOther);
             PhoneProcess askerPhone = phone(dir, "asker", asker, ASKER, askerOther)) {
            PhoneProcess.awaitAll(TIMEOUT_MS, askerPhone, helperPhone);
        }
    }

    /** A phone signed in as number, playing a CallingPhones script about other. */
    private static PhoneProcess phone(File dir, String name, String script, String number, String other)
            throws Exception {
        // mkdirs does nothing for a directory that already exists, so in play both phones can
        // share the one dir.
        dir.mkdirs();
        // The peer name is the opposite role: "asker" gets "helper", and any other name gets
        // "asker". The scripts pass it to awaitSignal.
        return PhoneProcess.start(dir, name, CallingPhones.class, script, "number=" + number, "other=" + other,
                "peer=" + (name.equals("asker") ? "helper" : "asker"));
    }
}
