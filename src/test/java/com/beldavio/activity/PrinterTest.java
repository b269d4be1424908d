/*
 * Exercises the printer flow end to end on Robolectric's Bluetooth shadows. Before each test,
 * Bluetooth is turned on with a shared set of paired devices and a WorkService is created. Screens
 * are opened through open, and afterwards everything is destroyed and the BTRWThread connection is
 * closed. The tests cover auto-connect at start, printing through the page's resorder bridge,
 * ConnectBTPairedActivity's paired and searched lists, and the location-permission prompt. They
 * also cover connecting by tapping a row, a failed connect, and the answers to a pairing request
 * and a disconnect. Waits on the app's own threads go through Loop.until.
 */
package com.beldavio.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;

import com.beldavio.Loop;
import com.beldavio.service.Global;
import com.beldavio.service.WorkService;
import com.evvodex.hgytrui.R;
import com.lvrenyang.rwbt.BTRWThread;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class PrinterTest {
    /**
     * The addresses' leading parts matter: the list tests expect MPT's device and the 8C:DE:52
     * device under fixed printer names, HC06 under its own name, and PHONE's device left out.
     */
    private static final String MPT = "00:02:0A:01:02:03";
    private static final String HC06 = "98:D3:31:01:02:03";
    private static final String PHONE = "11:22:33:44:55:66";
    private final Context app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Tests change this set after setup and expect the app to see the change on its next read, as
     * the paired-list test does by clearing it.
     */
    private final Set<BluetoothDevice> paired = new HashSet<>();
    private final ServiceController<WorkService> service = Robolectric.buildService(WorkService.class);
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void bluetoothOnWithTheWorkService() {
        // Bluetooth is on and the service exists before any screen opens, so
        // WorkService.workThread is already set when a screen uses it.
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(paired);
        service.create();
    }

    @After
    public void closeAll() {
        for (ActivityController<?> screen : screens) screen.destroy();
        service.destroy();
        // BTRWThread's connection is static and outlives the service, so it is closed here to keep
        // one test's printer from staying connected into the next.
        BTRWThread.Close();
    }

    private <T extends Activity> T open(Class<T> screen) {
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        screens.add(controller);
        // One second of looper time lets work the screen posted with a delay during start-up run
        // before the test goes on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return controller.get();
    }

    private static BluetoothDevice device(String address, String name, int majorClass) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBluetoothClass(new BluetoothClass(majorClass));
        return device;
    }

    /** Robolectric gives every device the same socket. */
    private static BluetoothSocket socket() throws IOException {
        // Built from MPT only to reach that shared socket: its output sink holds what the app
        // wrote, and closing it makes later connects fail.
        return ShadowBluetoothDevice.newInstance(MPT).createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    private String savedAddress() {
        // Same prefs name, key and default as BluetoothPairRequestReceiver reads, so "test" here
        // means no address was saved.
        return app.getSharedPreferences("bt", Context.MODE_PRIVATE).getString("address", "test");
    }

    private static String latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert was ever shown or the latest one was dismissed, so Loop.until keeps
        // waiting instead of matching a stale dialog.
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    private static List<Object> listed(ConnectBTPairedActivity list) {
        ListView view = list.findViewById(R.id.listView1);
        List<Object> names = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            // Each row of the list adapter is a map whose shown name sits under
            // ConnectBTPairedActivity.PRINTERNAME.
            names.add(((Map<?, ?>) view.getAdapter().getItem(i)).get(ConnectBTPairedActivity.PRINTERNAME));
        }
        return names;
    }

    private static void press(Activity screen, int button) {
        screen.findViewById(button).performClick();
        // Ten milliseconds of looper time runs what the click posted without running far ahead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    private static Intent found(BluetoothDevice device) {
        return new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device);
    }

    private static void receive(Activity screen, Intent intent) {
        screen.sendBroadcast(intent);
        // Broadcast receivers run on the main looper, so idling delivers the intent before the
        // test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startAutoConnectsTheFirstPairedPrinterAndSavesIt() throws Exception {
        paired.add(device(PHONE, "手机", BluetoothClass.Device.Major.PHONE));
        paired.add(device(MPT, "MPT-II", BluetoothClass.Device.Major.IMAGING));
        open(MainActivity.class);
        // Only MPT's device is a printer here, so the app must skip the phone, save MPT's address
        // and have the connection open by then.
        Loop.until(() -> MPT.equals(savedAddress()));
        assertTrue(WorkService.workThread.isConnected());
    }

    @Test
    public void bridgePrintsOnTheSavedPrinterAndAsksToConnectWhenNoneIs() throws Exception {
        // Saving MPT first makes the app connect to it at start without a pick from the list.
        app.getSharedPreferences("bt", Context.MODE_PRIVATE).edit().putString("address", MPT).commit();
        MainActivity main = open(MainActivity.class);
        Loop.until(() -> WorkService.workThread.isConnected());
        MainActivity.WebAppInterface bridge = (MainActivity.WebAppInterface)
                shadowOf(main.<android.webkit.WebView>findViewById(R.id.webView1)).getJavascriptInterface("resorder");
        bridge.showToast("已下单");
        assertEquals("已下单", ShadowToast.getTextOfLatestToast());

        bridge.printText("桌号1 宫保鸡丁 ￥28");
        // The bridge is expected to append a newline, and the printer receives GBK bytes as
        // BlueToothPrint encodes them.
        byte[] expected = "桌号1 宫保鸡丁 ￥28\n".getBytes("GBK");
        InputStream printer = shadowOf(socket()).getOutputStreamSink();
        // The write happens on another thread, so the test waits until the shared socket's sink
        // holds every expected byte before reading.
        Loop.until(() -> available(printer) >= expected.length);
        byte[] got = new byte[expected.length];
        assertEquals(expected.length, printer.read(got));
        assertArrayEquals(expected, got);

        // With a printer connected, setBT must ask about connecting another one; answering yes
        // closes the connection and opens the list screen.
        bridge.setBT();
        assertEquals(Global.isConnectOtherPrinter, latestDialogMessage());
        StartActivityTest.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(WorkService.workThread.isConnected());
        assertEquals(ConnectBTPairedActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Now nothing is connected, so printing must ask to connect, and setBT must go straight to
        // the list screen without asking.
        bridge.printText("桌号2");
        Loop.until(() -> Global.toast_notconnect.equals(latestDialogMessage()));
        StartActivityTest.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(ConnectBTPairedActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        bridge.setBT();
        assertEquals(ConnectBTPairedActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    private static int available(InputStream in) {
        try {
            return in.available();
        } catch (IOException e) {
            // Wrapped as AssertionError so the lambda given to Loop.until, which cannot throw
            // IOException, can call it.
            throw new AssertionError(e);
        }
    }

    @Test
    public void pairedListShowsPrintersOfTheThreePrefixesOrSaysThereAreNone() {
        paired.add(device(MPT, "MPT-II", BluetoothClass.Device.Major.IMAGING));
        paired.add(device("8C:DE:52:01:02:03", "GP-58", BluetoothClass.Device.Major.IMAGING));
        paired.add(device(HC06, "HC-06", BluetoothClass.Device.Major.UNCATEGORIZED));
        paired.add(device(PHONE, "手机", BluetoothClass.Device.Major.PHONE));
        ConnectBTPairedActivity list = open(ConnectBTPairedActivity.class);
        // The names are compared as a set because the paired set is a HashSet and its order is not
        // fixed.
        press(list, R.id.pariedButton);
        assertEquals(Set.of("MPT蓝牙打印机", "佳博蓝牙打印机", "HC-06"), new HashSet<>(listed(list)));

        // Clearing the very set the adapter shadow holds empties the list on the next press and
        // brings the no-paired toast.
        paired.clear();
        press(list, R.id.pariedButton);
        assertEquals(List.of(), listed(list));
        assertEquals("没有已配对的蓝牙打印机，请点击   搜索并连接蓝牙打印机  按钮", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchListsFoundDevicesButPhonesAndSaysWhenNoneIsFound() {
        // Granting coarse location lets the search start discovery; the next test leaves it out
        // and expects no discovery.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ConnectBTPairedActivity list = open(ConnectBTPairedActivity.class);
        press(list, R.id.searchButton);
        assertTrue(adapter.isDiscovering());
        receive(list, new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        assertEquals("正在搜索蓝牙打印机，请稍等...", ShadowToast.getTextOfLatestToast());
        // Devices are expected in the order they were found: PHONE's device is dropped, and a
        // device with a null name shows as 未知设备.
        receive(list, found(device(MPT, "MPT-II", BluetoothClass.Device.Major.IMAGING)));
        receive(list, found(device(PHONE, "手机", BluetoothClass.Device.Major.PHONE)));
        receive(list, found(device(HC06, null, BluetoothClass.Device.Major.UNCATEGORIZED)));
        receive(list, new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertEquals(List.of("MPT蓝牙打印机", "未知设备"), listed(list));

        // A second search that finds nothing must end with the none-found toast.
        press(list, R.id.searchButton);
        receive(list, new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        receive(list, new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertEquals("未搜索到蓝牙打印机", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchWithoutLocationPermissionOrWithACancelledRequestExplainsWhy() {
        ConnectBTPairedActivity list = open(ConnectBTPairedActivity.class);
        press(list, R.id.searchButton);
        assertFalse(adapter.isDiscovering());
        // The permission the screen asked for is answered as denied with request code 1; an empty
        // result after that, as when the request is cancelled, must bring the same explanation.
        String[] asked = shadowOf(list).getLastRequestedPermission().requestedPermissions;
        list.onRequestPermissionsResult(1, asked, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(latestDialogMessage().contains("定位权限"));

        // Reset so the second check cannot pass on the dialog left from the denial.
        ShadowDialog.reset();
        list.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertTrue(latestDialogMessage().contains("定位权限"));
    }

    @Test
    public void tappingAPrinterConnectsItAndClosesTheList() throws Exception {
        paired.add(device(HC06, "HC-06", BluetoothClass.Device.Major.UNCATEGORIZED));
        open(MainActivity.class);
        ConnectBTPairedActivity list = open(ConnectBTPairedActivity.class);
        press(list, R.id.pariedButton);
        ListView rows = list.findViewById(R.id.listView1);
        // Tapping row 0, the only paired device, must show a progress dialog naming it, close the
        // list, connect, and save its address.
        rows.performItemClick(null, 0, 0);
        assertEquals(Global.toast_connecting + " HC-06", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
        Loop.until(list::isFinishing);
        Loop.until(() -> Global.toast_success.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(HC06, savedAddress());
    }

    @Test
    public void failedPickIsRetriedThroughOpenBluetoothThread() throws Exception {
        paired.add(device(HC06, "HC-06", BluetoothClass.Device.Major.UNCATEGORIZED));
        // Closing the shared socket makes the next connect fail, so the pick must end with the
        // connection-failed dialog after the list closes.
        socket().close(); // the printer does not answer
        open(MainActivity.class);
        ConnectBTPairedActivity list = open(ConnectBTPairedActivity.class);
        press(list, R.id.pariedButton);
        ((ListView) list.findViewById(R.id.listView1)).performItemClick(null, 0, 0);
        Loop.until(list::isFinishing);
        Loop.until(() -> Global.toast_fail.equals(latestDialogMessage()));
    }

    @Test
    public void pairingRequestIsAnsweredAndThePrintersDisconnectEndsTheConnection() throws Exception {
        BluetoothDevice printer = device(MPT, "MPT-II", BluetoothClass.Device.Major.IMAGING);
        paired.add(printer);
        MainActivity main = open(MainActivity.class);
        Loop.until(() -> MPT.equals(savedAddress()));
        // Sent ordered because BluetoothPairRequestReceiver calls abortBroadcast after setting the
        // PIN, and aborting applies to ordered broadcasts.
        main.sendOrderedBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, printer), null);
        shadowOf(Looper.getMainLooper()).idle();
        // The PIN set on the device must be the bytes of "0000".
        assertArrayEquals("0000".getBytes(), shadowOf(printer).getPin());

        // The disconnect names the saved printer, so the connection must close and the next print
        // must ask to connect again.
        receive(main, new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, printer));
        assertFalse(WorkService.workThread.isConnected());
        ((MainActivity.WebAppInterface) shadowOf(main.<android.webkit.WebView>findViewById(R.id.webView1))
                .getJavascriptInterface("resorder")).printText("桌号3");
        Loop.until(() -> Global.toast_notconnect.equals(latestDialogMessage()));
    }
}
