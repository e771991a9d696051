/*
 * Stand-in for the bCash server, which can't be had here: a small working server (JDK only) that
 * speaks the app's protocol, reads its devices, customers and documents from a data file and keeps
 * what the app records in memory for the run.
 * Start: java stubs/BCashServer.java 8765 stubs/bcash-data.txt  (the port of the app's server_url)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import static java.nio.charset.StandardCharsets.UTF_8;

public class BCashServer {

    private final Set<String> databases = new HashSet<>();
    private final Map<String, String> devices = new HashMap<>();
    private final Map<String, String[]> customers = new LinkedHashMap<>();
    private final List<String[]> docs = new ArrayList<>();
    /** Per fiscal device, the payments since its last Z report: document, amount, kind. */
    private final Map<String, List<String[]>> payments = new HashMap<>();
    private final Map<String, Integer> zReports = new HashMap<>();
    private final List<String> cashCounts = new ArrayList<>();
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        new BCashServer(Paths.get(args[1])).start(Integer.parseInt(args[0]));
    }

    public BCashServer(Path dataFile) throws IOException {
        for (String line : Files.readAllLines(dataFile, UTF_8)) {
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "db": databases.add(f[1]); break;
                case "device": devices.put(f[1], f[2] + "|" + f[3]); break;
                case "cust": customers.put(f[1], f); break;
                // customer id, then the row as getNplf sends it
                case "doc": docs.add(Arrays.copyOfRange(f, 1, f.length)); break;
            }
        }
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The balance of a document, by its id. */
    public synchronized double saldo(String id) {
        return Double.parseDouble(doc(id)[5]);
    }

    public synchronized List<String> cashCounts() {
        return new ArrayList<>(cashCounts);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
        }
        String path = exchange.getRequestURI().getPath();
        String database = path.substring(path.lastIndexOf('/') + 1);
        String reply;
        try {
            if (!databases.contains(database)) {
                reply = "Error: няма база данни '" + database + "'";
            } else {
                String data = null;
                if (form.containsKey("data")) {
                    byte[] deflated = Base64.getMimeDecoder().decode(form.get("data"));
                    data = new String(new InflaterInputStream(new ByteArrayInputStream(deflated)).readAllBytes(), UTF_8);
                }
                reply = answer(form.getOrDefault("cmd", ""), form.getOrDefault("fdn", ""), data);
            }
        } catch (Exception e) {
            reply = "Error: " + e.getMessage();
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(body)) {
            out.write(reply.getBytes(UTF_8));
        }
        exchange.sendResponseHeaders(200, body.size());
        exchange.getResponseBody().write(body.toByteArray());
        exchange.close();
    }

    private synchronized String answer(String cmd, String fdn, String data) {
        switch (cmd) {
            case "getUser":
                if (!devices.containsKey(data)) return "Error: непознато устройство";
                return devices.get(data);
            case "getCust": {
                StringBuilder sb = new StringBuilder();
                for (String[] c : customers.values()) sb.append(String.join("|", Arrays.copyOfRange(c, 1, 5))).append('\n');
                return sb.toString().trim();
            }
            case "getNplf": {
                StringBuilder sb = new StringBuilder();
                for (String[] d : docs) {
                    if (d[0].equals(data) && Double.parseDouble(d[5]) > 0.005) {
                        sb.append(String.join("|", Arrays.copyOfRange(d, 1, d.length))).append('\n');
                    }
                }
                return sb.toString().trim();
            }
            case "getFiscalCommands":
            case "getInvoiceCommandsOrg":
            case "getInvoiceCommandsCopy":
                return printCommands(cmd, data);
            case "getOtchetZ":
                return "45|0|Дневен Z отчет";
            case "setFiscalResult":
                return fiscalResult(fdn, data);
            case "setMoney": {
                String[] d = doc(tag(data, "id"));
                double sum = Double.parseDouble(tag(data, "sum"));
                pay(fdn, d, sum, "без бон");
                return "Записано плащане " + money(sum) + " EUR по док № " + d[3];
            }
            case "getOtchetS": {
                StringBuilder sb = new StringBuilder("Отчет №" + (zReports.getOrDefault(data, 0) + 1) + "\n");
                double total = 0;
                for (String[] p : payments.getOrDefault(data, new ArrayList<>())) {
                    sb.append("док № ").append(p[0]).append("  ").append(p[1]).append(" лв.  ").append(p[2]).append('\n');
                    total += Double.parseDouble(p[1]);
                }
                return sb.append("Обща сума: ").append(money(total)).append(" лв.").toString();
            }
            case "sentMail":
                cashCounts.add(data);
                return "Получено преброяване: " + tag(data, "suma") + " EUR, разлика " + tag(data, "mon") + " EUR";
            default:
                return "Error: непозната команда " + cmd;
        }
    }

    /** The printer commands (code|data|info) of a receipt, an invoice or an invoice's copy. */
    private String printCommands(String cmd, String xml) {
        String[] d = doc(tag(xml, "id"));
        String sum = money(Double.parseDouble(tag(xml, "sum")));
        String customer = customers.get(d[0])[2];
        if (cmd.equals("getInvoiceCommandsCopy")) {
            return "26||Отваряне на служебен бон\n"
                    + "2A|КОПИЕ НА ФАКТУРА № " + d[3] + "|Текст\n"
                    + "2A|" + customer + "|Текст\n"
                    + "2A|Сума: " + sum + " EUR|Текст\n"
                    + "27||Затваряне на служебен бон";
        }
        boolean invoice = cmd.equals("getInvoiceCommandsOrg");
        return "30|1,0000,1" + (invoice ? ",I" : "") + "|Отваряне на " + (invoice ? "фактура" : "касов бон") + "\n"
                + "31|" + customer + ", док № " + d[3] + "\tБ" + sum + "|Продажба " + sum + " EUR\n"
                + "35|\t|Обща сума\n"
                + "38||Затваряне на бона";
    }

    /** Records a printer run: a closed receipt pays the document, a Z report closes the day. */
    private String fiscalResult(String fdn, String xml) {
        if (!xml.startsWith("<root>") || !xml.endsWith("</root>")) {
            throw new IllegalArgumentException("резултатът не се чете");
        }
        if (xml.contains("<err>")) {
            return "Error: касовият апарат отказа команда, нищо не е записано";
        }
        if (xml.contains("<c_38>")) {
            pay(fdn, doc(tag(xml, "id")), Double.parseDouble(tag(xml, "sum")), "касов бон");
        }
        if (xml.contains("<c_45>")) {
            zReports.merge(fdn, 1, Integer::sum);
            payments.remove(fdn);
        }
        return "success";
    }

    private void pay(String fdn, String[] doc, double sum, String kind) {
        doc[5] = money(Double.parseDouble(doc[5]) - sum);
        payments.computeIfAbsent(fdn, k -> new ArrayList<>()).add(new String[]{doc[3], money(sum), kind});
    }

    private String[] doc(String id) {
        for (String[] d : docs) {
            if (d[2].equals(id)) return d;
        }
        throw new IllegalArgumentException("няма документ " + id);
    }

    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
        if (!m.find()) throw new IllegalArgumentException("липсва " + name);
        return m.group(1);
    }

    private static String money(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }
}
