package cn.selnorex.pedometer.UI;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import apps.utils.PublicData;
import cn.l28t.portronics.selnorex.pedometer.activity.R;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/**
 * 身高选择弹窗：整数、小数、单位三个滚轮
 * Unit 0 is imperial (feet from PublicData.arrHeightFt_Int, inches 0-11), unit 1 is metric (cm from
 * the given list, tenths 0-9). Turning the unit wheel converts the chosen height to the other unit.
 * The click listener gets R.id.HeightWheelSave and R.id.HeightWheelCancel.
 */
public class NewHeightPop extends PopupWindow {

    /** arrHeight_Int[0] 是 90 cm，arrHeightFt_Int[0] 是 3' */
    public static final int CM_BASE = 90;
    public static final int FT_BASE = 3;

    private Activity context;
    private String[] cmItems;
    private WheelView wheelInt;
    private WheelView wheelDec;
    private WheelView wheelUnit;
    private int unit;

    public NewHeightPop(Activity context, String[] cmItems, int intIndex, OnWheelScrollListener intListener,
                        int decIndex, OnWheelScrollListener decListener, int unit, int visibleItems,
                        View.OnClickListener clickListener) {
        super(context);
        this.context = context;
        this.cmItems = cmItems;
        this.unit = unit;
        View view = context.getLayoutInflater().inflate(R.layout.pop_height, null);
        wheelInt = (WheelView) view.findViewById(R.id.pop_height_int);
        wheelDec = (WheelView) view.findViewById(R.id.pop_height_dec);
        wheelUnit = (WheelView) view.findViewById(R.id.pop_height_unit);
        wheelInt.setVisibleItems(visibleItems);
        wheelDec.setVisibleItems(visibleItems);
        wheelUnit.setVisibleItems(visibleItems);
        wheelUnit.setViewAdapter(new ArrayWheelAdapter<String>(context, PublicData.arrHeightUnit));
        wheelUnit.setCurrentItem(unit);
        fillWheels(intIndex, decIndex);
        if (intListener != null) {
            wheelInt.addScrollingListener(intListener);
        }
        if (decListener != null) {
            wheelDec.addScrollingListener(decListener);
        }
        wheelUnit.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {
            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                int newUnit = wheel.getCurrentItem();
                if (newUnit == NewHeightPop.this.unit) {
                    return;
                }
                int[] pos = convert(NewHeightPop.this.unit, wheelInt.getCurrentItem(), wheelDec.getCurrentItem(),
                        intItems(newUnit).length);
                NewHeightPop.this.unit = newUnit;
                fillWheels(pos[0], pos[1]);
            }
        });
        view.findViewById(R.id.HeightWheelSave).setOnClickListener(clickListener);
        view.findViewById(R.id.HeightWheelCancel).setOnClickListener(clickListener);

        setContentView(view);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    private String[] intItems(int u) {
        return u == 0 ? PublicData.arrHeightFt_Int : cmItems;
    }

    private void fillWheels(int intIndex, int decIndex) {
        String[] ints = intItems(unit);
        String[] decs = numbers(unit == 0 ? 12 : 10);
        wheelInt.setViewAdapter(new ArrayWheelAdapter<String>(context, ints));
        wheelDec.setViewAdapter(new ArrayWheelAdapter<String>(context, decs));
        wheelInt.setCurrentItem(clamp(intIndex, 0, ints.length - 1));
        wheelDec.setCurrentItem(clamp(decIndex, 0, decs.length - 1));
    }

    /**
     * 保存滚轮选择到 PublicData：heightVal_unit（0 英制 / 1 公制）、heightVal_int（滚轮下标）、
     * heightVal_dec（英寸 0-11 或 0.1 cm 位 0-9）
     */
    public void SaveWheelHeightData() {
        PublicData.heightVal_unit = unit;
        PublicData.heightVal_int = wheelInt.getCurrentItem();
        PublicData.heightVal_dec = wheelDec.getCurrentItem();
    }

    /**
     * 换算身高：fromUnit 下的滚轮位置（整数下标, 小数位）换成另一单位下的位置。
     * E.g. metric (80, 0) = 170.0 cm gives imperial (2, 7) = 5'7"; imperial (2, 7) gives metric
     * (80, 2) = 170.2 cm. The result is clamped to the target list of intCount entries.
     *
     * @return {intIndex, decIndex} in the other unit
     */
    public static int[] convert(int fromUnit, int intIndex, int dec, int intCount) {
        if (fromUnit == 0) {
            int inches = (FT_BASE + intIndex) * 12 + dec;
            int mm = clamp(Math.round(inches * 25.4f), CM_BASE * 10, (CM_BASE + intCount) * 10 - 1);
            return new int[]{mm / 10 - CM_BASE, mm % 10};
        }
        int mm = (CM_BASE + intIndex) * 10 + dec;
        int inches = clamp(Math.round(mm / 25.4f), FT_BASE * 12, (FT_BASE + intCount) * 12 - 1);
        return new int[]{inches / 12 - FT_BASE, inches % 12};
    }

    static int clamp(int value, int min, int max) {
        return value < min ? min : (value > max ? max : value);
    }

    static String[] numbers(int count) {
        String[] items = new String[count];
        for (int i = 0; i < count; i++) {
            items[i] = String.valueOf(i);
        }
        return items;
    }
}
