// Stand-in for the maker's platform SDK class mitara.api.IntentSmt: names of the ROM's own intent
// extras. EXTRA_SMARTISAN_ANIM_RESOURCE_ID carries an int[] {enter, exit} of the transition to
// play when the started screen finishes; it is named like the app's own
// "mitara.intent.extra.FORWARD_ANIM_RESOURCE_ID".
package mitara.api;

public class IntentSmt {

    public static String get_EXTRA_SMARTISAN_ANIM_RESOURCE_ID() {
        return "mitara.intent.extra.ANIM_RESOURCE_ID";
    }
}
