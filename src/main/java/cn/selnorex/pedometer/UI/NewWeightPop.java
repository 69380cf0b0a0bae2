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
 * 体重选择弹窗：整数、小数、单位三个滚轮
 * Unit 0 is lbs (PublicData.arrWeightlbs_Int), unit 1 is kg (the given list); the decimal wheel is
 * tenths 0-9 in both. Turning the unit wheel converts the chosen weight to the other unit.
 * The click listener gets R.id.WeightWheelSave and R.id.WeightWheelCancel.
 */
public class NewWeightPop extends PopupWindow {

    /** arrWeightlbs_Int[0] 是 66 lbs，arrWeight_Int[0] 是 30 kg */
    public static final int LBS_BASE = 66;
    public static final int KG_BASE = 30;

    private Activity context;
    private String[] kgItems;
    private WheelView wheelInt;
    private WheelView wheelDec;
    private WheelView wheelUnit;
    private int unit;

    public NewWeightPop(Activity context, String[] kgItems, int intIndex, OnWheelScrollListener intListener,
                        int decIndex, OnWheelScrollListener decListener, int unit, int visibleItems,
                        View.OnClickListener clickListener) {
        super(context);
        this.context = context;
        this.kgItems = kgItems;
        this.unit = unit;
        View view = context.getLayoutInflater().inflate(R.layout.pop_weight, null);
        wheelInt = (WheelView) view.findViewById(R.id.pop_weight_int);
        wheelDec = (WheelView) view.findViewById(R.id.pop_weight_dec);
        wheelUnit = (WheelView) view.findViewById(R.id.pop_weight_unit);
        wheelInt.setVisibleItems(visibleItems);
        wheelDec.setVisibleItems(visibleItems);
        wheelUnit.setVisibleItems(visibleItems);
        wheelDec.setViewAdapter(new ArrayWheelAdapter<String>(context, NewHeightPop.numbers(10)));
        wheelDec.setCurrentItem(NewHeightPop.clamp(decIndex, 0, 9));
        wheelUnit.setViewAdapter(new ArrayWheelAdapter<String>(context, PublicData.arrWeightUnit));
        wheelUnit.setCurrentItem(unit);
        fillIntWheel(intIndex);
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
                if (newUnit == NewWeightPop.this.unit) {
                    return;
                }
                int[] pos = convert(NewWeightPop.this.unit, wheelInt.getCurrentItem(), wheelDec.getCurrentItem(),
                        intItems(newUnit).length);
                NewWeightPop.this.unit = newUnit;
                fillIntWheel(pos[0]);
                wheelDec.setCurrentItem(pos[1]);
            }
        });
        view.findViewById(R.id.WeightWheelSave).setOnClickListener(clickListener);
        view.findViewById(R.id.WeightWheelCancel).setOnClickListener(clickListener);

        setContentView(view);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    private String[] intItems(int u) {
        return u == 0 ? PublicData.arrWeightlbs_Int : kgItems;
    }

    private void fillIntWheel(int intIndex) {
        String[] ints = intItems(unit);
        wheelInt.setViewAdapter(new ArrayWheelAdapter<String>(context, ints));
        wheelInt.setCurrentItem(NewHeightPop.clamp(intIndex, 0, ints.length - 1));
    }

    /**
     * 保存滚轮选择到 PublicData：weightVal_unit（0 lbs / 1 kg）、weightVal_int（滚轮下标）、
     * weightVal_dec（0.1 位 0-9）
     */
    public void SaveWheelWeightData() {
        PublicData.weightVal_unit = unit;
        PublicData.weightVal_int = wheelInt.getCurrentItem();
        PublicData.weightVal_dec = wheelDec.getCurrentItem();
    }

    /**
     * 换算体重：fromUnit 下的滚轮位置（整数下标, 小数位）换成另一单位下的位置。
     * E.g. kg (40, 0) = 70.0 kg gives lbs (88, 3) = 154.3 lbs. The result is clamped to the target
     * list of intCount entries.
     *
     * @return {intIndex, decIndex} in the other unit
     */
    public static int[] convert(int fromUnit, int intIndex, int dec, int intCount) {
        int fromBase = fromUnit == 0 ? LBS_BASE : KG_BASE;
        int toBase = fromUnit == 0 ? KG_BASE : LBS_BASE;
        int tenths = (fromBase + intIndex) * 10 + dec;
        int converted = Math.round(tenths * (fromUnit == 0 ? 0.4535924f : 2.2046226f));
        converted = NewHeightPop.clamp(converted, toBase * 10, (toBase + intCount) * 10 - 1);
        return new int[]{converted / 10 - toBase, converted % 10};
    }
}
