// Stands in for the device's contacts provider (authority "com.android.contacts"), which
// Robolectric lacks. One in-memory SQLite table holds one row per contact with one number. It
// answers the phone list (data/phones), the lookup by number (phone_lookup/<number>), the contact
// rows (contacts, contacts/<id>, contacts/lookup/<key>/<id>) and their update, and takes inserts on
// data/phones (display_name, data1 = the number, photo_uri, lookup) to fill it.
package app.stub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class ContactsProvider extends ContentProvider {
    private static final String AUTHORITY = "com.android.contacts";
    private static final int PHONES = 1, PHONE_LOOKUP = 2, CONTACTS = 3, CONTACT_ID = 4, CONTACT_LOOKUP = 5;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "data/phones", PHONES);
        MATCHER.addURI(AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
        MATCHER.addURI(AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(AUTHORITY, "contacts/#", CONTACT_ID);
        MATCHER.addURI(AUTHORITY, "contacts/lookup/*/#", CONTACT_LOOKUP);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT,"
                + " data1 TEXT, photo_uri TEXT, lookup TEXT, custom_ringtone TEXT)");
        // The phone rows and the lookup rows name the contact's columns as the real provider does.
        db.execSQL("CREATE VIEW phones AS SELECT _id, _id AS contact_id, display_name, data1,"
                + " data1 AS number, photo_uri, COALESCE(lookup, 'key' || _id) AS lookup, custom_ringtone FROM contacts");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (MATCHER.match(uri)) {
            case PHONE_LOOKUP:
                // Matches the number as exact text and ignores the caller's selection and sort
                // order, while the device's provider matches phone numbers loosely.
                return db.query("phones", projection, "number = ?", new String[]{uri.getLastPathSegment()}, null, null, null);
            case PHONES:
            case CONTACTS:
                return db.query("phones", projection, selection, selectionArgs, null, null, sortOrder);
            case CONTACT_ID:
            case CONTACT_LOOKUP:
                return db.query("phones", projection, "_id = ?", new String[]{uri.getLastPathSegment()}, null, null, null);
            default:
                return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (MATCHER.match(uri) != PHONES) return null;
        long id = db.insert("contacts", null, values);
        return id == -1 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        if (match != CONTACT_ID && match != CONTACT_LOOKUP) return 0;
        return db.update("contacts", values, "_id = ?", new String[]{uri.getLastPathSegment()});
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes nothing and reports 0 rows, unlike the device's provider.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is given, unlike the device's provider.
        return null;
    }
}
