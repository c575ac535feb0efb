package org.quaroro.rtp;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

/**
 * Joins the payloads of each SSRC's packets, in the order they are added, into frames that end
 * with a marked packet, and hands each whole frame to the MediaFrameListener.
 */
public class FrameReassembling {

	private MediaFrameListener frameListener;
	private HashMap<Long, ByteArrayOutputStream> frames = new HashMap<Long, ByteArrayOutputStream>();

	public void setMediaFrameListener(MediaFrameListener frameListener) {
		this.frameListener = frameListener;
	}

	public synchronized void addPacket(RtpPacket packet) {
		long ssrc = packet.getSsrc();
		ByteArrayOutputStream frame = frames.computeIfAbsent(ssrc, k -> new ByteArrayOutputStream());
		frame.write(packet.getPacket(), RtpPacket.HEADER_LENGTH, packet.getLength() - RtpPacket.HEADER_LENGTH);
		if (packet.hasMarker()) {
			frames.remove(ssrc);
			frameListener.notifyMediaFrame(frame.toByteArray(), ssrc);
		}
	}

	public synchronized void clear(long ssrc) {
		frames.remove(ssrc);
	}
}
