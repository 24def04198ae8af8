// Stand-in for the maker's platform SDK class
// mitara.app.numberassistant.PhoneNumberAssistantProxy: the client of the maker's caller ID
// service, which is not rebuilt here. bind reports connected at once; queries find nothing.
package mitara.app.numberassistant;

import android.content.Context;
import android.util.Log;

public class PhoneNumberAssistantProxy {
    private static final String TAG = "PhoneNumberAssistant";

    public interface BindCallBack {
        void onConnected();

        void onDisconnected();
    }

    public void bind(Context context, BindCallBack callBack) {
        if (callBack != null) {
            callBack.onConnected();
        }
    }

    public CallerIdDetail queryCallerIdDetail(String number) {
        Log.d(TAG, "no caller ID record");
        return null;
    }

    /** mode picks where the service looks (2: offline data); none is held here. */
    public CallerIdDetail queryCallerIdDetail(String number, int mode) {
        Log.d(TAG, "no caller ID record");
        return null;
    }

    public String getPhoneAttriCity(String number) {
        return null;
    }
}
