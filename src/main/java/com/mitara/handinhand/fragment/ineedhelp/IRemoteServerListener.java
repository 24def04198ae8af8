/*
 * Callback contract for remote server events: connection success and incoming help calls.
 */
package com.mitara.handinhand.fragment.ineedhelp;

public interface IRemoteServerListener {
    public void onConnectToRemoteServerSuccess(boolean isNewConnect);
    public void onRemoteServerCallingForHelpMe(final String number, int probeId);
}
