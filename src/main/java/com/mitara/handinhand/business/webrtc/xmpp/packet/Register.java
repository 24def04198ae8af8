/*
 * Starts registration as a set IQ carrying a mobile number and a device model. Only mobile and
 * model are serialized, and result and captcha have no place in the outgoing XML. The nested
 * provider can still fill result and captcha from child elements with those names in a reply,
 * because every get/set pair is a parse target.
 */
package com.mitara.handinhand.business.webrtc.xmpp.packet;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IntrospectionProvider;

public class Register extends IQ {

    public static final String ELEMENT = "register";
    public static final String NAMESPACE = "smartisan:webrtc";

    private String mMobile;
    private String mModel;
    private String mResult;
    private String mCaptcha;

    public Register() {
        super(ELEMENT, NAMESPACE);
        setType(Type.set);
    }

    public String getMobile() {
        return mMobile;
    }

    public void setMobile(String mobile) {
        mMobile = mobile;
    }

    public String getModel() {
        return mModel;
    }

    public void setModel(String model) {
        mModel = model;
    }

    public String getResult() {
        return mResult;
    }

    public void setResult(String result) {
        mResult = result;
    }

    public String getCaptcha() {
        return mCaptcha;
    }

    public void setCaptcha(String captcha) {
        mCaptcha = captcha;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
            IQ.IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        // String.valueOf turns a null mobile or model into the literal text null, so both elements
        // are always written.
        xml.append("<mobile>").escape(String.valueOf(mMobile)).append("</mobile>");
        xml.append("<model>").escape(String.valueOf(mModel)).append("</model>");
        return xml;
    }

    public static class Provider extends IntrospectionProvider.IQIntrospectionProvider<Register> {
        public Provider() {
            super(Register.class);
        }
    }
}
