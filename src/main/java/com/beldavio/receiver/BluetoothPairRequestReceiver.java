package com.beldavio.receiver;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lvrenyang.rwbt.BTRWThread;

/**
 * Answers a pairing request with the receipt printers' PIN, so that the user types none, and
 * closes the connection when the connected printer (the address saved in prefs "bt") disconnects.
 */
public class BluetoothPairRequestReceiver extends BroadcastReceiver {
	private static final String PIN = "0000";

	@Override
	public void onReceive(Context context, Intent intent) {
		BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(intent.getAction())) {
			device.setPin(PIN.getBytes());
			abortBroadcast();
		} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())) {
			String address = context.getSharedPreferences("bt", Context.MODE_PRIVATE).getString("address", "test").trim();
			if (device.getAddress().equals(address)) BTRWThread.Close();
		}
	}
}
