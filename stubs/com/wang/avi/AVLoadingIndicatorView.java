// Stand-in for the AVLoadingIndicatorView library (com.wang.avi:library), which no registry here serves:
// a plain indeterminate ProgressBar with the library's hide().
package com.wang.avi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

/**
 * An indeterminate spinner shown while a list loads.
 */
public class AVLoadingIndicatorView extends ProgressBar {

    public AVLoadingIndicatorView(Context context) {
        this(context, null);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }

    public void hide() {
        // Hides at once, where the library may first wait out a minimum show time.
        setVisibility(View.GONE);
    }
}
