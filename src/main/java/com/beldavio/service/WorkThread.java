package com.beldavio.service;

import android.os.Handler;
import android.os.HandlerThread;

import com.lvrenyang.rwbt.BTRWThread;

/**
 * WorkService's thread: opens the printer connection and answers 100005 to WorkService's
 * handlers, arg1 1 when connected or 0 when not, arg2 the caller's code, obj the address.
 */
public class WorkThread extends HandlerThread {

	public WorkThread() {
		super("WorkThread");
	}

	public void connectBt(final String address, final int from) {
		new Handler(getLooper()).post(new Runnable() {
			@Override
			public void run() {
				int result = BTRWThread.Open(address) ? 1 : 0;
				WorkService.notifyHandlers(100005, result, from, address);
			}
		});
	}

	public boolean isConnected() {
		return BTRWThread.IsOpened();
	}
}
