/*
 * Splash screen that checks for network, shows the installed version name and runs an update check
 * on a background thread whose results come back as numbered messages to updateHandler. Code 2011
 * stores the download URL and offers an upgrade dialog, 2012 opens MainActivity, 2009 and 2010
 * hand the URL to a browser, 2014 moves the progress bar, and 2008 installs a downloaded APK only
 * after its signatures match this app's. mUpdateDownloadUrl links the 2011 message to the later
 * download or browser step.
 */
package com.beldavio.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvodex.hgytrui.R;
import com.umeng.example.analytics.MyUm;
import com.beldavio.utils.BlueToothUtils;
import com.beldavio.utils.CheckUpdateThread;
import com.beldavio.utils.HttpGetUtils;
import com.beldavio.utils.Log;
import com.beldavio.utils.UpdateThread;

import fb.ksy.vky;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

public class StartActivity extends BaseAactivity {
	private RelativeLayout relativeLayout;
	private Button btn;
	private Handler updateHandler;
	/**
	 * Starting at 0 makes the first back press always show the toast, because the current time
	 * minus 0 exceeds 2000.
	 */
	private long exitTime = 0;
	private String mUpdateDownloadUrl = null;
	/**
	 * Stays null until a download starts, so message 2014 checks for null before touching it.
	 */
	private ProgressDialog progressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyUm.ac(this);
		setContentView(R.layout.activity_start);
		
		initView();
		// The handler must exist before checkNetWork, which passes it to the update thread and may
		// send 2012 on it directly.
		initHandler();
		showVersion();
		checkNetWork();
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				openNeededHard();
			}
		}, 1000);
		vky.umeng(this);
	}

	protected void onDestroy() {
		// Drops queued update results so a late message cannot open another screen after this one
		// is destroyed.
		updateHandler.removeCallbacksAndMessages(null);
		
		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_DOWN) {
			return super.onKeyDown(keyCode, event);
		}
		// Example: a press at 10000 ms with exitTime 0 shows the toast and stores 10000; a press
		// at 11500 ms gives 1500, which is not above 2000, so Bluetooth is closed and the activity
		// finishes.
		if ((System.currentTimeMillis() - this.exitTime) > 2000) {
			Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
			this.exitTime = System.currentTimeMillis();
		} else {
			BlueToothUtils.closeBluetooth();
			this.finish();
			return super.onKeyDown(keyCode, event);
		}
		// Consumes the first press so the activity stays open.
		return true;
	}

	private void createProgressDialog() {
		progressDialog = new ProgressDialog(this, AlertDialog.THEME_HOLO_LIGHT);
		progressDialog.setMax(100);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setTitle("app升级下载");
		progressDialog.setProgress(-progressDialog.getProgress());
		// 点击屏幕或按Back键均无效为false
		progressDialog.setCancelable(false);
		// 在对话框以外触摸屏幕无效
		progressDialog.setCanceledOnTouchOutside(false);

		progressDialog.setIcon(R.drawable.ic_launcher);
		progressDialog.setMessage("下载中，请稍后...");
		progressDialog.show();
	}

	private void initView() {
		relativeLayout = this.findViewById(R.id.start_rel);
		btn = this.findViewById(R.id.flush_btn);
		// Each tap re-runs the network check and, when online, starts another update-check thread.
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkNetWork();
			}
		});
	}

	private void openNeededHard() {
		SharedPreferences share = getSharedPreferences("bt", MODE_PRIVATE);
		// "test" is the default when no address is saved, so only a stored address triggers the
		// Bluetooth check.
		String address = share.getString("address", "test").trim();
		if (!address.equals("test")) {
			// 蓝牙代号不为空
			if (!BlueToothUtils.isOpen()) {
				// 蓝牙未打开
				BlueToothUtils.openBlueTooth(this, false);
			}
		}
	}

	private void showVersion() {
		String version = getVersionName();
		TextView versionName = this.findViewById(R.id.textView2);
		versionName.setText("版本V" + version);
	}

	private boolean checkNetWork() {
		boolean result = true;
		// Offline hides the layout and starts no check; the user can retry with the refresh
		// button.
		if (!HttpGetUtils.isOpenNetwork(this)) {
			Log.d("no network");
			relativeLayout.setVisibility(View.GONE);
			result = false;
		} else {
			Log.d("has network");
			relativeLayout.setVisibility(View.VISIBLE);
			String version = getVersionName();
			if (version != null) {
				Thread t = new CheckUpdateThread(updateHandler, version, getResources().getString(R.string.url_updata));
				t.start();
			} else {
				// 无法取得版本号，直接进入主界面
				updateHandler.sendEmptyMessage(2012);
			}
		}
		return result;
	}

	private void initHandler() {
		updateHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 2011: // 有最新版本
					Bundle bundle = msg.getData();
					// The update message carries the download URL in obj and the release notes
					// under the "des" key of its bundle.
					mUpdateDownloadUrl = (String) msg.obj;
					showUpdateHint(bundle.getString("des"));
					break;
				case 2012: // 没有最新版本
					launchMainActivity();
					break;
				case 2009:
				case 2010:
					softUpdateByBroswer();
					break;
				case 2008: // 下载完成，启动安装
					String saveFileFullPath = (String) msg.obj;
					// Only an APK signed like the running app is handed to the installer; anything
					// else, or an installer that cannot be started, falls back to the main screen.
					if(saveFileFullPath != null && isSignedLikeThisApp(saveFileFullPath)){
						try {
							File file = new File(saveFileFullPath);
							Intent it = new Intent(Intent.ACTION_VIEW);
							it.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
							StartActivity.this.startActivity(it);
							StartActivity.this.finish();
						} catch (Exception e) {
							Log.d1(e.toString());
							launchMainActivity();
						}
					}else{
						launchMainActivity();
					}
					break;
				case 2014: // 更新进度
					if (progressDialog != null) {
						progressDialog.setProgress(msg.arg1);
						// Max is 100, so a value of 100 or more means the download is done and the
						// dialog is closed.
						if (progressDialog.getProgress() >= 100) {
							progressDialog.dismiss();
						}
					}
					break;
				}
			}
		};
	}

	private void launchMainActivity() {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		this.finish();
	}

	private void appUpdate() {
		try {
			// Downloads only when external storage is mounted; otherwise, or if anything throws,
			// the URL is opened in a browser instead.
			if (!isCanUseSD()) {
				softUpdateByBroswer();
			} else {
				startDownloadThread();
			}
		} catch (Exception e) {
			softUpdateByBroswer();
		}
	}

	private void startDownloadThread() {
		// The file is written directly under the external storage root.
		String saveFileFullPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "tfdiancaibao";
		Thread t = new UpdateThread(updateHandler, mUpdateDownloadUrl, saveFileFullPath);
		t.start();
		// The dialog appears after the thread starts; progress messages arriving before it exists
		// are skipped by the null check in message 2014.
		createProgressDialog();
	}

	private void showUpdateHint(String des) {
		String hint;
		// Empty release notes give a generic hint; otherwise the notes follow a heading line.
		if (des.equals("")) {
			hint = "检测到新版本";
		} else {
			hint = "更新内容如下：\n" + des;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);

		builder.setTitle("检测到新版本");
		builder.setMessage(hint);
		builder.setPositiveButton("升级", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				appUpdate();
				dialog.dismiss();
			}
		});

		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Declining the update continues to the main screen, just as a "no new version"
				// result would.
				Intent intent = new Intent(StartActivity.this, MainActivity.class);
				startActivity(intent);
				dialog.dismiss();
				finish();
			}
		});
		// The dialog is cancelable by default, so the back key lands here and also continues to
		// the main screen.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.cancel();
				Intent intent = new Intent(StartActivity.this, MainActivity.class);
				startActivity(intent);
				dialog.dismiss();
				finish();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void softUpdateByBroswer() {
		Uri uri = Uri.parse(mUpdateDownloadUrl);
		Intent it = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(it);
		// This screen closes after handing off to the browser, so the app does not continue to
		// MainActivity.
		StartActivity.this.finish();
	}

	private boolean isCanUseSD() {
		boolean result = true;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			result = true;
		} else {
			Log.d("sd can't sd");
			result = false;
		}
		return result;
	}

	private boolean isSignedLikeThisApp(String apkPath) {
		PackageManager manager = this.getPackageManager();
		try {
			PackageInfo archive = manager.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
			PackageInfo installed = manager.getPackageInfo(this.getPackageName(), PackageManager.GET_SIGNATURES);
			// Rejects an unreadable archive, one with no signatures, or one whose package name
			// differs from this app's.
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| installed.signatures == null || !this.getPackageName().equals(archive.packageName)) {
				return false;
			}
			// Signatures are compared as sets, so order does not matter: archive {A,B} matches
			// installed {B,A}, but {A} does not match {A,B}.
			return new HashSet<Signature>(Arrays.asList(archive.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
		} catch (Exception e) {
			Log.d1(e.toString());
			return false;
		}
	}

	/**
	 * Returns null if the lookup throws; checkNetWork then skips the update check and goes
	 * straight to the main screen.
	 */
	private String getVersionName() {
		PackageManager manager = this.getPackageManager();
		String version = null;
		PackageInfo packInfo;
		try {
			packInfo = manager.getPackageInfo(this.getPackageName(), 0);
			version = packInfo.versionName;
		} catch (Exception e) {
		}
		return version;
	}

}
