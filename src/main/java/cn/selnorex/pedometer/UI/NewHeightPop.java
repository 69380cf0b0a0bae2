package cn.selnorex.pedometer.UI;

import android.app.Activity;
import android.view.View;

import apps.utils.PublicData;
import cn.l28t.portronics.selnorex.pedometer.activity.R;
import kankan.wheel.widget.OnWheelScrollListener;

/**
 * 身高选择弹窗：整数、小数、单位三个滚轮
 * Unit 0 is imperial (feet from PublicData.arrHeightFt_Int, inches 0-11), unit 1 is metric (cm from
 * the given list, tenths 0-9). Turning the unit wheel converts the chosen height to the other unit.
 * The click listener gets R.id.HeightWheelSave and R.id.HeightWheelCancel.
 */
public class NewHeightPop extends UnitWheelPop {

    /** arrHeight_Int[0] 是 90 cm，arrHeightFt_Int[0] 是 3' */
    private static final int CM_BASE = 90;
    private static final int FT_BASE = 3;

    public NewHeightPop(Activity context, String[] cmItems, int intIndex, OnWheelScrollListener intListener,
                        int decIndex, OnWheelScrollListener decListener, int unit, int visibleItems,
                        View.OnClickListener clickListener) {
        super(context, R.layout.pop_height, new int[]{R.id.pop_height_int, R.id.pop_height_dec, R.id.pop_height_unit},
                PublicData.arrHeightUnit, PublicData.arrHeightFt_Int, cmItems, intIndex, intListener, decIndex,
                decListener, unit, visibleItems, clickListener, R.id.HeightWheelSave, R.id.HeightWheelCancel);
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

    @Override
    int decCount(int u) {
        return u == 0 ? 12 : 10;
    }

    /**
     * E.g. metric (80, 0) = 170.0 cm gives imperial (2, 7) = 5'7"; imperial (2, 7) gives metric
     * (80, 2) = 170.2 cm.
     */
    @Override
    int[] convert(int fromUnit, int intIndex, int dec, int intCount) {
        if (fromUnit == 0) {
            int inches = (FT_BASE + intIndex) * 12 + dec;
            int mm = clamp(Math.round(inches * 25.4f), CM_BASE * 10, (CM_BASE + intCount) * 10 - 1);
            return new int[]{mm / 10 - CM_BASE, mm % 10};
        }
        int mm = (CM_BASE + intIndex) * 10 + dec;
        int inches = clamp(Math.round(mm / 25.4f), FT_BASE * 12, (FT_BASE + intCount) * 12 - 1);
        return new int[]{inches / 12 - FT_BASE, inches % 12};
    }
}
