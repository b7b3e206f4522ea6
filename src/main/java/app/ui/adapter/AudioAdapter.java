/*
 * Keeps two lists for one audio type: allSounds, the full list in order, and sounds, the rows that
 * are shown. Every change, whether add, remove, filter or clear, goes through refresh, which
 * rebuilds sounds from allSounds under the current query and redraws the list. Adapter positions,
 * indexOf and getItems all refer to the shown list, not the full one. Taps on a row and on its
 * edit button go to ItemClickListener, and long taps go to ItemLongClickListener.
 */
package app.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ralroza.voicechanger.R;
import com.ralroza.voicechanger.model.SoundDetail;

import app.lib.util.MediaUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Sound rows of one audio type. allSounds is the full, title-sorted list; sounds is what the rows
 * show: all of it, or the matches of the search query while filtering.
 */
public class AudioAdapter extends RecyclerView.Adapter<AudioAdapter.AudioViewHolder> {
    public Context context;
    public int audioType;
    /**
     * The constructor copies the given list, so later changes to the caller's list do not reach
     * the adapter.
     */
    public ArrayList<SoundDetail> allSounds = new ArrayList<>();
    public ArrayList<SoundDetail> sounds = new ArrayList<>();
    /**
     * Null means no filter and every sound is shown; a non-null query, even an empty one, means
     * filtering is on.
     */
    public String query;
    public ItemClickListener clickListener;
    public ItemLongClickListener longClickListener;

    public AudioAdapter(Context context, List<SoundDetail> soundDetails, int audioType) {
        this.context = context;
        this.audioType = audioType;
        allSounds.addAll(soundDetails);
        sounds.addAll(soundDetails);
    }

    @NonNull
    @Override
    public AudioViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new AudioViewHolder(LayoutInflater.from(context).inflate(R.layout.item_audio, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull AudioViewHolder holder, int position) {
        // The listeners below capture this sound, so a tap reports the sound bound to the row, not
        // a position that may have moved since.
        final SoundDetail sound = sounds.get(position);
        // The type's cover resource serves both while the album art loads and when it fails.
        int res = MediaUtils.getCoverResource(sound, audioType);
        Glide.with(context)
                .load(sound.getAlbumArtUri())
                .apply(RequestOptions.centerCropTransform().placeholder(res).error(res))
                .into(holder.cover);
        holder.titleText.setText(sound.getTitle());
        holder.subtitleText.setText(MediaUtils.formatDuration(sound.getDuration()) + " - " + sound.getArtist());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) clickListener.onItemClick(v, sound);
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Without a long-click listener false is returned, so the long press is not
                // consumed.
                return longClickListener != null && longClickListener.onItemLongClick(v, sound);
            }
        });
        holder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) clickListener.onItemEdit(v, sound);
            }
        });
    }

    @Override
    public int getItemCount() {
        return sounds.size();
    }

    public boolean isEmpty() {
        return sounds.isEmpty();
    }

    /**
     * This is the live shown list; changes made to it bypass allSounds and are lost at the next
     * refresh.
     */
    public ArrayList<SoundDetail> getItems() {
        return sounds;
    }

    public int indexOf(SoundDetail sound) {
        return sounds.indexOf(sound);
    }

    /**
     * Inserts the sound at its title position; a sound already listed is not added twice.
     */
    public void add(SoundDetail sound) {
        // Duplicates are found through SoundDetail.equals.
        if (allSounds.contains(sound)) return;
        int i = 0;
        while (i < allSounds.size() && allSounds.get(i).compareTo(sound) <= 0) i++;
        allSounds.add(i, sound);
        // Refresh rebuilds the shown list, so a new sound appears only if it matches the active
        // query.
        refresh();
    }

    public void remove(SoundDetail sound) {
        allSounds.remove(sound);
        refresh();
    }

    /**
     * Shows the sounds whose title holds the query, ignoring case. A null or empty query shows
     * none; clear shows all again.
     */
    public void filter(String query) {
        // Null is stored as the empty string so that filtering stays on; only clear turns it off.
        this.query = query == null ? "" : query;
        refresh();
    }

    public void clear() {
        query = null;
        refresh();
    }

    private void refresh() {
        sounds.clear();
        for (SoundDetail sound : allSounds) {
            // Matching compares upper-cased copies, so the query "rock" finds the title "Rock
            // Song"; an empty query matches nothing.
            if (query == null || (!TextUtils.isEmpty(query) && sound.getTitle().toUpperCase().contains(query.toUpperCase()))) {
                sounds.add(sound);
            }
        }
        // The whole list is redrawn, since the shown rows may change anywhere.
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        clickListener = listener;
    }

    public void setOnItemLongClickListener(ItemLongClickListener listener) {
        longClickListener = listener;
    }

    public interface ItemClickListener {
        void onItemClick(View view, SoundDetail sound);

        void onItemEdit(View view, SoundDetail sound);
    }

    public interface ItemLongClickListener {
        boolean onItemLongClick(View view, SoundDetail sound);
    }

    public class AudioViewHolder extends RecyclerView.ViewHolder {
        public ImageView cover;
        public TextView titleText;
        public TextView subtitleText;
        public View editButton;

        public AudioViewHolder(View itemView) {
            super(itemView);
            cover = itemView.findViewById(R.id.audio_cover);
            titleText = itemView.findViewById(R.id.audio_title);
            subtitleText = itemView.findViewById(R.id.audio_subtitle);
            editButton = itemView.findViewById(R.id.btn_edit);
            ((CardView) itemView).setForeground(MediaUtils.getSelectableItemDrawable(context));
        }
    }
}
