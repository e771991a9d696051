/*
 * Shows a full-screen cash-count dialog in which the user enters either one direct total or a
 * count for each denomination value, compares that amount with a system total fetched from the
 * server, and posts the result back. The constructor builds the dialog, attaches one watcher per
 * field and starts a background fetch. Each watcher parses its field into a shared double, clears
 * the competing input mode under the ignoreChange guard, and calls updateSuma to redraw the
 * totals. getSumaFromServer stores the server total in suma_v_otveta, and both updateSuma and
 * sentData subtract the counted amount from it. Network calls run on new threads, and their view
 * updates are posted back with runOnUiThread.
 */
package com.alralia.bcashmobile;

import android.app.Dialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each instance owns one dialog, which the constructor shows at once.
 */
public class MoneyReport {
    private Dialog dialog;
    private MainActivity activity;

    Button btn_SentMail;

    EditText et_Note, et_All, et_100, et_50, et_20, et_10, et_5, et_2;
    TextView tv_Money, tv_MoneySystem;

    /**
     * The denomination fields hold counts, not money amounts, while suma_All holds a money amount
     * directly; suma_v_otveta stays 0 until a server reply is parsed.
     */
    private double suma_All, suma_100, suma_50, suma_20, suma_10, suma_5, suma_2, suma_v_otveta;

    /**
     * Set while one watcher rewrites other fields, so that their watchers skip parsing and do not
     * undo the state just set.
     */
    boolean ignoreChange;

    public MoneyReport(MainActivity activity) {
        this.activity = activity;

        dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_money_report);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        // Keeps the soft keyboard from opening by itself when the dialog window takes focus.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        btn_SentMail = dialog.findViewById(R.id.btn_SentMail);
        btn_SentMail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sentData();
            }
        });

        et_Note = dialog.findViewById(R.id.et_Note);
        et_All = dialog.findViewById(R.id.et_All);
        et_100 = dialog.findViewById(R.id.et_100);
        et_50 = dialog.findViewById(R.id.et_50);
        et_20 = dialog.findViewById(R.id.et_20);
        et_10 = dialog.findViewById(R.id.et_10);
        et_5 = dialog.findViewById(R.id.et_5);
        et_2 = dialog.findViewById(R.id.et_2);
        tv_Money = dialog.findViewById(R.id.tv_Money);
        tv_MoneySystem = dialog.findViewById(R.id.tv_MoneySystem);

        suma_All = suma_100 = suma_50 = suma_20 = suma_10 = suma_5 = suma_2 = 0;

        // The fetch runs on its own thread, so its reply can arrive before or after any user
        // input.
        getSumaFromServer();

        et_All.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int i, int i2, int i3) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (!ignoreChange) {
                    try {
                        // Text that does not parse, such as a cleared field, counts as 0 rather
                        // than failing.
                        suma_All = Double.parseDouble(editable.toString());
                    } catch (Exception e) {
                        suma_All = 0;
                    }
                    // A direct total replaces any denomination counts, e.g. typing 500 here after
                    // entering 3 at 100 gives a total of 500, not 800.
                    suma_100 = suma_50 = suma_20 = suma_10 = suma_5 = suma_2 = 0;

                    // Without the flag, each setText below would fire that field's watcher, which
                    // would zero suma_All and clear this field again.
                    ignoreChange = true;
                    et_100.setText("");
                    et_50.setText("");
                    et_20.setText("");
                    et_10.setText("");
                    et_5.setText("");
                    et_2.setText("");
                    ignoreChange = false;
                    updateSuma();
                }
            }
        });

        // Each denomination watcher stores its count and drops the direct total, the mirror of the
        // et_All watcher; the watchers below differ only in their field.
        et_100.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int i, int i2, int i3) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (!ignoreChange) {
                    try {
                        suma_100 = Double.parseDouble(editable.toString());
                    } catch (Exception e) {
                        suma_100 = 0;
                    }
                    // E.g. entering 3 here while et_All holds 500 changes the counted total from
                    // 500 to 300.
                    suma_All = 0;

                    // Guarded so that clearing et_All does not run its watcher, which would wipe
                    // every count, including the one just parsed.
                    ignoreChange = true;
                    et_All.setText("");
                    ignoreChange = false;
                    updateSuma();
                }
            }
        });

        et_50.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int i, int i2, int i3) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (!ignoreChange) {
                    try {
                        suma_50 = Double.parseDouble(editable.toString());
                    } catch (Exception e) {
                        suma_50 = 0;
                    }
                    suma_All = 0;

                    ignoreChange = true;
                    et_All.setText("");
                    ignoreChange = false;
                    updateSuma();
                }
            }
        });

        et_20.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int i, int i2, int i3) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (!ignoreChange) {
                    try {
                        suma_20 = Double.parseDouble(editable.toString());
                    } catch (Exception e) {
                        suma_20 = 0;
                    }
                    suma_All = 0;

                    ignoreChange = true;
                    et_All.setText("");
                    ignoreChange = false;
                    updateSuma();
                }
            }
        });

        et_10.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int i, int i2, int i3) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (!ignoreChange) {
                    try {
                        suma_10 = Double.parseDouble(editable.toString());
                    } catch (Exception e) {
                        suma_10 = 0;
                    }
                    suma_All = 0;

                    ignoreChange = true;
                    et_All.setText("");
                    ignoreChange = false;
                    updateSuma();
                }
            }
        });

        et_5.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int i, int i2, int i3) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (!ignoreChange) {
                    try {
                        suma_5 = Double.parseDouble(editable.toString());
                    } catch (Exception e) {
                        suma_5 = 0;
                    }
                    suma_All = 0;

                    ignoreChange = true;
                    et_All.setText("");
                    ignoreChange = false;
                    updateSuma();
                }
            }
        });

        // Last denomination field, weighted by 2 in updateSuma.
        et_2.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int i, int i2, int i3) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (!ignoreChange) {
                    try {
                        suma_2 = Double.parseDouble(editable.toString());
                    } catch (Exception e) {
                        suma_2 = 0;
                    }
                    suma_All = 0;

                    ignoreChange = true;
                    et_All.setText("");
                    ignoreChange = false;
                    updateSuma();
                }
            }
        });
    }

    /**
     * Shows the counted amount above its difference from the server total; called after every
     * input change and after the server reply.
     */
    private void updateSuma() {
        // The watchers keep either suma_All or all the counts at zero, so this is one of the two
        // cases; e.g. 3 at 100 and 4 at 5 gives 320.
        double d = suma_All + suma_100 * 100 + suma_50 * 50 + suma_20 * 20 + suma_10 * 10 + suma_5 * 5 + suma_2 * 2;

        // The second line is the server total minus the counted amount: with 350 from the server
        // and 320 counted it shows 30, and before a reply it is the negated count.
        String s = String.format("%s EUR\n%s EUR", Global.doubleToStr(d, 2, true), Global.doubleToStr(suma_v_otveta - d, 2, true));
        tv_Money.setText(s);

        // The send button appears only while the counted amount is nonzero; a negative entry also
        // counts as nonzero.
        if (d != 0) btn_SentMail.setVisibility(View.VISIBLE);
        else btn_SentMail.setVisibility(View.INVISIBLE);

    }

    /**
     * Fetches the system report for the device named by Global.FISCAL_DEVICE_NAME, shows the raw
     * reply and extracts its total.
     */
    private void getSumaFromServer() {
        new Thread(new Runnable() {
            public void run() {
                // Only a result above zero is treated as a connection.
                if (Internet.isNetwork(activity) > 0) {
                    final String rx = Internet.getDataFromURL(Global.getSERVER_URL(), Internet.postPars("getOtchetS", Global.FISCAL_DEVICE_NAME));
                    // Views and suma_v_otveta are changed on the UI thread, where the watchers
                    // also run.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            tv_MoneySystem.setText(rx);

                            // The total is the text between a fixed label and its terminator in
                            // the reply, and the captured group goes to parseDouble unchanged.
                            Pattern patt = Pattern.compile("Обща сума:(.*?)лв.");
                            Matcher matcher = patt.matcher(rx);
                            // Reset first, so a reply without the label, or with an unparsable
                            // value, leaves the server total at 0.
                            suma_v_otveta = 0;
                            if (matcher.find()) {
                                String s = matcher.group(1);
                                try {
                                    suma_v_otveta = Double.parseDouble(s);
                                } catch (Exception e) {
                                }
                            }
                            updateSuma();
                        }
                    });
                } else {
                    // With no connection only the message is shown, and suma_v_otveta stays 0.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            tv_MoneySystem.setText("Няма връзка с интернет!");
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Builds an XML report of the counts, totals and note on a worker thread, posts it to the
     * server, and shows the server's answer in a message box.
     */
    private void sentData() {
        new Thread(new Runnable() {
            public void run() {
                if (Internet.isNetwork(activity) > 0) {
                    // When a direct total was entered, every b tag carries 0, and only suma
                    // reflects the amount.
                    String xml = "<root>\n";

                    xml += "<b100>" + Global.doubleToStr(suma_100, 2, true) + "</b100>\n";
                    xml += "<b50>" + Global.doubleToStr(suma_50, 2, true) + "</b50>\n";
                    xml += "<b20>" + Global.doubleToStr(suma_20, 2, true) + "</b20>\n";
                    xml += "<b10>" + Global.doubleToStr(suma_10, 2, true) + "</b10>\n";
                    xml += "<b5>" + Global.doubleToStr(suma_5, 2, true) + "</b5>\n";
                    xml += "<b2>" + Global.doubleToStr(suma_2, 2, true) + "</b2>\n";

                    // Uses the same formula as updateSuma, recomputed from the shared fields at
                    // send time.
                    double d = suma_All + suma_100 * 100 + suma_50 * 50 + suma_20 * 20 + suma_10 * 10 + suma_5 * 5 + suma_2 * 2;
                    xml += "<suma>" + Global.doubleToStr(d, 2, true) + "</suma>\n";
                    // mon carries the same difference shown on the second line of tv_Money.
                    xml += "<mon>" + Global.doubleToStr(suma_v_otveta - d, 2, true) + "</mon>\n";
                    xml += "<sumaOtch>" + Global.doubleToStr(suma_v_otveta, 2, true) + "</sumaOtch>\n";

                    // the note is free user text, so escape it to keep the XML well-formed
                    xml += "<note>" + TextUtils.htmlEncode(et_Note.getText().toString()) + "</note>\n";

                    // The report number is read back from the text that getSumaFromServer
                    // displayed, so it is found only if that fetch succeeded and the reply
                    // contains the label.
                    String s = tv_MoneySystem.getText().toString();
                    Pattern patt = Pattern.compile("Отчет №(.*?)\n");
                    Matcher matcher = patt.matcher(s);
                    if (matcher.find()) {
                        // The otch tag is left out when no report number matches.
                        xml += "<otch>" + matcher.group(1) + "</otch>\n";
                    }
                    xml += "</root>";

                    // Whatever the server returns becomes the message text.
                    final String rx = Internet.getDataFromURL(Global.getSERVER_URL(), Internet.postPars("sentMail", xml));
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Global.messageBox(activity, "Внимание!", rx);
                        }
                    });
                } else {
                    // Without a connection nothing is sent, and the report text is overwritten, so
                    // a later send finds no report number.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            tv_MoneySystem.setText("Няма връзка с интернет!");
                        }
                    });
                }
            }
        }).start();
    }

}
