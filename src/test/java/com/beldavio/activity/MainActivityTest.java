/*
 * Checks MainActivity's web screen through the Robolectric shadow of its WebView: which page and
 * JavaScript bridge it loads, and how its WebViewClient handles load errors, offline links, tel
 * links and history. It also checks how its WebChromeClient turns a confirm into a dialog, how the
 * back key behaves, and that the default uncaught-exception handler kills the process. Every test
 * works on a freshly set-up activity from the field initializers and destroys it afterwards.
 */
package com.beldavio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evvodex.hgytrui.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowJsResult;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The toast text the activity is expected to show when no network is active.
     */
    private static final String OFFLINE = "请连接网络，\"三餐点菜宝\"正常工作需要网络";
    /**
     * JUnit creates a new instance for each test method, so these initializers give every test its
     * own fully set-up activity.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();
    private final WebView webView = activity.findViewById(R.id.webView1);
    /**
     * The client the activity installed; tests call its callbacks directly instead of loading real
     * pages.
     */
    private final WebViewClient client = shadowOf(webView).getWebViewClient();

    @After
    public void close() {
        controller.destroy();
    }

    @Test
    public void loadsTheOrderingPageWithTheBridge() {
        assertEquals(activity.getString(R.string.url_index), shadowOf(webView).getLastLoadedUrl());
        assertNotNull(shadowOf(webView).getJavascriptInterface("resorder"));
    }

    @Test
    public void loadErrorHidesThePageAndRefreshReloads() {
        // Error code -2 is WebViewClient.ERROR_HOST_LOOKUP; idling the looper afterwards runs
        // anything the client posted to the main thread before the visibility is read.
        client.onPageStarted(webView, "http://localhost:18080/menu.html", null);
        client.onReceivedError(webView, -2, "unreachable", "http://localhost:18080/menu.html");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.web_layout).getVisibility());
        activity.findViewById(R.id.flush_btn).performClick();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void offlineLinkOrConnectivityChangeShowsTheOfflineHint() {
        // With a null active network the device reports no connection, so the link must be
        // consumed (true is returned) and the offline toast shown.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://localhost:18080/menu.html"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(OFFLINE, ShadowToast.getTextOfLatestToast());

        // The connectivity broadcast is sent while two activities are alive. ShadowToast is reset
        // first, so the toast from the link check cannot satisfy the next assertion.
        ActivityController<MainActivity> other = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowToast.reset();
        other.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(OFFLINE, ShadowToast.getTextOfLatestToast());
        other.destroy();
    }

    @Test
    public void telLinkDials() {
        // A tel: link must be consumed and turned into ACTION_DIAL with the same url as its data,
        // which opens the dialer rather than placing a call.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:10086"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());
    }

    @Test
    public void reachingAClearHistoryPageClearsTheHistory() {
        // A plain page must leave history alone, while the index page clears it even in upper
        // case, so the match must ignore case.
        client.onPageFinished(webView, "http://localhost:18080/menu.html");
        assertFalse(shadowOf(webView).wasClearHistoryCalled());
        client.onPageFinished(webView, "HTTP://LOCALHOST:18080/index.html");
        assertTrue(shadowOf(webView).wasClearHistoryCalled());
    }

    @Test
    public void confirmDialogAnswersThePage() {
        List<Boolean> answers = new ArrayList<>();
        // The lambda appends the result the dialog gives, so answers lists each confirm in order,
        // and a cancel adds nothing.
        JsResult confirmed = new JsResult(result -> answers.add(result.getResult()));
        shadowOf(webView).getWebChromeClient().onJsConfirm(webView, "", "删除这道菜？", confirmed);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("删除这道菜？", shadowOf(dialog).getMessage().toString());
        // The positive button must confirm, leaving answers at exactly [true].
        StartActivityTest.click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of(true), answers);

        JsResult cancelled = new JsResult(result -> answers.add(result.getResult()));
        shadowOf(webView).getWebChromeClient().onJsConfirm(webView, "", "删除这道菜？", cancelled);
        // The neutral button must cancel rather than confirm; ShadowJsResult records the cancel.
        StartActivityTest.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(((ShadowJsResult) Shadow.extract(cancelled)).wasCancelled());
    }

    @Test
    public void backGoesBackThenAsksOnceAndClosesOnASecondPress() {
        // The same KEYCODE_BACK down event is sent three times. With history, the first press goes
        // back. Without history, one press only shows a toast and the next one finishes the
        // activity.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        shadowOf(webView).setCanGoBack(true);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        shadowOf(webView).setCanGoBack(false);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void uncaughtExceptionEndsTheProcess() {
        // Calls the default handler directly, as the runtime would for an uncaught exception; the
        // activity's setup is expected to have installed a handler that kills this process.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
