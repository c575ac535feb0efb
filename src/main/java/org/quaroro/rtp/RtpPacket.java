package org.quaroro.rtp;

/**
 * An RTP packet (RFC 3550) over a byte array that it reads and writes in place: the fixed 12-byte
 * header, then the payload up to the packet's length.
 */
public class RtpPacket {

	public static final int HEADER_LENGTH = 12;
	private byte[] packet;
	private int length;

	public RtpPacket(byte[] buffer, int length) {
		this.packet = buffer;
		this.length = length;
		packet[0] |= 0x80; // version 2
	}

	public byte[] getPacket() {
		return packet;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public boolean hasMarker() {
		return (packet[1] & 0x80) != 0;
	}

	public void setMarker(boolean marker) {
		packet[1] = (byte) (marker ? packet[1] | 0x80 : packet[1] & 0x7F);
	}

	public int getPayloadType() {
		return packet[1] & 0x7F;
	}

	public void setPayloadType(int payloadType) {
		packet[1] = (byte) ((packet[1] & 0x80) | (payloadType & 0x7F));
	}

	public int getSequenceNumber() {
		return (int) get(2, 2);
	}

	public void setSequenceNumber(int sequenceNumber) {
		set(2, 2, sequenceNumber);
	}

	public void setTimestamp(long timestamp) {
		set(4, 4, timestamp);
	}

	public long getSsrc() {
		return get(8, 4);
	}

	public void setSsrc(long ssrc) {
		set(8, 4, ssrc);
	}

	private long get(int offset, int size) {
		long value = 0;
		for (int i = offset; i < offset + size; i++) {
			value = (value << 8) | (packet[i] & 0xFF);
		}
		return value;
	}

	private void set(int offset, int size, long value) {
		for (int i = offset + size - 1; i >= offset; i--) {
			packet[i] = (byte) value;
			value >>= 8;
		}
	}
}
