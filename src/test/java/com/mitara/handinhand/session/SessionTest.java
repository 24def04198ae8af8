/*
 * Runs each scenario as two processes, helper first and then asker, each playing one named
 * SessionPhones method, and waits for both to finish. A fresh signalling server is started before
 * each test and stopped after it, so accounts and codes held in its memory never carry over to the
 * next scenario.
 */
package com.mitara.handinhand.session;

import com.mitara.handinhand.phone.PhoneProcess;
import com.mitara.handinhand.stub.signal.SignalServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;

/**
 * A remote session between two phones, each an app process of its own (SessionPhones): the one
 * that asked for help is controlled, the helper controls it, and one of them ends it.
 */
public class SessionTest {
    /**
     * 180000 ms is three minutes, passed to awaitAll for both phones.
     */
    private static final long TIMEOUT_MS = 180000;
    private static final String ASKER = "+86-13800000201";
    private static final String HELPER = "+86-13900000202";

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

    /**
     * The helper sees the screen, touches it, presses a key, turns voice off, doodles, pauses and
     * resumes, then hangs up.
     */
    @Test
    public void helperControlsThePhoneAndHangsUp() throws Exception {
        play("isControlled", "controlsAndHangsUp");
    }

    /** The phone's user ends the session with the floating button; the helper is told first. */
    @Test
    public void controlledPhoneEndsTheSession() throws Exception {
        play("endsTheSession", "waitsWhileTheOtherEnds");
    }

    /** Ten minutes without input, then the countdown, end the session. */
    @Test
    public void inactivityEndsTheSession() throws Exception {
        play("waitsForTheHelperToLeave", "leavesTheSessionIdle");
    }

    private void play(String asker, String helper) throws Exception {
        // Both phone processes share one directory named after the running test method.
        File dir = PhoneProcess.newDir(mName.getMethodName());
        // Each phone gets its own number, the other's number, and as peer the process name the
        // other was started under, which is the name its signals are awaited by.
        try (PhoneProcess helperPhone = PhoneProcess.start(dir, "helper", SessionPhones.class, helper,
                "number=" + HELPER, "other=" + ASKER, "peer=asker");
             PhoneProcess askerPhone = PhoneProcess.start(dir, "asker", SessionPhones.class, asker,
                "number=" + ASKER, "other=" + HELPER, "peer=helper")) {
            // try-with-resources closes both processes, asker first, even when the wait throws.
            PhoneProcess.awaitAll(TIMEOUT_MS, askerPhone, helperPhone);
        }
    }
}
