/*
 * Lists one category of media-store sounds, chosen by the audio_type argument, and offers actions
 * on each sound through a bottom sheet. onCreateView starts a SoundLoader, and its onSoundsLoaded
 * callback builds the adapter. Until then adapter is null, which onEvent and onCreateOptionsMenu
 * check. Changes to sounds travel as Intents on the default EventBus: deleting posts REMOVE_SONG
 * and setting a ringtone posts ADD_RINGTONE, and each instance, registered from onCreate to
 * onDestroy, updates its own list in onEvent. Expanding search puts the adapter into filtering and
 * detaches the scroll listener that resizes the activity's FAB. Choosing a ringtone keeps the
 * sound in pendingRingtone across the system write-settings screen, which returns to
 * onActivityResult.
 */
package app.audiolist;

import app.ads.view.InterstitialAdManager;
import app.ui.adapter.AudioAdapter;
import app.audio.ScrollHideListener;
import app.audio.SnackbarHelper;
import app.audio.SoundLoader;
import app.core.sheet.ActionSheet;
import app.lib.util.MediaUtils;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.wang.avi.AVLoadingIndicatorView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ralroza.voicechanger.R;
import com.ralroza.voicechanger.activity.AudioPlayer;
import com.ralroza.voicechanger.activity.AudioSelector;
import com.ralroza.voicechanger.activity.ContactSelector;
import com.ralroza.voicechanger.activity.VoiceChanger;
import com.ralroza.voicechanger.model.SoundDetail;
import com.ralroza.voicechanger.provider.WtfFileProvider;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;

public class AudioListFragment extends Fragment implements SoundLoader.OnSoundsLoadedListener, AudioAdapter.ItemClickListener, AudioAdapter.ItemLongClickListener, MenuItem.OnActionExpandListener, SearchView.OnQueryTextListener {

    /**
     * Cast from getActivity in onCreate, so the fragment must be hosted by AudioSelector, whose
     * coordinator layout, FAB and view pager it uses.
     */
    public AudioSelector activity;

    public RecyclerView recyclerView;

    public TextView emptyView;

    public AVLoadingIndicatorView loadingIndicator;

    /**
     * Kept so onDestroyView can cancel a load that is still running.
     */
    public AsyncTask loadTask;

    /**
     * Null until onSoundsLoaded runs, and replaced by a new adapter on each load.
     */
    public AudioAdapter adapter;

    /**
     * 0 music, 1 ringtones, 2 alarms, 3 files saved by this app, as MediaUtils.querySounds reads
     * it. It stays 0 when the fragment has no arguments.
     */
    public int audioType;

    public MenuItem searchMenuItem;

    public SearchView searchView;

    /**
     * The sound picked for the default ringtone. It must outlive the trip to the write-settings
     * screen, and setAsRingtone clears it once applied.
     */
    public SoundDetail pendingRingtone;

    /**
     * The type goes into the arguments Bundle, which the framework restores when it re-creates the
     * fragment; onCreate reads it back.
     */
    public static AudioListFragment newInstance(int audioType) {
        Bundle args = new Bundle();
        args.putInt("audio_type", audioType);
        AudioListFragment fragment = new AudioListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onSoundsLoaded(List<SoundDetail> soundDetails) {
        loadingIndicator.hide();
        adapter = new AudioAdapter(activity, soundDetails, audioType);
        adapter.setOnItemClickListener(this);
        adapter.setOnItemLongClickListener(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        // Added here and again when search collapses, and removed while search is open, so the FAB
        // only reacts to scrolling of the full list.
        recyclerView.addOnScrollListener(fabScrollListener);
        updateEmptyState();
    }

    @Override
    public void onItemClick(View view, SoundDetail sound) {
        showActionMenu(sound);
    }

    @Override
    public void onItemEdit(View view, SoundDetail sound) {
        // Collapsing runs onMenuItemActionCollapse, which restores the FAB and the unfiltered list
        // before the editor opens.
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }
        openEditor(sound);
    }

    @Override
    public boolean onItemLongClick(View view, SoundDetail sound) {
        showActionMenu(sound);
        // Returning true reports the long press as handled.
        return true;
    }

    /**
     * The file is deleted only after the user confirms. On success the media store row goes too,
     * and REMOVE_SONG tells every registered list to drop the sound.
     */
    public final void confirmDelete(final SoundDetail sound) {
        new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.confirm)
                .setMessage(R.string.msg_confirm_delete_audio)
                .setPositiveButton(R.string.alert_yes_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final File file = new File(sound.getPath());
                        // A file that is already gone counts as deleted. For a missing path,
                        // delete() is false and exists() is false, so the stale media store row is
                        // still removed.
                        if (file.delete() || !file.exists()) {
                            activity.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                    MediaStore.Audio.Media.DATA + " = ?", new String[]{sound.getPath()});
                            SnackbarHelper.makeSnackbar(activity.getCoordinatorLayout(), R.string.msg_success_delete).show();
                        } else {
                            SnackbarHelper.makeSnackbar(activity.getCoordinatorLayout(), R.string.msg_can_not_delete).show();
                            // Returning here skips the event, so every list keeps the sound that
                            // could not be deleted.
                            return;
                        }
                        // Every registered instance receives this, including this one, so a sound
                        // shown in both the music and ringtone lists leaves both.
                        EventBus.getDefault().post(new Intent("com.ralroza.intent.action.REMOVE_SONG").putExtra("song_detail", sound));
                    }
                })
                .setNegativeButton(R.string.alert_no_button, null)
                .show();
    }

    public final void openEditor(SoundDetail sound) {
        VoiceChanger.start(activity, sound.getPath());
    }

    public final void playSound(SoundDetail sound) {
        // The player gets the adapter's current items together with the chosen sound and this
        // list's type.
        AudioPlayer.launch(activity, adapter.getItems(), sound, audioType);
    }

    /**
     * Does nothing when no sound is pending, for example when onActivityResult arrives after the
     * sound was already applied.
     */
    public final void setAsRingtone() {
        if (pendingRingtone != null) {
            // Type 1 lists skip this step. Other types register the sound through MediaUtils and
            // post ADD_RINGTONE, which only a type 1 list acts on.
            if (audioType != 1) {
                MediaUtils.setAsRingtone(activity, pendingRingtone);
                EventBus.getDefault().post(new Intent("com.ralroza.intent.action.ADD_RINGTONE").putExtra("song_detail", pendingRingtone));
            }
            // Writing the default ringtone changes system settings, which from API 23 needs the
            // permission that canWrite checks before this is called.
            RingtoneManager.setActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE, Uri.parse(pendingRingtone.getMediaUri()));
            SnackbarHelper.makeSnackbar(activity.getCoordinatorLayout(), R.string.msg_success_default_ringtone).show();
            pendingRingtone = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 14 matches the request code MenuClickListener uses for the write-settings screen.
        // resultCode is not read; the permission is checked again, and if it is still denied
        // pendingRingtone stays set.
        if (requestCode == 14 &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // getContext is null once the fragment is detached, and canWrite cannot run without a
            // context.
            if (getContext() == null) return;
            if (Settings.System.canWrite(getContext())) {
                setAsRingtone();
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs before onCreateView, so activity and audioType are set before the loader
        // starts.
        activity = (AudioSelector) getActivity();
        if (getArguments() != null) {
            audioType = getArguments().getInt("audio_type");
        }
        // Without this the framework never calls onCreateOptionsMenu, and searchMenuItem stays
        // null.
        setHasOptionsMenu(true);
        // Paired with unregister in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        searchMenuItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) searchMenuItem.getActionView();
        // Lets the expanded search field use the full toolbar width.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchMenuItem.setOnActionExpandListener(this);
        // The search item stays hidden until a non-empty list has loaded; after that,
        // updateEmptyState keeps it in step.
        searchMenuItem.setVisible(adapter != null && !adapter.isEmpty());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_audio_list, container, false);
        recyclerView = view.findViewById(R.id.recycler_view);
        emptyView = view.findViewById(R.id.empty_content);
        loadingIndicator = view.findViewById(R.id.loading_indicator);
        // A new load starts each time the view is created, after onCreate has set activity and
        // audioType.
        loadTask = new SoundLoader(activity, audioType, this).execute();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroyView() {
        if (loadTask != null) {
            // cancel(true) also interrupts the background work; with AsyncTask, a cancelled task
            // gets onCancelled instead of onPostExecute.
            loadTask.cancel(true);
        }
        super.onDestroyView();
    }

    /**
     * MAIN delivers events on the UI thread, so the handler can change the adapter and views
     * directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(@NonNull Intent event) {
        // Events with song_detail carry a sound to add or remove. The others carry a content Uri
        // in their data plus an audio_type. A list still loading has no adapter yet; its load
        // reads the media store, which already holds the change.
        if (event.hasExtra("song_detail")) {
            if (adapter == null) return;
            SoundDetail soundDetail = event.getParcelableExtra("song_detail");
            String action = event.getAction();
            if (action != null) {
                switch (action) {
                    case "com.ralroza.intent.action.ADD_RINGTONE":
                        // Only the ringtone list adds the sound. Other lists already hold it or do
                        // not show ringtones.
                        if (audioType == 1) {
                            adapter.add(soundDetail);
                            updateEmptyState();
                        }
                        break;
                    case "com.ralroza.intent.action.REMOVE_SONG":
                        adapter.remove(soundDetail);
                        updateEmptyState();
                        break;
                }
            }
        } else {
            // Events without audio_type count as type 3, which only the saved-files list and any
            // list of type 3 match.
            int type = event.getIntExtra("audio_type", 3);
            SoundDetail soundDetail = MediaUtils.getSoundDetailFromUri(activity, event.getData());
            // A list of the event's type takes the new sound, and so does the saved-files list
            // (3), whatever the event's type.
            if (audioType == type || audioType == 3) {
                // The pager moves even when this list has not finished loading.
                activity.getViewPager().setCurrentItem(3);
                if (adapter == null) return;
                adapter.add(soundDetail);
                updateEmptyState();
                // The list scrolls to wherever the adapter placed the new sound.
                recyclerView.scrollToPosition(adapter.indexOf(soundDetail));
            }
        }
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        // Undoes onMenuItemActionExpand: it stops the query listener, shows the FAB, re-attaches
        // the scroll listener and recomputes the empty state for the full list.
        searchView.setOnQueryTextListener(null);
        activity.getFab().show();
        adapter.clear();
        recyclerView.addOnScrollListener(fabScrollListener);
        updateEmptyState();
        return true;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        searchView.setOnQueryTextListener(this);
        activity.getFab().hide();
        // The empty view is hidden while searching, so the no-content message does not cover
        // results that are still being filtered.
        adapter.filter(null);
        recyclerView.removeOnScrollListener(fabScrollListener);
        emptyView.setVisibility(View.GONE);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        adapter.filter(newText);
        // Jumps to the top after each filter so the first match is in view.
        recyclerView.scrollToPosition(0);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Filtering already happens on every change; returning false leaves submit to SearchView's
        // default handling.
        return false;
    }

    /**
     * File.length and lastModified give 0 for a missing file, so the dialog still opens. Duration
     * uses MediaUtils.formatDuration: 65000 ms shows as 01:05.
     */
    public final void showDetailsDialog(SoundDetail audio) {
        String path = audio.getPath();
        File file = new File(path);
        new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.detail)
                .setMessage(getString(R.string.detail_title) + ": " + audio.getTitle() + "\n" +
                        getString(R.string.detail_artist) + ": " + audio.getArtist() + "\n" +
                        getString(R.string.detail_duration) + ": " + MediaUtils.formatDuration(audio.getDuration()) + "\n" +
                        getString(R.string.detail_size) + ": " + Formatter.formatFileSize(activity, file.length()) + "\n" +
                        getString(R.string.detail_path) + ": " + path + "\n" +
                        getString(R.string.detail_last_modified) + ": " + SimpleDateFormat.getInstance().format(file.lastModified()))
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * Handles the bottom sheet's items for one sound. It holds the fragment explicitly because the
     * class is static, and returns false for ids it does not know.
     */
    private static class MenuClickListener implements MenuItem.OnMenuItemClickListener {

        private final AudioListFragment fragment;

        private final SoundDetail detail;

        MenuClickListener(AudioListFragment fragment, SoundDetail detail) {
            this.fragment = fragment;
            this.detail = detail;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_edit:
                    fragment.openEditor(detail);
                    return true;
                case R.id.action_play:
                    fragment.playSound(detail);
                    return true;
                case R.id.action_delete:
                    fragment.confirmDelete(detail);
                    return true;
                case R.id.action_share:
                    WtfFileProvider.shareSound(fragment.activity, detail);
                    return true;
                case R.id.action_detail:
                    fragment.showDetailsDialog(detail);
                    return true;
                case R.id.action_assign_to_contact:
                    // Assigning to a contact waits for the interstitial callback before the
                    // contact picker opens.
                    fragment.activity.showInterstitialAd(new ContactAssignCallback(this));
                    return true;
                case R.id.action_assign_to_ringtone:
                    // Stored before the permission check so onActivityResult can finish the job
                    // after the settings screen.
                    fragment.pendingRingtone = detail;
                    // canWrite exists from API 23; older versions apply the ringtone at once.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!Settings.System.canWrite(fragment.getContext())) {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                                    Uri.parse("package:" + fragment.getContext().getPackageName()));
                            fragment.startActivityForResult(intent, 14);
                        } else {
                            fragment.setAsRingtone();
                        }
                    } else {
                        fragment.setAsRingtone();
                    }
                    return true;
            }
            return false;
        }

        /**
         * Holds the listener to reach both the fragment and the sound once the ad finishes.
         */
        private static class ContactAssignCallback implements InterstitialAdManager.InterstitialCallback {

            private final MenuClickListener listener;

            ContactAssignCallback(MenuClickListener listener) {
                this.listener = listener;
            }

            @Override
            public void onResult(boolean result) {
                // The result flag is ignored, so the contact picker opens whether or not the ad
                // was shown.
                ContactSelector.start(listener.fragment.activity, listener.detail);
            }
        }
    }

    public final void showActionMenu(final SoundDetail sound) {
        // The category cover serves as both placeholder and error image, so a sound without album
        // art shows its list's cover.
        int defaultResId = MediaUtils.getCoverResource(sound, audioType);
        ActionSheet.Builder bottomSheet = new ActionSheet.Builder(activity);
        bottomSheet.avatar(Glide.with(activity)
                .load(sound.getAlbumArtUri())
                .apply(new RequestOptions().placeholder(defaultResId).error(defaultResId)));
        bottomSheet.title(sound.getTitle());
        bottomSheet.subtitle(sound.getArtist());
        bottomSheet.items(R.menu.audio_list_actions);
        bottomSheet.itemsCallback(new MenuClickListener(this, sound));
        bottomSheet.show();
    }

    /**
     * Extends the FAB when ScrollHideListener reports show and shrinks it on hide. It is attached
     * only while search is closed.
     */
    public ScrollHideListener fabScrollListener = new ScrollHideListener() {
        @Override
        public void onShow() {
            activity.getFab().extend();
        }

        @Override
        public void onHide() {
            activity.getFab().shrink();
        }
    };

    /**
     * Needs a non-null adapter. Hiding the search item on an empty list keeps search from opening
     * with nothing to filter.
     */
    public final void updateEmptyState() {
        recyclerView.setVisibility(adapter.isEmpty() ? View.GONE : View.VISIBLE);
        emptyView.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
        if (searchMenuItem != null) {
            searchMenuItem.setVisible(!adapter.isEmpty());
        }
    }
}
