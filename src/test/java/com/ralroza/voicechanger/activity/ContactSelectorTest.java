/*
 * Checks ContactSelector, which lists phone contacts and sets the given sound as a contact's
 * ringtone. Stub contacts and media providers back the resolver, and the sound is a real row in
 * the stub media store, so its media URI can be written and read back. Each test answers the
 * contacts permission request and then waits for the screen's AsyncTask loader. After that it
 * checks the list, the section index, the search filter, and the writes and EventBus post that
 * follow a tap.
 */
package com.ralroza.voicechanger.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import app.model.contact.Contact;
import app.stub.ContactsProvider;
import app.stub.MediaStoreProvider;

import com.ralroza.voicechanger.R;
import com.ralroza.voicechanger.model.SoundDetail;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactSelectorTest {
    /**
     * The screen must request exactly these two permissions, in this order.
     */
    private static final String[] PERMS = {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
    /**
     * Collects every Intent posted on the default EventBus while the test is registered.
     */
    private final List<Intent> posted = new ArrayList<>();
    private Application app;
    private ContentResolver resolver;
    private SoundDetail sound;

    @Subscribe
    public void onEvent(Intent intent) {
        posted.add(intent);
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        // Both stub providers are installed before any activity is built, so the loader and the
        // ringtone writes find them.
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, "Beep");
        values.put(MediaStore.Audio.Media.DATA, "/sdcard/Beep.mp3");
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // The SoundDetail takes the id the media store just gave, so its media URI points at a
        // real row.
        sound = new SoundDetail((int) ContentUris.parseId(uri), "Me", "Beep", "/sdcard/Beep.mp3", 1000);
        // The registration is undone in tearDown, because the default bus outlives the test.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    private long addContact(String name, String number) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, name);
        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
        // The inserted phone row's id is used later to read the contact's custom ringtone.
        return ContentUris.parseId(resolver.insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, values));
    }

    private ContactSelector create() {
        return Robolectric.buildActivity(ContactSelector.class,
                new Intent(app, ContactSelector.class).putExtra("song_detail", sound)).setup().get();
    }

    /** Answers the permission request (when the screen asked), then waits for the loader. */
    private ContactSelector answer(ContactSelector activity, boolean grant) throws InterruptedException {
        // A null request means the permission was already held and nothing was asked.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            assertEquals(Arrays.asList(PERMS), Arrays.asList(request.requestedPermissions));
            if (grant) shadowOf(app).grantPermissions(PERMS);
            // The results array uses 0 for granted and -1 for denied for both permissions,
            // matching the grant or refusal of the shadow app.
            activity.onRequestPermissionsResult(request.requestCode, PERMS, new int[]{grant ? 0 : -1, grant ? 0 : -1});
        }
        // The loader runs on a background thread: the loop sleeps and idles the main looper until
        // it finishes, giving up after 500 tries (about 5 s).
        AsyncTask task = activity.loadTask;
        for (int i = 0; task != null && i < 500 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A last idle delivers the loader's result to the list even when there was no task to wait
        // on.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private ContactSelector loaded() throws InterruptedException {
        return answer(create(), true);
    }

    private List<String> names(ContactSelector activity) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < activity.adapter.getItemCount(); i++) names.add(activity.adapter.getItem(i).getName());
        return names;
    }

    private String customRingtone(long contactId) {
        Cursor cursor = resolver.query(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId),
                new String[]{ContactsContract.Contacts.CUSTOM_RINGTONE}, null, null, null);
        cursor.moveToFirst();
        // Null here means the contact has no custom ringtone.
        String value = cursor.getString(0);
        cursor.close();
        return value;
    }

    private boolean isRingtone() {
        Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Media.IS_RINGTONE},
                MediaStore.Audio.Media._ID + " = ?", new String[]{String.valueOf(sound.getId())}, null);
        cursor.moveToFirst();
        // The media store's IS_RINGTONE column reads 1 once the sound has been marked.
        boolean value = cursor.getInt(0) == 1;
        cursor.close();
        return value;
    }

    @Test
    public void listsContactsSortedByNameWithSectionHeader() throws Exception {
        addContact("Carl", "555-0300");
        addContact("bob", "555-0200");
        addContact("Anna", "555-0100");
        // The contacts are added out of order with mixed case, so the sort must ignore case.
        addContact("adam", "555-0400");
        ContactSelector activity = loaded();
        assertEquals(Arrays.asList("adam", "Anna", "bob", "Carl"), names(activity));
        // The section index maps each first letter to its first row: A at 0, B at 2 and C at 3.
        assertEquals("{A=0, B=2, C=3}", activity.adapter.sectionIndex.toString());
        assertEquals(View.GONE, activity.loadingIndicator.getVisibility());
        assertEquals(View.GONE, activity.emptyView.getVisibility());
        assertEquals(View.VISIBLE, activity.recyclerView.getVisibility());
        View anna = activity.recyclerView.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.section_title);
        // Anna shares the A section with adam above her, so her header is hidden but still takes
        // its space.
        assertEquals(View.INVISIBLE, anna.getVisibility());
        TextView bob = activity.recyclerView.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.section_title);
        assertEquals("B", bob.getText().toString());
        assertEquals(View.VISIBLE, bob.getVisibility());
        // The floating header shows the section of the top row.
        assertEquals("A", activity.indexLayoutManager.headerView.getText().toString());
        assertEquals(View.VISIBLE, activity.indexLayoutManager.headerView.getVisibility());
    }

    @Test
    public void showsEmptyViewWithoutContactsAndClosesWhenDenied() throws Exception {
        ContactSelector denied = answer(create(), false);
        // Refusing the permissions closes the screen before any load starts.
        assertTrue(denied.isFinishing());
        assertNull(denied.loadTask);

        // A granted screen with no contacts shows the empty view and hides both the list and the
        // index bar.
        ContactSelector activity = loaded();
        assertEquals(View.VISIBLE, activity.emptyView.getVisibility());
        assertEquals(View.GONE, activity.recyclerView.getVisibility());
        assertEquals(View.GONE, activity.indexLayoutManager.getVisibility());
    }

    @Test
    public void searchFiltersByNameOrNumberAndCollapseRestores() throws Exception {
        addContact("Anna", "555-0100");
        addContact("Bob", "777-0200");
        addContact("Carl", "555-0300");
        // Dora has no number, to check how a missing number is shown.
        addContact("Dora", null);
        ContactSelector activity = loaded();
        MenuItem item = activity.toolbar.getMenu().findItem(R.id.action_search);
        item.expandActionView();
        // Opening search empties the list until a query is typed.
        assertEquals(0, activity.adapter.getItemCount());
        SearchView searchView = (SearchView) item.getActionView();
        // The query "555" matches the number, not the name, and keeps Anna and Carl.
        searchView.setQuery("555", false);
        assertEquals(Arrays.asList("Anna", "Carl"), names(activity));
        shadowOf(Looper.getMainLooper()).idle();
        // The headers follow the filtered list: Carl starts the C rows at 1.
        assertEquals(View.VISIBLE, activity.recyclerView.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.section_title).getVisibility());
        searchView.setQuery("bo", false);
        shadowOf(Looper.getMainLooper()).idle();
        // The query "bo" matches Bob's name, and the section index is rebuilt for the filtered
        // list, so it reads {B=0}.
        assertEquals(Arrays.asList("Bob"), names(activity));
        assertEquals("{B=0}", activity.adapter.sectionIndex.toString());
        View row = activity.recyclerView.findViewHolderForAdapterPosition(0).itemView;
        TextView number = row.findViewById(R.id.contact_number);
        assertEquals(View.VISIBLE, number.getVisibility());
        // While searching, each row shows its number.
        assertEquals("777-0200", number.getText().toString());
        Spanned name = (Spanned) ((TextView) row.findViewById(R.id.contact_name)).getText();
        TextAppearanceSpan[] spans = name.getSpans(0, name.length(), TextAppearanceSpan.class);
        assertEquals(1, spans.length);
        assertEquals(0, name.getSpanStart(spans[0]));
        // The match is highlighted by one span over the query's length: "bo" covers characters 0
        // to 2 of "Bob".
        assertEquals(2, name.getSpanEnd(spans[0]));
        // A contact without a number shows an empty number.
        searchView.setQuery("dor", false);
        shadowOf(Looper.getMainLooper()).idle();
        number = activity.recyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.contact_number);
        assertEquals("", number.getText().toString());

        // Closing search restores all four contacts, and the rows hide their numbers again.
        item.collapseActionView();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Anna", "Bob", "Carl", "Dora"), names(activity));
        row = activity.recyclerView.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(View.GONE, row.findViewById(R.id.contact_number).getVisibility());
    }

    @Test
    public void tappingContactSetsSoundAsItsRingtone() throws Exception {
        long id = addContact("Anna", "+1 555 0100");
        ContactSelector activity = loaded();
        // A single tap is enough to assign the sound to the first contact.
        activity.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(sound.getMediaUri(), customRingtone(id));
        assertTrue(isRingtone());
        // One ADD_RINGTONE intent carrying the sound is posted on the bus; then a success toast
        // shows and the screen closes.
        assertEquals(1, posted.size());
        assertEquals("com.ralroza.intent.action.ADD_RINGTONE", posted.get(0).getAction());
        assertEquals(sound, posted.get(0).getParcelableExtra("song_detail"));
        assertEquals(app.getString(R.string.msg_success_contact_ringtone), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void longPressAssignsAndUnknownNumberChangesNothing() throws Exception {
        long id = addContact("Anna", "555-0100");
        ContactSelector activity = loaded();
        // Contact 99 matches no stored contact, and the call changes nothing: no media flag, no
        // post, no toast, and the screen stays open.
        activity.onItemClick(null, new Contact(99, "Ghost", "000", null));
        assertFalse(isRingtone());
        assertTrue(posted.isEmpty());
        assertNull(customRingtone(id));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // A new screen is loaded, since the first one's state has been used by the call above.
        activity = loaded();
        // performLongClick returns true only if a listener handled it, and the ringtone is written
        // as for a tap.
        assertTrue(activity.recyclerView.findViewHolderForAdapterPosition(0).itemView.performLongClick());
        assertEquals(sound.getMediaUri(), customRingtone(id));
    }
}
