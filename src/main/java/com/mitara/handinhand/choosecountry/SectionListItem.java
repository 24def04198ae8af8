/*
 * Parses one "Name;+CC" country item into a name and a code and derives the keys the country list
 * sorts and groups by. The String constructor fills the sort name and spell through StringUtils,
 * then takes the header letter from the sort name. compareTo orders by that letter first, so a
 * sorted list holds each letter's items together. The header flag and list position are never set
 * here; they keep their defaults until the caller sets them.
 */
package com.mitara.handinhand.choosecountry;

import com.mitara.handinhand.utils.StringUtils;

import java.text.Normalizer;

/**
 * One country of R.array.countries_name_code, parsed from its "Name;+CC" item. The sort keys come
 * from StringUtils: mSortPinyinName holds the pinyin syllables split by spaces (the plain name,
 * upper-cased, for Latin names) and mSpell the first letter of each of them. ChooseCountryActivity
 * fills mIsNeedShowHeader and mPositionForListView after sorting.
 */
public class SectionListItem implements Comparable<SectionListItem> {
    /** Header of names that do not start with a letter A-Z. Sorted after Z. */
    public static final String OTHER_LETTER = "#";

    public String mCountryName;
    public String mStateCode;
    public String mSpell;
    public String mSortPinyinName;
    /**
     * Always one letter A-Z or OTHER_LETTER after the String constructor; it stays null after the
     * no-argument one.
     */
    public String mHeaderLetter;
    public boolean mIsNeedShowHeader;
    public int mPositionForListView;

    /**
     * Sets no field, so the sort keys must be assigned before such an item is compared.
     */
    public SectionListItem() {
    }

    public SectionListItem(String countryItem) {
        // "Name;+CC". An item without the separator has no code.
        int split = countryItem.lastIndexOf(';');
        if (split < 0) {
            mCountryName = countryItem.trim();
            mStateCode = "";
        } else {
            mCountryName = countryItem.substring(0, split).trim();
            mStateCode = countryItem.substring(split + 1).trim();
        }
        mSortPinyinName = StringUtils.getFirstPinYin(mCountryName);
        mSpell = StringUtils.getSpell(mCountryName);
        // Comes after the sort name is set, because the header letter is read from it.
        mHeaderLetter = getHeaderLetter(mSortPinyinName);
    }

    /**
     * The first letter of the sort name with its accent dropped ("ÅLAND" gives "A"), or
     * OTHER_LETTER when it is not A-Z.
     */
    private static String getHeaderLetter(String sortName) {
        if (sortName == null || sortName.length() == 0) {
            return OTHER_LETTER;
        }
        // NFD splits an accented letter into its base letter plus a combining mark, so charAt(0)
        // is the bare letter. A lowercase first letter is outside the range and also gives
        // OTHER_LETTER.
        String first = Normalizer.normalize(sortName.substring(0, 1), Normalizer.Form.NFD);
        char letter = first.charAt(0);
        if (letter >= 'A' && letter <= 'Z') {
            return String.valueOf(letter);
        }
        return OTHER_LETTER;
    }

    /**
     * Orders by header letter, OTHER_LETTER last, then by the sort name, so the items of one
     * letter stay together.
     */
    @Override
    public int compareTo(SectionListItem another) {
        // Different letters decide alone: "#" against "Z" returns 1, so every "#" item sorts after
        // the Z items.
        if (!mHeaderLetter.equals(another.mHeaderLetter)) {
            if (OTHER_LETTER.equals(mHeaderLetter)) {
                return 1;
            }
            if (OTHER_LETTER.equals(another.mHeaderLetter)) {
                return -1;
            }
            return mHeaderLetter.compareTo(another.mHeaderLetter);
        }
        int result = mSortPinyinName.compareTo(another.mSortPinyinName);
        // The country name breaks ties between equal sort names, so two different names never
        // compare as equal.
        return result != 0 ? result : mCountryName.compareTo(another.mCountryName);
    }

    @Override
    public String toString() {
        // Rebuilds the "Name;Code" form; an item parsed without a separator gives "Name;".
        return mCountryName + ";" + mStateCode;
    }
}
