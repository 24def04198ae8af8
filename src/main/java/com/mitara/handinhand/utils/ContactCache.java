/*
 * Keeps an app-wide, in-memory set of contacts keyed by phone-number id. The ids are split into an
 * ordered provider list and an ordered user list, and both share one id-to-contact map. Each list
 * has its own map counting how many of its contacts carry each name, so callers can ask whether a
 * name occurs more than once. Once read permission is granted, init registers an observer on the
 * system contacts provider; any change there starts a background query that clears and reloads
 * every cached name, rebuilds both count maps, then calls the listeners on the main thread. Most
 * lookups and edits synchronize on the singleton, as does the background reload.
 */
package com.mitara.handinhand.utils;

import android.Manifest;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.mitara.handinhand.R;
import com.mitara.handinhand.utils.permission.PermissionCheckUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ContactCache {

    private final static String TAG = "ContactCache";

    /**
     * List selectors for addContact, remove and hasDuplicateName; those methods pick the provider
     * structures only for this value and treat any other value as user.
     */
    private static final int CONTACT_TYPE_PROVIDER = 0;
    private static final int CONTACT_TYPE_USER = 1;


    /**
     * Created by init, so init must run before listeners are registered or notified; each init
     * call replaces it with an empty list.
     */
    private List<OnContactChangeListener> mContactChangeListeners;

    public static interface OnContactChangeListener {
        void onContactChange();
    }

    private Context mContext;
    private boolean mInited = false;

    /**
     * Shared by both lists, so an id held in both maps to one Contact object; an entry is dropped
     * only once neither list holds its id.
     */
    private Map<String, Contact> mContacts = new HashMap<String, Contact>();

    /**
     * Maintained step by step by addContact and remove, and rebuilt wholesale by refreshNameMaps
     * after a reload.
     */
    private Map<String, Integer> mProviderNameCounts = new HashMap<String, Integer>();
    private Map<String, Integer> mUserNameCounts = new HashMap<String, Integer>();
    private ArrayList<String> mUserNumbers = new ArrayList<String>();
    private ArrayList<String> mProviderNumbers = new ArrayList<String>();

    //Singleton
    private static class Holder {
        /**
         * Holder idiom: the instance is built on the first getInstance call, and JVM class
         * initialization makes that creation happen once even across threads.
         */
        private static final ContactCache mInstance = new ContactCache();
    }

    private ContactCache() {}

    public static ContactCache getInstance() {
        return Holder.mInstance;
    }

    /**
     * A null context returns false and changes nothing; any other context is stored. The observer
     * is registered only on the first call whose permission check passes. A call made before
     * permission is granted returns false and can be repeated later; once registered, every call
     * returns true.
     */
    public boolean init(Context context) {
        if (context == null) {
            LogUtil.e(TAG, "init -> context shouldn't be null !!!");
            return false;
        }
        mContext = context;

        mContactChangeListeners = new ArrayList<ContactCache.OnContactChangeListener>();
        if (!mInited) {
            boolean result = PermissionCheckUtils.checkSelfPermission(context, Manifest.permission.READ_CONTACTS);
            if (result) {
                // The Handler binds to the calling thread's looper, so onChange is delivered on
                // that thread, which therefore needs a looper.
                ContactObserver contentObserver = new ContactObserver(new Handler());
                // Passing true also reports changes to URIs below the contacts URI, so any edit to
                // a single contact triggers a reload.
                mContext.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contentObserver);
                mInited = true;
            }
        }
        return mInited;
    }

    /**
     * Runs from onPostExecute, so listeners are called on the main thread after a reload has
     * finished.
     */
    private void notifyContactChange() {
        LogUtil.d(TAG, "notifyContactChange " + mContactChangeListeners.size());
        Iterator<ContactCache.OnContactChangeListener> iterator = mContactChangeListeners.iterator();
        while (iterator.hasNext()) {
            ContactCache.OnContactChangeListener listener = iterator.next();
            listener.onContactChange();
        }
    }

    public void registerContactChangeListener(ContactCache.OnContactChangeListener listener) {
        LogUtil.d(TAG, "registerContactChangeListener " + listener);
        mContactChangeListeners.add(listener);
    }

    public void unregisterContactChangeListener(ContactCache.OnContactChangeListener listener) {
        mContactChangeListeners.remove(listener);
    }

    /**
     * With atTop true, an id already in the provider list is moved to its front instead of being
     * left in place.
     */
    public void addProvider(Contact contact, boolean atTop) {
        addContact(CONTACT_TYPE_PROVIDER, contact, atTop);
    }

    public void addUser(Contact contact, boolean atTop) {
        addContact(CONTACT_TYPE_USER, contact, atTop);
    }

    /**
     * The contact always replaces any earlier map entry under its id, but its names are counted
     * only when the id is new to the chosen list, so adding the same id twice does not count
     * twice. Example: add user A with names {Ann} twice, and Ann's count stays 1; add user B with
     * {Ann} and it becomes 2, so hasDuplicateUserName({Ann}) is true.
     */
    private synchronized void addContact(int type, Contact contact, boolean atTop) {
        if (contact == null) {
            return;
        }
        List<String> list = type == CONTACT_TYPE_PROVIDER ? mProviderNumbers : mUserNumbers;
        Map<String, Integer> nameCounts = type == CONTACT_TYPE_PROVIDER ? mProviderNameCounts : mUserNameCounts;
        mContacts.put(contact.getId(), contact);
        if (!list.contains(contact.getId())) {
            Set<String> names = contact.getNames();
            if (names != null && !names.isEmpty()) {
                for (String name : names) {
                    if (nameCounts.containsKey(name)) {
                        nameCounts.put(name, nameCounts.get(name) + 1);
                    } else {
                        nameCounts.put(name, 1);
                    }
                }
            }
        }
        // Removing the id before inserting it at index 0 keeps each id in a list at most once,
        // whichever branch runs.
        if (atTop) {
            if (list.contains(contact.getId())) {
                list.remove(contact.getId());
            }
            list.add(0, contact.getId());
        } else if (!list.contains(contact.getId())) {
            list.add(contact.getId());
        }

    }

    /**
     * An unknown id yields a new Contact built from the id passed as both of its arguments after
     * the context; that object is not stored in the cache.
     */
    public synchronized Contact getContact(Context context, String id) {
        Contact contact = mContacts.get(id);
        if (contact == null) {
            return Contact.createWithName(context, id, id);
        }
        return contact;
    }

    public synchronized void removeProvider(String id) {
        remove(CONTACT_TYPE_PROVIDER, id);
    }

    public synchronized void removeUser(String id) {
        remove(CONTACT_TYPE_USER, id);
    }

    /**
     * Callers hold the cache lock. A count of 1 is removed rather than left at zero. Names are
     * counted down only when the id was in the chosen list.
     */
    private void remove(int type, String id) {
         Map<String, Integer> nameCounts = null;
         boolean removed;
         if (type == CONTACT_TYPE_PROVIDER) {
             removed = mProviderNumbers.remove(id);
             nameCounts = mProviderNameCounts;
         } else {
             removed = mUserNumbers.remove(id);
             nameCounts = mUserNameCounts;
         }
         // When removed is true, the id came in through addContact, which put it in mContacts, and
         // the entry is kept while either list holds the id, so c is non-null here.
         Contact c = mContacts.get(id);
         Set<String> names = removed ? c.getNames() : null;
         if (names != null && !names.isEmpty()) {
             for (String name : names) {
                 Integer count = nameCounts.get(name);
                 if (count != null) {
                     if (count == 1) {
                         nameCounts.remove(name);
                     } else {
                         nameCounts.put(name, count - 1);
                     }
                 }
             }
         }
         // The other list may still reference the same Contact, so its map entry survives until
         // both lists drop the id.
         if (!mProviderNumbers.contains(id) &&
                 !mUserNumbers.contains(id)) {
             mContacts.remove(id);
         }
    }

    /**
     * Clears all cached data but leaves the listeners, the context and the registered observer as
     * they are.
     */
    public synchronized void reset() {
        mContacts.clear();
        mProviderNumbers.clear();
        mUserNumbers.clear();
        mProviderNameCounts.clear();
        mUserNameCounts.clear();
    }

    /**
     * Each non-null number adds exactly three entries in a fixed order: the number formatted as
     * given, the number formatted after stripping up to the first dash, and the formatted number
     * with "+" replaced. doUpdateContactNames relies on this order when it maps a match back to
     * its id by dividing by 3.
     */
    private ArrayList<String> getAllFormatPhoneNumbers(ArrayList<String> phoneNumbers){
        ArrayList<String> inList = new ArrayList<String>();
        Iterator<String> iterator = phoneNumbers.iterator();
        while (iterator.hasNext()) {
            String phoneNumber = iterator.next();
            if (phoneNumber == null) {
                continue;
            }
            String formattedNumber = PhoneNumberUtils.formatNumber(phoneNumber, "CN");
            // Drops everything up to the first "-", but only when the dash is not the first
            // character; "ab-123" becomes "123". formattedNumber was already formatted from the
            // unstripped value.
            if (phoneNumber.indexOf("-") > 0) {
                phoneNumber = phoneNumber.substring(phoneNumber.indexOf("-") + 1, phoneNumber.length());
            }
            // Example: a formatted value "+1 555" becomes "00 1 555"; replace changes every "+" in
            // the string, not only the leading one.
            String zeroPrefixedNumber = formattedNumber;
            if (formattedNumber != null && formattedNumber.startsWith("+")) {
                zeroPrefixedNumber = formattedNumber.replace("+", "00 ");
            }
            inList.add(formattedNumber);
            inList.add(PhoneNumberUtils.formatNumber(phoneNumber, "CN"));
            inList.add(PhoneNumberUtils.formatNumber(zeroPrefixedNumber, "CN"));
        }
        return inList;
    }

    /**
     * Returns at once when nothing is cached; otherwise the reload runs on a worker thread and the
     * listeners are called afterwards in onPostExecute. The contacts observer also calls this on
     * every provider change, so several reloads can be queued.
     */
    public void updateContactNames(){
        if (mContacts.isEmpty()) {
            return;
        }
        new AsyncTask<Object, Void, Object>() {
            @Override
            protected Void doInBackground(Object... objects) {
                doUpdateContactNames();
                return null;
            }
            protected void onPostExecute(Object object) {
                super.onPostExecute(object);
                notifyContactChange();
            }

        }.execute();
    }

    /**
     * Names are cleared first, so a contact with no matching row ends up without a name. If the
     * query fails, all names stay cleared. It holds the cache lock, as the main thread's adds and
     * removes do, while it reads and rebuilds the maps.
     */
    private synchronized void doUpdateContactNames(){
        for (Contact contact : mContacts.values()) {
            contact.clearName();
        }
        // This snapshot fixes the id order, and with it the groups of three that
        // getAllFormatPhoneNumbers produces from the ids.
        ArrayList<String> phoneNumbers = new ArrayList<String>(mContacts.keySet());
        ArrayList<String> inList = getAllFormatPhoneNumbers(phoneNumbers);
        Cursor cur = null;
        final String[] projection = new String[] {
                ContactsContract.Data.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
        };
        // numbers are passed as bound arguments, one placeholder each
        StringBuilder placeholders = new StringBuilder();
        // One bound argument per formatted variant, so the IN list has three placeholders for each
        // non-null cached id.
        final String[] selectionArgs = new String[inList.size()];
        for (int i = 0; i < inList.size(); i++) {
            if (i > 0) {
                placeholders.append(",");
            }
            placeholders.append("?");
            selectionArgs[i] = String.valueOf(inList.get(i));
        }
        final String selection = ContactsContract.CommonDataKinds.Phone.NUMBER
                + " in (" + placeholders + ")";
        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        LogUtil.d(TAG, "doUpdateContactNames: slection = " + selection);
        try {

            cur = mContext.getContentResolver().query(
                    uri,
                    projection,
                    selection,
                    selectionArgs, null);

            if (cur != null) {
                int nameColumn = cur.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
                int numberColumn = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                while (cur.moveToNext()) {
                    // The position of the row's number in inList, divided by 3, gives the position
                    // of its source id. Example: a match at index 7 gives 7 / 3 = 2, the third id
                    // in phoneNumbers.
                    int index = inList.indexOf(cur.getString(numberColumn));
                    // every cached number has three formatted variants in inList
                    String phone = phoneNumbers.get(index / 3);
                    Contact contact = mContacts.get(phone);
                    if (contact != null) {
                        // Every matching row calls setName with the localized "or" string, so a
                        // contact matched by several rows gets one setName call per row.
                        contact.setName(cur.getString(nameColumn), mContext.getString(R.string.or));
                        LogUtil.d(TAG, "doUpdateContactNames: name = "+ contact.getDisplayName() + ", phoneNumber = "+contact.getPhone());
                    }
                }
            }
            // Counts are recomputed from the reloaded names rather than adjusted, because all
            // names were cleared at the start.
            refreshNameMaps(mProviderNumbers, mProviderNameCounts);
            refreshNameMaps(mUserNumbers, mUserNameCounts);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null) {
                Utils.closeSilently(cur);
            }
        }
    }

    /**
     * Clears the map, then counts the names of every contact whose id is in the list, in list
     * order. Ids with no cached contact, contacts with no names, and empty names are skipped;
     * addContact does not skip empty names.
     */
    private void refreshNameMaps(List<String> numbers, Map<String, Integer> nameCounts) {
        nameCounts.clear();
        if (numbers == null || numbers.size() == 0) {
            return;
        }
        Iterator<String> iterator = numbers.iterator();
        while (iterator.hasNext()) {
            String number = iterator.next();
            Contact c = mContacts.get(number);
            if (c == null) {
                continue;
            }
            Set<String> names = c.getNames();
            if (names == null || names.size() <= 0) {
                continue;
            }
            for (String name : names) {
                if (TextUtils.isEmpty(name)) {
                    continue;
                }
                Integer count = nameCounts.get(name);
                if (count == null) {
                    nameCounts.put(name, 1);
                } else {
                    nameCounts.put(name, count + 1);
                }
            }
        }
    }

    public boolean hasDuplicateProviderName(Set<String> names) {
        return hasDuplicateName(names, CONTACT_TYPE_PROVIDER);
    }

    public boolean hasDuplicateUserName(Set<String> names) {
        return hasDuplicateName(names, CONTACT_TYPE_USER);
    }

    /**
     * Returns true as soon as any given name has a count above 1 in the chosen list, and false for
     * a null or empty set. A contact's own names count once, so a count of 2 means another contact
     * in that list shares the name.
     */
    private synchronized boolean hasDuplicateName(Set<String> names, int type) {
        if (names != null && names.size() > 0) {
            Map<String, Integer> nameCounts = null;
            if (type == CONTACT_TYPE_PROVIDER) {
                nameCounts = mProviderNameCounts;
            } else {
                nameCounts = mUserNameCounts;
            }
            for (String name : names) {
                Integer count = nameCounts.get(name);
                if (count != null && count > 1) {
                    return true;
                }
            }
        }
        return false;
    }

    public int getProviderSize() {
        return mProviderNumbers == null ? 0 : mProviderNumbers.size();
    }

    public int getUserSize() {
        return mUserNumbers == null ? 0 : mUserNumbers.size();
    }

    /**
     * index is a position in the provider list, where 0 is the most recent atTop add; an index
     * outside the list throws IndexOutOfBoundsException, and unlike the lookups above this call
     * takes no lock.
     */
    public Contact getProvider(int index) {
        return mContacts.get(mProviderNumbers.get(index));
    }

    public Contact getUser(int index) {
        return mContacts.get(mUserNumbers.get(index));
    }

    /**
     * A non-static inner class, so onChange reaches the singleton's updateContactNames; each
     * change notification starts a new reload.
     */
    class ContactObserver extends ContentObserver
    {
        public ContactObserver(Handler handler) {
            super(handler);
        }
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            updateContactNames();
        }
    }
}
