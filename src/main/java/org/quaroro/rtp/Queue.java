package org.quaroro.rtp;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Data waiting for DataSender, which takes it off in order and waits while none is there.
 */
public class Queue extends LinkedBlockingQueue<EndpointData> {

	public void addMsg(EndpointData endpointData) {
		add(endpointData);
	}
}
