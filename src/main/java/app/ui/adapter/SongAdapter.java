/*
 * Lists audio items with a cover, title, duration and artist, and marks one selected row with an
 * equalizer that animates while playing is set. The list is copied once at construction. audioType
 * only chooses the fallback cover through MediaUtils. Selection can be set by position or by item
 * through selectSong, and any change to selection or play state rebinds every row. Row taps,
 * play-button taps and long presses hand the bound SoundDetail to listeners set from outside.
 */
package app.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.ralroza.voicechanger.R;
import com.ralroza.voicechanger.model.SoundDetail;

import app.lib.util.MediaUtils;

import java.util.ArrayList;
import java.util.List;

public class SongAdapter extends RecyclerView.Adapter<SongAdapter.SongViewHolder> {
    public Context context;
    /**
     * Filled once in the constructor from a copy, so later changes to the caller's list do not
     * show here.
     */
    public List<SoundDetail> songs = new ArrayList<>();
    public SongClickListener clickListener;
    public SongLongClickListener longClickListener;
    /**
     * -1 means no row is selected, which is also what selectSong stores for an item that is not in
     * the list.
     */
    public int selectedPosition = -1;
    public boolean playing;
    public int audioType;

    public SongAdapter(Context context, List<SoundDetail> soundDetails, int audioType) {
        this.context = context;
        songs.addAll(soundDetails);
        this.audioType = audioType;
    }

    @NonNull
    @Override
    public SongViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_playing_song, parent, false);
        return new SongViewHolder(itemView);
    }

    public SoundDetail getSong(int position) {
        return songs.get(position);
    }

    @Override
    public void onBindViewHolder(@NonNull SongViewHolder holder, int position) {
        final SoundDetail song = getSong(position);
        if (song == null) return;
        // The resource chosen by MediaUtils from the item and audioType is shown while the album
        // art loads and whenever loading fails.
        int res = MediaUtils.getCoverResource(song, audioType);
        Glide.with(context)
                .load(song.getAlbumArtUri())
                .circleCrop()
                .placeholder(res)
                .error(res)
                .into(holder.thumbnail);

        holder.titleText.setText(song.getTitle());
        // Joins the formatted duration and the artist with " - ", for example a duration text
        // "3:05" and artist "X" give "3:05 - X".
        holder.subtitleText.setText(MediaUtils.formatDuration(song.getDuration()) + " - " + song.getArtist());
        // Listeners are set again on each bind and capture this row's item, so a recycled holder
        // never reports an earlier item.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) clickListener.onItemClick(v, song);
            }
        });
        holder.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) clickListener.onPlayClick(v, song);
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return longClickListener != null && longClickListener.onItemLongClick(v, song);
            }
        });

        // Both branches set every colour and the equalizer visibility, because a recycled holder
        // would otherwise keep the selected row's styling.
        if (selectedPosition == position) {
            holder.cardView.setCardBackgroundColor(Color.WHITE);
            holder.titleText.setTextColor(0xFF67BCEA);
            holder.subtitleText.setTextColor(MediaUtils.getTextColorSecondary(context));
            holder.equalizerIcon.setVisibility(View.VISIBLE);
            if (playing) {
                // The cast requires music_play_now to be an AnimationDrawable.
                holder.equalizerIcon.setImageResource(R.drawable.music_play_now);
                ((AnimationDrawable) holder.equalizerIcon.getDrawable()).start();
            } else {
                holder.equalizerIcon.setImageResource(R.drawable.music_play_now_disabled);
            }
        } else {
            holder.cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.card_item_color));
            holder.titleText.setTextColor(ContextCompat.getColor(context, R.color.item_text_color_primary));
            holder.subtitleText.setTextColor(ContextCompat.getColor(context, R.color.item_text_color_secondary));
            holder.equalizerIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
        notifyDataSetChanged();
    }

    /**
     * Matches with SoundDetail.equals and returns -1 when the item is absent.
     */
    public int indexOfSong(SoundDetail soundDetail) {
        return songs.indexOf(soundDetail);
    }

    public void setClickListener(SongClickListener listener) {
        clickListener = listener;
    }

    public void setLongClickListener(SongLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
        notifyDataSetChanged();
    }

    /**
     * An unknown item sets the selection to -1, which clears any highlighted row.
     */
    public void selectSong(SoundDetail soundDetail) {
        setSelectedPosition(indexOfSong(soundDetail));
    }

    public interface SongClickListener {
        void onItemClick(View view, SoundDetail soundDetail);

        void onPlayClick(View v, SoundDetail soundDetail);
    }

    public interface SongLongClickListener {
        boolean onItemLongClick(View view, SoundDetail soundDetail);
    }

    public class SongViewHolder extends RecyclerView.ViewHolder {
        public CardView cardView;
        public ImageView thumbnail;
        public TextView titleText;
        public TextView subtitleText;
        public ImageView equalizerIcon;
        public ImageView playButton;

        /**
         * An inner class, so it can read the adapter's context for the card's touch foreground.
         */
        public SongViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.item_song);
            thumbnail = itemView.findViewById(R.id.img_song_thumb);
            titleText = itemView.findViewById(R.id.song_name);
            subtitleText = itemView.findViewById(R.id.song_artist_and_duration);
            equalizerIcon = itemView.findViewById(R.id.iv_equalizer);
            playButton = itemView.findViewById(R.id.img_more_icon);
            cardView.setForeground(MediaUtils.getSelectableItemDrawable(context));
        }
    }
}
