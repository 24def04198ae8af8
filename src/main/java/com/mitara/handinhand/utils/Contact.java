/*
 * Holds a contact's id, phone, formatted phone and a display name joined from one or more names.
 * createWithName looks up names for the phone and adds each one with a localized divider.
 * getDisplayName falls back to the formatted phone when no name is set.
 */
package com.mitara.handinhand.utils;

import android.content.Context;
import android.text.TextUtils;

import com.mitara.handinhand.R;

import java.util.HashSet;
import java.util.Set;

/**
 * 联系人
 */
public class Contact {
    private String id;
    private String name;
    private Set<String> names;
    private String phone;
    private String formatPhone;

    private Contact(String id, String phone) {
        this.id = id;
        this.phone = phone;
        // The constructor formats any phone, while setPhone keeps the previous formatted value
        // when the new phone is empty.
        formatPhone = Utils.formatPhoneNumber(phone);
    }

    public static Contact createWithName(Context context, String id, String phone) {
        Contact contact = create(id, phone);
        for (String temp : UserUtils.initContactName(context, phone)) {
            contact.setName(temp, context.getString(R.string.or));
        }
        return contact;
    }

    public static Contact create(String id, String phone) {
        return new Contact(id, phone);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
        if(!TextUtils.isEmpty(phone)){
            formatPhone = Utils.formatPhoneNumber(phone);
        }
    }

    public String getFormatPhone() {
        return formatPhone;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        if (TextUtils.isEmpty(name)) {
            return formatPhone;
        } else {
            return name;
        }
    }

    /**
     * Each name is accepted once: a repeat returns early, an empty name is recorded but not
     * appended, and a new one is joined after the divider, e.g. "Ann" then "Bo" with "/" gives
     * "Ann/Bo".
     */
    public void setName(String name, String divider) {
        if (names == null) {
            names = new HashSet<>();
        }
        if (!names.contains(name)) {
            names.add(name);
        } else {
            return;
        }
        if(!TextUtils.isEmpty(name)) {
            if (!TextUtils.isEmpty(this.name)) {
                this.name += divider + name;
            } else {
                this.name = name;
            }
        }
    }

    public Set<String> getNames() {
        return names;
    }

    /**
     * Clears both the seen set and the joined name, so the same names can be added again.
     */
    public void clearName() {
        if (names != null) {
            names.clear();
        }
        name = null;
    }
}
