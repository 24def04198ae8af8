package com.mitara.handinhand.utils;

import android.content.pm.PackageManager;
import android.widget.TextView;

import mitara.api.IntentSmt;
import mitara.api.PackageManagerSmt;
import mitara.api.SettingsSmt;
import mitara.api.TextViewSmt;

/**
 * Wraps the mitara.api calls in one place. The two key constants are read once, when this
 * class is first loaded.
 */
public class SmartisanApi {

    public static final String Settings_System_VOLUME_PANEL_MUTE_ENABLE = SettingsSmt.get_VOLUME_PANEL_MUTE_ENABLE();

    public static final String Intent_EXTRA_SMARTISAN_ANIM_RESOURCE_ID = IntentSmt.get_EXTRA_SMARTISAN_ANIM_RESOURCE_ID();

    public static void setMaxTextSize(TextView textView, float defaultFontSize) {
        TextViewSmt.getInstance().setMaxTextSize(textView, defaultFontSize);
    }

    public static void setTaskPersist(PackageManager pm, String packageName, boolean enable) {
        PackageManagerSmt.getInstance().setTaskPersist(pm, packageName, enable);
    }
}
