/*
 * A horizontal progress bar whose tint follows its value. Each setProgress picks the colour with
 * LevelColorBox.levelColor, using thresholds read from XML attributes.
 */
package com.zallalin.meteoallergie.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.zallalin.meteoallergie.R;

/**
 * Horizontal bar tinted by level, with the same colours as LevelColorBox; values and thresholds
 * are in tenths.
 */
public class LevelProgressBar extends ProgressBar {
    private int lowValue;
    private int mediumValue;
    private int highValue;

    public LevelProgressBar(Context context) {
        this(context, null);
    }

    public LevelProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LevelProgressBar);
        try {
            lowValue = a.getInt(R.styleable.LevelProgressBar_lowValue, 0);
            mediumValue = a.getInt(R.styleable.LevelProgressBar_mediumValue, 0);
            highValue = a.getInt(R.styleable.LevelProgressBar_highValue, 0);
            // Without a maxValue attribute the maximum is 100, which is 10.0 when values are in
            // tenths.
            setMax(a.getInt(R.styleable.LevelProgressBar_maxValue, 100));
        } finally {
            a.recycle();
        }

        // ProgressBar's constructor already called setProgress with the thresholds still at 0.
        setProgress(getProgress());
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // Every change of progress re-tints the bar: with thresholds 10, 30 and 50, progress 35 is
        // at least medium but below high, so the bar turns orange.
        setProgressTintList(ColorStateList.valueOf(LevelColorBox.levelColor(getContext(), progress, lowValue, mediumValue, highValue)));
    }
}
