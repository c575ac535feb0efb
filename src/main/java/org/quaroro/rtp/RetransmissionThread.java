package org.quaroro.rtp;

/**
 * RtpEngine only stops it; it is never started.
 */
public class RetransmissionThread extends Thread {

	public void stopThread() {
		interrupt();
	}
}
