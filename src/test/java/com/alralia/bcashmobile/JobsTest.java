package com.alralia.bcashmobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Paths;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import stubs.BCashServer;
import stubs.FiscalPrinter;
import stubs.PrinterSocketShadow;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's jobs, driven from MainActivity as a user would, against the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrinterSocketShadow.class)
public class JobsTest {

    private BCashServer server;
    private MainActivity activity;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.READ_PHONE_STATE", "android.permission.INTERNET",
                "android.permission.ACCESS_NETWORK_STATE", "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.ACCESS_WIFI_STATE",
                "android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN",
                "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION");
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
        RuntimeEnvironment.getApplication().getSharedPreferences("bCashMobile", Context.MODE_PRIVATE).edit().putString("COMPANY_NAME", "demo").commit();
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    private void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView log = dialog == null ? null : (TextView) dialog.findViewById(R.id.tv_Message);
        fail("waited in vain for " + what + (log == null ? "" : "; log: " + log.getText()));
    }

    private void start() throws InterruptedException {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("login", () -> activity.getSupportActionBar().getSubtitle() != null);
    }

    private void login() throws Exception {
        server = new BCashServer(Paths.get("stubs/bcash-data.txt"));
        server.start(8765);
        start();
        assertEquals("FP01 Иван Петров", activity.getSupportActionBar().getSubtitle().toString());
    }

    private ListView list(int id) {
        return activity.findViewById(id);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String message() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    private void loadCustomers() throws InterruptedException {
        shadowOf(activity).clickMenuItem(R.id.menu_updateCust);
        waitFor("customers", () -> list(R.id.lv_Cust).getCount() == 3);
    }

    private void tapCustomer(int position, int documents) throws InterruptedException {
        list(R.id.lv_Cust).performItemClick(null, position, position);
        waitFor("documents", () -> list(R.id.lv_Nplf).getCount() == documents);
    }

    /** Opens the document dialog of the first customer's document at position. */
    private Dialog openDocument(int position) throws InterruptedException {
        loadCustomers();
        tapCustomer(0, 2);
        list(R.id.lv_Nplf).performItemClick(null, position, position);
        return ShadowDialog.getLatestDialog();
    }

    private static String log(Dialog dialog) {
        return text(dialog.getWindow().getDecorView(), R.id.tv_Message);
    }

    private void waitForLog(Dialog dialog, String... parts) throws InterruptedException {
        waitFor(String.join(", ", parts) + " in the log", () -> {
            for (String part : parts) {
                if (!log(dialog).contains(part)) return false;
            }
            return true;
        });
    }

    private String stored() {
        DBHelper db = new DBHelper(activity);
        db.openDB();
        String data = db.get();
        db.closeDB();
        return data;
    }

    @Test
    public void startShowsTheDeviceIdInFoursWhenNoServerAnswers() throws Exception {
        start();
        assertEquals("bCashMobile v.2.00", activity.getSupportActionBar().getTitle());
        assertEquals("3569 3803 5643 809", activity.getSupportActionBar().getSubtitle().toString());
        waitFor("error box", () -> message().contains("Проверете Интернет връзката"));
        // a device without telephony gives no id: ANDROID_ID stands in
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setDeviceId(null);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549");
        start();
        assertEquals("9774 d56d 682e 549", activity.getSupportActionBar().getSubtitle().toString());
    }

    @Test
    public void knownDeviceLogsIn() throws Exception {
        login();
        assertEquals("FP01", Global.FISCAL_DEVICE_NAME);
    }

    @Test
    public void customersLoadFromTheMenu() throws Exception {
        login();
        loadCustomers();
        View row = list(R.id.lv_Cust).getAdapter().getView(0, null, list(R.id.lv_Cust));
        assertEquals("101 ЕИК:201234567", text(row, R.id.tv_Id));
        assertEquals("Аптека Здраве ООД", text(row, R.id.tv_Name));
        assertEquals("вход от двора", text(row, R.id.tv_Note));
    }

    @Test
    public void filterKeepsNamesHoldingTheTextInAnyCase() throws Exception {
        login();
        loadCustomers();
        ((EditText) activity.findViewById(R.id.et_CustFilter)).setText("ХЛЕБ");
        assertEquals(1, list(R.id.lv_Cust).getCount());
        assertEquals("Хлебозавод Изгрев АД", ((Customer.Cust) list(R.id.lv_Cust).getItemAtPosition(0)).getName());
    }

    @Test
    public void tappingACustomerListsItsDocuments() throws Exception {
        login();
        loadCustomers();
        tapCustomer(0, 2);
        ListView lv = list(R.id.lv_Nplf);
        View overdue = lv.getAdapter().getView(0, null, lv);
        assertEquals("док № 0000001234 / 03.12.2026    120.00 EUR", text(overdue, R.id.tv_Doc));
        assertEquals("неплатена", text(overdue, R.id.tv_Status));
        assertEquals("дължи 40.00 EUR", text(overdue, R.id.tv_Suma));
        assertEquals(Color.RED, ((TextView) overdue.findViewById(R.id.tv_Suma)).getCurrentTextColor());
        assertEquals("от преди 12 дни", text(overdue, R.id.tv_Dni));
        assertEquals(R.drawable.ic_dp05, shadowOf(((ImageView) overdue.findViewById(R.id.img_Pic)).getDrawable()).getCreatedFromResId());
        View due = lv.getAdapter().getView(1, null, lv);
        assertEquals(Color.rgb(17, 128, 17), ((TextView) due.findViewById(R.id.tv_Suma)).getCurrentTextColor());
        assertEquals("падеж след 3 дни", text(due, R.id.tv_Dni));
        assertEquals(R.drawable.ic_money, shadowOf(((ImageView) due.findViewById(R.id.img_Pic)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void documentDialogTakesOnlyAWholeAmount() throws Exception {
        login();
        Dialog dialog = openDocument(0);
        View v = dialog.getWindow().getDecorView();
        assertEquals("0000001234 от 03.12.2026", text(v, R.id.tv_Title));
        assertEquals("Аптека Здраве ООД", text(v, R.id.tv_Subtitle));
        EditText suma = (EditText) v.findViewById(R.id.et_Suma);
        assertEquals("40.00", suma.getText().toString());
        assertTrue(v.findViewById(R.id.btn_KasovBon).isEnabled());
        assertFalse(v.findViewById(R.id.btn_MoneyOnly).isEnabled());
        suma.getText().append("5");
        assertEquals("40.00", suma.getText().toString());
        suma.setText("-12.");
        assertEquals(Color.RED, suma.getCurrentTextColor());
        assertEquals(View.INVISIBLE, v.findViewById(R.id.btn_KasovBon).getVisibility());
        assertEquals(View.INVISIBLE, v.findViewById(R.id.btn_Invoice).getVisibility());
        suma.getText().append("5");
        assertEquals(View.VISIBLE, v.findViewById(R.id.btn_MoneyOnly).getVisibility());
        suma.setText("abc");
        assertEquals("", suma.getText().toString());
        v.findViewById(R.id.btn_Cancel).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void fiscalReceiptIsPrintedAndReported() throws Exception {
        login();
        FiscalPrinter printer = PrinterSocketShadow.pair("FP01");
        // a bonded device that gives no name comes before the printer
        Set<BluetoothDevice> bonded = new LinkedHashSet<>();
        bonded.add(ShadowBluetoothDevice.newInstance("00:11:22:33:44:66"));
        bonded.addAll(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
        Dialog dialog = openDocument(0);
        dialog.findViewById(R.id.btn_KasovBon).performClick();
        waitForLog(dialog, "Касов апарат: FP-STUB ST000001", "success");
        assertEquals(4000, printer.dayTotal);
        assertEquals(0.0, server.saldo("5001"), 0.001);
        assertNull(stored());
    }

    @Test
    public void invoiceOriginalPaysAndCopyPrintsText() throws Exception {
        login();
        FiscalPrinter printer = PrinterSocketShadow.pair("FP01");
        Dialog dialog = openDocument(1);
        dialog.findViewById(R.id.btn_Invoice).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForLog(dialog, "success");
        assertEquals(6050, printer.dayTotal);
        assertEquals(0.0, server.saldo("5002"), 0.001);
        dialog.findViewById(R.id.btn_Invoice).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitForLog(dialog, "Затваряне на служебен бон", "success");
        assertEquals(6050, printer.dayTotal);
    }

    @Test
    public void refusedPrinterCommandStopsTheRunAndStoresNothing() throws Exception {
        login();
        FiscalPrinter printer = PrinterSocketShadow.pair("FP01");
        // a receipt left open on the printer, so that the app's opening command is refused
        Fiscal open = new Fiscal();
        open.MakeCommand(0x30, "1,0000,1");
        printer.in.write(open.buf, 0, open.bufLen);
        printer.out.skip(printer.out.available());
        Dialog dialog = openDocument(0);
        dialog.findViewById(R.id.btn_KasovBon).performClick();
        waitForLog(dialog, "Error: грешка в командата", "нищо не е записано");
        assertFalse(log(dialog).contains("Затваряне"));
        assertNull(stored());
        assertEquals(40.0, server.saldo("5001"), 0.001);
    }

    @Test
    public void paymentWithoutReceiptIsRecorded() throws Exception {
        login();
        Dialog dialog = openDocument(1);
        dialog.findViewById(R.id.btn_MoneyOnly).performClick();
        waitForLog(dialog, "Записано плащане 60.50 EUR по док № 0000001240");
        assertEquals(0.0, server.saldo("5002"), 0.001);
    }

    @Test
    public void printerReportsRun() throws Exception {
        login();
        FiscalPrinter printer = PrinterSocketShadow.pair("FP01");
        printer.dayTotal = 12345;
        shadowOf(activity).clickMenuItem(R.id.menu_Otcheti);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_Otchet_46).performClick();
        waitForLog(dialog, "Натрупана сума: 123.45 EUR");
        dialog.findViewById(R.id.btn_Otchet_Z).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForLog(dialog, "Дневен Z отчет", "success");
        assertEquals(0, printer.dayTotal);
        dialog.findViewById(R.id.btn_Otchet_S).performClick();
        waitForLog(dialog, "Отчет №2", "Обща сума: 0.00 лв.");
    }

    @Test
    public void cashCountShowsTheDifferenceAndIsSent() throws Exception {
        login();
        shadowOf(activity).clickMenuItem(R.id.menu_Money);
        View v = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        waitFor("server total", () -> text(v, R.id.tv_MoneySystem).contains("Обща сума: 0.00 лв."));
        ((EditText) v.findViewById(R.id.et_100)).setText("12");
        ((EditText) v.findViewById(R.id.et_5)).setText("3");
        assertEquals("1 215.00 EUR\n-1 215.00 EUR", text(v, R.id.tv_Money));
        v.findViewById(R.id.btn_SentMail).performClick();
        waitFor("reply box", () -> message().contains("Получено преброяване: 1 215.00 EUR"));
        assertTrue(server.cashCounts().get(0).contains("<b100>12.00</b100>"));
        assertTrue(server.cashCounts().get(0).contains("<otch>1</otch>"));
    }

    @Test
    public void settingsKeepTheDatabaseNameOnlyWhenSaved() throws Exception {
        login();
        for (int button : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            shadowOf(activity).clickMenuItem(R.id.menu_settings);
            AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(settings).getView()).setText("nosuchdb");
            settings.getButton(button).performClick();
            shadowOf(getMainLooper()).idle();
            assertEquals(button == DialogInterface.BUTTON_NEGATIVE ? "demo" : "nosuchdb", Global.COMPANY_NAME);
        }
        Global.COMPANY_NAME = "";
        start();
        assertEquals("nosuchdb", Global.COMPANY_NAME);
        waitFor("error box", () -> message().contains("няма база данни 'nosuchdb'"));
    }

    @Test
    public void unsentResultBlocksPrintingAndIsSentFromTheMenu() throws Exception {
        login();
        Dialog dialog = openDocument(0);
        DBHelper db = new DBHelper(activity);
        db.openDB();
        db.insert("<root>\n<idNode>1</idNode>\n<id>5001</id>\n<sum>40.00</sum>\n<c_38>\n</c_38>\n</root>");
        db.closeDB();
        dialog.findViewById(R.id.btn_KasovBon).performClick();
        waitForLog(dialog, "Има неизпратени данни към сървъра");
        dialog.findViewById(R.id.btn_Cancel).performClick();
        shadowOf(activity).clickMenuItem(R.id.menu_updateCust);
        waitFor("sent", () -> message().contains("Всичко е наред"));
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
                && String.valueOf(shadowOf((AlertDialog) d).getMessage()).contains("Има неизпратени данни!")));
        assertNull(stored());
        assertEquals(0.0, server.saldo("5001"), 0.001);
    }

    @Test
    public void printerReplyCountsOnlyWhenFramedAndItsChecksumIsChecked() throws Exception {
        start();
        Kasa.KasaCommand cmd = new Kasa(activity).new KasaCommand("46", "", "46 Справка суми");
        cmd.setRxData("\u0015");
        assertFalse(cmd.isOK);
        FiscalPrinter printer = new FiscalPrinter();
        Fiscal fiscal = new Fiscal();
        fiscal.MakeCommand(0x46, "");
        printer.in.write(fiscal.buf, 0, fiscal.bufLen);
        byte[] reply = new byte[printer.out.available()];
        printer.out.read(reply);
        String rx = Global.toUnicode(reply, 0, reply.length);
        cmd.setRxData(rx);
        assertTrue(cmd.isOK && cmd.isOkBCC);
        assertEquals("0", cmd.parts[1]);
        cmd.setRxData(rx.substring(0, rx.length() - 2) + "0\u0003");
        assertTrue(cmd.isOK);
        assertTrue(cmd.toXML().contains("<bcc>err</bcc>"));
    }

    @Test
    public void frameSequenceRunsFrom32To127() {
        Fiscal fiscal = new Fiscal();
        fiscal.MakeCommand(0x3E, null);
        assertEquals(32, fiscal.buf[2]);
        for (int i = 0; i < 95; i++) fiscal.MakeCommand(0x3E, null);
        assertEquals(127, fiscal.buf[2]);
        fiscal.MakeCommand(0x3E, null);
        assertEquals(32, fiscal.buf[2]);
    }

    @Test
    public void documentRowWithABadAmountZeroesBothAmounts() {
        Customer customer = new Customer(null);
        customer.updateNplfList("1|5001|0000001234|10.5|x|4|03.12.2026|NY|неплатена");
        Customer.Nplf nplf = customer.nplfList.get(0);
        assertEquals(0.0, nplf.getSuma() + nplf.getSaldo(), 0.0);
        assertEquals(4, nplf.getDni());
        assertTrue(nplf.getAllowPrintFiscalBon());
        assertEquals("неплатена", nplf.getStatus());
    }
}
