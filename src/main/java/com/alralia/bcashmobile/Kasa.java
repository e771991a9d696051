/*
 * Runs a full-screen dialog that drives a fiscal device over Bluetooth and exchanges data with the
 * server. One constructor builds the reports screen (Z, 46 and S reports). The other builds the
 * payment screen for one document, where the amount field decides whether the payment buttons
 * show. Device work goes through kasaPrintFiscalBonOrInvoce: it refuses to start while an earlier
 * result is still stored, then on a worker thread it connects, reads device info and time, fetches
 * a command list from the server, runs it, and posts the result. myLog keeps the last 20 messages
 * and redraws them on the UI thread.
 */
package com.alralia.bcashmobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Kasa {

    // Control characters in a fiscal device reply
    private static final int ETX = 3;
    private static final int EOT = 4;
    private static final int ENQ = 5;

    private Dialog dialog;
    private TextView tv_Info;
    private Button btn_MoneyOnly;
    private Button btn_KasovBon;
    private Button btn_Invoice;
    private Button btn_Cancel;
    private Button btn_Otchet_Z;
    private Button btn_Otchet_46;
    private Button btn_Otchet_S;
    private EditText et_Suma;
    private MainActivity activity;

    /**
     * Builds each request frame into its buf and bufLen through MakeCommand; kasaRunCommand sends
     * exactly those bytes.
     */
    Fiscal fiscal = new Fiscal();
    /**
     * Supplies idNode, id and sum for every server request made by this class.
     */
    Customer.Nplf nplf;
    /**
     * Amount sent to the server; null while the field text does not fully match the amount
     * pattern.
     */
    String paySum;
    /**
     * Open device link, or null when there is none; connetToBluetooth sets it and a finished print
     * run closes and clears it.
     */
    Bluetooth bt;
    KasaCommand lastCommand = null;
    /**
     * Synchronized because worker threads append to it while the UI thread reads it in myLog.
     */
    private List<String> logList = Collections.synchronizedList(new ArrayList<String>());

    public Kasa(MainActivity activity) {
        this.activity = activity;

        dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_otcheti);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        tv_Info = dialog.findViewById(R.id.tv_Message);
        tv_Info.setMovementMethod(new ScrollingMovementMethod());
        btn_Cancel = dialog.findViewById(R.id.btn_Cancel);
        btn_Cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel closes any open device link first; a failed close is only printed and the
                // dialog is still dismissed.
                if (bt != null) {
                    try {
                        bt.closeBT();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                dialog.dismiss();
            }
        });


        // Fake NPLF
        Customer customer = new Customer(activity);
        // kasaPrintFiscalBonOrInvoce reads nplf for every server request, so this screen builds
        // one from a pipe-separated line and gives it id -1973.
        customer.updateNplfList("||||||||||dummy");
        nplf = customer.nplfList.get(0);
        nplf.setId("-1973");


        btn_Otchet_Z = dialog.findViewById(R.id.btn_Otchet_Z);
        btn_Otchet_Z.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The Z report runs only after the confirmation returns true; the 46 report below
                // runs without asking.
                Global.myDialog(activity, "Внимание", "Приключване на касовия апарат", new Global.OnDialogResult() {
                    @Override
                    public void OnDialogResult(boolean res) {
                        if (res)
                            kasaPrintFiscalBonOrInvoce("getOtchetZ");
                    }
                });
            }
        });

        btn_Otchet_46 = dialog.findViewById(R.id.btn_Otchet_46);
        btn_Otchet_46.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                kasaPrintFiscalBonOrInvoce("getOtchet46");
            }
        });

        btn_Otchet_S = dialog.findViewById(R.id.btn_Otchet_S);
        btn_Otchet_S.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The S report is fetched from the server only, with no device link, on a worker
                // thread so the network call stays off the UI thread.
                Thread thread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        logList.clear();
                        if (Internet.isNetwork(activity) > 0) {
                            byte[] postData = Internet.postPars("getOtchetS", Global.FISCAL_DEVICE_NAME);
                            String xml = Internet.getDataFromURL(Global.getSERVER_URL(), postData);
                            myLog(xml);
                        } else {
                            myLog("Грешка: Няма връзка с интернет!");
                        }
                    }
                });
                thread.start();
            }
        });
    }

    public Kasa(MainActivity activity, Customer.Nplf nplf, Customer.Cust cust) {
        this.activity = activity;
        this.nplf = nplf;

        dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.dialog_print);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        TextView tv_Title = dialog.findViewById(R.id.tv_Title);
        tv_Title.setText(nplf.getIdDoc() + " от " + nplf.getDate());
        TextView tv_Subtitle = dialog.findViewById(R.id.tv_Subtitle);
        tv_Subtitle.setText(cust.getName());

        dialog.show();

        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        tv_Info = dialog.findViewById(R.id.tv_Message);
        tv_Info.setMovementMethod(new ScrollingMovementMethod());
        tv_Info.setText("");
        myLog("Док № " + nplf.getIdDoc());
        myLog("от " + nplf.getDate());
        myLog(nplf.getStatus());
        myLog("");
        myLog(cust.getName());
        myLog(cust.getNote());

        et_Suma = dialog.findViewById(R.id.et_Suma);
        // The filter and the watcher below use the same pattern: an optional minus, digits, then
        // up to two decimals, e.g. 12, -3.5 or 40.05.
        et_Suma.setFilters(new InputFilter[]{new Global.PartialRegexInputFilter("(-)?[0-9]+(\\.[0-9]{1,2})?")});
        // The field starts with the document's saldo at two decimals, so paySum is valid before
        // any edit.
        paySum = Global.doubleToStr(nplf.getSaldo(), 2, false);
        et_Suma.setText(paySum);
        // The watcher is added after setText, so filling in the first amount does not fire it
        // while the three buttons are still unassigned.
        et_Suma.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String s = editable.toString();
                // Text that does not fully match, such as "12.", hides both payment buttons and the
                // invoice, which sends the amount too, and clears paySum. This keeps an incomplete
                // amount from being sent.
                if (s.matches("(-)?[0-9]+(\\.[0-9]{1,2})?")) {
                    et_Suma.setTextColor(Color.BLACK);
                    btn_KasovBon.setVisibility(View.VISIBLE);
                    btn_MoneyOnly.setVisibility(View.VISIBLE);
                    btn_Invoice.setVisibility(View.VISIBLE);
                    paySum = s;
                } else {
                    et_Suma.setTextColor(Color.RED);
                    btn_KasovBon.setVisibility(View.INVISIBLE);
                    btn_MoneyOnly.setVisibility(View.INVISIBLE);
                    btn_Invoice.setVisibility(View.INVISIBLE);
                    paySum = null;
                }
            }
        });

        btn_Cancel = dialog.findViewById(R.id.btn_Cancel);
        btn_Cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (bt != null) {
                    try {
                        bt.closeBT();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                dialog.dismiss();
            }
        });

        btn_KasovBon = dialog.findViewById(R.id.btn_KasovBon);
        btn_KasovBon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                kasaPrintFiscalBonOrInvoce("getFiscalCommands");
            }
        });

        btn_MoneyOnly = dialog.findViewById(R.id.btn_MoneyOnly);
        btn_MoneyOnly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Money-only payment posts setMoney with node, id and paySum to the server; the
                // fiscal device is not used.
                Thread thread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        logList.clear();
                        if (Internet.isNetwork(activity) > 0) {
                            String xmlData = "<root>\n";
                            xmlData += "<idNode>" + nplf.getIdNode() + "</idNode>\n";
                            xmlData += "<id>" + nplf.getId() + "</id>\n";
                            xmlData += "<sum>" + paySum + "</sum>\n";
                            xmlData += "</root>";

                            byte[] postData = Internet.postPars("setMoney", xmlData);
                            String xml = Internet.getDataFromURL(Global.getSERVER_URL(), postData);
                            myLog(xml);
                        } else {
                            myLog("Грешка: Няма връзка с интернет!");
                        }
                    }
                });
                thread.start();
            }
        });

        btn_Invoice = dialog.findViewById(R.id.btn_Invoice);
        btn_Invoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The invoice path asks for original or copy, and the choice selects the server
                // command that supplies the device commands.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Печат на фактура");
                builder.setMessage(Html.fromHtml("№ <b>" + nplf.getIdDoc() + "</b> от " + nplf.getDate()));
                builder.setPositiveButton("Оригинал", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        kasaPrintFiscalBonOrInvoce("getInvoiceCommandsOrg");
                    }
                });
                builder.setNegativeButton("Копие", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        kasaPrintFiscalBonOrInvoce("getInvoiceCommandsCopy");
                    }
                });
                builder.setNeutralButton("Отказ", null);
                builder.show();
            }
        });
        // Exactly one of the two payment buttons is enabled, chosen by whether the document allows
        // a fiscal receipt.
        btn_MoneyOnly.setEnabled(!nplf.getAllowPrintFiscalBon());
        btn_KasovBon.setEnabled(nplf.getAllowPrintFiscalBon());
    }

    /**
     * Parses the hex code (e.g. "5A" gives 90), frames it with the data, sends the frame over bt
     * and parses the reply into cmd. Needs bt to be open. A reply that fails is logged raw.
     */
    void kasaRunCommand(KasaCommand cmd) {
        myLog(cmd.info);
        fiscal.MakeCommand(Integer.parseInt(cmd.cmd, 16), cmd.data);
        cmd.setRxData(bt.sendAndReceive(fiscal.buf, 0, fiscal.bufLen));
        if (!cmd.isOK) {
            myLog(cmd.rxData);
        }
        lastCommand = cmd;
    }

    /**
     * Posted to the UI thread so worker threads can call it. The null checks are needed because
     * each constructor assigns only its own screen's views. Cancel is hidden too, so a run cannot
     * be dismissed halfway.
     */
    void setVisibility(final int visibility) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (btn_MoneyOnly != null) btn_MoneyOnly.setVisibility(visibility);
                if (btn_KasovBon != null) btn_KasovBon.setVisibility(visibility);
                if (btn_Invoice != null) btn_Invoice.setVisibility(visibility);
                if (btn_Cancel != null) btn_Cancel.setVisibility(visibility);
                if (btn_Otchet_Z != null) btn_Otchet_Z.setVisibility(visibility);
                if (btn_Otchet_46 != null) btn_Otchet_46.setVisibility(visibility);
                if (btn_Otchet_S != null) btn_Otchet_S.setVisibility(visibility);
                if (et_Suma != null) et_Suma.setVisibility(visibility);
            }
        });
    }

    /**
     * Runs the device session for one server command name. The stored-result check runs on the
     * caller's thread; the network and device steps run on a worker thread.
     */
    public void kasaPrintFiscalBonOrInvoce(final String sqlCommand) {
        logList.clear();
        DBHelper dbh = new DBHelper(activity);
        dbh.openDB();
        // A stored record means an earlier run's result was saved but the server never cleared it.
        // Printing stays blocked until that record is gone.
        String unsend = dbh.get();
        dbh.closeDB();
        if (unsend != null) {
            myLog("Има неизпратени данни към сървъра");
            return;
        }

        // Buttons are hidden before the thread starts so a second run cannot begin; each exit path
        // of the thread shows them again.
        setVisibility(View.INVISIBLE);

        // Device info and time are read first on every device run; their parsed fields go into the
        // request sent to the server.
        final KasaCommand cmd_5A = new KasaCommand("5A", "", "5A Информация за устройството");
        final KasaCommand cmd_3E = new KasaCommand("3E", "", "3E Дата и час");

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {

                if (Internet.isNetwork(activity) <= 0) {
                    myLog("Грешка: Няма връзка с интернет!");
                    setVisibility(View.VISIBLE);
                    return;
                }

                myLog("Свързване с " + Global.FISCAL_DEVICE_NAME + " ...");
                if (connetToBluetooth()) {
                    kasaRunCommand(cmd_5A);
                    if (cmd_5A.isOK) {
                        // Logs fields 0 and 4 of the info reply and field 0 of the time reply.
                        myLog("Касов апарат: " + cmd_5A.parts[0] + " " + cmd_5A.parts[4]);
                        kasaRunCommand(cmd_3E);
                        if (cmd_3E.isOK) {
                            myLog("Касов час: " + cmd_3E.parts[0]);
                        }
                    }
                    // cmd_3E.isOK is still false from its constructor when 3E was never run, so
                    // one test covers both failures.
                    if (cmd_5A.isOK && cmd_3E.isOK) {

                        if (sqlCommand.equals("getOtchet46")) {
                            KasaCommand cmd_46 = new KasaCommand("46", "", "46 Справка суми");
                            kasaRunCommand(cmd_46);
                            if (cmd_46.isOK) {
                                // Field 1 is divided by 100 before display, so a reply of 12345 is
                                // logged as 123.45.
                                Double summa = Double.parseDouble(cmd_46.parts[1]) / 100.0;
                                myLog("Натрупана сума: " + Global.doubleToStr(summa, 2, false) + " EUR");
                            }
                        } else {
                            myLog("Връзка с bCash Server... ");
                            String xmlData = "<root>\n";
                            xmlData += "<idNode>" + nplf.getIdNode() + "</idNode>\n";
                            xmlData += "<id>" + nplf.getId() + "</id>\n";
                            xmlData += "<sum>" + paySum + "</sum>\n";

                            xmlData += cmd_5A.toXML();
                            xmlData += cmd_3E.toXML();
                            xmlData += "</root>";
                            byte[] postData = Internet.postPars(sqlCommand, xmlData);
                            String xml = Internet.getDataFromURL(Global.getSERVER_URL(), postData);
                            // Any reply containing "error" in any case counts as a failure: it is
                            // logged and no command reaches the device.
                            if (xml.toLowerCase().contains("error")) {
                                myLog(xml);
                            } else {

                                // Each reply line holds one command as code|data|info.
                                String[] cmdArr = xml.split("\n");

                                xmlData = "<root>\n";
                                xmlData += "<idNode>" + nplf.getIdNode() + "</idNode>\n";
                                xmlData += "<id>" + nplf.getId() + "</id>\n";
                                xmlData += "<sum>" + paySum + "</sum>\n";

                                boolean isOKCommands = true;
                                for (String cmdStr : cmdArr) {

                                    // The appended suffix ensures split yields at least three
                                    // elements and keeps trailing empty fields. For example "3E"
                                    // becomes "3E||||dummi", which gives code "3E" with empty data
                                    // and info.
                                    cmdStr += "||||dummi";
                                    String[] params = cmdStr.split("\\|");

                                    KasaCommand cmd = new KasaCommand(params[0], params[1], params[2]);

                                    kasaRunCommand(cmd);

                                    // The failing command's XML is added too, before the break, so
                                    // the server sees where the run stopped.
                                    xmlData += cmd.toXML();

                                    if (!cmd.isOK) {
                                        isOKCommands = false;
                                        break;
                                    }
                                }
                                xmlData += "</root>";

                                // Only a fully successful run is stored. That record blocks later
                                // prints, through the check at the top, until the server
                                // acknowledges it.
                                if (isOKCommands) {
                                    DBHelper dbh = new DBHelper(activity);
                                    dbh.openDB();
                                    dbh.insert(xmlData);
                                    dbh.closeDB();
                                }

                                // The result is posted whether or not all commands succeeded.
                                postData = Internet.postPars("setFiscalResult", xmlData);
                                xml = Internet.getDataFromURL(Global.getSERVER_URL(), postData);
                                myLog(xml);
                                // The stored record is cleared on "success" or "error:sql:"; any
                                // other reply keeps it and is logged again.
                                if (xml.toLowerCase().contains("success") || xml.toLowerCase().contains("error:sql:")) {
                                    DBHelper dbh = new DBHelper(activity);
                                    dbh.openDB();
                                    dbh.clear();
                                    dbh.closeDB();
                                } else {
                                    myLog(xml);
                                }
                            }
                        }
                    }

                    // Every run that connected closes the link here and clears bt, so the next run
                    // reconnects from scratch.
                    try {
                        bt.closeBT();
                        bt = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                setVisibility(View.VISIBLE);
            }

        });
        thread.start();
    }

    /**
     * Closes any earlier link, then finds the device by name and opens it. Returns true only when
     * both steps succeed; on either failure bt is left null.
     */
    boolean connetToBluetooth() {
        if (bt != null) {
            try {
                bt.closeBT();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        bt = new Bluetooth(activity);
        if (bt.findBT(Global.FISCAL_DEVICE_NAME)) {
            Log.e("ZZZ", "Bluetooth Device Found");
            if (bt.openBT()) {
                Log.e("ZZZ", "myToast('OK')");
                myLog("Bluetooth Ok");
            } else {
                bt = null;
                myLog("Bluetooth Error TimeOut");
                Log.e("ZZZ", "myToast('NE E OK')");
            }
        } else {
            Log.e("ZZZ", "Bluetooth Device Not Found. Error 2");
            bt = null;
            myLog("Bluetooth Device Not Found. Error 2");
        }
        return bt != null;
    }

    /**
     * One device request (code, data, log text) and what setRxData parses from its reply.
     */
    public class KasaCommand {
        String info;
        String cmd;
        String data;
        /**
         * After setRxData holds the payload, an error message, or the whole raw reply when the
         * frame was not recognised.
         */
        String rxData;
        boolean isOK;
        boolean isOkBCC;
        String[] parts;
        /**
         * The sizes of bcc (4) and stat (6) cap how long the checksum and status sections of a
         * reply may be.
         */
        byte[] bcc;
        String status;
        byte[] stat;

        KasaCommand(String cmd, String data, String info) {
            this.cmd = cmd;
            this.data = data;
            this.info = info;
            rxData = "";
            isOK = false;
            isOkBCC = false;
            parts = null;
            status = null;
            stat = new byte[6];
            bcc = new byte[4];
        }

        public String toString() {
            return this.cmd + " [" + this.data + "] -> " + this.rxData;
        }

        /**
         * Replaces angle brackets with '?' so device text cannot open or close tags in the request
         * XML.
         */
        String xmlEr(String s) {
            return s.replace("<", "?").replace(">", "?");
        }

        /**
         * Wraps the command in an element named after its code, e.g. <c_5A>. Status is written as
         * the text "null" when no framed reply was parsed. Parsed fields become p1, p2 and so on,
         * and an err element is added when status byte 0 has bit 0x20.
         */
        public String toXML() {
            StringBuilder sb = new StringBuilder();
            sb.append("<c_" + this.cmd + ">\n");
            sb.append("\t<data>" + xmlEr(this.data) + "</data>\n");
            sb.append("\t<stat>" + this.status + "</stat>\n");
            if (isOkBCC)
                sb.append("\t<bcc>Ok</bcc>\n");
            else
                sb.append("\t<bcc>err</bcc>\n");
            if (this.parts != null) {
                for (int i = 0; i < this.parts.length; i++) {
                    sb.append("\t<p" + (i + 1) + ">");
                    sb.append(xmlEr(this.parts[i]));
                    sb.append("</p" + (i + 1) + ">\n");
                }
            }
            if ((stat[0] & 0x20) == 0x20) {
                sb.append("<err>" + rxData + "</err>\n");
            }

            sb.append("</c_" + this.cmd + ">\n");
            return sb.toString();
        }

        /**
         * Expects 4 leading characters, the payload, EOT, up to 6 status characters, ENQ, up to 4
         * checksum characters, then ETX. For example, EOT at 10 and ENQ at 17 leave 6 status
         * characters and pass; ENQ at 18 fails.
         */
        public void setRxData(String rxData) {
            this.parts = null;
            int eot = rxData.indexOf(EOT);
            int enq = rxData.indexOf(ENQ);
            int etx = rxData.indexOf(ETX);
            boolean framed = eot >= 4 && enq > eot && etx > enq
                    && enq - eot - 1 <= stat.length && etx - enq - 1 <= bcc.length;
            // Even a well-framed reply fails if it contains "error" in any case.
            isOK = framed && !rxData.toLowerCase().contains("error");
            isOkBCC = false;
            if (isOK) {
                this.rxData = rxData.substring(4, eot);
                Global.toAnsi(rxData.substring(eot + 1, enq), stat, 0);
                status = "";
                for (int i = 0; i < stat.length; i++) {
                    status += "<b" + i + ">" + (stat[i] & 0xff) + "</b" + i + ">";
                }
                // Bit 0x20 of status byte 0 marks a rejected command. The payload is then replaced
                // by a message, so parts holds only that text.
                if ((stat[0] & 0x20) == 0x20) {
                    isOK = false;
                    this.rxData = "Error: грешка в командата";
                }

                // The payload splits on commas, e.g. "A,B,C" gives three parts.
                parts = this.rxData.split(",");

                // The checksum is the sum of bytes from index 1 through the ENQ byte inclusive;
                // the buffer has at least 256 bytes so short replies fit.
                byte[] buffer = new byte[Math.max(256, rxData.length() + 1)];
                Global.toAnsi(rxData, buffer, 0);
                int sum = 0;
                for (int i = 1; i <= enq; i++) {
                    sum += buffer[i] & 0xff;
                }
                Global.toAnsi(rxData.substring(enq + 1, etx), bcc, 0);
                // Each checksum character minus '0' is one 4-bit digit, highest first. Characters
                // 0x30, 0x31, 0x32, 0x33 give 0x0123 = 291, which must equal the sum.
                isOkBCC = sum == (bcc[0] - '0' << 12) + (bcc[1] - '0' << 8) + (bcc[2] - '0' << 4) + (bcc[3] - '0');
            } else {
                // With an unrecognised frame, parts stays null, isOkBCC stays false and status
                // keeps its earlier value.
                this.rxData = rxData;
            }
        }
    }

    /**
     * Appends and trims to the newest 20 entries, then redraws the whole list on the UI thread.
     * The explicit lock is needed because a synchronized list does not guard iteration by itself.
     */
    void myLog(final String s) {
        logList.add(s);
        while (logList.size() > 20)
            logList.remove(0);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tv_Info.setText("");
                synchronized (logList) {
                    for (int i = 0; i < logList.size(); i++) {
                        tv_Info.append(logList.get(i));
                        tv_Info.append("\n");
                    }
                }
            }
        });
    }
}
