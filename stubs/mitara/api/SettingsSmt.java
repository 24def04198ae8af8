// Stand-in for the maker's platform SDK class mitara.api.SettingsSmt: names of the ROM's own
// Settings.System keys. VOLUME_PANEL_MUTE_ENABLE is the volume panel's mute switch (1 = muted).
package mitara.api;

public class SettingsSmt {

    public static String get_VOLUME_PANEL_MUTE_ENABLE() {
        return "volume_panel_mute_enable";
    }
}
