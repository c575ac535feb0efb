package org.quaroro.rtp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;

import org.quaroro.udp.UDPEngine;

/**
 * Sends and receives RtpPackets on a UDPEngine's socket.
 */
public class RtpSocket {

	private UDPEngine udpEngine;

	public RtpSocket(UDPEngine udpEngine) {
		this.udpEngine = udpEngine;
	}

	/**
	 * Waits for a datagram, fills the packet's array with it and puts its source into rdb. Throws
	 * when none came, as when the socket is closed.
	 */
	public void receive(RtpPacket packet, ReceiverDatabean rdb) throws IOException {
		DatagramPacket datagram = new DatagramPacket(packet.getPacket(), packet.getPacket().length);
		udpEngine.receive(datagram);
		packet.setLength(datagram.getLength());
		rdb.setIpAddress(datagram.getAddress().getHostAddress());
		rdb.setPort(datagram.getPort());
	}

	/**
	 * Sends to the UDPEngine's remote address and port.
	 */
	public void send(RtpPacket packet) throws IOException {
		send(packet, udpEngine.getRemoteAddress(), udpEngine.getRemotePort());
	}

	public void send(RtpPacket packet, InetAddress address, int port) throws IOException {
		udpEngine.send(new DatagramPacket(packet.getPacket(), packet.getLength(), address, port));
	}

	public void sendByte(byte[] data, InetAddress address, int port) throws IOException {
		udpEngine.send(new DatagramPacket(data, data.length, address, port));
	}
}
