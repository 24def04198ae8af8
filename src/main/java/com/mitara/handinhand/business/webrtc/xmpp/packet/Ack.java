/*
 * Carries the reply to a call request as an XMPP IQ of type result in the smartisan:webrtc
 * namespace, holding a connection label and an accept flag. The nested provider reads the reply
 * back by matching each child element name to a get/set pair.
 */
package com.mitara.handinhand.business.webrtc.xmpp.packet;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IntrospectionProvider;

public class Ack extends IQ {

    public static final String ELEMENT = "ack";
    public static final String NAMESPACE = "smartisan:webrtc";

    private String mConnection;
    private boolean mAccept;

    public Ack() {
        super(ELEMENT, NAMESPACE);
        setType(Type.result);
    }

    public String getConnection() {
        return mConnection;
    }

    public void setConnection(String connection) {
        mConnection = connection;
    }

    public boolean getAccept() {
        return mAccept;
    }

    public void setAccept(boolean accept) {
        mAccept = accept;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
            IQ.IQChildElementXmlStringBuilder xml) {
        // Closes the opening ack tag so the children below land inside it. The accept flag is
        // written every time, as false when it was never set.
        xml.rightAngleBracket();
        if (null != mConnection) {
            xml.append("<connection>").escape(mConnection).append("</connection>");
        }
        xml.append("<accept>").append(String.valueOf(mAccept)).append("</accept>");
        return xml;
    }

    public static class Provider extends IntrospectionProvider.IQIntrospectionProvider<Ack> {
        public Provider() {
            super(Ack.class);
        }
    }
}
