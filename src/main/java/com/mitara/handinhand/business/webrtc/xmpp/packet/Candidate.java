/*
 * Sends one candidate for a connection as a result IQ, with the master flag marking which side
 * sent it. The getters also act as type hints for the nested provider: it reads each child
 * element, calls get<Name> to learn whether to parse a boolean, int or string, then calls
 * set<Name>. That is how line comes back as an int and master as a boolean.
 */
package com.mitara.handinhand.business.webrtc.xmpp.packet;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IntrospectionProvider;

public class Candidate extends IQ {

    public static final String ELEMENT = "candidate";
    public static final String NAMESPACE = "smartisan:webrtc";

    private String mConnection;
    private boolean mMaster;
    private String mSdp;
    private String mId;
    private int mLine;

    public Candidate() {
        super(ELEMENT, NAMESPACE);
        setType(Type.result);
    }

    public String getConnection() {
        return mConnection;
    }

    public void setConnection(String connection) {
        mConnection = connection;
    }

    public boolean getMaster() {
        return mMaster;
    }

    public void setMaster(boolean master) {
        mMaster = master;
    }

    public String getSdp() {
        return mSdp;
    }

    public void setSdp(String sdp) {
        mSdp = sdp;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public int getLine() {
        return mLine;
    }

    public void setLine(int line) {
        mLine = line;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
            IQ.IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        xml.append("<master>").append(String.valueOf(mMaster)).append("</master>");
        if (null != mConnection) {
            xml.append("<connection>").escape(mConnection).append("</connection>");
        }
        // The sdp, id and line elements are written together, and only when both strings are set,
        // so line is never sent alone. Line is written as its numeric text, which is 0 if it was
        // never set.
        if (null != mSdp && null != mId) {
            xml.append("<sdp>").escape(mSdp).append("</sdp>");
            xml.append("<id>").escape(mId).append("</id>");
            xml.append("<line>").append(String.valueOf(mLine)).append("</line>");
        }
        return xml;
    }

    public static class Provider extends IntrospectionProvider.IQIntrospectionProvider<Candidate> {
        public Provider() {
            super(Candidate.class);
        }
    }
}
