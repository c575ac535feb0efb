package org.quaroro.rtp;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The sent video packets by sequence number, for resending on a retransmission request.
 */
public class Store {
	public static ConcurrentHashMap<Integer, RtpPacket> packetStoreForSend = new ConcurrentHashMap<Integer, RtpPacket>();
}
