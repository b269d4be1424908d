package com.beldavio.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Asks the update url for the newest version, answered as {"version":"1.2","url":"...","des":"..."}.
 * Sends 2011 (obj the download url, data "des") when that version is newer than the installed one,
 * else 2012; a failed request or an unreadable answer sends 2012 too.
 */
public class CheckUpdateThread extends Thread {
	private Handler handler;
	private String version;
	private String url;

	public CheckUpdateThread(Handler handler, String version, String url) {
		this.handler = handler;
		this.version = version;
		this.url = url;
	}

	@Override
	public void run() {
		try {
			InputStream in = HttpGetUtils.open(url).getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			for (int n; (n = in.read(buf)) != -1;) {
				body.write(buf, 0, n);
			}
			in.close();
			JSONObject json = new JSONObject(body.toString("UTF-8"));
			if (isNewer(json.getString("version"), version)) {
				Message msg = handler.obtainMessage(2011, json.getString("url"));
				Bundle data = new Bundle();
				data.putString("des", json.optString("des"));
				msg.setData(data);
				handler.sendMessage(msg);
				return;
			}
		} catch (Exception e) {
			Log.d1("check update: " + e);
		}
		handler.sendEmptyMessage(2012);
	}

	/**
	 * Compares the versions part by part as numbers; a missing part counts as 0.
	 */
	private static boolean isNewer(String remote, String local) {
		String[] r = remote.trim().split("\\.");
		String[] l = local.trim().split("\\.");
		for (int i = 0; i < Math.max(r.length, l.length); i++) {
			int a = i < r.length ? Integer.parseInt(r[i]) : 0;
			int b = i < l.length ? Integer.parseInt(l[i]) : 0;
			if (a != b) return a > b;
		}
		return false;
	}
}
