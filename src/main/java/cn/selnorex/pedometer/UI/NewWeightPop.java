package cn.selnorex.pedometer.UI;

import android.app.Activity;
import android.view.View;

import apps.utils.PublicData;
import cn.l28t.portronics.selnorex.pedometer.activity.R;
import kankan.wheel.widget.OnWheelScrollListener;

/**
 * 体重选择弹窗：整数、小数、单位三个滚轮
 * Unit 0 is lbs (PublicData.arrWeightlbs_Int), unit 1 is kg (the given list); the decimal wheel is
 * tenths 0-9 in both. Turning the unit wheel converts the chosen weight to the other unit.
 * The click listener gets R.id.WeightWheelSave and R.id.WeightWheelCancel.
 */
public class NewWeightPop extends UnitWheelPop {

    /** arrWeightlbs_Int[0] 是 66 lbs，arrWeight_Int[0] 是 30 kg */
    private static final int LBS_BASE = 66;
    private static final int KG_BASE = 30;

    public NewWeightPop(Activity context, String[] kgItems, int intIndex, OnWheelScrollListener intListener,
                        int decIndex, OnWheelScrollListener decListener, int unit, int visibleItems,
                        View.OnClickListener clickListener) {
        super(context, R.layout.pop_weight, new int[]{R.id.pop_weight_int, R.id.pop_weight_dec, R.id.pop_weight_unit},
                PublicData.arrWeightUnit, PublicData.arrWeightlbs_Int, kgItems, intIndex, intListener, decIndex,
                decListener, unit, visibleItems, clickListener, R.id.WeightWheelSave, R.id.WeightWheelCancel);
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

    @Override
    int decCount(int u) {
        return 10;
    }

    /** E.g. kg (40, 0) = 70.0 kg gives lbs (88, 3) = 154.3 lbs. */
    @Override
    int[] convert(int fromUnit, int intIndex, int dec, int intCount) {
        int fromBase = fromUnit == 0 ? LBS_BASE : KG_BASE;
        int toBase = fromUnit == 0 ? KG_BASE : LBS_BASE;
        int tenths = (fromBase + intIndex) * 10 + dec;
        int converted = Math.round(tenths * (fromUnit == 0 ? 0.4535924f : 2.2046226f));
        converted = clamp(converted, toBase * 10, (toBase + intCount) * 10 - 1);
        return new int[]{converted / 10 - toBase, converted % 10};
    }
}
