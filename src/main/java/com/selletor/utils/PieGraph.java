/*
 * Keeps its slices in insertion order and redraws whenever one is added. The slices are read only
 * when drawing, so values changed later take effect on the next redraw.
 */
package com.selletor.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws its slices as a pie from the top, clockwise; each slice's angle is its share of the sum of
 * the values.
 */
public class PieGraph extends View {

    private List<PieGraphItem> slices = new ArrayList<PieGraphItem>();
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF bounds = new RectF();

    public PieGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addSlice(PieGraphItem slice) {
        slices.add(slice);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float sum = 0;
        for (PieGraphItem slice : slices) {
            sum += slice.getValue();
        }
        // An empty list, or values summing to zero or less, draws nothing, which also avoids
        // dividing by zero below.
        if (sum <= 0) {
            return;
        }
        // The pie fills the area inside the padding; a non-square area makes an ellipse.
        bounds.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        // Canvas angles start at three o'clock and run clockwise, so -90 starts at twelve.
        float start = -90;
        for (PieGraphItem slice : slices) {
            // Values 100 and 300 sum to 400, giving sweeps of 90° and 270°. Passing true to
            // drawArc draws each sweep as a wedge to the centre.
            float sweep = 360 * slice.getValue() / sum;
            paint.setColor(slice.getColor());
            canvas.drawArc(bounds, start, sweep, true, paint);
            start += sweep;
        }
    }
}
