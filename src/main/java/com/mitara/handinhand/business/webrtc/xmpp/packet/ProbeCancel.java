/*
 * Withdraws an earlier probe, identified by its numeric id and an optional connection label, as a
 * result IQ. The probe_id element is always written, as 0 if it was never set, and the provider
 * parses it back through getProbe_id and setProbe_id.
 */
package com.mitara.handinhand.business.webrtc.xmpp.packet;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IntrospectionProvider;

public class ProbeCancel extends IQ {

    public static final String ELEMENT = "probe-cancel";
    public static final String NAMESPACE = "smartisan:webrtc";

    private int mProbeId;
    private String mConnection;

    public ProbeCancel() {
        super(ELEMENT, NAMESPACE);
        setType(Type.result);
    }

    public int getProbe_id() {
        return mProbeId;
    }

    public void setProbe_id(int probeId) {
        mProbeId = probeId;
    }

    public String getConnection() {
        return mConnection;
    }

    public void setConnection(String connection) {
        mConnection = connection;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
            IQ.IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        xml.append("<probe_id>").append(String.valueOf(mProbeId)).append("</probe_id>");
        if (null != mConnection) {
            xml.append("<connection>").escape(mConnection).append("</connection>");
        }
        return xml;
    }

    public static class Provider extends IntrospectionProvider.IQIntrospectionProvider<ProbeCancel> {
        public Provider() {
            super(ProbeCancel.class);
        }
    }
}
