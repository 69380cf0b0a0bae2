/*
 * Stand-in for kankan.wheel.widget.OnWheelScrollListener of the android-wheel widget library, which
 * no registry here serves.
 */
package kankan.wheel.widget;

/**
 * Told when a WheelView starts scrolling and when it has settled on an item.
 */
public interface OnWheelScrollListener {

    /** The wheel began to move (drag, fling or animated setCurrentItem). */
    void onScrollingStarted(WheelView wheel);

    /** The wheel has stopped on an item; wheel.getCurrentItem() is that item. */
    void onScrollingFinished(WheelView wheel);
}
