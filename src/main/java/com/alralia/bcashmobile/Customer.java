/*
 * Loads customers and their open documents from the server and hands them to list adapters on the
 * main activity. getCustFromURL and getNplfFromURL each show a modal progress dialog, then fetch a
 * reply on a background thread. The reply is text with one row per line and pipe-separated fields,
 * which they parse into customersList or nplfList before asking the activity to refresh its views.
 * getNplfFromURL depends on currentCust being set first. CustAdapter and NplfAdapter turn Cust and
 * Nplf rows into list items, caching view holders in each recycled view's tag.
 */
package com.alralia.bcashmobile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Customer {

    private MainActivity activity;

    /**
     * The customer whose documents getNplfFromURL requests.
     */
    public Cust currentCust;
    ArrayList<Cust> customersList;
    ArrayList<Cust> customersFilteredList;
    /**
     * Cleared whenever the customer list reloads, so the documents of a previously chosen customer
     * are not left on show.
     */
    ArrayList<Nplf> nplfList;

    Customer(MainActivity activity){

        this.activity = activity;
        customersList = new ArrayList<>();
        customersFilteredList = new ArrayList<>();
        nplfList = new ArrayList<>();

    }


    /**
     * Fetches the customer list on a worker thread while a dialog the user cannot dismiss blocks
     * the screen.
     */
    void getCustFromURL() {

        ProgressDialog progress2 = new ProgressDialog(activity);
        progress2.setCancelable(false);
        progress2.setCanceledOnTouchOutside(false);
        progress2.setMessage("Свързване със сървъра. Моля изчакайте...");
        // Consuming every key stops Back from closing the dialog while the request runs.
        progress2.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return true;
            }
        });

        progress2.show();

        new Thread(new Runnable() {
            @Override
            public void run() {

                // Runs off the UI thread because the network call blocks; the user argument is a
                // fixed literal.
                final String rx =  Internet.getDataFromURL(Global.getSERVER_URL(), Internet.postPars("getCust", "sampleuser"));

                // Any reply containing "error", in any letter case, counts as a failure and is
                // shown in a message box instead of being parsed.
                if (!rx.toLowerCase().contains("error")) {

                    updateCusttomersList(rx);

                    // The documents belong to the previously chosen customer, so they are emptied
                    // before both views refresh.
                    nplfList.clear();

                    activity.nplfUpdateView();
                    activity.custUpdateView();

                }
                else {

                    // The message box is posted to the UI thread because this code runs on the
                    // worker thread.
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            Global.messageBox(activity,"Грешка: ", rx);

                        }
                    });

                }

                // Reached on both the success and the error path, from the worker thread.
                progress2.dismiss();
            }

        }).start();
    }


    /**
     * Fetches the documents of currentCust the same way getCustFromURL fetches customers;
     * currentCust must be set before this is called.
     */
    void getNplfFromURL() {

        ProgressDialog progress2 = new ProgressDialog(activity);
        progress2.setCancelable(false);
        progress2.setCanceledOnTouchOutside(false);
        progress2.setMessage("Свързване със сървъра. Моля изчакайте...");
        progress2.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return true;
            }
        });

        progress2.show();

        new Thread(new Runnable() {
            @Override
            public void run() {

                final String rx =  Internet.getDataFromURL(Global.getSERVER_URL(), Internet.postPars("getNplf", currentCust.getId()));

                if (!rx.toLowerCase().contains("error")) {

                    updateNplfList(rx);
                    activity.nplfUpdateView();

                }
                else {

                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            Global.messageBox(activity,"Грешка: ", rx);

                        }
                    });

                }

                progress2.dismiss();
            }

        }).start();

    }

    /**
     * Rebuilds customersList from rows of the form id|name|bulstat|note. The list is cleared
     * first, so each call replaces the old contents. Trailing empty lines are dropped by split,
     * but an empty reply still yields one Cust whose fields are all empty.
     */
    public void updateCusttomersList(String inData) {

        customersList.clear();

        for(String sRow : inData.split("\n")) {

            try {
                // The padding keeps four fields present, because split drops trailing empty
                // strings; "7|ABC" becomes "7|ABC|||||dummi", giving id "7", name "ABC", and an
                // empty bulstat and note.
                String sCust[] = (sRow + "|||||dummi").split("\\|");

                Cust cst = new Cust();

                cst.setId(sCust[0]);
                cst.setName(sCust[1]);
                cst.setBulstat(sCust[2]);
                cst.setNote(sCust[3]);

                customersList.add(cst);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }

        }


    }

    /**
     * Rebuilds nplfList from rows of nine pipe-separated fields in setter order: node id, id,
     * document id, amount, balance, days, date, print flag and status. A row that still throws is
     * reported in a toast and skipped.
     */
    public void updateNplfList(String inData) {

        nplfList.clear();

        for(String sRow : inData.split("\n")) {

            try {

                // Twelve pipes guarantee that indices 0 to 8 exist even for a short or empty row,
                // so missing text fields come out empty and missing numbers become 0.
                String sNplf[] = (sRow + "||||||||||||dummy").split("\\|");

                Nplf npl = new Nplf();

                npl.setIdNode(sNplf[0]);
                npl.setId(sNplf[1]);
                npl.setIdDoc(sNplf[2]);

                // One bad amount zeroes both. For "…|10.5|x|4|…", suma and saldo end as 0, while a bad
                // dni zeroes only dni. Numbers must use '.' as the decimal separator.
                try {

                    npl.setSuma(Double.parseDouble(sNplf[3]));

                    npl.setSaldo(Double.parseDouble(sNplf[4]));
                }
                catch (Exception ex) {

                    npl.setSuma(0);
                    npl.setSaldo(0);
                }

                try {

                    npl.setDni(Integer.parseInt(sNplf[5]));
                }
                catch (Exception ex) {

                    npl.setDni(0);
                }

                npl.setDate(sNplf[6]);

                // A "Y" anywhere in the field enables printing, so "Y" and "NY" both give true.
                npl.setAllowPrintFiscalBon(sNplf[7].contains("Y"));

                npl.setStatus(sNplf[8]);

                nplfList.add(npl);

            }
            catch (Exception ex) {
                Global.myToast(activity, ex.toString());
                ex.printStackTrace();
            }

        }


    }

    /**
     * Holds one customer row; as an inner class, each instance needs an enclosing Customer, which
     * updateCusttomersList supplies.
     */
    class Cust {

        private String id;
        private String name;
        private String bulstat;
        private String note;

        public String getId() {
            return this.id;
        }


        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return  this.name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getBulstat() {
            return this.bulstat;
        }

        public void setBulstat(String bulstat) {
            this.bulstat = bulstat;
        }

        public String getNote() {
            return this.note;
        }

        public void setNote(String note) {
            this.note = note;
        }


    }

    /**
     * Adapter over a list of Cust; context must be an Activity, because the inflater is taken from
     * it.
     */
    public static class CustAdapter extends ArrayAdapter<Cust> {

        private Context context;
        private int layoutId;
        private List<Cust> data;

        CustAdapter(Context context, int layoutId, List<Customer.Cust> data) {
            super(context, layoutId, data);
            this.context = context;
            this.layoutId = layoutId;
            this.data = data;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent, false);
        }

        /**
         * Reuses the holder from the given view's tag when a view is passed in; otherwise it
         * inflates layoutId and caches the looked-up views in the tag. The layout must contain
         * tv_Id, tv_Name and tv_Note for the setText calls below.
         */
        public View getCustomView(int position, View view, ViewGroup parent, boolean checkAll_disabled) {

            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            ViewHolder holder = null;

            if (view == null) {

                view = inflater.inflate(layoutId, parent, false);

                holder = new ViewHolder();

                holder.id = view.findViewById(R.id.tv_Id);
                holder.name = view.findViewById(R.id.tv_Name);
                holder.note = view.findViewById(R.id.tv_Note);
                holder.shif = view.findViewById(R.id.tv_Shif);
                holder.image = view.findViewById(R.id.img_Pic);

                view.setTag(holder);

            } else
                holder = (ViewHolder) view.getTag();

            // Shows the id and bulstat together; for example, id "7" and bulstat "123" give "7
            // ЕИК:123".
            holder.id.setText(data.get(position).getId() + " ЕИК:" + data.get(position).getBulstat());
            holder.name.setText(data.get(position).getName());
            holder.note.setText(data.get(position).getNote());

            return view;
        }

        public class ViewHolder {

            TextView id;
            TextView name;
            TextView note;
            TextView shif;
            ImageView image;
        }
    }

    /**
     * Holds one document row; suma and saldo are amounts, and dni is a signed day count that
     * NplfAdapter treats as overdue when zero or more and as days until due when negative.
     */
    class Nplf {

        private String idNode;
        private String id;
        private String idDoc;
        private String date;
        private double suma;
        private double saldo;
        private int dni;
        private boolean allowPrintFiscalBon;
        private String status;

        public String getIdNode() {
            return this.idNode;
        }

        public void setIdNode(String idNode) {
            this.idNode = idNode;
        }

        public String getId() {
            return this.id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getIdDoc() {
            return this.idDoc;
        }

        public void setIdDoc(String idDoc) {
            this.idDoc = idDoc;
        }

        public String getDate() {
            return this.date;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public double getSuma() {
            return this.suma;
        }

        public void setSuma(double suma) {
            this.suma = suma;
        }

        public double getSaldo() {
            return this.saldo;
        }

        public void setSaldo(double saldo) {
            this.saldo = saldo;
        }

        public int getDni() {
            return this.dni;
        }

        public void setDni(int dni) {
            this.dni = dni;
        }

        public boolean getAllowPrintFiscalBon() {
            return this.allowPrintFiscalBon;
        }

        public void setAllowPrintFiscalBon(boolean allowPrintFiscalBon) {
            this.allowPrintFiscalBon = allowPrintFiscalBon;
        }

        public String getStatus() {
            return this.status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

    }

    /**
     * Adapter over a list of Nplf, built the same way as CustAdapter, that also colours the
     * balance by the sign of dni.
     */
    public static class NplfAdapter extends ArrayAdapter<Nplf> {

        private Context context;
        private int layoutId;
        private List<Nplf> data;

        NplfAdapter(Context context, int layoutId, List<Customer.Nplf> data) {

            super(context, layoutId, data);

            this.context = context;
            this.layoutId = layoutId;
            this.data = data;
        }

        public View getView(int position, View view, ViewGroup parent) {

            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            ViewHolder holder = null;

            if (view == null) {

                view = inflater.inflate(layoutId, parent, false);

                holder = new ViewHolder();

                holder.doc = view.findViewById(R.id.tv_Doc);
                holder.status = view.findViewById(R.id.tv_Status);
                holder.suma = view.findViewById(R.id.tv_Suma);
                holder.dni = view.findViewById(R.id.tv_Dni);
                holder.image = view.findViewById(R.id.img_Pic);

                view.setTag(holder);

            } else
                holder = (ViewHolder) view.getTag();

            // Locale.CANADA formats with a '.' decimal point whatever the device locale; for
            // example, suma 12.5 shows as "12.50 EUR".
            String sDoc = "док № " + data.get(position).getIdDoc() + " / " + data.get(position).getDate() + String.format(Locale.CANADA, "    %.2f EUR", data.get(position).getSuma());
            holder.doc.setText(sDoc);

            String status = data.get(position).getStatus();
            holder.status.setText(status);

            String sSum = "дължи " + String.format(Locale.CANADA, "%.2f EUR", data.get(position).getSaldo());
            holder.suma.setText(sSum);

            int dni = data.get(position).getDni();
            String sDni;

            // Zero or more days marks the balance red with a warning icon: 0 gives "от днес", 1
            // gives "от вчера" and 3 gives "от преди 3 дни".
            if(dni >= 0) {
                switch (dni) {
                    case 0:
                        sDni = "от днес";
                        break;
                    case 1:
                        sDni = "от вчера";
                        break;
                    default:
                        sDni = "от преди " + String.valueOf(dni) + " дни";
                }
                holder.suma.setTextColor(Color.RED);
                holder.image.setImageResource(R.drawable.ic_warning);

            }
            else {
                // Negative values count the days until due: -1 gives "падеж утре" and -4 gives
                // "падеж след 4 дни".
                holder.suma.setTextColor(Color.rgb(17, 128,17));
                holder.image.setImageResource(R.drawable.ic_def);
                switch (dni) {
                    case -1:
                        sDni = "падеж утре";
                        break;
                    default:
                        sDni = "падеж след " + String.valueOf(-dni) + " дни";
                }
            }

            holder.dni.setText(sDni);


            // This replaces the icon chosen above in every case, so the image shown depends only
            // on the print flag.
            if(data.get(position).getAllowPrintFiscalBon())
                holder.image.setImageResource(R.drawable.ic_dp05);
            else
                holder.image.setImageResource(R.drawable.ic_money);

            return view;
        }

        public class ViewHolder {

            TextView doc;
            TextView status;
            TextView suma;
            TextView dni;
            ImageView image;
        }
    }

}
