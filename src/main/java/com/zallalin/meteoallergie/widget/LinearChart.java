/*
 * Custom view that draws labelled values as a line chart over a light background, with dashed
 * threshold lines. initComponent reads pixel sizes from XML attributes. The setters change levels,
 * ceiling or data and then invalidate and request layout so that draw runs again. draw places a
 * baseline above a strip reserved for labels, splits the width into equal columns, and scales each
 * value against the larger of max and 105% of the largest value. Negative values are left out of
 * both the line and the points.
 */
package com.zallalin.meteoallergie.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.zallalin.meteoallergie.R;

public class LinearChart extends View {

    /**
     * One chart sample: the label is printed under its column and the value is plotted against the
     * vertical scale.
     */
    public static class Point {
        public String label;
        public float value;

        public Point() {
            this("", 0.0f);
        }

        public Point(String label, float value) {
            this.label = label;
            this.value = value;
        }
    }

    /**
     * When true, draw drops negative values from the line and the points, and the line bridges
     * straight to the next non-negative value.
     */
    public static final boolean SKIP_NEGATIVE_VALUES = true;

    /**
     * Thresholds in the same units as the data; draw starts at index 1, so index 0 is never drawn,
     * and a zero entry hides its line.
     */
    private float[] levels = new float[] { 1.5f, 20f , 60f };
    /**
     * Holds color resource ids until initComponent replaces each one with its resolved color int;
     * the array is per instance, so it is converted once per view.
     */
    private int[] levelColors = new int[] { R.color.level_yellow, R.color.level_orange, R.color.level_red };

    /**
     * These pixel sizes stay 0 when the view is built without attributes, because only the
     * attribute branch of initComponent sets them.
     */
    private int axisLabelSize;
    private int lineSize;
    private int pointSize;

    private LinearChart.Point[] data;

    /**
     * Floor for the vertical scale; draw raises a local copy of it when the data exceeds it.
     */
    private float max = 100;

    public LinearChart(Context context) {
        super(context);
        initComponent(context, null, 0, 0);
    }

    public LinearChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        initComponent(context, attrs, 0, 0);
    }

    public LinearChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initComponent(context, attrs, defStyleAttr, 0);
    }

    public LinearChart(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initComponent(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Shared by all four constructors: reads dimensions, resolves level colors, seeds preview data
     * and forces software rendering.
     */
    private void initComponent(Context context, AttributeSet attrs, int defStyleAttr, int defStyle) {
        if (attrs != null) {
            // Load attributes
            final TypedArray a = context.getTheme().obtainStyledAttributes(
                    attrs, R.styleable.LinearChart, defStyleAttr, defStyle);

            // The defaults of 10, 2 and 3 are raw pixels used when an attribute is absent; the
            // finally block recycles the TypedArray even if a read throws.
            try {
                int defaultSize = 10;
                axisLabelSize = a.getDimensionPixelSize(R.styleable.LinearChart_axisLabelSize, defaultSize);

                defaultSize = 2;
                lineSize = a.getDimensionPixelSize(R.styleable.LinearChart_lineSize, defaultSize);

                defaultSize = 3;
                pointSize = a.getDimensionPixelSize(R.styleable.LinearChart_pointSize, defaultSize);
            } finally {
                a.recycle();
            }
        }

        for (int i=0; i<levelColors.length; i++) {
            levelColors[i] = ContextCompat.getColor(context, levelColors[i]);
        }

        // Sample data for the layout editor preview only; at runtime data stays null until setData
        // is called.
        if (isInEditMode()) {
            data = new LinearChart.Point[6];
            data[0] = new LinearChart.Point("22/05", 10f);
            data[1] = new LinearChart.Point("29/05", 50f);
            data[2] = new LinearChart.Point("05/06", 30f);
            data[3] = new LinearChart.Point("12/06", 80f);
            data[4] = new LinearChart.Point("19/06", 90f);
            data[5] = new LinearChart.Point("26/06", 40f);
        }

        disableHardwareAcceleration();
    }

    private void disableHardwareAcceleration() {
        // Renders this view into a software layer instead of the hardware-accelerated pipeline.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public int getAxisLabelSize() {
        return axisLabelSize;
    }

    public void setAxisLabelSize(int axisLabelSize) {
        // Redraws and relayouts only when the value actually changes; the other two size setters
        // follow the same pattern.
        if (this.axisLabelSize != axisLabelSize) {
            this.axisLabelSize = axisLabelSize;
            invalidate();
            requestLayout();
        }
    }

    public int getLineSize() {
        return lineSize;
    }

    public void setLineSize(int lineSize) {
        if (this.lineSize != lineSize) {
            this.lineSize = lineSize;
            invalidate();
            requestLayout();
        }
    }

    public int getPointSize() {
        return pointSize;
    }

    public void setPointSize(int pointSize) {
        if (this.pointSize != pointSize) {
            this.pointSize = pointSize;
            invalidate();
            requestLayout();
        }
    }

    /**
     * Writes into the existing array without checking the order of the three values; a zero hides
     * that threshold's line.
     */
    public void setLevels(float low, float medium, float high) {
        this.levels[0] = low;
        this.levels[1] = medium;
        this.levels[2] = high;
        invalidate();
        requestLayout();
    }

    /**
     * Acts only as a floor: draw still grows the scale to 105% of the largest data value.
     */
    public void setMax(float max) {
        this.max = max;
        invalidate();
        requestLayout();
    }

    public void setData(LinearChart.Point[] data) {
        this.data = data;
        invalidate();
        requestLayout();
    }

    /**
     * Zeroing the levels hides every threshold line until setLevels is called again.
     */
    public void clear() {
        this.levels[0] = 0;
        this.levels[1] = 0;
        this.levels[2] = 0;

        this.max = 100;

        this.data = null;

        invalidate();
        requestLayout();
    }

    @Override
    public void draw(Canvas canvas) {
        // Layers are painted in this order, each over the last: background, axis, ticks and
        // labels, level lines, data line, points, border.
        super.draw(canvas);

        // Define sizes and other variables to be reused
        float viewWidth = getWidth(); // full view width
        // With height 200, label size 10 and point size 3, the baseline computed next sits at
        // 200-10-3-5 = 182 px.
        float viewHeight = getHeight(); // full view height

        // Calculate where the 0-level axis will be positioned
        float lineHeight = viewHeight - axisLabelSize - pointSize - 5; // Leave space for label and point plus margin

        // Calculate column width
        int count = (data != null && data.length > 0) ? data.length : 1;
        // count falls back to 1, so null or empty data never divides by zero; a 300 px view with 6
        // points gives 50 px columns, centred at 25, 75 and so on.
        float columnWidth = viewWidth / count;

        int lineColor = android.graphics.Color.parseColor("#BBDDFF"); // Color of the line and points

        // Calculate the maximum value
        float max = this.max;

        // Headroom: any value above max/1.05 lifts the ceiling to value*1.05. For example, max 100
        // with a peak of 120 gives 126, so the peak plots at 182-182*120/126 ≈ 8.7 px from the
        // top.
        if (data != null) {
            for (int i = 0; i<data.length; i++) {
                if (data[i].value * 1.05f > max) {
                    max = data[i].value * 1.05f;
                }
            }
        }

        Paint paint = new Paint();

        // Draw background

        paint.setColor(android.graphics.Color.parseColor("#F4F4F4")); // Background color
        paint.setStyle(Paint.Style.FILL);
        // Using width-1 and height-1 keeps the rectangle inside the view's pixel bounds.
        canvas.drawRect(0,0,getWidth()-1,getHeight()-1, paint); // Draw background

        // Draw axis

        paint = new Paint();
        paint.setColor(android.graphics.Color.GRAY);
        canvas.drawLine(0, lineHeight, viewWidth, lineHeight, paint); // Draw base axis

        // This stroke width applies to the tick marks below, not to the base axis already drawn.
        paint.setStrokeWidth(2f);

        // Draw grid & label

        if (data != null) {
            // Each tick runs from just below the baseline down by half the point size, at its
            // column centre.
            float x;

            // Draw vertical grid
            for (int i = 0; i < data.length; i++) {
                // Calculate start and end points of the grid line
                x = (columnWidth * i) + (columnWidth / 2);

                // Draw a line only for the label
                canvas.drawLine(
                        x,
                        lineHeight + 1,
                        x,
                        lineHeight + pointSize / 2 + 1,
                        paint);
            }

            // Draw label's texts
            paint.setTextSize(axisLabelSize);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setAntiAlias(true);

            // The text baseline sits one label size plus half a point below the axis, inside the
            // strip reserved when lineHeight was computed.
            for (int i = 0; i < data.length; i++) {
                canvas.drawText(
                        data[i].label,
                        (columnWidth * i) + (columnWidth / 2),
                        lineHeight + axisLabelSize + pointSize / 2,
                        paint);
            }
        }

        // Draw background levels

        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(lineSize / 2);
        // Dashes are one lineSize on and two off; the stroke is half the data line width by
        // integer division, so lineSize 1 gives width 0, which is a hairline.
        paint.setPathEffect(new DashPathEffect(new float[] { lineSize * 1f, lineSize * 2f}, 0));

        float y;

        for (int i=1; i<levels.length; i++) {

            if (levels[i] != 0) {
                paint.setColor(levelColors[i]);
                // Uses the same scaling as the data: level 60 with ceiling 100 and baseline 182
                // lies at 182-109.2 = 72.8 px. A level above the ceiling gets a negative y and
                // falls outside the view.
                y = lineHeight - (lineHeight * levels[i] / max);
                canvas.drawLine(0, y, viewWidth, y, paint);
            }
        }

        // Draw data line & points

        if (data != null) {
            // Index of the last plotted point; it stays -1 until the first non-negative value, so
            // the first drawn point has no segment leading into it.
            int lastDrawnCx = -1;

            paint = new Paint();
            paint.setColor(lineColor);
            paint.setAntiAlias(true);
            paint.setStrokeWidth(lineSize);
            for (int i = 0; i < data.length; i++) {
                // Segments join consecutive kept points; for example, values 10, -1, 30 give a
                // single segment from column 0 straight to column 2.
                if (!SKIP_NEGATIVE_VALUES || !(data[i].value < 0)) {
                    if (lastDrawnCx >= 0) {
                        canvas.drawLine(
                                (columnWidth * lastDrawnCx) + (columnWidth / 2),
                                lineHeight - (lineHeight * data[lastDrawnCx].value / max),
                                (columnWidth * i) + (columnWidth / 2),
                                lineHeight - (lineHeight * data[i].value / max),
                                paint);
                    }
                    lastDrawnCx = i;
                }
            }

            // The points use width 1 and the default fill style, so each is a solid disc: a white
            // disc one pixel larger is drawn first, then the line-colored one, which leaves a
            // white outline.
            paint.setStrokeWidth(1);

            for (int i = 0; i < data.length; i++) {
                if (!SKIP_NEGATIVE_VALUES || !(data[i].value < 0)) {
                    paint.setColor(android.graphics.Color.WHITE);
                    canvas.drawCircle(
                            (columnWidth * i) + (columnWidth / 2),
                            lineHeight - (lineHeight * data[i].value / max),
                            pointSize + 1,
                            paint);

                    paint.setColor(lineColor);
                    canvas.drawCircle(
                            (columnWidth * i) + (columnWidth / 2),
                            lineHeight - (lineHeight * data[i].value / max),
                            pointSize,
                            paint);
                }
            }
        }

        // Draw border
        paint = new Paint();
        // The border is drawn last so it stays on top of all plotted content.
        paint.setColor(android.graphics.Color.parseColor("#E0E0E0")); // Border color
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(0,0,getWidth()-1,getHeight()-1, paint); // Draw border
    }
}
