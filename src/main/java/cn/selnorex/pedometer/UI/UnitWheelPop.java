/*
 * Base for popups with an integer wheel, a decimal wheel and a unit wheel; subclasses supply
 * decCount and convert. The constructor fills the unit wheel and then fills the value wheels for
 * the starting unit through fillWheels. When the unit wheel stops on a different item, its
 * listener converts the current positions into the new unit, stores the new unit and refills both
 * value wheels. The unit field is shared by that listener, intItems and fillWheels, so it must
 * hold the new unit before the wheels are refilled.
 */
package cn.selnorex.pedometer.UI;

import android.app.Activity;
import android.view.View;

import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/**
 * 整数、小数、单位三个滚轮的弹窗（身高、体重）
 * Unit 0 is imperial, any other unit metric. Turning the unit wheel converts the chosen value to
 * the other unit with convert().
 */
abstract class UnitWheelPop extends BottomPopup {

    private final Activity context;
    private final String[] imperialItems;
    private final String[] metricItems;
    /**
     * Package-visible, like unit, so code in this package can read the chosen positions.
     */
    final WheelView wheelInt;
    final WheelView wheelDec;
    /**
     * Index of the current unit, which is also the unit wheel's item: 0 picks imperialItems, any
     * other value picks metricItems.
     */
    int unit;

    /**
     * wheels holds the ids of the integer, decimal and unit wheels; buttons report to clickListener.
     */
    UnitWheelPop(Activity context, int layout, int[] wheels, String[] unitNames, String[] imperialItems,
                 String[] metricItems, int intIndex, OnWheelScrollListener intListener, int decIndex,
                 OnWheelScrollListener decListener, int unit, int visibleItems,
                 View.OnClickListener clickListener, int... buttons) {
        super(context, layout, clickListener, buttons);
        this.context = context;
        this.imperialItems = imperialItems;
        this.metricItems = metricItems;
        this.unit = unit;
        // The view inflated from layout by BottomPopup; wheels must hold at least three ids, read
        // in the order integer, decimal, unit.
        View view = getContentView();
        wheelInt = (WheelView) view.findViewById(wheels[0]);
        wheelDec = (WheelView) view.findViewById(wheels[1]);
        WheelView wheelUnit = (WheelView) view.findViewById(wheels[2]);
        wheelInt.setVisibleItems(visibleItems);
        wheelDec.setVisibleItems(visibleItems);
        wheelUnit.setVisibleItems(visibleItems);
        wheelUnit.setViewAdapter(new ArrayWheelAdapter<String>(context, unitNames));
        // Only the wheel is set here; fillWheels reads this.unit, which is already set above.
        wheelUnit.setCurrentItem(unit);
        // Starting indexes are clamped inside fillWheels, so an out-of-range intIndex or decIndex
        // lands on the nearest end.
        fillWheels(intIndex, decIndex);
        if (intListener != null) {
            wheelInt.addScrollingListener(intListener);
        }
        if (decListener != null) {
            wheelDec.addScrollingListener(decListener);
        }
        // This listener is always attached, while the two value listeners are optional and skipped
        // when null.
        wheelUnit.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {
            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                int newUnit = wheel.getCurrentItem();
                // Stopping on the same unit keeps the current positions untouched.
                if (newUnit == UnitWheelPop.this.unit) {
                    return;
                }
                // The target unit's item count lets convert cut its result to that list.
                int[] pos = convert(UnitWheelPop.this.unit, wheelInt.getCurrentItem(), wheelDec.getCurrentItem(),
                        intItems(newUnit).length);
                // Must come before fillWheels, which picks the items and the decimal count by
                // this.unit.
                UnitWheelPop.this.unit = newUnit;
                fillWheels(pos[0], pos[1]);
            }
        });
    }

    /** The number of decimal steps in unit u (inches 12, tenths 10). */
    abstract int decCount(int u);

    /**
     * 换算：fromUnit 下的滚轮位置（整数下标, 小数位）换成另一单位下的位置，截在另一单位的 intCount 项内。
     *
     * @return {intIndex, decIndex} in the other unit
     */
    abstract int[] convert(int fromUnit, int intIndex, int dec, int intCount);

    private String[] intItems(int u) {
        return u == 0 ? imperialItems : metricItems;
    }

    private void fillWheels(int intIndex, int decIndex) {
        String[] ints = intItems(unit);
        // The decimal items are the strings "0" up to decCount-1; for example decCount 12 gives
        // "0" to "11".
        String[] decs = new String[decCount(unit)];
        for (int i = 0; i < decs.length; i++) {
            decs[i] = String.valueOf(i);
        }
        wheelInt.setViewAdapter(new ArrayWheelAdapter<String>(context, ints));
        wheelDec.setViewAdapter(new ArrayWheelAdapter<String>(context, decs));
        // An index past the end goes to the last item; for example 250 on a 200-item list becomes
        // 199.
        wheelInt.setCurrentItem(clamp(intIndex, 0, ints.length - 1));
        wheelDec.setCurrentItem(clamp(decIndex, 0, decs.length - 1));
    }

    /**
     * Pulls value into [min, max]: clamp(-3, 0, 9) gives 0 and clamp(12, 0, 9) gives 9.
     */
    static int clamp(int value, int min, int max) {
        return value < min ? min : (value > max ? max : value);
    }
}
