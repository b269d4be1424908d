package com.beldavio.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.beldavio.Loop;
import com.beldavio.utils.CheckUpdateThread;
import com.evvodex.hgytrui.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final String updateUrl = app.getString(R.string.url_updata);
    private final String apkUrl = URI.create(updateUrl).resolve("/app.apk").toString();
    private final byte[] apk = new byte[10000];
    private String update = "{\"version\":\"1.0\",\"url\":\"" + apkUrl + "\",\"des\":\"\"}";
    private int apkStatus = 200;
    private HttpServer server;

    @Before
    public void serve() throws IOException {
        apk[0] = 'P';
        server = HttpServer.create(new InetSocketAddress("localhost", URI.create(updateUrl).getPort()), 0);
        server.createContext(URI.create(updateUrl).getPath(), ex -> answer(ex, 200, update.getBytes("UTF-8")));
        server.createContext("/app.apk", ex -> answer(ex, apkStatus, apk));
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private static void answer(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private static StartActivity start() {
        return Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    private static Intent nextScreen(StartActivity activity) throws InterruptedException {
        Loop.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void assertGoesToMain(StartActivity activity) throws InterruptedException {
        assertEquals(MainActivity.class.getName(), nextScreen(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    private static AlertDialog updateDialog() throws InterruptedException {
        Loop.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sameVersionShowsItAndGoesOnToMain() throws Exception {
        StartActivity activity = start();
        assertEquals("版本V1.0", ((TextView) activity.findViewById(R.id.textView2)).getText().toString());
        assertGoesToMain(activity);
    }

    @Test
    public void newerVersionShowsItsDescriptionAndCancelOrBackGoesOn() throws Exception {
        update = "{\"version\":\"1.1\",\"url\":\"" + apkUrl + "\",\"des\":\"修复打印\"}";
        StartActivity activity = start();
        AlertDialog dialog = updateDialog();
        assertEquals("更新内容如下：\n修复打印", shadowOf(dialog).getMessage().toString());
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertGoesToMain(activity);

        ShadowDialog.reset();
        StartActivity second = start();
        updateDialog().cancel();
        assertGoesToMain(second);
    }

    @Test
    public void upgradeDownloadsWithProgressThenGoesOnForAnUnsignedFile() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        update = "{\"version\":\"1.0.1\",\"url\":\"" + apkUrl + "\",\"des\":\"\"}";
        StartActivity activity = start();
        click(updateDialog(), DialogInterface.BUTTON_POSITIVE);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertGoesToMain(activity);
        assertEquals(100, progress.getProgress());
        assertFalse(progress.isShowing());
        File saved = new File(Environment.getExternalStorageDirectory(), "tfdiancaibao");
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void downloadErrorOpensTheUrlInTheBrowser() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        apkStatus = 404;
        update = "{\"version\":\"2\",\"url\":\"" + apkUrl + "\",\"des\":\"\"}";
        StartActivity activity = start();
        click(updateDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent browser = nextScreen(activity);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(apkUrl, browser.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void offlineHidesTheScreenUntilRefreshFindsTheNetwork() throws Exception {
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(null);
        StartActivity activity = start();
        assertEquals(View.GONE, activity.findViewById(R.id.start_rel).getVisibility());
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).peekNextStartedActivity());

        shadowOf(manager).setActiveNetworkInfo(network);
        activity.findViewById(R.id.flush_btn).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.start_rel).getVisibility());
        assertGoesToMain(activity);
    }

    @Test
    public void savedPrinterTurnsBluetoothOnAndTwoBackPressesClose() {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        app.getSharedPreferences("bt", Context.MODE_PRIVATE).edit().putString("address", "00:02:0A:01:02:03").commit();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        StartActivity activity = start();
        assertFalse(adapter.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(adapter.isEnabled());

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
        assertFalse(adapter.isEnabled());
    }

    @Test
    public void updateCheckComparesVersionsAsNumbersAndFallsBackOnBadAnswers() throws Exception {
        assertEquals(2011, check("1.9", "{\"version\":\"1.10\",\"url\":\"u\"}"));
        assertEquals(2012, check("1.0", "{\"version\":\"1.0.0\",\"url\":\"u\"}"));
        assertEquals(2012, check("1.2", "{\"version\":\"1.1.9\",\"url\":\"u\"}"));
        assertEquals(2012, check("1.0", "not json"));
    }

    private int check(String installed, String answer) throws InterruptedException {
        update = answer;
        List<Integer> got = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                got.add(msg.what);
            }
        };
        new CheckUpdateThread(handler, installed, updateUrl).start();
        Loop.until(() -> !got.isEmpty());
        return got.get(0);
    }
}
