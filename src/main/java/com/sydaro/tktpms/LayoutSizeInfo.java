/*
 * LinearLayout that, after its normal measure pass, hands the sizes from its parent's measure
 * specs to an attached Measerer and reads them back through getMeasereWidth and getMeasereHeight.
 */
package com.sydaro.tktpms;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class LayoutSizeInfo extends LinearLayout {
    Measerer mMeaserer;
    int width;
    int height;

    public LayoutSizeInfo(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mMeaserer=null;
    }
    public LayoutSizeInfo(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMeaserer=null;
    }
    public LayoutSizeInfo(Context context) {
        super(context);
        mMeaserer=null;
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Sizes are taken from the specs, not from getMeasuredWidth, so with an AT_MOST or
        // UNSPECIFIED spec they are the offered limit, which can differ from the final size;
        // without a Measerer nothing is recorded.
        if (mMeaserer != null) {
            mMeaserer.setWidth(View.MeasureSpec.getSize(widthMeasureSpec));
            mMeaserer.setHeight(View.MeasureSpec.getSize(heightMeasureSpec));
        }
    }
    public void setMeasere(Measerer m)
    {
        mMeaserer=m;
    }
    /**
     * Requires setMeasere to have been called; otherwise mMeaserer is null and this throws.
     */
    public int getMeasereWidth()
    {
        return mMeaserer.getWidth();
    }
    public int getMeasereHeight()
    {
        return mMeaserer.getHeight();
    }

}
