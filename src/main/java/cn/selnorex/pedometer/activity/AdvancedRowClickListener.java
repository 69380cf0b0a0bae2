/*
 * Sends each of AdvancedFragment's four rows to its own action by view id. The sync and auto-sleep
 * rows open a confirm dialog; Cancel only closes it. The reset row opens ReSetDeviceActivity on
 * top of the page. The device row opens SetUpDeviceActivity and finishes the page's activity.
 */
package cn.selnorex.pedometer.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import apps.utils.PublicData;

import cn.l28t.portronics.selnorex.pedometer.activity.R;

/**
 * Click listener of AdvancedFragment's rows. The sync and auto-sleep rows ask first; their
 * positive buttons are SyncDialogListener and SleepSwitchDialogListener, which reach the
 * fragment through {@link #fragment}.
 */
class AdvancedRowClickListener implements View.OnClickListener {
    /**
     * Package-visible so the two dialog listeners can reach the fragment.
     */
    final AdvancedFragment fragment;

    AdvancedRowClickListener(AdvancedFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.advanced_sync:
                new AlertDialog.Builder(fragment.getActivity())
                        .setTitle(R.string.tips)
                        .setMessage(R.string.synPedometer)
                        .setPositiveButton(android.R.string.ok, new SyncDialogListener(this))
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                break;
            case R.id.advanced_auto_sleep_row:
                new AlertDialog.Builder(fragment.getActivity())
                        .setTitle(R.string.tips)
                        .setMessage(fragment.cbxSleepSW.isChecked() ? R.string.advanced_auto_sleep_off : R.string.advanced_auto_sleep_on)
                        .setPositiveButton(android.R.string.ok, new SleepSwitchDialogListener(this))
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                break;
            case R.id.advanced_reset:
                // ReSetDeviceActivity's back only finishes, so this page stays below it.
                fragment.startActivity(new Intent(fragment.getActivity(), ReSetDeviceActivity.class));
                break;
            case R.id.advanced_device:
                // Set before SetUpDeviceActivity starts; unlike the reset row, this row finishes
                // the current activity.
                PublicData.Is2ActivityIndex = 3;
                fragment.startActivity(new Intent(fragment.getActivity(), SetUpDeviceActivity.class));
                fragment.getActivity().finish();
                break;
            default:
                break;
        }
    }
}
