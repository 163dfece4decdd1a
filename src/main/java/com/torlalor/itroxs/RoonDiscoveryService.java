package com.torlalor.itroxs;

import android.content.Intent;
import android.preference.PreferenceManager;

import androidx.core.app.JobIntentService;

import app.roon.AppLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.UUID;

public class RoonDiscoveryService extends JobIntentService {
    private static final String TAG = "RoonDiscoveryService";
    private static final String ACTION_DISCOVER = "ACTION_DISCOVER";
    public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    public RoonDiscoveryService() {
    }
    @Override
    public void onHandleWork(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if (action == null) return;
        if (action.equals(ACTION_DISCOVER)) {
            AppLog.log(TAG, "onDiscover...");
            DatagramSocket socket = null;
            try {
                byte[] buf = new byte[1024];
                int index = 0;
                byte[] soodhdr = "SOOD".getBytes();
                System.arraycopy(soodhdr, 0, buf, index, soodhdr.length);
                index += soodhdr.length;
                buf[index++] = 2; // proto version
                buf[index++] = (byte)'Q'; //query
                byte[] qkey = "query_service_id".getBytes();
                buf[index++] = (byte)qkey.length;
                System.arraycopy(qkey, 0, buf, index, qkey.length);
                index += qkey.length;
                byte[] qval = "00720724-5143-4a9b-abac-0e50cba674bb".getBytes();
                // two-byte value length, high byte first
                buf[index++] = 0;
                buf[index++] = (byte)qval.length;
                System.arraycopy(qval, 0, buf, index, qval.length);
                index += qval.length;
                byte[] tkey = "_tid".getBytes();
                buf[index++] = (byte)tkey.length;
                System.arraycopy(tkey, 0, buf, index, tkey.length);
                index += tkey.length;
                UUID uuid = UUID.randomUUID();
                AppLog.log(TAG, "uuid = " + uuid.toString());
                byte[] tval = uuid.toString().getBytes();
                buf[index++] = 0;
                buf[index++] = (byte)tval.length;
                System.arraycopy(tval, 0, buf, index, tval.length);
                index += tval.length;

                AppLog.log(TAG, "soodmsg = " + toHex(buf, index));

                // 0xefff5a5a unless the discovery address setting names another one
                String address = PreferenceManager.getDefaultSharedPreferences(this).
                        getString("pref_key_discovery_address", "239.255.90.90");
                InetAddress ia = InetAddress.getByName(address);
                DatagramPacket packet = new DatagramPacket(buf, index, ia, 9003);
                socket = new DatagramSocket();
                socket.setSoTimeout(2500);
                AppLog.log(TAG, "sending...");
                socket.send(packet);
                AppLog.log(TAG, "sending... done");
                byte[] rbuf = new byte[1024];
                DatagramPacket r = new DatagramPacket(rbuf, rbuf.length);
                AppLog.log(TAG, "receiving...");
                socket.receive(r);
                AppLog.log(TAG, "receiving... done");
                AppLog.log(TAG, "receiving: length = " + r.getLength());
                AppLog.log(TAG, "receiving: buffer = " + toHex(rbuf, r.getLength()));
                socket.close();
                AppLog.log(TAG, "receiving: addr = " + r.getAddress().toString());
                if (r.getLength() < rbuf.length) {
                    parseSoodResponse(rbuf, r.getLength());
                }
            }
            catch (java.io.IOException e) {
                AppLog.log(TAG, new StringBuilder("sending: e = ").append(e.getMessage()).toString());
                if (socket != null) socket.close();
            }
        }
    }

    public static String toHex(byte[] bytes, int len) {
        char[] hex = new char[len*2];
        for (int ix = 0; ix < len; ++ix) {
            int value = bytes[ix] & 0xff;
            hex[ix*2] = HEX_DIGITS[value >>> 4];
            hex[ix*2+1] = HEX_DIGITS[value & 0x0f];
        }
        return new String(hex);
    }

    public final void
    parseSoodResponse(byte[] buf, int len) {
        if (len > 6 && len <= buf.length) {
            String s = "ParseSoodResponse: response header not found";
            int index = 0;
            byte[] soodhdr = "SOOD\u0002R".getBytes();
            int ix;
            for (ix = 0; ix < soodhdr.length; ++ix) {
                if (soodhdr[ix] != buf[index+ix])
                    break;
            }
            if (ix == soodhdr.length) {
                index += soodhdr.length;
                AppLog.log(TAG, "ParseSoodResponse: response header found");
                for (;index < len-5;) {
                    int len1 = buf[index++] & 0xff;
                    if (index + len1 > len)
                        break;
                    AppLog.log(TAG, "ParseSoodResponse: key = " + new String(buf, index, len1));
                    index += len1;
                    if (index + 3 > len)
                        break;
                    len1 = (buf[index++] & 0xff) << 8;
                    len1 += buf[index++] & 0xff;
                    if (index + len1 > len)
                        break;
                    AppLog.log(TAG, "ParseSoodResponse: value = " + new String(buf, index, len1));
                    index += len1;
                }
                s = "ParseSoodResponse: done";
            }
            AppLog.log(TAG, s);
        }
    }
}
