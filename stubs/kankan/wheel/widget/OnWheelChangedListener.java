/*
 * Stand-in for the OnWheelChangedListener of the "kankan" Android wheel widget library, which no
 * package registry serves: told when a WheelView's current item changes.
 */
package kankan.wheel.widget;

public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
