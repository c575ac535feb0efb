package org.quaroro.rtp;

/**
 * Created by RtpEngine and not used further.
 */
public class StoreQueue {
}
