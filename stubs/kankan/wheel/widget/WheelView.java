/*
 * Stand-in for the WheelView of the "kankan" Android wheel widget library, which no package
 * registry serves. It shows the current item of its adapter; a tap on the upper half steps to the
 * previous item and one on the lower half to the next; a vertical drag steps one item per third
 * of the view's height. Changes of the current item are reported to the changing listeners.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class WheelView extends FrameLayout {
    private AbstractWheelTextAdapter adapter;
    private int currentItem;
    private final ArrayList<OnWheelChangedListener> changingListeners = new ArrayList<>();
    private float downY;
    private boolean dragged;

    public WheelView(Context context) {
        super(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewAdapter(AbstractWheelTextAdapter adapter) {
        this.adapter = adapter;
        showItem();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /** Out-of-range indexes are ignored. */
    public void setCurrentItem(int index) {
        if (adapter == null || index < 0 || index >= adapter.getItemsCount() || index == currentItem) return;
        int old = currentItem;
        currentItem = index;
        showItem();
        for (OnWheelChangedListener listener : new ArrayList<>(changingListeners))
            listener.onChanged(this, old, currentItem);
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void setBackgroundBlack() {
        setBackgroundColor(Color.BLACK);
    }

    private void showItem() {
        removeAllViews();
        if (adapter != null && currentItem < adapter.getItemsCount())
            addView(adapter.getItem(currentItem, null, this));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || adapter == null) return false;
        float step = Math.max(getHeight() / 3f, 1);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                dragged = false;
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                int steps = (int) ((downY - event.getY()) / step);
                if (steps != 0) {
                    dragged = true;
                    downY -= steps * step;
                    setCurrentItem(Math.max(0, Math.min(adapter.getItemsCount() - 1, currentItem + steps)));
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragged) setCurrentItem(currentItem + (event.getY() < getHeight() / 2f ? -1 : 1));
                return true;
        }
        return true;
    }
}
