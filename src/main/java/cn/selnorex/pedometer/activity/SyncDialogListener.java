package cn.selnorex.pedometer.activity;

import android.content.DialogInterface;

import apps.utils.MTimer;

class SyncDialogListener implements DialogInterface.OnClickListener {
  final AdvancedFragment$4 outer;

  SyncDialogListener(AdvancedFragment$4 outer) {
    this.outer = outer;
  }

  @Override
  public void onClick(DialogInterface dialog, int id) {
                  // The order type is set before the progress dialog shows and the timer task
                  // starts.
                  this.outer.fragment.orderType = 9;
                  this.outer.fragment.showProressDiag();
                  MTimer.startTask(outer.fragment.listener);
  }
}
