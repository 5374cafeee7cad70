/*
 * LinearLayout that, while squareShape is true, measures itself as a square whose side is the
 * smaller of the two offered sizes; disableSquare switches it to ordinary measuring.
 */
package com.sydaro.tktpms;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class LayoutSquare extends LinearLayout {
    private boolean squareShape = true;

    public LayoutSquare(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public LayoutSquare(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LayoutSquare(Context context) {
        super(context);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (squareShape) {
            // Measure children with the width spec in both directions, then use the smaller side.
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);

            // Example: a width spec of 400 and a height spec of 300 give 300 by 300, even though
            // the children were measured against 400 in both directions.
            final int width = MeasureSpec.getSize(widthMeasureSpec);
            final int height = MeasureSpec.getSize(heightMeasureSpec);
            int smallestDimension;
            if (width > height) {
                smallestDimension = height;
            } else {
                smallestDimension = width;
            }

            setMeasuredDimension(smallestDimension, smallestDimension);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Only changes the flag; it takes effect at the next measure pass, which this method does not
     * request.
     */
    public void disableSquare() {
        this.squareShape = false;
    }


}
