package com.zallalin.meteoallergie.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.zallalin.meteoallergie.R;

/**
 * A box filled with the colour of a level; values and thresholds are in tenths.
 */
public class LevelColorBox extends View {
    private int lowValue;
    private int mediumValue;
    private int highValue;

    public LevelColorBox(Context context) {
        this(context, null);
    }

    public LevelColorBox(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LevelColorBox);
        try {
            lowValue = a.getInt(R.styleable.LevelColorBox_lowValue, 0);
            mediumValue = a.getInt(R.styleable.LevelColorBox_mediumValue, 0);
            highValue = a.getInt(R.styleable.LevelColorBox_highValue, 0);
        } finally {
            a.recycle();
        }
    }

    public void setValue(int value) {
        setBackgroundColor(levelColor(getContext(), value, lowValue, mediumValue, highValue));
    }

    /**
     * Neutral below low, then yellow, orange and red from each threshold up; shared with
     * LevelProgressBar.
     */
    static int levelColor(Context context, int value, int low, int medium, int high) {
        int color = value >= high ? R.color.level_red : value >= medium ? R.color.level_orange : value >= low ? R.color.level_yellow : R.color.level_none;
        return ContextCompat.getColor(context, color);
    }
}
