/*
 * Builds one framed command packet in buf for a serial device, with bufLen giving the number of
 * bytes to send. Each MakeCommand call advances a sequence number that stays within 32 to 127 and
 * ends the frame with a four-digit checksum.
 */
package com.alralia.bcashmobile;

public class Fiscal {

    private int mPacketSeq;

    public byte buf[];

    public int bufLen;


    public Fiscal () {

        // Starts one below 32, so the first command goes out with sequence 32.
        mPacketSeq = 0x1F;

        buf = new byte[255];
    }

    public void MakeCommand(int cmd, String data) {

        int DataLen = 0;

        if(data != null) DataLen = data.length();

        // Data longer than 218 characters is cut to 218 when sizing the frame.
        if(DataLen > 218) DataLen = 218;

        mPacketSeq++;

        // After 127 the sequence wraps to 32, giving 126, 127, 32, 33.
        if(mPacketSeq > 127) mPacketSeq = 32;

        int bcc = 0 , i;

        i = 0;

        buf[i++] = 0x01;                                // == Packet Start

        buf[i++] = (byte)(DataLen + 36);                // == Packet Len

        buf[i++] = (byte)mPacketSeq;                    // == Packet Seq

        buf[i++] = (byte)cmd;                           // == Command

        Global.toAnsi(data, buf, i);

        i = i + DataLen;

        buf[i++] = 0x05;

        // Sums every byte after the 0x01 start, up to and including the 0x05 byte. Each of the
        // sum's four hex nibbles is then written as 0x30 plus the nibble, so a sum of 0x012A
        // becomes the bytes 0x30, 0x31, 0x32, 0x3A.
        for (int j = 1; j < i; j++) {

            bcc += buf[j] & 0x00ff;
        }

        buf[i++] = (byte)(((bcc >> 12) & 0x000f) + 0x30);   // == BCC

        buf[i++] = (byte)(((bcc >> 8) & 0x000f) + 0x30);

        buf[i++] = (byte)(((bcc >> 4) & 0x000f) + 0x30);

        buf[i++] = (byte)(((bcc >> 0) & 0x000f) + 0x30);

        buf[i++] = 0x03;                                // == Packet End

        bufLen = i;
    }
}
