// Stand-in for the maker's platform SDK class mitara.app.numberassistant.CallerIdDetail: one
// caller ID record of the maker's number assistant (name, category, attribute), as the
// PhoneNumberAssistantProxy stand-in reads it from its records file.
package mitara.app.numberassistant;

import android.content.Context;

public class CallerIdDetail {
    private String mName;
    private String mClassify;
    private String mAttribute;

    CallerIdDetail(String name, String classify, String attribute) {
        mName = name;
        mClassify = classify;
        mAttribute = attribute;
    }

    public String getName() {
        return mName;
    }

    public String getClassify() {
        return mClassify;
    }

    public String getAttribute() {
        return mAttribute;
    }

    /** The display name of the category; no translations are held, so the category itself. */
    public String getClassifyName(Context context) {
        return mClassify;
    }
}
