/*
 * Shows a random pick of at most six apps from the list given at construction and forwards row
 * clicks to a listener. allApps keeps the full list and displayedApps the current pick.
 * shuffleDisplayed shuffles allApps in place and appends its first six entries, so refresh must
 * clear displayedApps before calling it. Each bind loads the icon with Glide and uses a randomly
 * chosen gift drawable as placeholder and error image. The optional text color is applied as each
 * view holder is created.
 */
package app.moreapps.ui;

import app.ads.LayoutIds;
import app.ads.ViewIds;
import app.moreapps.model.MoreApp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Adapter for fill MoreApps list.
 * <p>
 * It takes a list of should-display apps.
 * Responsibility:
 * + responsible for handle click event.
 * </p>
 *
 * @see MoreAppsDialog
 */
public class MoreAppsAdapter extends RecyclerView.Adapter<MoreAppsAdapter.ViewHolder> {

    /**
     * allApps is reordered in place on every shuffle; displayedApps is what getItemCount and
     * onBindViewHolder read.
     */
    public List<MoreApp> allApps = new ArrayList<>();
    public List<MoreApp> displayedApps = new ArrayList<>();
    public Context context;
    public OnItemClickListener listener;
    public Integer textColor;
    public Random random = new Random();

    public MoreAppsAdapter(@NonNull Context context, @NonNull List<MoreApp> moreApps, OnItemClickListener listener) {
        this.context = context;
        this.listener = listener;
        allApps.addAll(moreApps);
        // Filling displayedApps here gives getItemCount a correct value before any refresh.
        shuffleDisplayed();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.item_more_app, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        MoreApp app = displayedApps.get(position);
        holder.nameView.setText(app.getAppName());
        // random.nextInt(3) + 1 yields 1, 2 or 3; for example, 2 looks up the drawable "ma_gift_2"
        // by name. A rebind of the same row can therefore pick a different gift image.
        int drawableIcon = context.getResources()
                .getIdentifier("ma_gift_" + (random.nextInt(3) + 1), "drawable", context.getPackageName());
        Glide.with(context)
                .load(app.getIconUrl())
                .centerCrop()
                .placeholder(drawableIcon)
                .error(drawableIcon)
                .into(holder.iconView);

        // A new listener is attached on every bind and captures this row's app, so a recycled view
        // reports the app bound to it now, not an earlier one.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(app);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return displayedApps.size();
    }

    /**
     * The class is non-static so its constructor can read the adapter's textColor, which means
     * only holders created after setTextColor pick up the color.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView iconView;
        public TextView nameView;

        public ViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(ViewIds.ma_app_icon);
            nameView = itemView.findViewById(ViewIds.ma_app_name);
            if (textColor != null) {
                nameView.setTextColor(textColor);
            }
        }
    }

    /**
     * This checks allApps rather than displayedApps, so the answer does not depend on whether a
     * refresh has run.
     */
    public boolean hasNoApps() {
        return allApps.isEmpty();
    }

    /**
     * MoreApps Interface
     */
    public interface OnItemClickListener {
        void onItemClick(MoreApp moreApp);
    }

    public void setTextColor(@ColorInt int color) {
        textColor = color;
        notifyDataSetChanged();
    }

    /**
     * shuffleDisplayed appends rather than replaces. Without the clear, 10 apps refreshed twice
     * would give 12 rows.
     */
    public void refresh() {
        displayedApps.clear();
        shuffleDisplayed();
        notifyDataSetChanged();
    }

    /**
     * The method is final because the constructor calls it. With 10 apps, the shuffled first 6 are
     * copied; with 4 apps, all 4 are copied in shuffled order. addAll copies the subList's
     * elements, so the next shuffle of allApps leaves displayedApps unchanged.
     */
    public final void shuffleDisplayed() {
        Collections.shuffle(allApps);
        // Display a maximum of 6 items.
        displayedApps.addAll(allApps.size() <= 6 ? allApps : allApps.subList(0, 6));
    }
}
