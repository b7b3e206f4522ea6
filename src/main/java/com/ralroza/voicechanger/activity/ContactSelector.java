/*
 * Lets the user pick a contact and give them the sound passed in the launching Intent as their
 * custom ringtone. onCreate reads that SoundDetail, builds the adapter and asks PermissionHelper
 * for contact read and write access. startLoading runs a ContactLoader task, and onContactsLoaded
 * fills the list and index. The search action filters the adapter while expanded. A click or long
 * click looks the contact up by phone number and writes the ringtone. loadTask holds at most one
 * loader, and cancelLoad stops it on reload and on destroy.
 */
package com.ralroza.voicechanger.activity;

import app.ui.adapter.ContactAdapter;
import app.model.contact.Contact;
import app.audio.ContactLoader;
import app.lib.util.MediaUtils;
import app.core.permission.PermissionHelper;
import app.core.permission.PermissionListener;
import org.greenrobot.eventbus.EventBus;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.wang.avi.AVLoadingIndicatorView;
import com.ralroza.voicechanger.R;
import com.ralroza.voicechanger.model.SoundDetail;
import com.ralroza.voicechanger.widget.IndexLayoutManager;

import java.util.List;

public class ContactSelector extends BaseActivity implements
        ContactLoader.ContactsCallback,
        ContactAdapter.ContactClickListener,
        SearchView.OnQueryTextListener,
        MenuItem.OnActionExpandListener,
        PermissionListener,
        ContactAdapter.ContactLongClickListener {
    public SearchView searchView;
    public TextView emptyView;
    public PermissionHelper permissionHelper;
    public RecyclerView recyclerView;
    public AsyncTask loadTask;
    public ContactAdapter adapter;
    public IndexLayoutManager indexLayoutManager;
    public AVLoadingIndicatorView loadingIndicator;
    public SoundDetail soundDetail;

    public static void start(Context context, SoundDetail soundDetail) {
        // The "song_detail" extra key must match the one onCreate reads back into soundDetail.
        context.startActivity(new Intent(context, ContactSelector.class).putExtra("song_detail", soundDetail));
    }

    @Override
    public void onContactsLoaded(List<Contact> contacts) {
        // The adapter gets its data and both listeners before it is attached, then the index
        // manager is bound to the list.
        adapter.setContacts(contacts);
        adapter.setClickListener(this);
        adapter.setLongClickListener(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        indexLayoutManager.setRecyclerView(recyclerView);
        indexLayoutManager.showHeader();
        loadingIndicator.hide();
        // An empty result hides both the list and the index and shows emptyView; any other result
        // does the reverse.
        if (adapter.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            indexLayoutManager.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            indexLayoutManager.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void startLoading() {
        // Cancelling first means a repeated call replaces the earlier task instead of running two
        // loaders side by side.
        cancelLoad();
        loadTask = new ContactLoader(this, this).execute();
    }

    @Override
    public void onItemClick(View view, Contact contact) {
        // PhoneLookup matches the contact's stored number; the projection puts _ID at column 0 and
        // LOOKUP_KEY at column 1, as read below.
        Cursor phones = getContentResolver().query(
                Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                        contact.getNumber()),
                new String[]{ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.LOOKUP_KEY},
                null, null, null);
        if (phones != null) {
            // If no row matches, the reads below throw, the catch prints the stack trace, and the
            // activity stays open.
            phones.moveToFirst();
            try {
                long idContact = phones.getLong(0);
                String contactKey = phones.getString(1);
                Uri contactUri = ContactsContract.Contacts.getLookupUri(idContact, contactKey);
                if (contactUri != null) {
                    // Three steps run in order: the sound is set through MediaUtils, an
                    // ADD_RINGTONE event carrying the same SoundDetail is posted, then the contact
                    // row is updated.
                    MediaUtils.setAsRingtone(this, soundDetail);
                    EventBus.getDefault().post(new Intent("com.ralroza.intent.action.ADD_RINGTONE").putExtra("song_detail", soundDetail));
                    // Set ringtone for this contact
                    ContentValues values = new ContentValues(1);
                    // CUSTOM_RINGTONE stores the sound's media URI, and the update targets the
                    // contact's lookup URI.
                    values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, soundDetail.getMediaUri());
                    getContentResolver().update(contactUri, values, null, null);
                    Toast.makeText(this, R.string.msg_success_contact_ringtone, Toast.LENGTH_SHORT).show();
                    finish();
                }
            } catch (Exception exc) {
                exc.printStackTrace();
            } finally {
                // The cursor is closed on the success path and the exception path alike.
                phones.close();
            }
        }
    }

    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public boolean onItemLongClick(View view, Contact contact) {
        // A long click does the same as a click and returns true to consume the event.
        onItemClick(view, contact);
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        permissionHelper.handleActivityResult(requestCode);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_selector);
        emptyView = findViewById(R.id.empty_content);
        recyclerView = findViewById(R.id.recycler_view);
        indexLayoutManager = findViewById(R.id.index_layout_manager);
        loadingIndicator = findViewById(R.id.loading_indicator);
        soundDetail = getIntent().getParcelableExtra("song_detail");
        adapter = new ContactAdapter(this);
        // Request contacts permissions
        permissionHelper = new PermissionHelper(this);
        permissionHelper.setRequired(true);
        // Read access feeds the contact loader, and write access is needed for the CUSTOM_RINGTONE
        // update in onItemClick.
        permissionHelper.checkPermissions(this, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.contact_selector, menu);
        MenuItem menuItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) menuItem.getActionView();
        // Without an unbounded max width, the expanded search field would not stretch across the
        // toolbar.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        menuItem.setOnActionExpandListener(this);
        return true;
    }

    @Override
    public void onDestroy() {
        // Stopping the loader before teardown keeps it from delivering contacts to a destroyed
        // activity.
        cancelLoad();
        super.onDestroy();
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        // On collapse, removing the query listener stops filtering, numbers are hidden again, and
        // emptyView is set from the unfiltered list.
        searchView.setOnQueryTextListener(null);
        adapter.setShowNumber(false);
        adapter.resetFilter();
        emptyView.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
        return true;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        // On expand, the query listener is attached, numbers are shown, filter(null) starts from
        // an empty query, and emptyView is hidden during search.
        searchView.setOnQueryTextListener(this);
        adapter.setShowNumber(true);
        adapter.filter(null);
        emptyView.setVisibility(View.GONE);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        adapter.filter(newText);
        // Jumping back to the top keeps the first match in view after each keystroke.
        recyclerView.scrollToPosition(0);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to SearchView's default handling, since filtering already
        // runs on every change.
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionHelper.handlePermissionResult(requestCode);
    }

    public final void cancelLoad() {
        if (loadTask != null) {
            // cancel(true) may interrupt a running task; nulling loadTask afterwards makes later
            // calls do nothing until a new load starts.
            if (!loadTask.isCancelled())
                loadTask.cancel(true);
            loadTask = null;
        }
    }
}
