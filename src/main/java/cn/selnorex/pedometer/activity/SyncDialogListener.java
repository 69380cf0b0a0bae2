/*
 * On a dialog button press, sets the fragment's orderType to 9, shows its progress dialog, then
 * starts an MTimer task with the fragment's listener.
 */
package cn.selnorex.pedometer.activity;

import android.content.DialogInterface;

import apps.utils.MTimer;

class SyncDialogListener implements DialogInterface.OnClickListener {
  final AdvancedRowClickListener rowClick;

  SyncDialogListener(AdvancedRowClickListener rowClick) {
    this.rowClick = rowClick;
  }

  @Override
  public void onClick(DialogInterface dialog, int id) {
    rowClick.fragment.orderType = 9;
    rowClick.fragment.showProressDiag();
    MTimer.startTask(rowClick.fragment.listener);
  }
}
