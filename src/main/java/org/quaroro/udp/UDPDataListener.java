package org.quaroro.udp;

/**
 * Receives each datagram that UDPEngine's listening loop takes off its socket.
 */
public interface UDPDataListener {
    public void notifyUDPPackets(byte[] message, String sourceIp, int sourcePort);
}
