package cn.selnorex.pedometer.activity;

import android.content.DialogInterface;

class SleepSwitchDialogListener implements DialogInterface.OnClickListener {
  final AdvancedFragment$4 outer;

  SleepSwitchDialogListener(AdvancedFragment$4 outer) {
    this.outer = outer;
  }

  @Override
  public void onClick(DialogInterface dialog, int id) {
    // Passes the inverse of the checkbox state, so confirming toggles auto-sleep.
    outer.fragment.setAutoSleepSw(!outer.fragment.cbxSleepSW.isChecked());
  }
}
