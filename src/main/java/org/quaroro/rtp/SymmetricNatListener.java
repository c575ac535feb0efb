package org.quaroro.rtp;

/**
 * Told the source of the next packet received after RtpEngine.setHaveToSetPort(true).
 */
public interface SymmetricNatListener {
	public void notifyMediaAddress(String ipAddress, int port);
}
