/*
 * Exercises UDPEngine over loopback under Robolectric. The first test starts listeners on two
 * engines through listen, sends datagrams in both directions and checks the payload, source and
 * port, then stops both engines and checks that their receive loops have ended. The second test
 * sends and receives repeatedly and checks that the process's open file descriptors stay bounded.
 */
package org.quaroro.udp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UDPEngineTest {

    /** Starts listening and returns what reaches the listener: data, source and port. */
    static BlockingQueue<Object[]> listen(UDPEngine engine) {
        BlockingQueue<Object[]> received = new LinkedBlockingQueue<>();
        // Each callback becomes a three-element array, so tests read payload, source and port as
        // got[0], got[1] and got[2]; poll returns null on timeout, so a lost datagram fails fast
        // on got[0].
        engine.setUdpListener((message, sourceIp, sourcePort) -> received.add(new Object[] {message, sourceIp, sourcePort}));
        engine.startUDPListener();
        return received;
    }

    @Test
    public void datagramsCrossBothWaysAndStopEndsTheLoop() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        UDPEngine a = new UDPEngine();
        UDPEngine b = new UDPEngine();
        BlockingQueue<Object[]> atA = listen(a);
        BlockingQueue<Object[]> atB = listen(b);

        a.setRemoteAddress(loopback);
        a.setRemotePort(b.getBindPort());
        a.sendUDP(new byte[] {1, 2, 3});
        Object[] got = atB.poll(5, TimeUnit.SECONDS);
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) got[0]);
        // The source arrives as text with a leading slash, the form InetAddress.toString gives for
        // an address without a host name.
        assertEquals("/127.0.0.1", got[1]);
        assertEquals(a.getBindPort(), got[2]);

        // A 1500-byte payload checks that the receiving side does not truncate a datagram of this
        // size.
        b.sendUDP(new byte[1500], loopback, a.getBindPort());
        got = atA.poll(5, TimeUnit.SECONDS);
        assertEquals(1500, ((byte[]) got[0]).length);
        assertEquals(b.getBindPort(), got[2]);

        a.stopUDPListener();
        b.stopUDPListener();
        assertEquals(-1, a.getBindPort());
        // The pause lets listener threads exit before every live stack is scanned for a
        // UDPEngine.run frame.
        Thread.sleep(200);
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                assertFalse(frame.toString().startsWith(UDPEngine.class.getName() + ".run("));
            }
        }
    }

    @Test
    public void sendsToAnAddressLeaveNoLogFileOpen() throws Exception {
        // Creating the directory keeps code that writes under it from failing.
        new File(Environment.getExternalStorageDirectory(), "COMMedia").mkdirs();
        UDPEngine engine = new UDPEngine();
        // Twenty sends and twenty receives may add fewer than ten descriptors, so anything opened
        // per call and left open fails the test.
        int openFiles = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++) {
            engine.sendUDP(new byte[1], InetAddress.getLoopbackAddress(), engine.getBindPort());
        }
        for (int i = 0; i < 20; i++) {
            engine.receive(new DatagramPacket(new byte[1], 1));
        }
        assertTrue(new File("/proc/self/fd").list().length < openFiles + 10);
        engine.stopUDPListener();
    }
}
