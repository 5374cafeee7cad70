package com.sydaro.tktpms;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Passes the size from each measure spec on to the attached Measerer, which keeps the values for
 * later reads.
 */
public class LayoutSizeInfo extends LinearLayout {
    Measerer mMeserer;
    int width;
    int height;

    public LayoutSizeInfo(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mMeserer=null;
    }
    public LayoutSizeInfo(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMeserer=null;
    }
    public LayoutSizeInfo(Context context) {
        super(context);
        mMeserer=null;
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // These are the spec sizes given by the parent, not the size measured for this view. With
        // no Measerer attached, nothing is recorded.
        if (mMeserer != null) {
            mMeserer.setWidth(View.MeasureSpec.getSize(widthMeasureSpec));
            mMeserer.setHeight(View.MeasureSpec.getSize(heightMeasureSpec));
        }
    }
    public void setMeasere(Measerer m)
    {
        mMeserer=m;
    }
    /**
     * Requires setMeasere to have been called; otherwise mMeserer is null and this throws.
     */
    public int getMeasereWidth()
    {
        return mMeserer.getWidth();
    }
    public int getMeasereHeight()
    {
        return mMeserer.getHeight();
    }

}
