package org.quaroro.rtp;

/**
 * Where a stream goes, the SSRC it is sent with and the sequence number of its next packet.
 */
public class RemoteEndpoint {

	private String ipaddress;
	private int port;
	private long ssrc;
	private int sequenceNumber = 0;

	public String getIpaddress() {
		return ipaddress;
	}

	public void setIpaddress(String ipaddress) {
		this.ipaddress = ipaddress;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public long getSsrc() {
		return ssrc;
	}

	public void setSsrc(long ssrc) {
		this.ssrc = ssrc;
	}

	public int nextSequenceNumber() {
		int next = sequenceNumber;
		sequenceNumber = (sequenceNumber + 1) & 0xFFFF;
		return next;
	}
}
