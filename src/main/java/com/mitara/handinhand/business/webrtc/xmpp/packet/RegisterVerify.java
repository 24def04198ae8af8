/*
 * Submits a verification code for a mobile number as a set IQ. The outgoing XML holds mobile,
 * captcha and a pwd element. The provider can read result and pwd elements from a reply, and pwd
 * lands in mPass through setPwd.
 */
package com.mitara.handinhand.business.webrtc.xmpp.packet;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IntrospectionProvider;

public class RegisterVerify extends IQ {

    public static final String ELEMENT = "register-verify";
    public static final String NAMESPACE = "smartisan:webrtc";

    private String mMobile;
    private String mCaptcha;
    private String mResult;
    private String mPass;

    public RegisterVerify() {
        super(ELEMENT, NAMESPACE);
        setType(Type.set);
    }

    public String getMobile() {
        return mMobile;
    }

    public void setMobile(String mobile) {
        mMobile = mobile;
    }

    public String getCaptcha() {
        return mCaptcha;
    }

    public void setCaptcha(String captcha) {
        mCaptcha = captcha;
    }

    public String getResult() {
        return mResult;
    }

    public void setResult(String result) {
        mResult = result;
    }

    /**
     * These accessors are named Pwd rather than Pass, so the provider ties them to a pwd element,
     * not to the field name.
     */
    public String getPwd() {
        return mPass;
    }

    public void setPwd(String pwd) {
        mPass = pwd;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
            IQ.IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        // Mobile and captcha are always written. A null value becomes the text null rather than
        // dropping the element.
        xml.append("<mobile>").escape(String.valueOf(mMobile)).append("</mobile>");
        xml.append("<captcha>").escape(String.valueOf(mCaptcha)).append("</captcha>");
        xml.append("<pwd>").append(String.valueOf("null")).append("</pwd>");
        return xml;
    }

    public static class Provider extends IntrospectionProvider.IQIntrospectionProvider<RegisterVerify> {
        public Provider() {
            super(RegisterVerify.class);
        }
    }

}
