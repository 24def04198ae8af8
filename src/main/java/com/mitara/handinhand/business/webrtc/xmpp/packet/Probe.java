/*
 * Negotiates whether a call can go ahead. A probe carries the sender's master flag, a continue
 * flag, a numeric probe id, a State value, and optional connection, credential and turn strings.
 * Unlike the other packets, it leaves the IQ type at Smack's default. State is stored as an enum
 * but exposed to the provider as a String through getState and setState, so parsing a state
 * element goes through State.valueOf. getStateEnum and setStateEnum give typed access to the same
 * field.
 */
package com.mitara.handinhand.business.webrtc.xmpp.packet;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IntrospectionProvider;

public class Probe extends IQ {

    public static final String ELEMENT = "probe";
    public static final String NAMESPACE = "smartisan:webrtc";

    /**
     * States are written by name, so the text in a state element must match one of these names
     * exactly, including case.
     */
    public enum State {
        LEAVE, ASK, PROVIDE, BUSY, CALLING
    };

    private boolean mMaster;
    private boolean mContinue;
    private int mProbeId;
    private State mState;
    private String mConnection;
    private String mCredential;
    private String mTurn;

    public Probe() {
        super(ELEMENT, NAMESPACE);
    }

    public boolean getMaster() {
        return mMaster;
    }

    public void setMaster(boolean master) {
        mMaster = master;
    }

    public boolean getContinue() {
        return mContinue;
    }

    public void setContinue(boolean nxt) {
        mContinue = nxt;
    }

    /**
     * Returns the text null when no state is set, because String.valueOf is used.
     */
    public String getState() {
        return String.valueOf(mState);
    }

    /**
     * An unknown or null name makes valueOf throw. The catch turns that into a null state, which
     * the serializer then leaves out.
     */
    public void setState(String state) {
        try {
            mState = State.valueOf(state);
        } catch (Exception e) {
            mState = null;
        }
    }

    /**
     * The underscore in the name matches the probe_id element, so the provider finds this pair for
     * that element and parses it as an int.
     */
    public int getProbe_id() {
        return mProbeId;
    }

    public void setProbe_id(int probeId) {
        mProbeId = probeId;
    }

    public State getStateEnum() {
        return mState;
    }

    public void setStateEnum(State state) {
        mState = state;
    }

    public String getConnection() {
        return mConnection;
    }

    public void setConnection(String connection) {
        mConnection = connection;
    }

    public String getCredential() {
        return mCredential;
    }

    public void setCredential(String credential) {
        mCredential = credential;
    }

    public String getTurn() {
        return mTurn;
    }

    public void setTurn(String turn) {
        mTurn = turn;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
            IQ.IQChildElementXmlStringBuilder xml) {
        // The master, continue and probe_id elements are written on every call, as false, false
        // and 0 when unset. State, connection, credential and turn appear only when non-null.
        xml.rightAngleBracket();
        xml.append("<master>").append(String.valueOf(mMaster)).append("</master>");
        xml.append("<continue>").append(String.valueOf(mContinue)).append("</continue>");
        xml.append("<probe_id>").append(String.valueOf(mProbeId)).append("</probe_id>");
        if (null != mState) {
            xml.append("<state>").append(String.valueOf(mState)).append("</state>");
        }
        if (null != mConnection) {
            xml.append("<connection>").escape(mConnection).append("</connection>");
        }
        if (null != mCredential) {
            xml.append("<credential>").escape(mCredential).append("</credential>");
        }
        if (null != mTurn) {
            xml.append("<turn>").escape(mTurn).append("</turn>");
        }
        return xml;
    }

    public static class Provider extends IntrospectionProvider.IQIntrospectionProvider<Probe> {
        public Provider() {
            super(Probe.class);
        }
    }

}
