/*
 * Holds the offering side's session description as a result IQ, with an optional connection label
 * and an optional SDP body. Both are serialized as escaped child elements and parsed back by the
 * introspection provider through setConnection and setSdp.
 */
package com.mitara.handinhand.business.webrtc.xmpp.packet;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IntrospectionProvider;

public class Offer extends IQ {

    public static final String ELEMENT = "offer";
    public static final String NAMESPACE = "smartisan:webrtc";

    private String mConnection;
    private String mSdp;

    public Offer() {
        super(ELEMENT, NAMESPACE);
        setType(Type.result);
    }

    public String getConnection() {
        return mConnection;
    }

    public void setConnection(String connection) {
        mConnection = connection;
    }

    public String getSdp() {
        return mSdp;
    }

    public void setSdp(String sdp) {
        mSdp = sdp;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
            IQ.IQChildElementXmlStringBuilder xml) {
        // Without rightAngleBracket, the opening offer tag would stay unclosed when the child
        // elements are appended, and the XML would be malformed.
        xml.rightAngleBracket();
        if (null != mConnection) {
            xml.append("<connection>").escape(mConnection).append("</connection>");
        }
        if (null != mSdp) {
            xml.append("<sdp>").escape(mSdp).append("</sdp>");
        }
        return xml;
    }

    public static class Provider extends IntrospectionProvider.IQIntrospectionProvider<Offer> {
        public Provider() {
            super(Offer.class);
        }
    }
}
