package com.ralroza.voicechanger.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class SquareImageView extends AppCompatImageView {
    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int fixedWidthMeasureSpec = widthMeasureSpec;

        // Compares the sizes; a spec without a size (UNSPECIFIED, as in a scrolling list) never
        // wins. The smaller spec is passed for both axes, so the view measures square.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                || MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED
                && MeasureSpec.getSize(widthMeasureSpec) > MeasureSpec.getSize(heightMeasureSpec)) {
            fixedWidthMeasureSpec = heightMeasureSpec;
        }

        super.onMeasure(fixedWidthMeasureSpec, fixedWidthMeasureSpec);
    }
}
