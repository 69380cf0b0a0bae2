/*
 * On a dialog button press, sets the fragment's automatic sleep switch to the opposite of its
 * sleep checkbox's current checked state.
 */
package cn.selnorex.pedometer.activity;

import android.content.DialogInterface;

class SleepSwitchDialogListener implements DialogInterface.OnClickListener {
  final AdvancedRowClickListener rowClick;

  SleepSwitchDialogListener(AdvancedRowClickListener rowClick) {
    this.rowClick = rowClick;
  }

  @Override
  public void onClick(DialogInterface dialog, int id) {
    rowClick.fragment.setAutoSleepSw(!rowClick.fragment.cbxSleepSW.isChecked());
  }
}
