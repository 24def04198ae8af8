/*
 * Wraps an SDP answer for one connection as a result IQ. Serialization writes connection and sdp
 * only when they are set, and the provider fills them back through setConnection and setSdp when
 * it meets elements with those names.
 */
package com.mitara.handinhand.business.webrtc.xmpp.packet;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IntrospectionProvider;

public class Answer extends IQ {

    public static final String ELEMENT = "answer";
    public static final String NAMESPACE = "smartisan:webrtc";

    private String mConnection;
    private String mSdp;

    public Answer() {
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
        xml.rightAngleBracket();
        if (null != mConnection) {
            xml.append("<connection>").escape(mConnection).append("</connection>");
        }
        if (null != mSdp) {
            // The escape call keeps any reserved characters in the SDP text from breaking the
            // stanza, so the text goes through escape rather than a raw append.
            xml.append("<sdp>").escape(mSdp).append("</sdp>");
        }
        return xml;
    }

    public static class Provider extends IntrospectionProvider.IQIntrospectionProvider<Answer> {
        public Provider() {
            super(Answer.class);
        }
    }
}
