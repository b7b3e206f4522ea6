package app.core.media;

import com.ralroza.voicechanger.R;

/**
 * Attribute arrays of the app's custom views.
 */
public class Styleable {
    /**
     * Indices: 0 max, 1 progress, 2 progress color, 3 stroke width, 4 unfinished color.
     */
    public static final int[] CircleProgress = R.styleable.CircleProgress;
}
