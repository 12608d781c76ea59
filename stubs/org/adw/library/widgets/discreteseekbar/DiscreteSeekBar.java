/*
 * Stand-in for the DiscreteSeekBar library, which no registry reached here serves: a SeekBar that
 * shows its current value, through the NumericTransformer when one is set.
 */
package org.adw.library.widgets.discreteseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * The real DiscreteSeekBar extends View and shows its value in a popup while dragged; this stub
 * always draws it.
 */
public class DiscreteSeekBar extends SeekBar {

    public static abstract class NumericTransformer {
        public abstract int transform(int value);
    }

    private NumericTransformer transformer;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DiscreteSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(getResources().getDisplayMetrics().scaledDensity * 12);
        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setColor(0xff757575);
    }

    public void setNumericTransformer(NumericTransformer transformer) {
        this.transformer = transformer;
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The value the user sees, at the bar's top right.
        int value = transformer != null ? transformer.transform(getProgress()) : getProgress();
        canvas.drawText(String.valueOf(value), getWidth() - getPaddingRight(), paint.getTextSize(), paint);
    }
}
