/*
 * Shows a fixed grid or list of twenty voice effects, built from three parallel resource arrays
 * indexed by position. One row can be marked selected; while playing is set, that row also shows
 * an animated equalizer. Selection and play state are set from outside, and each change rebinds
 * every row. Row taps, long presses and play-button taps go to listeners as the position plus an
 * effect id that toEffectId derives from it.
 */
package app.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ralroza.voicechanger.R;

import app.lib.util.MediaUtils;

public class EffectAdapter extends RecyclerView.Adapter<EffectAdapter.EffectViewHolder> {
    /**
     * The icon, name and background arrays are read at the same index for each row, and
     * getItemCount uses effectBackgrounds' length, so all three must keep the same length and
     * order.
     */
    public static final int[] effectIcons = new int[]{
            R.drawable.ic_effect_1,
            R.drawable.ic_effect_2,
            R.drawable.ic_effect_3,
            R.drawable.ic_effect_4,
            R.drawable.ic_effect_5,
            R.drawable.ic_effect_6,
            R.drawable.ic_effect_7,
            R.drawable.ic_effect_8,
            R.drawable.ic_effect_9,
            R.drawable.ic_effect_10,
            R.drawable.ic_effect_11,
            R.drawable.ic_effect_12,
            R.drawable.ic_effect_13,
            R.drawable.ic_effect_14,
            R.drawable.ic_effect_15,
            R.drawable.ic_effect_16,
            R.drawable.ic_effect_17,
            R.drawable.ic_effect_18,
            R.drawable.ic_effect_19,
            R.drawable.ic_effect_20
    };
    public static final int[] effectNames = new int[]{
            R.string.effect_1,
            R.string.effect_2,
            R.string.effect_3,
            R.string.effect_4,
            R.string.effect_5,
            R.string.effect_6,
            R.string.effect_7,
            R.string.effect_8,
            R.string.effect_9,
            R.string.effect_10,
            R.string.effect_11,
            R.string.effect_12,
            R.string.effect_13,
            R.string.effect_14,
            R.string.effect_15,
            R.string.effect_16,
            R.string.effect_17,
            R.string.effect_18,
            R.string.effect_19,
            R.string.effect_20
    };
    public static final int[] effectBackgrounds = new int[]{
            R.drawable.btn_effect_1,
            R.drawable.btn_effect_2,
            R.drawable.btn_effect_3,
            R.drawable.btn_effect_4,
            R.drawable.btn_effect_5,
            R.drawable.btn_effect_6,
            R.drawable.btn_effect_7,
            R.drawable.btn_effect_8,
            R.drawable.btn_effect_9,
            R.drawable.btn_effect_10,
            R.drawable.btn_effect_11,
            R.drawable.btn_effect_12,
            R.drawable.btn_effect_13,
            R.drawable.btn_effect_14,
            R.drawable.btn_effect_15,
            R.drawable.btn_effect_16,
            R.drawable.btn_effect_17,
            R.drawable.btn_effect_18,
            R.drawable.btn_effect_19,
            R.drawable.btn_effect_20
    };
    public Context context;
    public EffectClickListener clickListener;
    public EffectLongClickListener longClickListener;
    /**
     * -1 means no row is selected; no row position equals it, so every row binds in the unselected
     * style.
     */
    public int selectedPosition = -1;
    /**
     * Only affects the selected row: it decides between the animated and the disabled equalizer
     * image.
     */
    public boolean playing;

    public EffectAdapter(Context context) {
        this.context = context;
    }

    @NonNull
    @Override
    public EffectViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_effect, parent, false);
        return new EffectViewHolder(itemView);
    }

    /**
     * Indexes effectNames directly, so a position outside 0 to 19, including -1, throws
     * ArrayIndexOutOfBoundsException.
     */
    public String getEffectName(int position) {
        return context.getString(effectNames[position]);
    }

    @Override
    public void onBindViewHolder(@NonNull EffectViewHolder holder, int position) {
        holder.effectImage.setBackgroundResource(effectBackgrounds[position]);
        holder.effectImage.setImageResource(effectIcons[position]);
        holder.nameText.setText(effectNames[position]);
        // Both branches set every style, because recycled holders otherwise keep the previous
        // row's selected colours and equalizer.
        if (selectedPosition == position) {
            holder.card.setCardBackgroundColor(Color.WHITE);
            holder.nameText.setTextColor(0xFF67BCEA);
            holder.equalizerIcon.setVisibility(View.VISIBLE);
            if (playing) {
                // The cast requires music_play_now to load as an AnimationDrawable; starting it
                // runs the equalizer animation.
                holder.equalizerIcon.setImageResource(R.drawable.music_play_now);
                ((AnimationDrawable) holder.equalizerIcon.getDrawable()).start();
            } else {
                holder.equalizerIcon.setImageResource(R.drawable.music_play_now_disabled);
            }
        } else {
            holder.card.setCardBackgroundColor(ContextCompat.getColor(context, R.color.card_item_color));
            holder.nameText.setTextColor(ContextCompat.getColor(context, R.color.item_text_color_primary));
            holder.equalizerIcon.setVisibility(View.GONE);
        }
    }

    // Maps a list position to its effect id
    public int toEffectId(int position) {
        // The order has no arithmetic pattern, so it must be kept by hand: position 0 gives 4 and
        // 13 gives 3. Positions 0 to 19 map one to one onto ids 1 to 20, and anything else,
        // including -1, falls through to 0.
        switch (position) {
            case 0:
                return 4;
            case 13:
                return 3;
            case 1:
                return 5;
            case 2:
                return 6;
            case 3:
                return 10;
            case 15:
                return 18;
            case 6:
                return 9;
            case 7:
                return 17;
            case 8:
                return 15;
            case 9:
                return 16;
            case 5:
                return 8;
            case 12:
                return 12;
            case 4:
                return 7;
            case 10:
                return 11;
            case 11:
                return 13;
            case 17:
                return 19;
            case 19:
                return 14;
            case 16:
                return 1;
            case 14:
                return 2;
            case 18:
                return 20;
            default:
                return 0;
        }
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * notifyDataSetChanged rebinds all rows, which clears the old selected row's styling as well
     * as drawing the new one.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return effectBackgrounds.length;
    }

    public void setClickListener(EffectClickListener listener) {
        clickListener = listener;
    }

    public void setLongClickListener(EffectLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    /**
     * Returns 0 when nothing is selected, because -1 reaches the default case of toEffectId.
     */
    public int getSelectedEffectId() {
        return toEffectId(selectedPosition);
    }

    /**
     * Triggers a full rebind so the selected row swaps between the animated and the disabled
     * equalizer.
     */
    public void setPlaying(boolean playing) {
        this.playing = playing;
        notifyDataSetChanged();
    }

    public interface EffectClickListener {
        void onPlayClick(View view, int position, int effectId);

        void onItemClick(View view, int position, int effectId);
    }

    public interface EffectLongClickListener {
        boolean onItemLongClick(View view, int position, int effectId);
    }

    public class EffectViewHolder extends RecyclerView.ViewHolder {
        public ImageView effectImage;
        public ImageButton playButton;
        public ImageView equalizerIcon;
        public TextView nameText;
        public CardView card;

        public EffectViewHolder(View itemView) {
            super(itemView);
            effectImage = itemView.findViewById(R.id.iv_effect);
            playButton = itemView.findViewById(R.id.btn_save);
            equalizerIcon = itemView.findViewById(R.id.iv_equalizer);
            nameText = itemView.findViewById(R.id.tv_effect_name);
            card = itemView.findViewById(R.id.item_effect);
            card.setForeground(MediaUtils.getSelectableItemDrawable(context));
            // The position is read when the tap happens, not when the holder is created, so it
            // follows the row the holder currently shows. If the holder has no adapter position,
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1), which toEffectId maps to
            // 0.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (clickListener != null)
                        clickListener.onItemClick(view, getAdapterPosition(), toEffectId(getAdapterPosition()));
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Returning false without a listener lets the long press go unconsumed.
                    if (longClickListener != null) {
                        return longClickListener.onItemLongClick(view, getAdapterPosition(), toEffectId(getAdapterPosition()));
                    }
                    return false;
                }
            });
            // The play button reports through onPlayClick, separately from the row click.
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (clickListener != null)
                        clickListener.onPlayClick(view, getAdapterPosition(), toEffectId(getAdapterPosition()));
                }
            });
        }
    }
}
