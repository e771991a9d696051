/*
 * Stand-in for the Bluetooth fiscal printer, a device that can't be had here: it takes the app's
 * frames on one stream and answers each on another with a frame computed from it, keeping the
 * open receipt and the day's sales total. A command it does not know, one out of turn, or a frame
 * with a wrong BCC gets the refused bit (0x20 in status byte 0).
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;

public class FiscalPrinter {

    private static final Charset ANSI = Charset.forName("windows-1251");

    /** The day's sales in hundredths, since the last Z report. */
    public long dayTotal;
    private long receiptTotal;
    private boolean fiscalOpen, textOpen;
    private int receipts, zReports;
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private final ArrayDeque<Byte> replies = new ArrayDeque<>();

    /** What the app writes to the printer. */
    public final OutputStream in = new OutputStream() {
        @Override
        public void write(int b) {
            receive((byte) b);
        }
    };

    /** What the app reads from the printer; any thread may read it. */
    public final InputStream out = new InputStream() {
        @Override
        public int available() {
            synchronized (FiscalPrinter.this) {
                return replies.size();
            }
        }

        @Override
        public int read() throws IOException {
            synchronized (FiscalPrinter.this) {
                while (replies.isEmpty()) {
                    try {
                        FiscalPrinter.this.wait();
                    } catch (InterruptedException e) {
                        throw new InterruptedIOException();
                    }
                }
                return replies.poll() & 0xff;
            }
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) return 0;
            b[off] = (byte) read();
            int n = 1;
            synchronized (FiscalPrinter.this) {
                while (n < len && !replies.isEmpty()) b[off + n++] = replies.poll();
            }
            return n;
        }
    };

    private synchronized void receive(byte b) {
        frame.write(b);
        if (b != 0x03) return;
        byte[] f = frame.toByteArray();
        frame.reset();
        int n = f.length;
        boolean ok = n >= 10 && f[0] == 0x01 && f[n - 6] == 0x05 && (f[1] & 0xff) == n - 10 + 0x24
                && bcc(f, n - 6) == ((f[n - 5] - '0' << 12) + (f[n - 4] - '0' << 8) + (f[n - 3] - '0' << 4) + (f[n - 2] - '0'));
        String reply = null;
        if (ok) {
            try {
                reply = execute(f[3] & 0xff, new String(f, 4, n - 10, ANSI));
            } catch (RuntimeException e) {
                reply = null;
            }
        }
        byte[] data = (reply == null ? "" : reply).getBytes(ANSI);
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        r.write(0x01);
        r.write(0x20 + 11 + data.length);
        r.write(n > 2 ? f[2] : 0x20);
        r.write(n > 3 ? f[3] : 0);
        r.write(data, 0, data.length);
        r.write(0x04);
        r.write(reply == null ? 0xA0 : 0x80);
        for (int i = 0; i < 5; i++) r.write(0x80);
        r.write(0x05);
        byte[] head = r.toByteArray();
        int sum = bcc(head, head.length - 1);
        for (int shift = 12; shift >= 0; shift -= 4) r.write(((sum >> shift) & 0x0f) + 0x30);
        r.write(0x03);
        for (byte x : r.toByteArray()) replies.add(x);
        notifyAll();
    }

    /** The sum of the bytes from index 1 through last. */
    private static int bcc(byte[] f, int last) {
        int sum = 0;
        for (int i = 1; i <= last; i++) sum += f[i] & 0xff;
        return sum;
    }

    /** Carries out one command; its reply data, or null when refused. */
    private String execute(int cmd, String data) {
        switch (cmd) {
            case 0x5A: // device information: model, firmware, date, checksum, serial number, memory number
                return "FP-STUB,1.00,01-12-26,0000,ST000001,FM000001";
            case 0x3E: // date and time
                return new SimpleDateFormat("dd-MM-yy HH:mm:ss").format(new Date());
            case 0x30: // open a fiscal receipt or, with ",I", an invoice
                if (fiscalOpen || textOpen) return null;
                fiscalOpen = true;
                receiptTotal = 0;
                return ++receipts + "," + receipts;
            case 0x31: { // sale: text, tab, tax group, price[*quantity]
                int tab = data.indexOf('\t');
                if (!fiscalOpen || tab < 0) return null;
                String[] price = data.substring(tab + 2).split("\\*");
                double quantity = price.length > 1 ? Double.parseDouble(price[1]) : 1;
                receiptTotal += Math.round(Double.parseDouble(price[0]) * quantity * 100);
                return "P";
            }
            case 0x35: // total
                if (!fiscalOpen) return null;
                return "D," + receiptTotal;
            case 0x38: // close the fiscal receipt
                if (!fiscalOpen) return null;
                fiscalOpen = false;
                dayTotal += receiptTotal;
                return receipts + "," + receipts;
            case 0x26: // open a non-fiscal receipt
                if (fiscalOpen || textOpen) return null;
                textOpen = true;
                return String.valueOf(++receipts);
            case 0x2A: // a line of non-fiscal text
                return textOpen ? "" : null;
            case 0x27: // close the non-fiscal receipt
                if (!textOpen) return null;
                textOpen = false;
                return String.valueOf(receipts);
            case 0x45: { // day report: 0 is Z (clears the day), 2 is X
                if (fiscalOpen || textOpen || !(data.startsWith("0") || data.startsWith("2"))) return null;
                long total = dayTotal;
                if (data.startsWith("0")) {
                    zReports++;
                    dayTotal = 0;
                }
                return zReports + "," + total;
            }
            case 0x46: // sums: field 1 is the day's sales
                return "P," + dayTotal + ",0,0";
            default:
                return null;
        }
    }
}
