/*
 * Turns the vertical scroll direction of a RecyclerView into two callbacks, for example to hide a
 * bar while the user scrolls through the list.
 */
package app.audio;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Calls onHide when the list scrolls down (towards its end) and onShow when it scrolls up.
 */
public abstract class ScrollHideListener extends RecyclerView.OnScrollListener {

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        // A dy of zero, as with a purely horizontal scroll or a layout pass, calls neither method.
        if (dy > 0) {
            onHide();
        } else if (dy < 0) {
            onShow();
        }
    }

    public abstract void onShow();

    public abstract void onHide();
}
