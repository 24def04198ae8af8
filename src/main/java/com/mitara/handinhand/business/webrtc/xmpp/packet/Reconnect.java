/*
 * Carries a reconnect message for one connection as a result IQ, holding an optional connection
 * label and an ack flag. The nested provider restores both fields from incoming connection and ack
 * elements.
 */
package com.mitara.handinhand.business.webrtc.xmpp.packet;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IntrospectionProvider;

public class Reconnect extends IQ {

    public static final String ELEMENT = "reconnect";
    public static final String NAMESPACE = "smartisan:webrtc";

    private String mConnection;
    private boolean mAck;

    public Reconnect() {
        super(ELEMENT, NAMESPACE);
        setType(Type.result);
    }

    public String getConnection() {
        return mConnection;
    }

    public void setConnection(String connection) {
        mConnection = connection;
    }

    public boolean getAck() {
        return mAck;
    }

    public void setAck(boolean ack) {
        mAck = ack;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
            IQ.IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        if (null != mConnection) {
            xml.append("<connection>").escape(mConnection).append("</connection>");
        }
        // The ack element is present even when it is false, so a receiver always sees an explicit
        // value.
        xml.append("<ack>").append(String.valueOf(mAck)).append("</ack>");
        return xml;
    }

    public static class Provider extends IntrospectionProvider.IQIntrospectionProvider<Reconnect> {
        public Provider() {
            super(Reconnect.class);
        }
    }
}
