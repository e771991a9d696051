/*
 * Talks to one paired Bluetooth serial device over RFCOMM, one request and one reply at a time.
 * Callers run findBT to pick a bonded device by name prefix, then openBT to connect and take its
 * streams, then sendAndReceive for each exchange, and closeBT at the end. Each sendAndReceive
 * starts a fresh worker thread that polls the input stream into the shared readBuffer until an end
 * byte arrives. Meanwhile the calling thread waits on the volatile isReadPackage flag, for at most
 * five seconds.
 */
package com.alralia.bcashmobile;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

public class Bluetooth {

    Bluetooth(Context context) {
        this.context = context;
    }
    private Context context;

    private BluetoothDevice mmDevice;                           // Bluetooth device & socket
    private BluetoothSocket mmSocket;
    private OutputStream mmOutputStream;
    private InputStream mmInputStream;
    private Thread workerThread;
    /**
     * Filled by the worker thread and read by sendAndReceive once isReadPackage turns true.
     */
    private byte[] readBuffer;
    private int readBufferPosition;
    /**
     * Written by both the caller and the worker; once it is true, the worker loop exits on its
     * next pass.
     */
    volatile boolean stopWorker;
    /**
     * Set by the worker when a packet ends; sendAndReceive polls it as its sign that readBuffer
     * holds the reply.
     */
    private volatile boolean isReadPackage;


    /**
     * Returns true when a bonded device whose name starts with device_name is found, keeping the
     * first match the set yields; for example, the prefix "FP" matches "FP-01". Only already
     * bonded devices are searched.
     */
    boolean findBT(String device_name) {

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if(mBluetoothAdapter == null) {
            Log.e("ZZZ", "findBT: No bluetooth adapter available");
            Global.myToast(context, "Устройството няма Bluetooth :(");
            return false;
        }

        // The enable request is only started, not awaited, so the bonded-device scan below runs at
        // once; the cast requires context to be an Activity.
        if(!mBluetoothAdapter.isEnabled()) {
            Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            ((Activity)context).startActivityForResult(enableBluetooth, 0);
        }

        mmDevice = null;
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        if(pairedDevices.size() > 0) {
            for(BluetoothDevice device : pairedDevices) {
                if(device.getName() != null && device.getName().startsWith(device_name)) {

                    mmDevice = device;
                    break;
                }
            }
        }
        return mmDevice == null ? false : true;

    }


    /**
     * Must follow a findBT that returned true, because it uses mmDevice; connect blocks until the
     * link is up or fails.
     */
    boolean openBT() {

        UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"); //Standard SerialPortService ID

        try {
            mmSocket = mmDevice.createRfcommSocketToServiceRecord(uuid);
            mmSocket.connect();
            mmOutputStream = mmSocket.getOutputStream();
            mmInputStream = mmSocket.getInputStream();

        } catch (IOException e) {
            Log.e("ZZZ", "Bluetooth Open error:" + e.toString());
            Global.myToast(context, "Bluetooth Open error:" + e.toString());
            e.printStackTrace();
            return false;
        }

        Log.e("ZZZ", "Bluetooth Opened");
        return true;
    }


    private void beginListenForData() {

        // The previous worker must be gone before the flag is reset, or two would read the stream.
        if (workerThread != null) {
            try {
                workerThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        stopWorker = false;
        readBufferPosition = 0;
        readBuffer = new byte[1024];

        workerThread = new Thread(new Runnable() {
            public void run() {
                // Polls available() instead of blocking on read, so a change to stopWorker is seen
                // within one loop pass even when no bytes come.
                while (!Thread.currentThread().isInterrupted() && !stopWorker) {
                    try {
                        int bytesAvailable = mmInputStream.available();
                        if (bytesAvailable > 0) {
                            byte[] packetBytes = new byte[bytesAvailable];
                            mmInputStream.read(packetBytes);
                            for (int i = 0; i < bytesAvailable; i++) {
                                byte b = packetBytes[i];

                                // SYN bytes are skipped
                                if (b == 0x16)
                                    continue;

                                // NAK restarts the buffer and ends the read
                                if (b == 0x15) {
                                    // The reset happens before the store below, so the NAK byte
                                    // itself becomes the first byte of the reply, followed by any
                                    // later bytes from the same chunk.
                                    readBufferPosition = 0;
                                    isReadPackage = true;
                                    stopWorker = true;
                                }

                                // Bytes beyond the 1024-byte buffer are discarded instead of being
                                // stored.
                                if (readBufferPosition < readBuffer.length)
                                    readBuffer[readBufferPosition++] = b;

                                // ETX ends the packet
                                if (b == 0x03) {
                                    isReadPackage = true;
                                    stopWorker = true;
                                }
                            }
                        }
                    }
                    catch(IOException ex) {
                        // A read failure ends the worker without setting isReadPackage, so the
                        // caller runs into its timeout.
                        stopWorker = true;
                    }
                }
            }
        });

        workerThread.start();
    }



    /**
     * Sends length bytes of data starting at offset and returns the reply as decoded by
     * Global.toUnicode. On a write failure, timeout or interrupt it returns a string starting with
     * "Error:" instead. openBT must have succeeded first.
     */
    String sendAndReceive(byte data[], int offset, int length) {

        readBufferPosition = 0;
        isReadPackage = false;

        // Started before the write; it first joins any previous worker, which the stopWorker set
        // at the end of the last exchange lets finish.
        beginListenForData();

        try {
            mmOutputStream.write(data, offset, length);
        } catch (IOException e) {
            Log.e("ZZZ", "sendAndReceive sendData Error");
            e.printStackTrace();
            stopWorker = true;
            return "Error: mmOutputStream";
        }

        // With 5 ms sleeps, the 5000 ms limit allows about 1000 polls before giving up.
        long tczTimeout = System.currentTimeMillis() + 5000L;

        while (!isReadPackage) {

            if(System.currentTimeMillis() > tczTimeout) {
                Log.e("ZZZ", "sendAndReceive: Timeout");
                stopWorker = true;
                return "Error: Send And Receive Timeout";
            }

            try {
                Thread.sleep(5);
            }
            catch (InterruptedException iex) {
                Log.e("ZZZ", iex.getMessage());
                stopWorker = true;
                return "Error: Thread.sleep";
            }
        }

        String ans = Global.toUnicode(readBuffer, 0, readBufferPosition);

        // Ensures the worker stops even though the reply has already been copied, so the join in
        // the next call returns.
        stopWorker = true;

        if(ans.contains("\0"))
            ans = ans + "\0";

        return ans;

    }


    /**
     * Setting stopWorker first lets the worker leave its loop; the streams are closed before the
     * socket.
     */
    void closeBT() throws IOException {

        stopWorker = true;

        if(mmOutputStream != null) {
            mmOutputStream.close();
        }

        if(mmInputStream != null) {
            mmInputStream.close();
        }

        if(mmSocket != null) {
            mmSocket.close();
        }

        Log.e("ZZZ", "Bluetooth Closed");
    }
}
