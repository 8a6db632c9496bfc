/*
 * Inflates the one-day and multi-day allergy tables and checks, for every allergy row, that the
 * bar and every box take the colour of that allergy's thresholds. The thresholds come from
 * Allergies.allergyValues in whole units, while the widgets count in tenths.
 */
package com.zallalin.meteoallergie;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.ContextThemeWrapper;

import com.zallalin.meteoallergie.widget.LevelColorBox;
import com.zallalin.meteoallergie.widget.LevelProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LevelWidgetsTest {
    @Test
    public void rowsColourEachLevelByTheirFamilyThresholds() {
        Context context = new ContextThemeWrapper(Fixtures.app(), R.style.AppTheme);
        ViewGroup today = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.home_allergytable_oneday, null);
        ViewGroup days = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.home_allergytable_moredays, null);
        int[] colors = { R.color.level_none, R.color.level_yellow, R.color.level_orange, R.color.level_red };
        // Each row holds low, medium, high and maximum in units; multiplying by ten and rounding
        // gives tenths, for example 1.5 becomes 15.
        float[][] thresholds = new Allergies(context).allergyValues;
        for (int a = 0; a < Allergies.COUNT_ALLERGY; a++) {
            // Allergy rows start at child 1 of each table, so allergy a sits at child a + 1.
            LevelProgressBar bar = today.getChildAt(a + 1).findViewById(R.id.value);
            ViewGroup boxes = (ViewGroup) days.getChildAt(a + 1);
            // The bar's maximum must equal the fourth threshold in tenths.
            assertEquals(Math.round(thresholds[a][3] * 10), bar.getMax());
            int low = Math.round(thresholds[a][0] * 10);
            // Each value sits at the edge of one colour: just below low for neutral, then exactly
            // low, medium and high for yellow, orange and red.
            int[] values = { low - 1, low, Math.round(thresholds[a][1] * 10), Math.round(thresholds[a][2] * 10) };
            for (int l = 0; l < values.length; l++) {
                int color = context.getColor(colors[l]);
                bar.setProgress(values[l]);
                assertEquals("allergy " + a + " level " + l, color, bar.getProgressTintList().getDefaultColor());
                for (int b = 0; b < boxes.getChildCount(); b++) {
                    ((LevelColorBox) boxes.getChildAt(b)).setValue(values[l]);
                    assertEquals("allergy " + a + " box " + b, color, ((ColorDrawable) boxes.getChildAt(b).getBackground()).getColor());
                }
            }
        }
    }
}
