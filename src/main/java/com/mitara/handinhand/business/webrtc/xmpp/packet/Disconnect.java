/*
 * Tells the other side that a connection is ending, as a result IQ carrying the sender's master
 * flag and an optional connection label. The nested provider maps incoming master and connection
 * elements back through the getters' return types and the matching setters.
 */
package com.mitara.handinhand.business.webrtc.xmpp.packet;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IntrospectionProvider;

public class Disconnect extends IQ {

    public static final String ELEMENT = "disconnect";
    public static final String NAMESPACE = "smartisan:webrtc";

    private String mConnection;
    private boolean mMaster;

    public Disconnect() {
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

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
            IQ.IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        // Master is written first on every call, as true or false, ahead of the optional
        // connection.
        xml.append("<master>").append(String.valueOf(mMaster)).append("</master>");
        if (null != mConnection) {
            xml.append("<connection>").escape(mConnection).append("</connection>");
        }
        return xml;
    }

    public static class Provider extends IntrospectionProvider.IQIntrospectionProvider<Disconnect> {
        public Provider() {
            super(Disconnect.class);
        }
    }

}
