/*
 * Shows a searchable, alphabetically sorted contact list, with an initial-letter section header,
 * avatar, name and an optional number on each row. setContacts fills both the unfiltered master
 * list and the visible SortedList. filter and resetFilter rebuild the visible list from the master
 * copy. Every change to the visible list must be followed by buildSectionIndex, because
 * onBindViewHolder uses that index to decide which rows show a header. Row clicks and long clicks
 * are forwarded with the bound Contact to listeners set from outside.
 */
package app.ui.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.bumptech.glide.Glide;
import com.ralroza.voicechanger.R;

import app.model.contact.Contact;
import app.lib.util.MediaUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ContactViewHolder> {
    public Context context;
    public ContactClickListener clickListener;
    public ContactLongClickListener longClickListener;
    /**
     * The visible rows, kept ordered by the callback below; allContacts is the unfiltered copy
     * that filter and resetFilter rebuild it from.
     */
    public SortedList<Contact> contacts;
    public ArrayList<Contact> allContacts;
    /**
     * Current search text, read by highlight on every bind; null or empty means no highlighting.
     */
    public String query;
    public boolean showNumber;
    /**
     * Maps an uppercase initial to the first position in contacts that starts with it; it goes
     * stale whenever contacts changes until buildSectionIndex runs again.
     */
    public LinkedHashMap<String, Integer> sectionIndex = new LinkedHashMap<>();

    public ContactAdapter(Context context) {
        this.context = context;
        // Orders rows by name, ignoring case, and treats two contacts as the same row when their
        // ids match; each on* callback forwards to the matching notify call so the RecyclerView
        // animates the change. Names must be non-null, since compare calls methods on them.
        contacts = new SortedList<>(Contact.class, new SortedList.Callback<Contact>() {
            @Override
            public int compare(Contact o1, Contact o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }

            @Override
            public boolean areContentsTheSame(Contact oldItem, Contact newItem) {
                return oldItem.equals(newItem);
            }

            @Override
            public boolean areItemsTheSame(Contact item1, Contact item2) {
                return item1.getId() == item2.getId();
            }

            @Override
            public void onChanged(int position, int count) {
                notifyItemRangeChanged(position, count);
            }

            @Override
            public void onInserted(int position, int count) {
                notifyItemRangeInserted(position, count);
            }

            @Override
            public void onMoved(int fromPosition, int toPosition) {
                notifyItemMoved(fromPosition, toPosition);
            }

            @Override
            public void onRemoved(int position, int count) {
                notifyItemRangeRemoved(position, count);
            }
        });
        allContacts = new ArrayList<>();
    }

    @NonNull
    @Override
    public ContactViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_contact, parent, false);
        return new ContactViewHolder(itemView);
    }

    // Records the first position of each initial letter
    public final void buildSectionIndex() {
        // Relies on contacts being sorted, so the first hit for a letter is the start of its run.
        // For "Adam", "Alice", "Bob" this gives {A=0, B=2}; a name of one character or fewer gets
        // no entry.
        sectionIndex.clear();
        for (int i = 0; i < contacts.size(); i++) {
            String name = contacts.get(i).getName();
            if (name.length() > 1) {
                String key = name.substring(0, 1).toUpperCase();
                if (!sectionIndex.containsKey(key)) {
                    sectionIndex.put(key, i);
                }
            }
        }
    }

    /**
     * Uses the same length rule as buildSectionIndex so labels and index keys agree; short names
     * get "", which never has an index entry, so their header stays hidden.
     */
    public String getSectionLabel(@NonNull Contact contact) {
        String name = contact.getName();
        return name.length() > 1 ? String.valueOf(name.charAt(0)).toUpperCase() : "";
    }

    /**
     * Returns the text with the query's last case-insensitive occurrence in bold accent colour;
     * null text becomes an empty span.
     */
    public final Spannable highlight(String text) {
        Spannable spannable = new SpannableString(TextUtils.isEmpty(text) ? "" : text);
        if (!TextUtils.isEmpty(query)) {
            // For text "Banana" and query "an", "BANANA".lastIndexOf("AN") is 3, so characters 3
            // to 5 are styled.
            int index = spannable.toString().toUpperCase().lastIndexOf(query.toUpperCase());
            if (index != -1) {
                ColorStateList colorStateList = new ColorStateList(new int[][]{new int[0]}, new int[]{ContextCompat.getColor(context, R.color.colorAccent)});
                TextAppearanceSpan highlightSpan = new TextAppearanceSpan(null, Typeface.BOLD, -1, colorStateList, null);
                // Uppercasing can change string length, so the computed range may fall outside the
                // original text; the span is then skipped and the trace printed.
                try {
                    spannable.setSpan(highlightSpan, index, index + query.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
        }
        return spannable;
    }

    @Override
    public void onBindViewHolder(@NonNull ContactViewHolder holder, int position) {
        final Contact contact = getItem(position);
        if (contact == null) return;
        String sectionTitle = getSectionLabel(contact);
        holder.sectionTitle.setText(sectionTitle);

        // The header shows only on the row whose position is the stored first position for its
        // letter: with {A=0, B=2}, "Alice" at position 1 has label A but 1 is not 0, so its header
        // is hidden.
        boolean showSection = (sectionIndex.get(sectionTitle) != null) && (sectionIndex.get(sectionTitle) == position);
        // INVISIBLE rather than GONE keeps the header's space, so every row keeps the same height.
        holder.sectionTitle.setVisibility(showSection ? View.VISIBLE : View.INVISIBLE);

        // The placeholder shows while the avatar loads and also when loading fails.
        Glide.with(context)
                .load(contact.getAvatarPath())
                .circleCrop()
                .placeholder(R.drawable.contact_placeholder)
                .error(R.drawable.contact_placeholder)
                .into(holder.avatar);
        holder.nameText.setText(highlight(contact.getName()));
        // The listeners check for null at click time, so listeners set after binding still take
        // effect.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) clickListener.onItemClick(v, contact);
            }
        };
        View.OnLongClickListener longListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return longClickListener != null && longClickListener.onItemLongClick(v, contact);
            }
        };
        // The same listeners go on both the card and the root view, so a tap is delivered
        // whichever of them receives it.
        holder.cardView.setOnClickListener(listener);
        holder.cardView.setOnLongClickListener(longListener);
        holder.itemView.setOnClickListener(listener);
        holder.itemView.setOnLongClickListener(longListener);
        // showNumber is read only here, so a change from setShowNumber shows up only when rows are
        // bound again.
        if (!showNumber) {
            holder.numberText.setVisibility(View.GONE);
        } else {
            holder.numberText.setVisibility(View.VISIBLE);
            holder.numberText.setText(highlight(contact.getNumber()));
        }
    }

    public boolean isEmpty() {
        return getItemCount() == 0;
    }

    /**
     * Keeps contacts whose name or non-null number contains the query, ignoring case. An empty or
     * null query leaves the list empty rather than showing everyone.
     */
    public void filter(String query) {
        this.query = query;
        // Batching merges the clear and the adds into notifications sent at endBatchedUpdates.
        contacts.beginBatchedUpdates();
        contacts.clear();
        if (!TextUtils.isEmpty(query)) {
            for (Contact con : allContacts) {
                if (con.getName().toUpperCase().contains(query.toUpperCase())
                        || con.getNumber() != null && con.getNumber().toUpperCase().contains(query.toUpperCase()))
                    contacts.add(con);
            }
        }
        contacts.endBatchedUpdates();
        buildSectionIndex();
    }

    /**
     * Restores every contact and drops highlighting; unlike filter, it does not batch these
     * updates.
     */
    public void resetFilter() {
        query = null;
        contacts.clear();
        contacts.addAll(allContacts);
        buildSectionIndex();
    }

    public void setShowNumber(boolean showNumber) {
        this.showNumber = showNumber;
    }

    public Contact getItem(int position) {
        return contacts.get(position);
    }

    /**
     * Copies the given list into both allContacts and the visible list, so later filtering starts
     * from this full set.
     */
    public void setContacts(List<Contact> contacts) {
        allContacts.clear();
        allContacts.addAll(contacts);
        this.contacts.clear();
        this.contacts.addAll(contacts);
        buildSectionIndex();
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    public void setClickListener(ContactClickListener listener) {
        clickListener = listener;
    }

    public void setLongClickListener(ContactLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    public interface ContactLongClickListener {
        boolean onItemLongClick(View view, Contact contact);
    }

    public interface ContactClickListener {
        void onItemClick(View view, Contact contact);
    }

    /**
     * An inner class, so it can read the adapter's context when setting the card's touch
     * foreground.
     */
    public class ContactViewHolder extends RecyclerView.ViewHolder {
        public CardView cardView;
        public TextView sectionTitle;
        public ImageView avatar;
        public TextView nameText;
        public TextView numberText;

        public ContactViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.item_contact);
            sectionTitle = itemView.findViewById(R.id.section_title);
            avatar = itemView.findViewById(R.id.contact_avatar);
            nameText = itemView.findViewById(R.id.contact_name);
            numberText = itemView.findViewById(R.id.contact_number);
            cardView.setForeground(MediaUtils.getSelectableItemDrawable(context));
        }
    }
}
