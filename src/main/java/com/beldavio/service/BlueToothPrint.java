package com.beldavio.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.lvrenyang.rwbt.BTRWThread;

import java.io.IOException;

/**
 * Prints text on the connected receipt printer, which reads GBK.
 */
public class BlueToothPrint {
	private Handler handler;

	public BlueToothPrint(Handler handler) {
		this.handler = handler;
	}

	/**
	 * Sends the text's GBK bytes to the printer; a failed write sends 100330 with data "err".
	 */
	public void parseText(String text) {
		try {
			BTRWThread.Write(text.getBytes("GBK"));
		} catch (IOException e) {
			Message msg = handler.obtainMessage(100330);
			Bundle data = new Bundle();
			data.putString("err", "打印失败：" + e.getMessage());
			msg.setData(data);
			handler.sendMessage(msg);
		}
	}
}
