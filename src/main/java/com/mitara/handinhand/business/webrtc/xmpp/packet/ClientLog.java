/*
 * Packs one log entry from the client into a result IQ for sending: the connection, the master
 * flag, a time, a level, a tag and the text. It declares no nested provider, so the code here only
 * turns a filled object into XML.
 */
package com.mitara.handinhand.business.webrtc.xmpp.packet;

import org.jivesoftware.smack.packet.IQ;

public class ClientLog extends IQ {

    public static final String ELEMENT = "client-log";
    public static final String NAMESPACE = "smartisan:webrtc";

    private String mConnection;
    private boolean mMaster;
    private String mTime;
    private int mLevel;
    private String mTag;
    private String mLog;

    public ClientLog() {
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

    public String getLog() {
        return mLog;
    }

    public void setLog(String log) {
        mLog = log;
    }

    public String getTag() {
        return mTag;
    }

    public void setTag(String tag) {
        mTag = tag;
    }

    public String getTime() {
        return mTime;
    }

    public void setTime(String time) {
        mTime = time;
    }

    public int getLevel() {
        return mLevel;
    }

    public void setLevel(int level) {
        mLevel = level;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
            IQ.IQChildElementXmlStringBuilder xml) {
        // Connection and time are skipped when they are null. Master and level are primitives and
        // always appear, as false and 0 by default.
        xml.rightAngleBracket();
        if (null != mConnection) {
            xml.append("<connection>").escape(mConnection).append("</connection>");
        }
        xml.append("<master>").append(String.valueOf(mMaster)).append("</master>");
        if (null != mTime) {
            xml.append("<time>").escape(mTime).append("</time>");
        }
        xml.append("<level>").append(String.valueOf(mLevel)).append("</level>");
        // String.valueOf turns a null tag or log into the four-letter text null, so both elements
        // are always present. Escape still guards any reserved characters in real text.
        xml.append("<tag>").escape(String.valueOf(mTag)).append("</tag>");
        xml.append("<log>").escape(String.valueOf(mLog)).append("</log>");
        return xml;
    }
}
