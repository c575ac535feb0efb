/*
 * Owns a UDPServer socket and runs a receive loop on a thread started by startUDPListener, copying
 * each datagram and passing it with its sender address and port to a UDPDataListener. The
 * one-argument sendUDP sends synchronously to the stored remote address and port, while the
 * three-argument form sends on a new thread. The loop ends when an exception escapes it, which is
 * logged to a file on external storage, or when stopUDPListener has cleared the running flag by
 * the next check.
 */
package org.quaroro.udp;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.sql.Timestamp;

public class UDPEngine extends Thread {

    private UDPServer server;
    /**
     * The thread startUDPListener creates around this object; run executes there rather than
     * through this Thread's own start.
     */
    private Thread thread;
    /**
     * Checked once per pass before receive, so clearing it alone does not wake a receive that is
     * already blocked; stopUDPListener also closes the server.
     */
    private boolean running = true;
    private DatagramPacket packet = null;
    private static String TAG = "UDP Engine";
    private int remotePort = 0;
    private InetAddress remoteAddress = null;
    private UDPDataListener udpListener = null;
    public StringBuffer sbuf;
    private String message;

    public UDPEngine(int bindPort) throws Exception {
        server = new UDPServer(bindPort);
    }

    public UDPEngine() throws Exception {
        server = new UDPServer();
    }

    public int getRemotePort() {
        return remotePort;
    }

    /**
     * Prints and rethrows, so the caller still sees the failure.
     */
    public void send(DatagramPacket packet) throws IOException {
        try {
            server.send(packet);
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    public void receive(DatagramPacket packet) throws IOException {
        try {
            server.receive(packet);
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Each call starts another thread running the same loop on the same socket.
     */
    public void startUDPListener() {
        sbuf = new StringBuffer();
        thread = new Thread(this);
        thread.start();
    }

    public int getBindPort() {

        if (server != null) {
            return server.getLocalPort();
        }

        return -1;
    }

    public InetAddress getRemoteAddress() {
        return remoteAddress;
    }

    public void setRemoteAddress(InetAddress remoteAddress) {
        this.remoteAddress = remoteAddress;
    }

    public UDPDataListener getUdpListener() {
        return udpListener;
    }

    public void setUdpListener(UDPDataListener udpListener) {
        this.udpListener = udpListener;
    }

    public void setRemotePort(int port) {
        this.remotePort = port;
    }

    @Override
    public void run() {
        try {
            System.out.println("#### #### ### UDP Server Listening");
            Log.d("BL", "#### #### ### UDP Server Listening");
            while (running) {

                // A fresh 4096-byte buffer per datagram; DatagramSocket discards the part of a
                // longer datagram that does not fit.
                byte[] buf = new byte[4096];
                packet = new DatagramPacket(buf, buf.length);

                server.receive(packet);

                byte[] socketData = packet.getData();
                // Trimmed to the received length, so a 100-byte datagram yields a 100-byte array
                // that the listener owns.
                byte[] message = new byte[packet.getLength()];
                System.arraycopy(socketData, 0, message, 0, packet.getLength());
                // InetAddress.toString joins host name and address with a slash, so without a
                // resolved host name the string starts with a slash.
                String sourceIp = packet.getAddress().toString();
                int sourcePort = packet.getPort();
                // A null listener throws here, which ends the loop through the catch below.
                udpListener.notifyUDPPackets(message, sourceIp, sourcePort);
                packet = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
            setLogWriter(e.getMessage(), e);
            Log.e("BL", "Running UDP Engeine******************************* exception");
            Log.e(TAG, "Erro" + e.getMessage());
        }
    }

    /**
     * Appends a timestamped line and the stack trace to COMMedia/socketlog.txt on external
     * storage; if that directory is missing, createNewFile throws and the entry is only printed.
     */
    public void setLogWriter(String message, Throwable t) {
        try {
            File outputFile = new File(Environment.getExternalStorageDirectory() + "/COMMedia/socketlog.txt");
            if (!(outputFile.exists()))
                outputFile.createNewFile();
            FileOutputStream fileOutputStream = new FileOutputStream(
                    outputFile, true);
            // Auto-flushing stream, closed after each entry so the file is not held open between
            // writes.
            PrintStream logWriter = new PrintStream(fileOutputStream, true);
            logWriter.println(getCurrentTime() + " :: " + "Socket Error : "
                    + message);
            t.printStackTrace(logWriter);
            logWriter.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setLogWriterForCall(String message) {
        try {
            File outputFile = new File(Environment.getExternalStorageDirectory() + "/COMMedia/socketlog.txt");
            if (!(outputFile.exists()))
                outputFile.createNewFile();
            FileOutputStream fileOutputStream = new FileOutputStream(
                    outputFile, true);
            PrintStream logWriter = new PrintStream(fileOutputStream, true);
            logWriter.println(getCurrentTime() + " :: " + "CALL123 SENDUDP : "
                    + message);
            logWriter.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String getCurrentTime() {
        Timestamp ts = new Timestamp(System.currentTimeMillis());
        // Timestamp.toString gives the local date and time with fractional seconds, wrapped here
        // in brackets.
        return "[" + ts.toString() + "]";
    }

    public void sendUDP(byte[] data) throws IOException {
        DatagramPacket packet = new DatagramPacket(new byte[1], 1);
        packet.setData(data);
        packet.setLength(data.length);
        packet.setAddress(this.remoteAddress);
        packet.setPort(this.remotePort);

        server.send(packet);
    }

    /**
     * Returns at once; the send happens on its own thread, errors are only printed and never reach
     * the caller, and several calls may send in any order.
     */
    public void sendUDP(final byte[] data, final InetAddress address, final int port)
            throws IOException {

        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    DatagramPacket packet = new DatagramPacket(new byte[1], 1);
                    packet.setData(data);
                    packet.setLength(data.length);


                    setLogWriterForCall("CALL123 Using remote address "
                            + address + " remote port=" + port);
                    // new String(data) decodes with the platform default charset and is used only
                    // for this log line.
                    Log.d("lg9", "send udp " + new String(data));
                    packet.setAddress(address);
                    packet.setPort(port);

                    server.send(packet);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();


    }

    public void stopUDPListener() {
        running = false;
        Log.i(TAG, "Datagram Socket :" + server);
        if (server != null) {

            try {
                server.close();
                Log.i(TAG, "UDP Engine Stopped");
            } catch (Exception e) {
                // errors on close are ignored
            }
        }
    }

}
