/*
 * Shows actions in a bottom sheet, built through Builder and drawn by show. Rows come from two
 * sources: fromIntent adds one row per matching activity to the builder's list, and show appends
 * the visible items of the menu resource after those rows. Each row is a TextView with an optional
 * icon; a tap dismisses the sheet first and then runs the row's action.
 */
package app.core.sheet;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.MenuRes;
import androidx.annotation.NonNull;
import androidx.appcompat.view.menu.MenuBuilder;

import com.bumptech.glide.RequestBuilder;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.ralroza.voicechanger.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A bottom sheet with an optional header (image, title, subtitle) and a list of actions: the items
 * of a menu resource, or the activities that take an intent.
 */
public class ActionSheet extends BottomSheetDialog {

    public ActionSheet(@NonNull Activity activity) {
        super(activity);
    }

    /**
     * One row per activity that takes the intent; the chosen one is started with it.
     */
    public static Builder fromIntent(final Activity activity, final Intent intent) {
        // The returned builder is not shown yet; the caller may add a header or menu items and
        // then call show.
        Builder builder = new Builder(activity);
        PackageManager pm = activity.getPackageManager();
        // With no matching activity the builder gets no rows.
        for (final ResolveInfo info : pm.queryIntentActivities(intent, 0)) {
            // Intent rows carry View.NO_ID, since they match no menu item.
            builder.addRow(View.NO_ID, info.loadLabel(pm), info.loadIcon(pm), new Runnable() {
                @Override
                public void run() {
                    // A copy of the intent is aimed at the chosen activity, so the caller's intent
                    // keeps no component set.
                    activity.startActivity(new Intent(intent).setClassName(info.activityInfo.packageName, info.activityInfo.name));
                }
            });
        }
        return builder;
    }

    public static class Builder {
        private final Activity activity;
        /**
         * A Glide request that loads into the header image; when it is null, the image view is
         * hidden.
         */
        private RequestBuilder<Drawable> avatar;
        private CharSequence title;
        private CharSequence subtitle;
        /**
         * Zero means no menu resource, and show then adds no menu rows.
         */
        private int menuRes;
        private MenuItem.OnMenuItemClickListener callback;
        private final List<Row> rows = new ArrayList<>();

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder avatar(RequestBuilder<Drawable> avatar) {
            this.avatar = avatar;
            return this;
        }

        public Builder title(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder subtitle(CharSequence subtitle) {
            this.subtitle = subtitle;
            return this;
        }

        public Builder items(@MenuRes int menuRes) {
            this.menuRes = menuRes;
            return this;
        }

        public Builder itemsCallback(MenuItem.OnMenuItemClickListener callback) {
            this.callback = callback;
            return this;
        }

        private void addRow(int id, CharSequence label, Drawable icon, Runnable action) {
            rows.add(new Row(id, label, icon, action));
        }

        public ActionSheet show() {
            final ActionSheet sheet = new ActionSheet(activity);
            sheet.setContentView(R.layout.sheet_action);
            ImageView image = sheet.findViewById(R.id.sheet_avatar);
            TextView titleView = sheet.findViewById(R.id.sheet_title);
            TextView subtitleView = sheet.findViewById(R.id.sheet_subtitle);
            LinearLayout list = sheet.findViewById(R.id.sheet_items);
            if (avatar != null) {
                avatar.into(image);
            } else {
                image.setVisibility(View.GONE);
            }
            titleView.setText(title);
            titleView.setVisibility(title == null ? View.GONE : View.VISIBLE);
            subtitleView.setText(subtitle);
            subtitleView.setVisibility(subtitle == null ? View.GONE : View.VISIBLE);
            // Rows are copied so that calling show more than once never adds the menu rows to the
            // builder's own list.
            List<Row> shown = new ArrayList<>(rows);
            if (menuRes != 0) {
                // A standalone MenuBuilder lets a menu resource be inflated without an options
                // menu.
                Menu menu = new MenuBuilder(activity);
                activity.getMenuInflater().inflate(menuRes, menu);
                for (int i = 0; i < menu.size(); i++) {
                    final MenuItem item = menu.getItem(i);
                    // Items hidden in the menu resource get no row.
                    if (!item.isVisible()) continue;
                    shown.add(new Row(item.getItemId(), item.getTitle(), item.getIcon(), new Runnable() {
                        @Override
                        public void run() {
                            // The callback field is read at tap time, so a callback set on the
                            // builder after show still receives taps; a null callback makes the
                            // tap only dismiss the sheet.
                            if (callback != null) callback.onMenuItemClick(item);
                        }
                    }));
                }
            }
            for (final Row row : shown) {
                TextView rowView = (TextView) activity.getLayoutInflater().inflate(R.layout.item_sheet_action, list, false);
                // Menu rows carry their item's id, so a row can be found by it.
                rowView.setId(row.id);
                rowView.setText(row.label);
                Drawable icon = row.icon;
                if (icon != null) {
                    // The icon gets a fixed size of 32 dp in pixels, for example 64 px at density
                    // 2.0; compound drawables are drawn with their own bounds, so the size must be
                    // set here.
                    int size = Math.round(32 * activity.getResources().getDisplayMetrics().density);
                    icon.setBounds(0, 0, size, size);
                    rowView.setCompoundDrawablesRelative(icon, null, null, null);
                }
                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dismissing before running the action means an action that opens another
                        // dialog or activity does so with the sheet already closed.
                        sheet.dismiss();
                        row.action.run();
                    }
                });
                list.addView(rowView);
            }
            sheet.show();
            return sheet;
        }
    }

    /**
     * One action row, from an intent target or from a menu item, with the work to run when it is
     * tapped.
     */
    private static class Row {
        final int id;
        final CharSequence label;
        final Drawable icon;
        final Runnable action;

        Row(int id, CharSequence label, Drawable icon, Runnable action) {
            this.id = id;
            this.label = label;
            this.icon = icon;
            this.action = action;
        }
    }
}
