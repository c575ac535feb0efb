package org.quaroro.rtp;

/**
 * Data queued for the endpoint whose key is SSRC and IP address.
 */
public class EndpointData {

	private byte[] data;
	private String key;

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}
}
