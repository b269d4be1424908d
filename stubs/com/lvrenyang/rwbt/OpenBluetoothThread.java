/*
 * Stand-in for the printer library's retry thread (com.lvrenyang.rwbt), which can't be had: turns
 * Bluetooth on, then connects to the address again through BTRWThread. Answers the handler with
 * 100337 (no Bluetooth), 100338 (Bluetooth can't be turned on), 100339 (it did not come on in
 * time), else 100005 with arg1 1 or 0, arg2 2 and obj the address.
 */
package com.lvrenyang.rwbt;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.SystemClock;

public class OpenBluetoothThread extends Thread {
	private Handler handler;
	private String address;

	public OpenBluetoothThread(Handler handler, String address) {
		this.handler = handler;
		this.address = address;
	}

	@Override
	public void run() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			handler.sendEmptyMessage(100337);
		} else if (!adapter.isEnabled() && !adapter.enable()) {
			handler.sendEmptyMessage(100338);
		} else {
			for (int i = 0; !adapter.isEnabled() && i < 100; i++) SystemClock.sleep(100);
			if (!adapter.isEnabled()) handler.sendEmptyMessage(100339);
			else handler.obtainMessage(100005, BTRWThread.Open(address) ? 1 : 0, 2, address).sendToTarget();
		}
	}
}
