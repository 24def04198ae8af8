/*
 * Reports statistics for one connection as a result IQ: sent and received amounts, local and
 * remote endpoints, and a connection type, all held as strings. Every field is optional. Each one
 * is written as an escaped child element only when it is non-null, so an object with nothing set
 * serializes to an empty conn-stat element.
 */
package com.mitara.handinhand.business.webrtc.xmpp.packet;

import org.jivesoftware.smack.packet.IQ;

public class ConnStat extends IQ {

    public static final String ELEMENT = "conn-stat";
    public static final String NAMESPACE = "smartisan:webrtc";

    private String mConnection;
    private String mSent;
    private String mReceived;
    private String mLocal;
    private String mRemote;
    private String mConnType;

    public ConnStat() {
        super(ELEMENT, NAMESPACE);
        setType(Type.result);
    }

    public String getConnection() {
        return mConnection;
    }

    public void setConnection(String connection) {
        mConnection = connection;
    }

    public String getSent() {
        return mSent;
    }

    public void setSent(String sent) {
        mSent = sent;
    }

    public String getReceived() {
        return mReceived;
    }

    public void setReceived(String received) {
        mReceived = received;
    }

    public String getLocal() {
        return mLocal;
    }

    public void setLocal(String local) {
        mLocal = local;
    }

    public String getRemote() {
        return mRemote;
    }

    public void setRemote(String remote) {
        mRemote = remote;
    }

    /**
     * The accessor spelling Conntype matches the conntype element written below, unlike the
     * mConnType field name.
     */
    public String getConntype() {
        return mConnType;
    }

    public void setConntype(String connType) {
        mConnType = connType;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
            IQ.IQChildElementXmlStringBuilder xml) {
        // The element order is fixed: connection, sent, received, local, remote, conntype. A null
        // field simply drops out of that sequence.
        xml.rightAngleBracket();
        if (null != mConnection) {
            xml.append("<connection>").escape(mConnection).append("</connection>");
        }
        if (null != mSent) {
            xml.append("<sent>").escape(mSent).append("</sent>");
        }
        if (null != mReceived) {
            xml.append("<received>").escape(mReceived).append("</received>");
        }
        if (null != mLocal) {
            xml.append("<local>").escape(mLocal).append("</local>");
        }
        if (null != mRemote) {
            xml.append("<remote>").escape(mRemote).append("</remote>");
        }
        if (null != mConnType) {
            xml.append("<conntype>").escape(mConnType).append("</conntype>");
        }
        return xml;
    }
}
