package com.beldavio.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.SystemClock;

/**
 * Turns the Bluetooth adapter on and off. openBlueTooth answers with the codes MainActivity's
 * handler shows: 100337 no Bluetooth, 100338 it cannot be turned on, 100339 it did not come on in
 * time, 100340 it is on.
 */
public class BlueToothUtils {

	public static boolean isOpen() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return adapter != null && adapter.isEnabled();
	}

	/**
	 * Turns Bluetooth on; with wait, waits up to 10 s for it to come on.
	 */
	public static int openBlueTooth(Context context, boolean wait) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) return 100337;
		if (!adapter.isEnabled() && !adapter.enable()) return 100338;
		for (int i = 0; wait && !adapter.isEnabled() && i < 100; i++) {
			SystemClock.sleep(100);
		}
		return adapter.isEnabled() ? 100340 : 100339;
	}

	public static void closeBluetooth() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null) adapter.disable();
	}
}
