// Stand-in for the maker's platform SDK class
// mitara.app.numberassistant.PhoneNumberAssistantProxy: the client of the maker's caller ID
// service. The service is replaced by a small file of caller ID records (stubs/callerid/records.tsv),
// named by the system property callerid.records: a query answers the record for the number, both
// compared in normalized form, or null when there is none. bind reports connected at once.
package mitara.app.numberassistant;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class PhoneNumberAssistantProxy {
    private static final String TAG = "PhoneNumberAssistant";
    /** The system property that names the records file. */
    private static final String RECORDS_PROPERTY = "callerid.records";
    private static Map<String, CallerIdDetail> sRecords;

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
        return records().get(PhoneNumberUtils.normalizeNumber(number));
    }

    /** mode picks where the service looks (2: offline data); every mode reads the same records. */
    public CallerIdDetail queryCallerIdDetail(String number, int mode) {
        return queryCallerIdDetail(number);
    }

    public String getPhoneAttriCity(String number) {
        CallerIdDetail detail = queryCallerIdDetail(number);
        return detail == null ? null : detail.getAttribute();
    }

    /** The records file, read once: '#' starts a comment line. */
    private static synchronized Map<String, CallerIdDetail> records() {
        if (sRecords == null) {
            sRecords = new HashMap<>();
            String file = System.getProperty(RECORDS_PROPERTY);
            if (file == null) {
                return sRecords;
            }
            try {
                for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
                    if (line.isEmpty() || line.startsWith("#")) {
                        continue;
                    }
                    String[] fields = line.split("\t", -1);
                    sRecords.put(PhoneNumberUtils.normalizeNumber(fields[0]),
                            new CallerIdDetail(fields[1], fields[2], fields[3]));
                }
            } catch (IOException e) {
                Log.w(TAG, "caller ID records not read: " + e);
            }
        }
        return sRecords;
    }
}
