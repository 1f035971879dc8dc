/*
 * Reads contact data through the ContentResolver. A contact id maps to its name raw contact id,
 * and that raw contact id maps to the note row in the Data table. A phone number maps to a raw
 * contact id by scanning every phone row. Each lookup returns null or 0 when nothing matches and
 * closes its cursor before returning.
 */
package com.nortetia.flyme.common.utils;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

public class ContactUtils {

    //根据联系人raw_contact_id查询备注
    public static String getContactNote(Context context, long rawContactId) {
        String noteInfo = null;
        // Filters on both the raw contact id and the note MIME type so that only note rows match;
        // only the first matching row is read.
        Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Note.NOTE},
                ContactsContract.Data.RAW_CONTACT_ID + "=? and "
                        + ContactsContract.Data.MIMETYPE
                        + "= ?",
                new String[]{String.valueOf(rawContactId),
                        ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE},
                null);

        if (cursor != null) {
            if (cursor.moveToNext()) {
                noteInfo = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE));
            }
            cursor.close();
        }

        return noteInfo;
    }

    //根据联系人ID查询其备注
    public static String getNoteByContactId(Context context, long contactId) {
        long rawContactId = ContactUtils.getNameRawContactId(context, contactId);
        // 0 is the not-found value of getNameRawContactId, so an unknown contact never triggers a
        // note query.
        if (rawContactId != 0) {
            return ContactUtils.getContactNote(context, rawContactId);
        }
        return null;
    }

    //根据联系人ID查询其raw_contactID
    public static long getNameRawContactId(Context context, long contactId) {
        // Stays 0 when the query returns no cursor or no rows.
        long rawContactId = 0;
        Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts.NAME_RAW_CONTACT_ID},
                ContactsContract.Contacts._ID + "=?",
                new String[]{String.valueOf(contactId)}, null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                rawContactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts.NAME_RAW_CONTACT_ID));
            }
            cursor.close();
        }
        return rawContactId;
    }

    // Returns the raw_contact_id of the first phone entry matching the number, or 0
    public static long getRawContactIdByPhone(Context context, String phoneNumber) {
        Cursor cursor = null;
        try {
            // Spaces are stripped before PhoneNumberUtils.compare judges each stored number
            // against this one.
            phoneNumber = phoneNumber.replaceAll(" ", "");
            // The query has no selection, so every phone row is fetched and tested here; the first
            // match in cursor order wins.
            cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                            ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    if (PhoneNumberUtils.compare(phoneNumber, cursor.getString(1))) {
                        // The raw contact id is read from column 0 as a string and parsed, with 0
                        // as the fallback.
                        return StringUtils.parseIntOrDefault(cursor.getString(0), 0);
                    }
                    cursor.moveToNext();
                }
            }
        } catch (Exception ex) {
            // Any exception, including the one a null phoneNumber raises at replaceAll, yields 0;
            // the finally block still closes the cursor.
            return 0;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return 0;
    }

}
