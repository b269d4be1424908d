/*
 * Lists Bluetooth devices so the user can pick a printer, then starts a connection to the chosen
 * one. Both buttons fill one shared list. The paired button loads bonded devices filtered by
 * address prefix. The search button starts discovery, and BluetoothSearchReceiver adds each found
 * device to the same list. On Android 6.0 and later, search first asks for coarse location and
 * resumes from onRequestPermissionsResult once granted. Tapping a row cancels discovery, shows a
 * progress dialog and passes the address to WorkService's work thread; MHandler, registered with
 * WorkService for the activity's lifetime, closes the activity when it receives message 100005.
 */
package com.beldavio.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.lvrenyang.rwbt.BTRWThread;
import com.evvodex.hgytrui.R;
import com.beldavio.service.Global;
import com.beldavio.service.WorkService;
import com.beldavio.utils.BlueToothUtils;
import com.beldavio.utils.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The activity is its own click, item-click and permission-result listener, so onCreate registers
 * `this` on both buttons and the list.
 */
public class ConnectBTPairedActivity extends Activity implements
        AdapterView.OnItemClickListener, View.OnClickListener,
        ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * These four keys are shared by every row map and the adapter's `from` array; each one maps,
     * by position, to a view id in the list item layout.
     */
    public static final String ICON = "ICON";
    public static final String PRINTERNAME = "PRINTERNAME";
    public static final String PRINTERMAC = "PRINTERMAC";
    public static final String BTTEXTVIEW = "BTTEXTVIEW";

    /**
     * The same instance must be passed to WorkService.delHandler in onDestroy, so it is kept in a
     * field rather than created inline.
     */
    private Handler mHandler = null;

    private BroadcastReceiver broadcastReceiver = null;
    private IntentFilter intentFilter = null;

    /**
     * Created once in onCreate and reused for every connection attempt; MHandler cancels it when
     * the connection message arrives.
     */
    private ProgressDialog dialog;

    private ProgressBar progressBarSearchStatus;

    private Button pairedButton, searchButton;
    private SimpleAdapter dataAdapter = null;
    private ListView listView;
    /**
     * Backing list of the adapter. Every change is followed by notifyDataSetChanged so the list
     * view redraws, and onDestroy sets it to null.
     */
    private List<Map<String, Object>> boundedPrinters;

    /**
     * ARGB colours. The button whose source fills the list gets the selected colour and the other
     * is reset to the default.
     */
    private int buttonDefaultBGColor = 0xffdce0de;
    private int buttonSelectedColor = 0xfff5d9c7;

    /**
     * Set true only by the DISCOVERY_STARTED broadcast and cleared by both buttons, by a row tap
     * and by DISCOVERY_FINISHED. It decides whether the "nothing found" toast appears.
     */
    private boolean searching = false;
    /**
     * The value must be a compile-time constant to serve as a case label, and it ties the request
     * in onClick to the branch in onRequestPermissionsResult.
     */
    private final int mLocationRequestCode = 1;

    /**
     * Static, with only a weak reference to the activity, so a handler still held by WorkService
     * does not keep a destroyed activity reachable. Once the activity is collected, messages are
     * dropped.
     */
    static class MHandler extends Handler {
        WeakReference<ConnectBTPairedActivity> mActivity;

        MHandler(ConnectBTPairedActivity activity) {
            mActivity = new WeakReference<ConnectBTPairedActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ConnectBTPairedActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }
            // Only what == 100005 is acted on; any other message is ignored.
            switch (msg.what) {
                case 100005:
                    // The dialog can already be null if onDestroy ran first.
                    if (theActivity.dialog != null)
                        theActivity.dialog.cancel();
                    theActivity.finish();
                    Log.d("if connect:" + BTRWThread.IsOpened());
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case mLocationRequestCode:
                // Only the first entry is checked because onClick requests exactly one permission
                // under this code. A cancelled request gives empty arrays and counts as refused.
                if (grantResults.length > 0 && permissions[0].equals(Manifest.permission.ACCESS_COARSE_LOCATION) &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {// 同意定位的权限请求
                    getSearchBTDevice();
                    Log.d("request internet granted");
                } else {
                    // This returns true after a plain refusal and false once "don't ask again" was
                    // ticked, so it picks which explanation to show. Neither dialog asks for the
                    // permission again.
                    boolean shouldShow = ActivityCompat
                            .shouldShowRequestPermissionRationale(
                                    ConnectBTPairedActivity.this,
                                    Manifest.permission.ACCESS_COARSE_LOCATION);
                    if (shouldShow) {// 拒绝授予定位权限，但是没有勾选“不在询问”
                        new AlertDialog.Builder(ConnectBTPairedActivity.this,
                                AlertDialog.THEME_HOLO_LIGHT)
                                .setTitle("提示")
                                .setMessage(
                                        "搜索周围的蓝牙设备需要定位权限，您已拒绝此权限请求，若想搜索周围的蓝牙设备，请再次点击搜索按钮，然后同意定位的权限请求")
                                .setPositiveButton("确定",
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                // Both the button and the cancel path only dismiss;
                                                // the user must tap search again or change system
                                                // settings.
                                                dialog.dismiss();
                                            }
                                        })
                                .setOnCancelListener(
                                        new DialogInterface.OnCancelListener() {

                                            @Override
                                            public void onCancel(
                                                    DialogInterface dialog) {
                                                dialog.dismiss();
                                            }
                                        }).show();
                    } else {// 拒绝定位的权限请求，并且勾选“不再询问”
                        new AlertDialog.Builder(ConnectBTPairedActivity.this,
                                AlertDialog.THEME_HOLO_LIGHT)
                                .setTitle("提示")
                                .setMessage(
                                        "您已拒绝定位的权限请求。"
                                                + "如果要搜索周围的蓝牙设备，请您在系统的设置中找到该应用，然后给该应用授予定位权限，然后再搜索。（授予定位权限的原因：搜索周围的蓝牙设备需要定位权限）")
                                .setPositiveButton("确定",
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                dialog.dismiss();
                                            }
                                        })
                                .setOnCancelListener(
                                        new DialogInterface.OnCancelListener() {

                                            @Override
                                            public void onCancel(
                                                    DialogInterface dialog) {
                                                dialog.dismiss();
                                            }
                                        }).show();
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connectbtpaired);

        dialog = new ProgressDialog(this);

        // The receiver is registered before the list and adapter exist, which onReceive tolerates
        // through its null check.
        initBroadcast();

        boundedPrinters = new ArrayList<Map<String, Object>>();

        listView = findViewById(R.id.listView1);

        progressBarSearchStatus = findViewById(R.id.progressBar1);
        // Hidden until a search starts; the paired path hides it again.
        progressBarSearchStatus.setVisibility(View.GONE);

        searchButton = findViewById(R.id.searchButton);
        searchButton.setOnClickListener(this);
        searchButton.setBackgroundColor(buttonDefaultBGColor);

        pairedButton = findViewById(R.id.pariedButton);
        pairedButton.setOnClickListener(this);
        pairedButton.setBackgroundColor(buttonDefaultBGColor);

        // create simple adapter and bind it with list view, show device name
        // and mac address
        dataAdapter = new SimpleAdapter(this, boundedPrinters,
                R.layout.list_item_printernameandmac, new String[]{ICON,
                PRINTERNAME, PRINTERMAC, BTTEXTVIEW}, new int[]{
                R.id.btListItemPrinterIcon, R.id.tvListItemPrinterName,
                R.id.tvListItemPrinterMac, R.id.BTConnectTextView});
        listView.setAdapter(dataAdapter);
        listView.setOnItemClickListener(this);

        mHandler = new MHandler(this);
        // Registered after the dialog exists, so a message can always reach a built dialog while
        // the activity is alive.
        WorkService.addHandler(mHandler);

        // Asks to turn Bluetooth on at start with false. The list methods call it again with true
        // and continue only if it is already on or the call returns 100340.
        if (!BlueToothUtils.isOpen()) {
            BlueToothUtils.openBlueTooth(this, false);
        }
    }

    @Override
    protected void onDestroy() {
        // The receiver and handler are detached before the list and adapter are nulled. A
        // broadcast arriving in between is caught by the null checks in onReceive.
        uninitBroadcast();
        WorkService.delHandler(mHandler);
        dataAdapter = null;
        mHandler = null;
        // Dismissing the dialog before the window goes away avoids a leaked-window error.
        if (dialog != null)
            dialog.dismiss();
        dialog = null;
        boundedPrinters.clear();
        boundedPrinters = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.pariedButton:
                // Clearing this first means the DISCOVERY_FINISHED broadcast caused by the
                // cancelDiscovery in getBoundedPrinters shows no "nothing found" toast.
                searching = false;

                pairedButton.setBackgroundColor(buttonSelectedColor);
                searchButton.setBackgroundColor(buttonDefaultBGColor);
                // Defers the fill to a later turn of the main looper after the click returns; the
                // work still runs on the main thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // execute the task
                        getBoundedPrinters();

                    }
                }, 1);


                break;
            case R.id.searchButton:
                searching = false;

                pairedButton.setBackgroundColor(buttonDefaultBGColor);
                searchButton.setBackgroundColor(buttonSelectedColor);
                // Below API 23 there are no runtime permissions, so the search starts directly.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // execute the task
                            getSearchBTDevice();

                        }
                    }, 1);
                    Log.d("version less 23");
                } else {// 搜索蓝牙设备也需要位置权限的android 6.0 的处理
                    int res = ContextCompat.checkSelfPermission(this,
                            Manifest.permission.ACCESS_COARSE_LOCATION);
                    // If the permission is missing, only the request is made; the search starts
                    // later from onRequestPermissionsResult, and only if it is granted.
                    if (res != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                mLocationRequestCode);
                        Log.d("denied");
                    } else {
                        Log.d("granted");
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // execute the task
                                getSearchBTDevice();

                            }
                        }, 1);
                    }
                }

                break;

            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Null on a device without Bluetooth, in which case a tap does nothing.
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

        if (null != btAdapter) {
            searching = false;
            // Discovery is stopped because a running discovery slows down a new connection.
            // Clearing searching keeps the resulting FINISHED broadcast from showing a toast.
            btAdapter.cancelDiscovery();
            // The position indexes boundedPrinters directly because the adapter shows that list in
            // order.
            String btAddress = (String) boundedPrinters.get(position).get(
                    PRINTERMAC);
            String btName = (String) boundedPrinters.get(position).get(
                    PRINTERNAME);

            dialog.setMessage(Global.toast_connecting + " " + btName);
            dialog.setIndeterminate(true);
            // Not cancelable, so the dialog stays until MHandler cancels it and finishes the
            // activity.
            dialog.setCancelable(false);
            dialog.show();

            // The result is not returned here; it arrives later as a message to the handlers
            // registered with WorkService.
            WorkService.workThread.connectBt(btAddress, 3);
        }
    }

    /**
     * Replaces the list with bonded devices whose address starts with one of three prefixes, and
     * drops all others. For two of the prefixes the shown name is replaced by a fixed label. For
     * example, an address starting "98:D3:31" is kept under its own name, while one starting "AA:"
     * is dropped. If bonded devices exist but none match, the list stays empty and no toast is
     * shown.
     */
    private void getBoundedPrinters() {

        if (BlueToothUtils.isOpen()
                || BlueToothUtils.openBlueTooth(ConnectBTPairedActivity.this,
                true) == 100340) {

            // Reset to false after each device, so one match cannot carry over to the next device.
            boolean isPrinter = false;
            progressBarSearchStatus.setVisibility(View.GONE);
            if (boundedPrinters != null && dataAdapter != null) {
                boundedPrinters.clear();
                dataAdapter.notifyDataSetChanged();
                BluetoothAdapter btAdapter = BluetoothAdapter
                        .getDefaultAdapter();
                // Stops any running search so the receiver does not add found devices into the
                // paired list.
                btAdapter.cancelDiscovery();
                Set<BluetoothDevice> pairedDevices = btAdapter
                        .getBondedDevices();
                // The toast appears only when nothing is bonded at all, not when bonded devices
                // were all filtered out.
                if (pairedDevices.size() > 0) {
                    for (BluetoothDevice device : pairedDevices) {
                        Map<String, Object> item = new HashMap<String, Object>();
                        item.put(ICON, android.R.drawable.stat_sys_data_bluetooth);

                        String name = device.getName();

                        Log.d("address:" + device.getAddress());
                        String address = device.getAddress();
                        if (address.startsWith("00:02:0A")
                                || address.startsWith("8C:DE:52")) {
                            if (address.startsWith("00:02:0A")) {
                                name = "MPT蓝牙打印机";
                            } else {
                                name = "佳博蓝牙打印机";
                            }
                            isPrinter = true;
                        } else if (address.startsWith("98:D3:31")) {
                            isPrinter = true;
                        }
                        item.put(PRINTERNAME, name);
                        item.put(PRINTERMAC, device.getAddress());
                        item.put(BTTEXTVIEW, "连接");
                        if (isPrinter) {
                            boundedPrinters.add(item);
                            dataAdapter.notifyDataSetChanged();
                        }
                        isPrinter = false;
                    }

                } else {
                    Toast.makeText(ConnectBTPairedActivity.this,
                            "没有已配对的蓝牙打印机，请点击   搜索并连接蓝牙打印机  按钮", Toast.LENGTH_LONG)
                            .show();
                }
            }

        }
    }

    /**
     * Clears the list and restarts discovery. Rows arrive later through BluetoothSearchReceiver,
     * not from this method.
     */
    private void getSearchBTDevice() {

        if (BlueToothUtils.isOpen()
                || BlueToothUtils.openBlueTooth(ConnectBTPairedActivity.this,
                true) == 100340) {
            Log.d(" getSearchBTDevice");
            if (boundedPrinters != null && dataAdapter != null) {
                boundedPrinters.clear();
                dataAdapter.notifyDataSetChanged();

                // Shown at once; the DISCOVERY_STARTED broadcast then makes it indeterminate.
                progressBarSearchStatus.setVisibility(View.VISIBLE);
                BluetoothAdapter btAdapter = BluetoothAdapter
                        .getDefaultAdapter();
                // Cancelling first means a search already running is restarted rather than left to
                // continue.
                btAdapter.cancelDiscovery();
                btAdapter.startDiscovery();
                Log.d("start discovery");

            }
        }
    }

    /**
     * One receiver handles three actions: found devices add rows, and started and finished drive
     * the progress bar and the searching flag.
     */
    private void initBroadcast() {
        broadcastReceiver = new BluetoothSearchReceiver();
        intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(broadcastReceiver, intentFilter);
    }

    /**
     * The null check makes a second call a no-op; unregistering a receiver twice would throw
     * IllegalArgumentException.
     */
    private void uninitBroadcast() {
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }

    /**
     * An inner class, so it reads and writes the activity's list, adapter, progress bar and
     * searching flag directly.
     */
    class BluetoothSearchReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // After onDestroy these fields are null, so a late broadcast is ignored.
            if (boundedPrinters == null || dataAdapter == null)
                return;

            String action = intent.getAction();
            // Only ACTION_FOUND carries a device extra; for the other two actions this is null and
            // unused.
            BluetoothDevice device = intent
                    .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {

                if (device != null) {
                    String address = device.getAddress();
                    String name = device.getName();

                    // Search lists more than the paired path does: any found device except phones.
                    // For example, a headset with an unknown prefix is listed, while a phone
                    // returns early. The two known prefixes get fixed labels, as in
                    // getBoundedPrinters.
                    if (address.startsWith("00:02:0A")
                            || address.startsWith("8C:DE:52")) {
                        if (address.startsWith("00:02:0A")) {
                            name = "MPT蓝牙打印机";
                        } else {
                            name = "佳博蓝牙打印机";
                        }
                    } else if (device.getBluetoothClass()
                            .getMajorDeviceClass() == BluetoothClass.Device.Major.PHONE) {
                        // phones are not listed
                        return;
                    }

                    // getName can return null when the remote name is not yet known, so a fixed
                    // "unknown device" label is shown instead.
                    if (name == null) {
                        name = "未知设备";
                    }

                    Map<String, Object> item = new HashMap<String, Object>();
                    item.put(ICON, android.R.drawable.stat_sys_data_bluetooth);
                    item.put(PRINTERNAME, name);
                    item.put(PRINTERMAC, address);
                    item.put(BTTEXTVIEW, "连接");
                    // There is no duplicate check, so a device reported twice in one search
                    // appears twice.
                    boundedPrinters.add(item);
                    dataAdapter.notifyDataSetChanged();

                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED
                    .equals(action)) {

                progressBarSearchStatus.setVisibility(View.VISIBLE);
                progressBarSearchStatus.setIndeterminate(true);
                Log.d("action discovery started");
                // This is the only place searching becomes true, so only a discovery whose start
                // broadcast arrived can later show the "nothing found" toast.
                searching = true;
                Toast.makeText(ConnectBTPairedActivity.this, "正在搜索蓝牙打印机，请稍等...",
                        Toast.LENGTH_SHORT).show();
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
                    .equals(action)) {

                progressBarSearchStatus.setIndeterminate(false);
                progressBarSearchStatus.setVisibility(View.GONE);
                // For example, if the user taps the paired button during a search, searching is
                // cleared and the cancel triggers FINISHED with searching false, so no toast
                // appears even if the list is empty.
                if (searching && boundedPrinters.size() == 0)
                    Toast.makeText(ConnectBTPairedActivity.this, "未搜索到蓝牙打印机",
                            Toast.LENGTH_SHORT).show();
                searching = false;
                Log.d("action discovery finished");

            }
        }

    }
}
