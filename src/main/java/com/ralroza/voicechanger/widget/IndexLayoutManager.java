/*
 * Overlays a sticky section letter on a RecyclerView whose rows each carry a TextView with id
 * section_title. onFinishInflate inflates the overlay, finds the header and builds the scroll
 * listener, so it must run before setRecyclerView attaches that listener. On each scroll,
 * updateIndex reads the first two visible rows and shows the first row's letter in the header.
 * When the two rows start with different letters, it hands over to the rows' own titles with a
 * fade. The list's layout manager must be a LinearLayoutManager.
 */
package com.ralroza.voicechanger.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralroza.voicechanger.R;

public class IndexLayoutManager extends FrameLayout {
    public TextView headerView;
    public RecyclerView recyclerView;
    public RecyclerView.OnScrollListener onScrollListener;

    public IndexLayoutManager(Context context) {
        super(context);
    }

    public IndexLayoutManager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IndexLayoutManager(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @NonNull
    private RecyclerView.OnScrollListener getListener() {
        return new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The sign of dy picks the scroll-down or scroll-up branch in updateIndex.
                updateIndex(recyclerView, dx, dy);
            }
        };
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        this.recyclerView.addOnScrollListener(onScrollListener);
        // Runs once with zero deltas so the header shows the first letter before any scroll
        // happens.
        updateIndex(recyclerView, 0, 0);
    }

    public final char firstCharOf(TextView t) {
        CharSequence s = t.getText();
        if (!TextUtils.isEmpty(s) && s.length() > 0) {
            return s.charAt(0);
        }
        // An empty title yields a space, so the header shows a blank.
        return ' ';
    }

    public void hideHeader() {
        headerView.setVisibility(GONE);
    }

    public final boolean isDifferentSection(TextView a, TextView b) {
        CharSequence as = a.getText();
        CharSequence bs = b.getText();
        // An empty title on either side counts as the same section, so no fade starts for it.
        return !(TextUtils.isEmpty(as) || TextUtils.isEmpty(bs)) && !isSameLetter(as.charAt(0), bs.charAt(0));
    }

    public final boolean isSameLetter(char a, char b) {
        // Case is ignored, so 'a' and 'A' fall in one section.
        a = Character.toLowerCase(a);
        b = Character.toLowerCase(b);
        return a == b;
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        LayoutInflater.from(getContext()).inflate(R.layout.adapter_contact_internal_index, this, true);
        onScrollListener = getListener();
        headerView = findViewById(R.id.section_title);
    }

    public void showHeader() {
        headerView.setVisibility(VISIBLE);
    }

    public void updateIndex(RecyclerView recyclerView, float dx, float dy) {
        // With two or fewer rows there is no pair to compare, so the header is hidden.
        if (this.recyclerView == null || this.recyclerView.getChildCount() <= 2) {
            hideHeader();
            return;
        }

        showHeader();
        alignToFirstChild(recyclerView);

        View firstView = this.recyclerView.getChildAt(0);
        View secondView = this.recyclerView.getChildAt(1);

        TextView firstRowTitle = firstView.findViewById(R.id.section_title);
        TextView secondRowTitle = secondView.findViewById(R.id.section_title);

        int visibleItemCount = this.recyclerView.getChildCount();
        int firstVisibleItem = this.recyclerView.getChildAdapterPosition(firstView);
        // With more than two children, lastVisibleItem <= totalItemCount holds in both branches
        // below, e.g. first position 5 with 8 children gives 6 and 13.
        int lastVisibleItem = firstVisibleItem + 1;
        int totalItemCount = firstVisibleItem + visibleItemCount;

        // Uppercases the first row's first letter, e.g. "apple" shows "A".
        headerView.setText(String.valueOf(firstCharOf(firstRowTitle)).toUpperCase());
        headerView.setVisibility(VISIBLE);
        firstRowTitle.setAlpha(1);
        if (dy > 0) {
            if (lastVisibleItem <= totalItemCount) {
                if (isDifferentSection(firstRowTitle, secondRowTitle)) {
                    headerView.setVisibility(INVISIBLE);
                    firstRowTitle.setVisibility(VISIBLE);
                    // fade
                    final float fadeRange = firstRowTitle.getHeight();
                    // Fades the first row's title as the row scrolls off: alpha = 1 - |y| / title
                    // height, e.g. y of -10 with a 40 px title gives 0.75.
                    final float fadeDistance = Math.abs(firstView.getY());
                    final float percentFade = 1 - (fadeDistance / fadeRange);
                    firstRowTitle.setAlpha(percentFade);
                    secondRowTitle.setVisibility(VISIBLE);
                } else {
                    // Both rows share a letter, so only the sticky header shows it.
                    firstRowTitle.setVisibility(INVISIBLE);
                    headerView.setVisibility(VISIBLE);
                }
            }
        } else if (dy < 0) {
            if (lastVisibleItem <= totalItemCount) {
                firstRowTitle.setVisibility(INVISIBLE);
                // When the rows share a section or a title is empty, the second row's title is
                // hidden; otherwise the same fade as in the scroll-down branch runs, with the
                // header hidden.
                if (!isDifferentSection(firstRowTitle, secondRowTitle)
                        && firstCharOf(firstRowTitle) == firstCharOf(secondRowTitle)
                        || !isDifferentSection(firstRowTitle, secondRowTitle)) {
                    secondRowTitle.setVisibility(INVISIBLE);
                } else {
                    headerView.setVisibility(INVISIBLE);
                    // fade
                    firstRowTitle.setVisibility(VISIBLE);
                    final float fadeRange = firstRowTitle.getHeight();
                    final float fadeDistance = firstView.getY();
                    final float percentFade = 1 - (Math.abs(fadeDistance / fadeRange));
                    firstRowTitle.setAlpha(percentFade);
                    secondRowTitle.setVisibility(VISIBLE);
                }
            }
        }

        // Whenever the sticky header stays visible, the first row's own title is hidden so the
        // letter does not appear twice; this also covers a dy of zero.
        if (headerView.getVisibility() == VISIBLE) {
            firstRowTitle.setVisibility(INVISIBLE);
        }
    }

    public final void alignToFirstChild(RecyclerView recyclerView) {
        // Re-anchors the current first child at its own top offset through the
        // LinearLayoutManager; the cast throws for any other layout manager type.
        View view = recyclerView.getChildAt(0);
        int position = recyclerView.getChildAdapterPosition(view);
        LinearLayoutManager layoutManager = (LinearLayoutManager) this.recyclerView.getLayoutManager();
        layoutManager.scrollToPositionWithOffset(position, view.getTop());
    }
}
