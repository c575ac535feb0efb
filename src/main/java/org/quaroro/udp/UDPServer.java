package org.quaroro.udp;

import java.net.DatagramSocket;
import java.net.SocketException;

/**
 * The datagram socket UDPEngine receives and sends on, bound to the given port or to any free one.
 */
public class UDPServer extends DatagramSocket {

    public UDPServer(int port) throws SocketException {
        super(port);
    }

    public UDPServer() throws SocketException {
        super();
    }
}
