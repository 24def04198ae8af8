/*
 * Base state: a name used as its string form, plus no-op enter and timeout hooks for subclasses.
 */
package com.mitara.handinhand.business.webrtc.xmpp;

public class State {

    StateMachine mSM;
    String mName;
    public State(StateMachine sm, String name) {
        mSM = sm;
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }

    void onEnter(State previous) {}
    void onTimeout() {}
}
