/*
 * Streams a download into a file on its own thread and reports to one handler. run writes each
 * chunk and sends 2014 only when the whole percent changes. If the last chunk did not reach 100 it
 * sends a final 100, and then 2008.
 */
package com.beldavio.utils;

import android.os.Handler;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Downloads the url into saveFileFullPath, sending 2014 with arg1 = percent done, then 2008 with
 * obj = saveFileFullPath; an HTTP error answer sends 2009, an I/O failure 2010.
 */
public class UpdateThread extends Thread {
	private Handler handler;
	private String url;
	private String saveFileFullPath;

	public UpdateThread(Handler handler, String url, String saveFileFullPath) {
		this.handler = handler;
		this.url = url;
		this.saveFileFullPath = saveFileFullPath;
	}

	@Override
	public void run() {
		try {
			HttpURLConnection conn = HttpGetUtils.open(url);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				handler.sendEmptyMessage(2009);
				return;
			}
			// getContentLength gives -1 when the server sends no length; total is then not
			// positive, so no progress is sent until the final 100.
			long total = conn.getContentLength();
			long done = 0;
			int percent = -1;
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(saveFileFullPath);
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) != -1;) {
				out.write(buf, 0, n);
				done += n;
				// percent starts at -1, so the first chunk always reports, even at 0. Example:
				// with total 10000, reaching done 4096 gives 40, and the next chunk reaching 8192
				// gives 81; long arithmetic keeps done * 100 from overflowing.
				if (total > 0 && done * 100 / total != percent) {
					percent = (int) (done * 100 / total);
					handler.obtainMessage(2014, percent, 0).sendToTarget();
				}
			}
			out.close();
			in.close();
			if (percent != 100) handler.obtainMessage(2014, 100, 0).sendToTarget();
			handler.obtainMessage(2008, saveFileFullPath).sendToTarget();
		} catch (IOException e) {
			Log.d1("update download: " + e);
			handler.sendEmptyMessage(2010);
		}
	}
}
