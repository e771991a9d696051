/*
 * Startup and main screen: loads settings, asks for missing runtime permissions, resolves a device
 * id and the app version, then wires a filterable customer list and an Nplf list around one shared
 * Customer object. Every onResume empties and redraws both lists and runs Login, which asks the
 * server on a worker thread for the user bound to the device id and shows the reply in the action
 * bar subtitle. Pending data in a local DBHelper table triggers a warning before refreshes, and
 * from the menu it can be uploaded, after which the table is cleared.
 */
package com.alralia.bcashmobile;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    /**
     * activity and context both hold this instance; activity is used for runOnUiThread and finish
     * inside anonymous classes, context where a plain Context is passed.
     */
    MainActivity activity;
    Context context;
    ListView lv_Nplf;
    EditText et_CustFilter;
    /**
     * Shared model read by the list views: customersList, customersFilteredList, nplfList and
     * currentCust, which the customer click handler sets.
     */
    Customer customers;
    SwipeRefreshLayout pullToRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        activity = this;
        context = this;

        // Settings are loaded before any Global value is read below, and the user credentials are
        // reset to "none" on every create.
        Global.loadSettings(activity);
        Global.UserInfo.g_UserName = "none";
        Global.UserInfo.g_Password = "none";

        // request any missing runtime permissions; the activity is closed until they are granted
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1){
            String[] permisions = {
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.INTERNET,
                    Manifest.permission.ACCESS_NETWORK_STATE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_WIFI_STATE,
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
            };
            // Only permissions not yet granted are collected; if just the two location permissions
            // are missing, the request holds only those two.
            List<String> permisionList = new ArrayList<String>();
            for (int loop = 0; loop < permisions.length; loop++){
                if (checkSelfPermission(permisions[loop]) != PackageManager.PERMISSION_GRANTED){
                    permisionList.add(permisions[loop]);
                }
            }
            if (permisionList.size() > 0){
                requestPermissions(permisionList.toArray(new String[0]), 0);
                // finish does not return from onCreate, so the rest of this method still runs on
                // this pass.
                activity.finish();
            }
        }
        // Cleared first so an id from an earlier create does not survive when getDeviceId throws.
        Global.DEVICE_ID = "";
        // device id from the telephony service, falling back to ANDROID_ID
        PackageInfo pinfo = null;
        TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if(tManager!=null) {
            try {
                Global.DEVICE_ID = tManager.getDeviceId();
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
        // The ANDROID_ID fallback applies when the telephony call threw or gave no id.
        if (Global.DEVICE_ID == null || Global.DEVICE_ID.equals("")){
            Global.DEVICE_ID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        try {
            pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The title becomes "bCashMobile v." followed by the package versionName.
        Global.APP_VERSION = "v." + pinfo.versionName;
        getSupportActionBar().setTitle("bCashMobile " + Global.APP_VERSION);

        customers = new Customer(activity);

        lv_Nplf = findViewById(R.id.lv_Nplf);

        pullToRefresh = findViewById(R.id.pullToRefresh);
        // A pull warns about pending data but still reloads customers, and the spinner is turned
        // off as soon as getCustFromURL returns.
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                isUnsendData();
                customers.getCustFromURL();
                pullToRefresh.setRefreshing(false);
                Global.hideSoftKeyboard(activity);
            }
        });

        et_CustFilter = findViewById(R.id.et_CustFilter);
        // Only afterTextChanged acts: each edit reruns the filter over the full customer list.
        et_CustFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                custUpdateView();
            }
        });

        // create the app folder if it does not exist
        File folder = new File(Global.FOLDER_bCashMobile);
        // mkdirs also creates any missing parent directories of the app folder.
        if (!folder.exists()) {
            folder.mkdirs();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The keyboard is hidden before any menu action, including ones passed to the superclass.
        Global.hideSoftKeyboard(activity);

        switch (id) {
            case R.id.menu_Money:{
                new MoneyReport(this);
                return true;
            }
            case R.id.menu_Otcheti:{
                // Opens Kasa with only the activity, unlike the Nplf click, which also passes the
                // entry and the current customer.
                new Kasa(this);
                return true;
            }
            case R.id.menu_settings:{
                // Settings dialog: the title shows the device id; saving copies the text into
                // Global.COMPANY_NAME and persists it, while cancel changes nothing.
                final EditText et_Name = new EditText(this);
                et_Name.setText(Global.COMPANY_NAME);
                et_Name.setHint("въведете име");
                new AlertDialog.Builder(this)
                        .setTitle("ID: " + Global.DEVICE_ID)
                        .setMessage("База данни")
                        .setView(et_Name)
                        .setPositiveButton("Запис", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Global.COMPANY_NAME = et_Name.getText().toString();
                                Global.saveSettings(context);
                            }
                        })
                        .setNegativeButton("Отказ", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        })
                        .show();
                return true;
            }
            case R.id.menu_updateCust:{
                // With pending data the menu uploads it instead of reloading customers; the reload
                // runs only when the local table has nothing pending. isUnsendData also shows its
                // warning in both cases.
                if (isUnsendData()){
                    testForOldRecords();
                } else {
                    customers.getCustFromURL();
                    pullToRefresh.setRefreshing(false);
                }
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both lists are emptied and redrawn empty on every resume before Login; in this class
        // customer data returns only through a pull-to-refresh or the update menu item.
        if (customers !=null){
            customers.nplfList.clear();
            customers.customersList.clear();
            nplfUpdateView();
            custUpdateView();
            Login();
        }
    }

    @SuppressLint("DefaultLocale")
    void Login(){
        // The progress dialog cannot be cancelled, and the key listener returns true to swallow
        // every key, including Back, so only the worker's dismiss closes it.
        final ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setMessage("Свързване със сървъра. Моля изчакайте...");
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return true;
            }
        });
        dialog.show();
        // Runs on the UI thread before the worker starts, so the local table is read synchronously
        // here.
        isUnsendData();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The request runs off the UI thread; any reply containing "error", in any case,
                // takes the error branch.
                String rx = Internet.getDataFromURL(Global.getSERVER_URL(), Internet.postPars("getUser", Global.DEVICE_ID));

                if(!rx.toLowerCase().contains("error")) {
                    StringBuilder sb = new StringBuilder(rx);
                    // The padding guarantees at least six fields, so data[0] and data[1] exist
                    // even without separators: "POS1" becomes "POS1|||||dummi", which splits into
                    // "POS1", four empty strings and "dummi", giving the subtitle "POS1 ". The
                    // trailing text also stops split from dropping the inner empty fields.
                    sb.append("|||||dummi");
                    String[] data = sb.toString().split("\\|");
                    Global.FISCAL_DEVICE_NAME = data[0];

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getSupportActionBar().setSubtitle(Global.FISCAL_DEVICE_NAME + " " + data[1]);
                        }
                    });
                } else {
                    // device id split into groups of four characters
                    StringBuilder id = new StringBuilder();
                    // A space follows every fourth character, so "1234567890" becomes "1234 5678
                    // 90"; a length that is a multiple of four leaves a trailing space.
                    for (int loop = 0; loop < Global.DEVICE_ID.length(); loop++) {
                        id.append(Global.DEVICE_ID.charAt(loop));
                        if (((loop + 1) % 4) == 0) {
                            id.append(" ");
                        }
                    }

                    // The message is built as the bold grouped id, a paragraph tag, then the raw
                    // server reply.
                    StringBuilder rx1 = new StringBuilder("<b>");
                    rx1.append(id.toString());
                    rx1.append("</b><p>");
                    rx1.append(rx);
                    final String finalRx = rx1.toString();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getSupportActionBar().setSubtitle(id);
                            Global.messageBox(activity, "Грешка: ", finalRx);
                        }
                    });
                }
                // Reached in both branches, so the dialog closes after the UI update has been
                // posted, whether or not the call succeeded.
                dialog.dismiss();
            }
        });
        thread.start();
    }

    public void custUpdateView(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Matching ignores case. Customers with an empty name are always kept, and an
                // empty filter keeps every customer because contains("") is true.
                String filter = et_CustFilter.getText().toString().toLowerCase();
                customers.customersFilteredList.clear();
                for (int loop = 0; loop < customers.customersList.size(); loop++) {
                    String custName = customers.customersList.get(loop).getName().toLowerCase();
                    if (custName.equals("") || custName.contains(filter)) {
                        customers.customersFilteredList.add(customers.customersList.get(loop));
                    }
                }
                // A new adapter and click listener replace the old ones on each call instead of
                // updating them.
                Customer.CustAdapter adapter1 = new Customer.CustAdapter(context, R.layout.cust_list_row,customers.customersFilteredList);
                ListView lv_Cust = findViewById(R.id.lv_Cust);
                lv_Cust.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // position indexes the filtered list, which is the list the adapter shows.
                        // Picking a customer sets currentCust and loads that customer's Nplf
                        // entries.
                        customers.currentCust = customers.customersFilteredList.get(position);
                        customers.getNplfFromURL();
                    }
                });
                lv_Cust.setAdapter(adapter1);
                ((Customer.CustAdapter)lv_Cust.getAdapter()).notifyDataSetChanged();
                lv_Cust.invalidateViews();
            }
        });
    }

    public void nplfUpdateView(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The adapter is built over the live nplfList, so the cleared list in onResume
                // shows as an empty view.
                Customer.NplfAdapter adapter = new Customer.NplfAdapter(context, R.layout.nplf_list_row,customers.nplfList);
                lv_Nplf.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Customer.Nplf eNPlf = customers.nplfList.get(position);
                        // Opens Kasa for the tapped entry together with the customer chosen
                        // earlier in the customer list.
                        new Kasa(activity, eNPlf, customers.currentCust);
                    }
                });
                lv_Nplf.setAdapter(adapter);
                ((Customer.NplfAdapter)lv_Nplf.getAdapter()).notifyDataSetChanged();
                lv_Nplf.invalidateViews();
            }
        });
    }

    // test for unsent data to server
    boolean isUnsendData(){
        // The helper is opened, read and closed in one step; a null from get means nothing is
        // pending.
        DBHelper dbHalper = new DBHelper(activity);
        dbHalper.openDB();
        String unsend = dbHalper.get();
        dbHalper.closeDB();
        if (unsend != null){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Posted to the UI thread because callers include the pull-to-refresh handler
                    // and menu actions as well as Login.
                    Global.messageBox(context, "Внимание!", "Има неизпратени данни!<p>" + unsend);
                }
            });
        }
        // Any non-null result, even an empty string, counts as pending data.
        return unsend != null;
    }

    void testForOldRecords(){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // A result above zero from isNetwork is taken as a usable connection; otherwise an
                // error box is shown and nothing is read.
                if(Internet.isNetwork(activity) > 0) {
                    DBHelper dbHalper = new DBHelper(activity);
                    dbHalper.openDB();
                    // The table is read again here on the worker thread instead of reusing the
                    // caller's result.
                    String unsend = dbHalper.get();
                    dbHalper.closeDB();
                    if (unsend != null) {
                        String rx = Internet.getDataFromURL(Global.getSERVER_URL(), Internet.postPars("setFiscalResult", unsend));
                        // Only a reply containing "success", in any case, clears the local table;
                        // on any other reply the data stays for a later attempt and the reply is
                        // shown.
                        if (rx.toLowerCase().contains("success")){
                            dbHalper.openDB();
                            dbHalper.clear();
                            dbHalper.closeDB();
                            Global.messageBox(context, "Браво", "Всичко е наред :)");
                        } else {
                            Global.messageBox(context, "Възникна проблем при изпращане на стари данни към сървъра!",rx);
                        }
                    }
                } else {
                    Global.messageBox(context, "Грешка", "Няма връзка с интернет!");
                }
            }
        });
        thread.start();
    }
}
