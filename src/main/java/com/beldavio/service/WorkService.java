/*
 * Keeps a WorkThread alive for as long as the service exists and forwards its results to
 * registered handlers. onCreate publishes the thread in the static workThread field, so callers
 * reach it without binding, and onDestroy quits it and sets the field back to null.
 */
package com.beldavio.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs the work thread that connects the printer, and hands its answers to every added handler.
 */
public class WorkService extends Service {
	public static WorkThread workThread = null;
	/**
	 * Copy-on-write, so notifyHandlers can iterate over the list while another thread adds or
	 * removes a handler.
	 */
	private static List<Handler> handlers = new CopyOnWriteArrayList<Handler>();

	public static void addHandler(Handler handler) {
		if (!handlers.contains(handler)) handlers.add(handler);
	}

	public static void delHandler(Handler handler) {
		handlers.remove(handler);
	}

	static void notifyHandlers(int what, int arg1, int arg2, Object obj) {
		for (Handler handler : handlers) {
			handler.obtainMessage(what, arg1, arg2, obj).sendToTarget();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		workThread = new WorkThread();
		workThread.start();
	}

	@Override
	public void onDestroy() {
		workThread.quit();
		workThread = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
