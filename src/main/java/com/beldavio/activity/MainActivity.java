/*
 * Hosts a WebView that loads the index URL from resources and lets page scripts, through a
 * JavaScript bridge named "resorder", show toasts, print text and open Bluetooth printer setup.
 * Two Handlers split the work: `handler`, on the main thread, turns page-load, network and
 * Bluetooth status codes into toasts, dialogs and layout changes, and is also registered with
 * WorkService so the service can post to it. `printHandler` lives on a dedicated PrintThread with
 * its own Looper, so automatic printer connection and printing run off the UI thread. Connectivity
 * changes are tracked by a broadcast receiver in `haveNet`, and repeated hints are throttled by
 * timestamps. onDestroy releases the WebView, handlers, service, receivers and print looper.
 */
package com.beldavio.activity;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lvrenyang.rwbt.BTRWThread;
import com.lvrenyang.rwbt.OpenBluetoothThread;
import com.evvodex.hgytrui.R;
import com.beldavio.receiver.BluetoothPairRequestReceiver;
import com.beldavio.service.BlueToothPrint;
import com.beldavio.service.Global;
import com.beldavio.service.WorkService;
import com.beldavio.utils.BlueToothUtils;
import com.beldavio.utils.HttpGetUtils;
import com.beldavio.utils.Log;

import java.util.List;
import java.util.Set;

public class MainActivity extends BaseAactivity {
    /**
     * Text of the no-network toast, shown only through notNetworkHint so its throttling applies.
     */
    private final static String netDisconnectHint = "请连接网络，\"三餐点菜宝\"正常工作需要网络";
    /**
     * Message codes. The WebViewClient posts the LOAD_* codes to `handler`. BTCONNECT and
     * PRINTCONTENT are handled only by printHandler, and NOTCONNECTBTPRINT is sent back from the
     * print thread to `handler` so the dialog opens on the main thread.
     */
    static final int LOAD_ING = 99;
    static final int LOAD_COMPLETE = 100;
    static final int LOAD_ERROR = 101;
    static final int LOAD_REWORK = 102;
    static final int BTCONNECT = 103;
    static final int BTCONNECTSUCCESS=104;
    static final int PRINTCONTENT=108;
    static final int NOTCONNECTBTPRINT=109;
    /**
     * Request code that lets onActivityResult tell the file-chooser result apart from other
     * activity results.
     */
    public final static int FILECHOOSER_RESULTCODE = 5173;

    /**
     * Created in registerHandler while onCreate runs on the main thread. Page callbacks, the print
     * thread and WorkService all post to it.
     */
    private Handler handler = null;
    private WebView webView = null;
    private RelativeLayout webLayout=null;
    private ProgressBar pBar = null;
    private Button flushButton=null;
    private NetChangeReceiver receiver = null;
    private BluetoothPairRequestReceiver bluetoothPairRequestReceiver=null;
    /**
     * Written by NetChangeReceiver and read in shouldInterceptRequest. It starts true, so no hint
     * is posted before the first connectivity broadcast.
     */
    private boolean haveNet = true;
    /**
     * Time of the last back press that showed the exit toast. onKeyDown compares against it for
     * the two-second double press.
     */
    private long exitTime = 0;  //退出时间
    /**
     * hintNotNetworkTime limits notNetworkHint to one check every 3 seconds. hintBGNotNetworkTime
     * limits background hints to one every 10 minutes.
     */
    private long hintNotNetworkTime=0;
    private long hintBGNotNetworkTime=0;
    /**
     * Set by onReceivedError and cleared by onPageStarted. It decides whether the web layout is
     * shown or hidden and whether Back navigates history.
     */
    private boolean error=false;
    /**
     * Pending page file-input callback, held between openFileChooser and onActivityResult.
     */
    private ValueCallback<Uri> mUploadMessage;
    private PrintThread printThread=null;
    /**
     * Assigned inside PrintThread.run, so it stays null until that thread has started its loop.
     * Every sender checks it for null first.
     */
    private Handler printHandler=null;
    private BlueToothPrint btPrint=null;
    /**
     * Time of the last "printer not connected" hint, used to allow at most one every second.
     */
    private long hintTime=0;
    /**
     * Regex patterns from resources. After a page finishes, a lowercased URL that fully matches
     * one of them clears the WebView history.
     */
    private String[] clearHisUrls=null;

    @Override
    protected void finalize() {
        // Closes the BTRWThread connection when the activity object is finalized.
        BTRWThread.Close();
    }

    @SuppressLint("HandlerLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("onCreate");
        // Loaded before setWebView starts the first page load, because onPageFinished reads it.
        clearHisUrls=getResources().getStringArray(R.array.clear_history);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The order matters here. `handler` must exist before the WebView clients can post to it,
        // and initView must assign `webView` before setWebView configures it.
        registerHandler();
        initView();
        setWebView();
        CookieSyncManager.createInstance(this);
        WorkService.addHandler(handler);
        // BlueToothPrint receives the main-thread handler, so its status messages arrive in
        // registerHandler's callback.
        btPrint=new BlueToothPrint(handler);
        // A Toast needs a Looper, so the crash hook shows it from a new thread that prepares one.
        // The crashing thread sleeps 2 seconds so the toast can appear, then kills the whole
        // process.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                new Thread(){
                    @Override
                    public void run(){
                        Looper.prepare();
                        BTRWThread.Close();
                        Toast.makeText(getApplicationContext(), "很抱歉，程序出现异常，即将退出。请稍后重新打开应用", Toast.LENGTH_LONG).show();
                        Looper.loop();
                    }
                }.start();
                try{
                    Thread.sleep(2000);
                }
                catch(Exception e){
                }
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
        // WorkService exposes its worker as a static field. The service is started only when that
        // field is still null.
        if(WorkService.workThread==null){
            Intent intent =new Intent(MainActivity.this, WorkService.class);
            startService(intent);
        }
        // printHandler is created inside the thread, so it can still be null right after start().
        // The 1-second delayed post gives the thread time to create it. If it is still null, the
        // automatic connect is skipped and not retried.
        printThread=new PrintThread();
        printThread.start();
        new Handler().postDelayed(new Runnable(){
            @Override
            public void run() {
                if(printHandler!=null) printHandler.sendEmptyMessage(BTCONNECT);
                Log.d("run connect");
            }
        }, 1000);
        registerNetChangeReceiver();
        registerPariRequestReceiver();
    }
    /**
     * Runs on the print thread through BTCONNECT. It prefers the address saved after the last
     * successful connection. Otherwise it walks the bonded devices and connects only the first
     * whose address starts with one of two fixed prefixes. With no adapter it only toasts, and
     * with no saved address and no matching device it does nothing.
     */
    private void autoConnectBT(){
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, "设备没有蓝牙模块，不能连接蓝牙打印机", Toast.LENGTH_LONG).show();
        }
        else{
            // Returns null when nothing has been saved; see getSuccessConnectedMac.
            String address=getSuccessConnectedMac();
            if(address!=null){
                if(WorkService.workThread!=null) WorkService.workThread.connectBt(address, 1);
            }
            else{
                Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
                // If there are paired devices
                if (pairedDevices.size() > 0) {
                    // Loop through paired devices
                    for (BluetoothDevice device : pairedDevices) {
                       if((device.getAddress()).startsWith("00:02:0A")||(device.getAddress()).startsWith("8C:DE:52")){
                           if(WorkService.workThread!=null) WorkService.workThread.connectBt(device.getAddress(), 1);
                           return;
                       }
                    }
                }
            }
        }
    }
    /**
     * The pending callback is answered even on cancel or with no data, with null in that case. It
     * is then cleared so a later result cannot reach a stale page callback.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if(requestCode == FILECHOOSER_RESULTCODE){
            Uri result = null;
            if(mUploadMessage!=null && intent != null && resultCode== RESULT_OK){
                result = intent.getData();
            }
            if(mUploadMessage!=null){
                mUploadMessage.onReceiveValue(result);
                mUploadMessage=null;
            }
        }
    }

    private void registerHandler() {
        // Unhandled codes return false, which passes the message on to the Handler's own
        // handleMessage.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case LOAD_ING:
                        break;
                    case LOAD_COMPLETE:
                        Log.d("load complete");
                        // The layout is shown only when this load produced no error, so a failed
                        // page stays hidden after its finish callback.
                        if(!error) webLayout.setVisibility(View.VISIBLE);
                        break;
                    case LOAD_ERROR:
                        Log.d("load error");
                        // When the device is offline, the network hint replaces hiding the layout,
                        // and the layout keeps its current visibility.
                        if(!HttpGetUtils.isOpenNetwork(MainActivity.this)){
                            notNetworkHint();
                            break;
                        }
                        if(error) webLayout.setVisibility(View.GONE);
                        break;
                    case NOTCONNECTBTPRINT:
                        hintConnectBTPrinter(Global.toast_notconnect);
                        break;
                    /*网络相关*/
                    case 1000:
                        notNetworkHint();
                        break;
                    // result of a bluetooth connect attempt
                    case 100005:
                        responseBTConnect(msg);
                        break;
                    case 100330:
                    	// The error text travels in the message bundle under "err".
                    	String err=msg.getData().getString("err");
                        Toast.makeText(MainActivity.this, err, Toast.LENGTH_LONG).show();
                        break;
                    case 100332:
                        Toast.makeText(MainActivity.this, Global.sendPNClose, Toast.LENGTH_LONG).show();
                        break;
                    case 100333:
                        Toast.makeText(MainActivity.this, Global.sendPNAutoStart, Toast.LENGTH_LONG).show();
                        break;
                    case 100334:
                    	// msg.obj is shown only when Wi-Fi is available. Otherwise a Wi-Fi prompt
                    	// is shown instead.
                    	if(!isConnectWifi()){
                    		Toast.makeText(MainActivity.this, "请连接 wifi后再使用手机捕捉功能" ,Toast.LENGTH_LONG).show();
                    		break;
                    	}
                        Toast.makeText(MainActivity.this, (String)msg.obj ,Toast.LENGTH_LONG).show();
                        break;
                    case 100337:
                        Toast.makeText(MainActivity.this, "设备没有蓝牙模块，不能连接蓝牙打印机", Toast.LENGTH_LONG).show();
                        break;
                    case 100338:
                        Toast.makeText(MainActivity.this, "蓝牙模块出现异常，请取消飞行模式或重启设备", Toast.LENGTH_LONG).show();
                        break;
                    case 100339:
                        Toast.makeText(MainActivity.this, "设备蓝牙模块出现异常，请重启设备", Toast.LENGTH_LONG).show();
                        break;
                    default:
                        return false;
                }
                return true;
            }

        });
    }
    /**
     * Both timestamps start at 0. Example: an offline event at t=0 in the foreground shows the
     * toast and sets both stamps. A second event at t=2000 is ignored because 2000 is not more
     * than 2999. One at t=3500 shows again if the app is still in the foreground. In the
     * background, a toast appears only once 600000 ms have passed since hintBGNotNetworkTime,
     * which foreground hints also reset.
     */
    private void notNetworkHint(){
        long curTime=System.currentTimeMillis();
        if(curTime-hintNotNetworkTime>2999){
            boolean hint=false;
            if(!isBackground()) hint=true;
            if(curTime-hintBGNotNetworkTime>10*60*1000){
                hint=true;
                hintBGNotNetworkTime=curTime;
            }
            hintNotNetworkTime=curTime;
            if(hint) Toast.makeText(MainActivity.this, netDisconnectHint,Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Returns true if any running process entry named after this package has an importance other
     * than IMPORTANCE_FOREGROUND. It returns false when no entry matches.
     */
    public boolean isBackground()
    {

        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses =
                activityManager.getRunningAppProcesses();
        boolean res=false;
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(getPackageName())) {
                if (appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                   res=true;
                }
            }
        }
        return res;
    }
    /**
     * Initialization of the View
     */
    private void initView() {
        // The layout is set again here. The view lookups below depend on it, and setWebView and
        // onDestroy then use the fields they fill.
        setContentView(R.layout.activity_main);
        pBar = findViewById(R.id.progressBar1);
        webView = findViewById(R.id.webView1);
        webLayout=findViewById(R.id.web_layout);
        flushButton=findViewById(R.id.flush_btn);
        // The refresh button reloads the current page, which also resets `error` through
        // onPageStarted.
        flushButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.reload();
            }
        });
    }
    /**
     * Confirming opens ConnectBTPairedActivity. If the message is Global.isConnectOtherPrinter,
     * the current BTRWThread connection is closed first so a different printer can be chosen.
     * Cancelling does nothing.
     */
    private void hintConnectBTPrinter(final String hintMessage){
        new AlertDialog.Builder(MainActivity.this, AlertDialog.THEME_HOLO_LIGHT)
        .setTitle("提示").setMessage(hintMessage)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                    if(hintMessage.equals(Global.isConnectOtherPrinter)) BTRWThread.Close();
                    launchConnectBTActivity();
                    dialog.dismiss();
                    }
                }).setNegativeButton("取消",null).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        }).show();
    }
    private void responseBTConnect(Message msg){
        Log.d("msg thread id:" + Thread.currentThread().getId());
        // arg1 selects the branch (0 or 1), arg2 the follow-up, and msg.obj carries the device
        // address as a String.
        int result = msg.arg1;
        switch (result) {
            case 0:
                switch (msg.arg2) {
                    case 1:
                        break;
                    case 2:
                        showHint(Global.toast_fail);
                        break;
                    case 3:
                        Log.d("usually connect btprinter");
                        Toast.makeText(this, "正在连接蓝牙打印机，请稍等...", Toast.LENGTH_LONG).show();
                        // For arg1 0 with arg2 3, a fresh OpenBluetoothThread is started for the
                        // address in msg.obj. It reports back through the same main-thread
                        // handler.
                        OpenBluetoothThread openBTThread = new OpenBluetoothThread(handler,(String)msg.obj);
                        openBTThread.start();
                        break;
                    default:
                        break;

                }
                break;
            case 1:
                // Writes under the "bt" preferences and "address" key that getSuccessConnectedMac
                // reads, so the next autoConnectBT reuses this printer. commit() writes
                // synchronously.
                SharedPreferences.Editor sharedata = getSharedPreferences("bt", MODE_PRIVATE).edit();  
                sharedata.putString("address",  (String)msg.obj);  
                sharedata.commit();
                switch (msg.arg2) {
                    case 1:
                        break;
                    case 2:
                    case 3:
                        Toast.makeText(this, Global.toast_success, Toast.LENGTH_LONG).show();
                        break;
                    default:
                        break;
                }
                break;
            default:;
        }
    }
    /**
     * Initialization of WebView
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setWebView() {
        webView.setFadingEdgeLength(0);

        WebSettings wbs = webView.getSettings();
        wbs.setJavaScriptEnabled(true); // enable javaScript
        wbs.setJavaScriptCanOpenWindowsAutomatically(true);
        wbs.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        wbs.setAppCacheEnabled(true);
        wbs.setAllowFileAccess(true);
        wbs.setDomStorageEnabled(true);
        wbs.setGeolocationEnabled(true);
        String agent = wbs.getUserAgentString();
        // Servers and page scripts can see the appended token in the user agent.
        agent+= " /0xiaoAppBT";

        wbs.setUserAgentString(agent);
        wbs.setSupportZoom(false);
        wbs.setBuiltInZoomControls(true);
        wbs.setDefaultTextEncodingName("UTF-8");
        webView.setVerticalFadingEdgeEnabled(true);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        webView.setHapticFeedbackEnabled(false);
        // Page scripts reach only the @JavascriptInterface methods of WebAppInterface, through the
        // global name "resorder".
        webView.addJavascriptInterface(new WebAppInterface(this), "resorder");
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar follows load progress and is hidden once progress reaches 100.
                pBar.setProgress(newProgress);
                if (newProgress == 100) {
                    pBar.setVisibility(View.GONE);
                }
                super.onProgressChanged(view, newProgress);
            }
            // These overloads carry no @Override. All three funnel into the three-argument form,
            // which stores the callback and opens a chooser for acceptType, or for any type when
            // it is null.
            public void openFileChooser( ValueCallback<Uri> uploadMsg) {
                openFileChooser(uploadMsg, null, null);
            }
            public void openFileChooser( ValueCallback<Uri> uploadMsg, String acceptType ) {
                openFileChooser(uploadMsg, acceptType, null);
            }
            public void openFileChooser( ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                mUploadMessage= uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType(acceptType==null? "*/*" : acceptType);
                startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE);
            }
            public ValueCallback<Uri> getValueCallback() {
                return mUploadMessage;
            }
            // Returning true tells WebView this dialog handles the confirm. Each path (OK, Cancel,
            // back-cancel) calls confirm or cancel so the script's confirm() call gets its answer.
            @Override
            public boolean onJsConfirm(WebView view, String url, String message,
                                       final JsResult result) {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        view.getContext(), AlertDialog.THEME_HOLO_LIGHT).setTitle("提示")
                        .setMessage(message);
                builder.setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                result.confirm();
                                dialog.dismiss();
                            }
                        });
                builder.setNeutralButton("取消",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                result.cancel();
                                dialog.dismiss();
                            }
                        });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                return true;
            }

        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view,
                                                              String url) {
                if (!haveNet) {
                    handler.sendEmptyMessage(1000);
                }
                return null;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d("pagestarted url:"+url);
                // Cleared at every page start so one failed load does not hide later pages.
                error=false;
                super.onPageStarted(view, url, favicon);
                handler.sendEmptyMessage(LOAD_ING);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // tel: links open the dialer and are never loaded. Offline navigations are blocked
                // and trigger the hint. Only online non-tel URLs return false and load in the
                // WebView.
                boolean override=true;
                Log.d("override  url:"+url);
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        Log.e("Error dialing " + url + ": " + ex.toString());
                    }
                }
                else if (!HttpGetUtils.isOpenNetwork(MainActivity.this)) {
                	handler.sendEmptyMessage(1000);
                	Log.d1("shouldOverrideUrlLoading");
                }
                else override=false;
                return override;//true不加载，false加载
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Flushes cookies at the end of each page load.
                CookieSyncManager.getInstance().sync();
                super.onPageFinished(view, url);
                handler.sendEmptyMessage(LOAD_COMPLETE);
                if(clearHisUrls!=null){
                    for(String hisUrl:clearHisUrls){
                        Log.d("url match "+hisUrl+" result:"+(url.toLowerCase().matches(hisUrl)));
                        // String.matches needs the whole lowercased URL to match. Clearing history
                        // here means Back cannot return to pages loaded before a matched page.
                        if((url.toLowerCase().matches(hisUrl))){
                            webView.clearHistory();
                            break;
                        }
                    }
                }

            }
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.d("receive error url:"+failingUrl);
                // Marks the load as failed before posting LOAD_ERROR, which reads the flag.
                error=true;
                handler.sendEmptyMessage(LOAD_ERROR);
                super.onReceivedError(view, errorCode, description, failingUrl);

            }
        });
        // Loading starts only after both clients and the bridge are set, so the first page's
        // callbacks and scripts reach them.
        webView.loadUrl(getResources().getText(R.string.url_index).toString());
    }

    /**
     * Bridge exposed to page scripts as "resorder". printText forwards text to the print thread,
     * and setBT routes to the printer selection flow.
     */
    public class WebAppInterface {
        Context mContext;
        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            mContext = c;
        }
        @JavascriptInterface
        public void showToast(String toast) {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
        }
        @JavascriptInterface
        public void printText(String str){
            // Wraps the text in a bundle under "print", the key PrintThread reads. The text is
            // dropped if printHandler has not been created yet.
            Message msg=Message.obtain();
            Bundle printContent= new Bundle();
            printContent.putString("print", str);
            msg.setData(printContent);
            msg.what=PRINTCONTENT;
            if(printHandler!=null) printHandler.sendMessage(msg);
        }
        @JavascriptInterface
        public void setBT(){
            // Three cases: no worker thread gives a restart toast, an existing connection asks
            // whether to switch printers, and otherwise the pairing screen opens directly.
            if(WorkService.workThread==null){
                Toast.makeText(mContext, "打印服务没启动，请重启APP", Toast.LENGTH_LONG).show();
            }
            else if(WorkService.workThread.isConnected()){
                Log.d("set bt alreadly connected");
                hintConnectBTPrinter(Global.isConnectOtherPrinter);
            }
            else{
                Log.d("set bt disconnected");
                launchConnectBTActivity();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks WebView history unless the last load failed. After that, two presses
        // within 2000 ms close the activity. Example: a press at t=0 shows the toast, t=1500
        // finishes, while t=2500 would show the toast again.
        boolean isBack = false;
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            if(!error && webView.canGoBack()){
                webView.goBack();
                isBack = true;
            }
            else{
                if ((System.currentTimeMillis() - exitTime) > 2000) {
                    Toast.makeText(getApplicationContext(), "再按一次退出程序",
                            Toast.LENGTH_SHORT).show();
                    exitTime = System.currentTimeMillis();
                    isBack = true;
                } else {
                    this.finish();
                }
            }
        }
        // Consumed presses return true so the default Back handling does not also finish the
        // activity.
        return isBack ? true : super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // The WebView is detached from its layout before destroy(). Queued messages on both
        // handlers are removed so no callback runs against torn-down views.
        webLayout.removeView(webView);
        webView.removeAllViews();
        webView.destroy();
        handler.removeCallbacksAndMessages(null);
        printHandler.removeCallbacksAndMessages(null);
        // Unregisters from WorkService before stopping it, so the service stops posting to this
        // handler.
        WorkService.delHandler(handler);
        stopService(new Intent(this,WorkService.class));
        unregisterNetChangeReceiver();
        unregisterPariRequestReceiver();
        BlueToothUtils.closeBluetooth();
        // Quitting the looper ends PrintThread.run. The fields are nulled afterwards.
        printThread.quit();
        printHandler=null;printThread=null;handler=null;
        super.onDestroy();
    }

    /**
     * Returns false when there is no Wi-Fi NetworkInfo. Otherwise it returns that network's
     * isAvailable().
     */
    private boolean isConnectWifi() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo mWiFiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (mWiFiNetworkInfo != null) {
            return mWiFiNetworkInfo.isAvailable();
        }
        return false;
    }

    /**
     * 广播接收器
     */
    private class NetChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals( ConnectivityManager.CONNECTIVITY_ACTION)) {
                if (HttpGetUtils.isOpenNetwork(MainActivity.this) == false) {
                    haveNet = false;
                    if (handler!=null) handler.sendEmptyMessage(1000);
                }
                else {
                    haveNet = true;
                    Log.d("connecte sucess");
                }
            }
        }
    }

    private void registerNetChangeReceiver() {
        // The receiver instance is reused if one already exists. onCreate is the only caller, and
        // unregisterNetChangeReceiver undoes it.
        if (receiver == null) receiver = new NetChangeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(receiver, filter);
    }

    private void unregisterNetChangeReceiver() {
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
    }
    private void registerPariRequestReceiver() {
        // BluetoothPairRequestReceiver hears pairing requests and ACL disconnects while the
        // activity is alive.
        if (bluetoothPairRequestReceiver == null) bluetoothPairRequestReceiver = new BluetoothPairRequestReceiver();
        IntentFilter bluetoothPairRequestFilter = new IntentFilter();
        bluetoothPairRequestFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        bluetoothPairRequestFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        registerReceiver(bluetoothPairRequestReceiver, bluetoothPairRequestFilter);
    }

    private void unregisterPariRequestReceiver() {
        if (bluetoothPairRequestReceiver != null) {
            unregisterReceiver(bluetoothPairRequestReceiver);
            bluetoothPairRequestReceiver = null;
        }
    }

    /**
     * Plain dialog with a single OK button. Cancelling it only dismisses it.
     */
    private void showHint(String hintContent) {
        new AlertDialog.Builder(MainActivity.this, AlertDialog.THEME_HOLO_LIGHT)
                .setTitle("提示").setMessage(hintContent)
                .setPositiveButton("确定", null).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                        Log.d("show hint oncancel");
                    }
                }).show();
    }
    private String getSuccessConnectedMac(){
        SharedPreferences sharedata=getSharedPreferences("bt", MODE_PRIVATE);
        // The default "test" marks "nothing saved", so both an absent key and a stored "test"
        // return null. Saved values are trimmed.
        String address=sharedata.getString("address", "test").trim();
        if(address.equals("test")) return null;
        return address;
    }
    private void launchConnectBTActivity(){
        // Opens the screen for choosing among paired printers.
        Intent intent=new Intent(MainActivity.this,ConnectBTPairedActivity.class);
        startActivity(intent);
    }

    /**
     * Runs its own Looper so printHandler handles connection and print messages one at a time, in
     * order, off the main thread.
     */
    class PrintThread extends Thread {
        private Looper looper;
        @Override
        public void run() {
            Log.d("print thread");
            // The Looper must be prepared before the Handler is constructed, so the Handler binds
            // to this thread instead of the main one.
            Looper.prepare();
            printHandler=new Handler(){
                @Override
                public void handleMessage(Message msg){
                    switch(msg.what){
                        case BTCONNECT:
                            Log.d("connect printer");
                            autoConnectBT();
                            break;
                        case PRINTCONTENT:
                            Log.d("print content:"+BTRWThread.IsOpened());
                            if(WorkService.workThread==null || !WorkService.workThread.isConnected()){
                                long curTime=System.currentTimeMillis();
                                // Example: print requests at t=0 and t=500 while disconnected give
                                // one dialog. A request at t=1200 gives a second one.
                                if(curTime - hintTime > 1000) {
                                    hintTime = curTime;
                                    handler.sendEmptyMessage(NOTCONNECTBTPRINT);
                                }
                                Log.d("not connectbtprint");
                                break;
                            }
                            Bundle getContent = msg.getData();
                            // A newline is appended to every printed string before it is handed to
                            // BlueToothPrint.
                            String printContent = getContent.getString("print") + "\n";
                            if(btPrint!=null) btPrint.parseText(printContent);
                            Log.d("printing ...");
                            break;
                        default:break;
                    }
                }
            };
            // Saved so quit() can stop the loop from another thread. Calling quit before this line
            // runs does nothing.
            looper = Looper.myLooper();
            Looper.loop();
            Log.d1("print thread quit");
        }
        public void quit() {
            if (looper != null) looper.quit();
        }
    }

}
