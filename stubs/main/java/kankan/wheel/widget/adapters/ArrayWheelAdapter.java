/*
 * Stand-in for kankan.wheel.widget.adapters.ArrayWheelAdapter of the android-wheel widget library,
 * which no registry here serves.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;

/**
 * The items a WheelView shows, one per array element, as text.
 */
public class ArrayWheelAdapter<T> {

    private final T[] items;

    public ArrayWheelAdapter(Context context, T[] items) {
        this.items = items;
    }

    public int getItemsCount() {
        return items == null ? 0 : items.length;
    }

    public CharSequence getItemText(int index) {
        return index >= 0 && index < getItemsCount() ? String.valueOf(items[index]) : null;
    }
}
