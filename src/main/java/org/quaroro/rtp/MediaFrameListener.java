package org.quaroro.rtp;

/**
 * Implemented by the caller: receives each whole frame with the SSRC it came in, and errors from
 * RtpEngine's receive loop.
 */
public interface MediaFrameListener {
	public void notifyMediaFrame(byte[] frame, long ssrc);

	public void notifyError(String error);
}
