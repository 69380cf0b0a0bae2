/*
 * Runnable for BluetoothLeService. With no live link it reconnects through connect to the stored
 * address when that is over 10 characters, and otherwise restarts service discovery on the
 * existing client.
 */
package cn.selnorex.pedometer.service;

import android.util.Log;

class ReconnectTask
  implements Runnable
{
  final BluetoothLeService service;

  ReconnectTask(BluetoothLeService service)
  {
    this.service = service;
  }

  public void run()
  {
    if (!BluetoothLeService.isConnected) {
      if ((BluetoothLeService.mDeviceAddress == null) || (BluetoothLeService.mDeviceAddress.length() <= 10)) {
        return;
      }
      Log.d("BluetoothLeService", "conntinue connect.. ,");
      this.service.connect(BluetoothLeService.mDeviceAddress);
      return;
    }
    Log.d("BluetoothLeService", "already connected..,not need connect,. Discoverservices.");
    this.service.mBluetoothGatt.discoverServices();
  }
}
