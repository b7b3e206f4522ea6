/*
 * Queries the phone-number rows of the contacts provider on a background thread, turns each row
 * into a Contact, and passes the list to ContactsCallback on the main thread. A contact with two
 * numbers yields two entries that share an id.
 */
package app.audio;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import app.model.contact.Contact;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the contacts that have a phone number off the main thread, one row per phone number, and
 * hands them to the callback on the main thread.
 */
public class ContactLoader extends AsyncTask<Void, Void, List<Contact>> {
    public Context context;
    public ContactsCallback callback;

    public ContactLoader(Context context, ContactsCallback callback) {
        // The application context is kept, so the running task holds no reference to an activity.
        this.context = context.getApplicationContext();
        this.callback = callback;
    }

    @Override
    protected List<Contact> doInBackground(Void... voids) {
        List<Contact> contacts = new ArrayList<>();
        // Only these four columns are read; the getLong and getString indexes below follow this
        // order.
        Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.PHOTO_URI},
                null, null, null);
        // A null cursor from the resolver gives an empty list and not an error.
        if (cursor == null) return contacts;
        try {
            // A cancelled task stops reading early; AsyncTask then calls onCancelled and skips
            // onPostExecute, so the callback is not told.
            while (cursor.moveToNext() && !isCancelled()) {
                contacts.add(new Contact(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3)));
            }
        } finally {
            // The finally block closes the cursor even when building a Contact throws.
            cursor.close();
        }
        return contacts;
    }

    @Override
    protected void onPostExecute(List<Contact> contacts) {
        callback.onContactsLoaded(contacts);
    }

    public interface ContactsCallback {
        void onContactsLoaded(List<Contact> contacts);
    }
}
