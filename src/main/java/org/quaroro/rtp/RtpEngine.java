/*
 * Runs an RTP session on one UDP port: the constructor binds the socket and starts a DataSender
 * thread that sends queued payloads to endpoints in endpointMap, and run(), once the thread is
 * started, receives packets. An incoming payload type 11 asks for a stored outgoing packet to be
 * sent again. Buddy video packets are buffered by sequence number, gaps are requested again, and
 * the in-order run goes to FrameReassembling. Buddy audio and other packets skip that buffering.
 * stopRTPEngine ends the loop and releases the socket, sender and stores.
 */
package org.quaroro.rtp;

import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.quaroro.udp.UDPEngine;

public class RtpEngine extends Thread {
	
	private int rtpPayloadType;
	/**
	 * The first buddy audio packet seeds audioExpectedSequenceNumber, which afterwards stays one
	 * past the newest accepted number.
	 */
	private boolean audioFirstSeqno = true;
	private int audioExpectedSequenceNumber = 0;
	private volatile boolean running = true;
	public RtpSocket rtpSocket = null;
	private UDPEngine udpEngine = null;
	private FrameReassembling packetsReassembling = null;

	private Queue dataQueue = null;
	private EndpointData endpointData = null;
	private DataSender dataSender = null;
	/**
	 * Stays true until the first buddy video packet seeds expectedSequenceNumber; while it is
	 * true, incoming numbers are not unwrapped.
	 */
	private boolean firstSeqNum = true;
	/**
	 * Next buddy video sequence number to hand to packetsReassembling; it is unwrapped, so it
	 * keeps rising past 65535.
	 */
	private int expectedSequenceNumber = 0;
	
	private boolean checkConferenceCondition = true;
	/**
	 * When false, buddy video skips ordering and retransmission and goes straight to
	 * packetsReassembling; resetRetransmision sets it.
	 */
	private boolean receive = true;
	private int lastSequenceNumber = 0;
	/**
	 * Unwrapped sequence number of the newest key-frame packet seen; playback jumps here when gaps
	 * stay unfilled.
	 */
	private int lastKeyFrame=0;
	/**
	 * Rounds of retransmission requests since the last in-order delivery; requests stop once it
	 * reaches two.
	 */
	int count = 0;
    private int remotePort = 0;
    private InetAddress remoteAddress = null;
	private long buddyAudioSsrc;
	private long buddyVideoSsrc;
	private long myVideoSsrc;
	private long myAudioSsrc;
	boolean flag=false;
	MediaFrameListener frameListener;
	SymmetricNatListener natListener;
	/**
	 * Shared outgoing packets keyed by sequence number, read here to answer payload-type-11
	 * requests.
	 */
	private ConcurrentHashMap<Integer, RtpPacket> packetStoreForSend = Store.packetStoreForSend;
	
	/**
	 * Buddy video packets waiting for delivery, keyed by unwrapped sequence number.
	 */
	private ConcurrentHashMap<Integer, RtpPacket> packetStoreForReceive = new ConcurrentHashMap<Integer, RtpPacket>();

	Thread receiverPacketStoreThread = null;
	Thread threadCheckDifference = null;
	RetransmissionThread retransmissionThread = null;

	boolean starting = true;

	/**
	 * While true, buddy video is dropped until a key frame arrives that is not behind
	 * expectedSequenceNumber.
	 */
	boolean waitingForKeyFrame = false;
	
	
	//HashMap to store SSRC and IP Address as key and the relevant RemoteEndpoint object
	private HashMap<String, RemoteEndpoint> endpointMap = new HashMap<String, RemoteEndpoint>();
	
	Queue queue = new Queue();
	StoreQueue storeQueue = new StoreQueue();
	
	private boolean isSymmetric = false;
	
	/**
	 * When set, the source address and port of the next received packet go to natListener once,
	 * and then the flag clears.
	 */
	private boolean haveToSetPort= false;
	
	public boolean isHaveToSetPort() {
		return haveToSetPort;
	}

	public void setHaveToSetPort(boolean haveToSetPort) {
		this.haveToSetPort = haveToSetPort;
	}

	public boolean isSymmetric() {
		return isSymmetric;
	}

	public void setSymmetric(boolean isSymmetric) {
		this.isSymmetric = isSymmetric;
	}

	
	/**
	 * The run() receive loop is not started here; the caller must start this thread.
	 */
	public RtpEngine(int bindPort) throws Exception {
		Log.d("call", new Date()  + "My Listening prot is ---->"
					+ bindPort);
		udpEngine = new UDPEngine(bindPort);
		rtpSocket = new RtpSocket(udpEngine);
		dataQueue = new Queue();
		dataSender = new DataSender(dataQueue);
		dataSender.setEndpointMap(endpointMap);
		dataSender.setRtpEngine(this);
		dataSender.start();
	}
	
	public FrameReassembling getPacketsReassembling() {
		return packetsReassembling;
	}

	public int getExpectedSequenceNumber() {
		return expectedSequenceNumber;
	}
	
	public int getLastSequenceNumber() {
		return lastSequenceNumber;
	}
	public int getLastKeyFrame() {
		return lastKeyFrame;
	}
	
	/**
	 * The key is the decimal SSRC joined directly to ipaddress, the same form sendData and
	 * removeRemoteEndpoint build.
	 */
	public void addRemoteEndpoint(long ssrc, String ipaddress, int port) {
		RemoteEndpoint endpoint = new RemoteEndpoint();
		endpoint.setIpaddress(ipaddress);
		endpoint.setPort(port);
		endpoint.setSsrc(ssrc);
		System.out.println("SSRC " + ssrc + " "+ ipaddress );
		endpointMap.put(Long.toString(ssrc) + ipaddress, endpoint);
	}
	
	public void removeRemoteEndpoint(long ssrc, String ipaddress) {
		if (endpointMap.containsKey(Long.toString(ssrc) + ipaddress)) {
			endpointMap.remove(Long.toString(ssrc) + ipaddress);
		}
	}
	
	/**
	 * Builds a new FrameReassembling on every call. Call this before buddy video arrives: the
	 * video path uses packetsReassembling without a null check, while the audio path and the other
	 * paths skip when it is null.
	 */
	public void registerFrameListener(MediaFrameListener mediaFrameListener) {
		this.frameListener = mediaFrameListener;
		packetsReassembling = new FrameReassembling();
		packetsReassembling.setMediaFrameListener(frameListener);
	}
	
	public void registerSymNatListener(SymmetricNatListener symListener) {
		natListener = symListener;
	}
	public long getBuddyAudioSsrc() {
		return buddyAudioSsrc;
	}

	public void setBuddyAudioSsrc(long buddyAudioSsrc) {
		this.buddyAudioSsrc = buddyAudioSsrc;
	}

	public long getBuddyVideoSsrc() {
		return buddyVideoSsrc;
	}

	public void setBuddyVideoSsrc(long buddyVideoSsrc) {
		this.buddyVideoSsrc = buddyVideoSsrc;
	}	

	public long getMyVideoSsrc() {
		return myVideoSsrc;
	}

	public void setMyVideoSsrc(long myVideoSsrc) {
		this.myVideoSsrc = myVideoSsrc;
	}

	public long getMyAudioSsrc() {
		return myAudioSsrc;
	}

	public void setMyAudioSsrc(long myAudioSsrc) {
		this.myAudioSsrc = myAudioSsrc;
	}

	public void setRemotePort(int remotePort) {
		this.remotePort = remotePort;
		udpEngine.setRemotePort(remotePort);
	}	
	
	public void setRemoteAddress(InetAddress remoteAddress) {
		this.remoteAddress = remoteAddress;
		udpEngine.setRemoteAddress(remoteAddress);
	}
	
	public void run() {
		// Receives packets, answers retransmission requests and passes
		// buddy video packets on in sequence order

		while (running) {

			Log.d("call", new Date()  
					+ "PPPPPPPPPP to PPPPPPPPPPPPPPPPPP receiving");

			Log.d("call", new Date()  + "Received packets in rtp engine");

			try {

				// A fresh buffer is needed for each packet because the packet object may stay in
				// packetStoreForReceive or in the reassembler after this pass.
				byte[] buffer = new byte[1036];
				RtpPacket rtpPacket = new RtpPacket(buffer, buffer.length);

				if (rtpSocket != null) {
					ReceiverDatabean rdb = new ReceiverDatabean();
					rtpSocket.receive(rtpPacket, rdb);
					Log.d("call", new Date()  + "Received IP Address :"
							+ rdb.getIpAddress() + "Received IP Port :"
							+ rdb.getPort() + "My Received SSRC :"
							+ rtpPacket.getSsrc() + " Received seq no"
							+ rtpPacket.getSequenceNumber());
					
					if(isHaveToSetPort()){
						natListener.notifyMediaAddress(rdb.getIpAddress(), rdb.getPort());
						setHaveToSetPort(false);		
					}
				}
				
				rtpPayloadType = rtpPacket.getPayloadType();

				lastSequenceNumber = rtpPacket.getSequenceNumber();

				// payload type 11 is a retransmission request
				if (rtpPayloadType == 11) {

					try {

						if (packetStoreForSend
								.containsKey(lastSequenceNumber)) {
							RtpPacket reSendPacket = packetStoreForSend
									.get(lastSequenceNumber);

							if (rtpSocket != null) {
								rtpSocket.send(reSendPacket);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// Unwrapping example: with expectedSequenceNumber 65535 and a received number
					// of 0, (short)(0 - 65535) is 1, so the packet becomes 65536. When receive is
					// false, buddy video falls through to the final else branch and is passed on
					// without ordering.
					if (rtpPacket.getSsrc() == buddyVideoSsrc && receive) {
								
						Log.d("RESETPKT",
								"ssrc " + rtpPacket.getSsrc());

						// 16-bit sequence numbers count on past their wrap to zero
						if (!firstSeqNum)
							lastSequenceNumber = expectedSequenceNumber + (short) (lastSequenceNumber - expectedSequenceNumber);

						// A key frame restarts the stream: earlier partial frames are cleared and
						// ordering resumes from it.
						if (waitingForKeyFrame) {
							if(rtpPayloadType == DataSender.KEY_FRAME_PAYLOAD_TYPE && lastSequenceNumber >= expectedSequenceNumber) {
								packetsReassembling.clear(buddyVideoSsrc);
								 packetStoreForReceive.put(
								 lastSequenceNumber, rtpPacket);
								
								waitingForKeyFrame = false;

								firstSeqNum = false;
								expectedSequenceNumber = rtpPacket
										.getSequenceNumber();
								 packetsReassembling.addPacket(packetStoreForReceive.get(expectedSequenceNumber));
								 this.packetStoreForReceive.remove(expectedSequenceNumber);
								
								 expectedSequenceNumber++;
							}
						}

						else {
							// Numbers behind the expected one are not stored, so duplicates and
							// stale packets are never delivered twice.
							if (lastSequenceNumber >= expectedSequenceNumber)
								this.packetStoreForReceive.put(
										lastSequenceNumber, rtpPacket);
							if (rtpPayloadType == DataSender.KEY_FRAME_PAYLOAD_TYPE)
								lastKeyFrame = lastSequenceNumber;

							if (firstSeqNum) {
								firstSeqNum = false;
								expectedSequenceNumber = rtpPacket
										.getSequenceNumber();

							}
																
							// Delivering the expected packet also drains every consecutive stored
							// packet and resets the request rounds.
							if (packetStoreForReceive.containsKey(expectedSequenceNumber)) {
								packetsReassembling.addPacket(packetStoreForReceive.get(expectedSequenceNumber));
								this.packetStoreForReceive.remove(expectedSequenceNumber);
								expectedSequenceNumber++;
								count = 0;
										
								while (packetStoreForReceive
										.containsKey(expectedSequenceNumber)) {
									packetsReassembling.addPacket(packetStoreForReceive
										 	.get(expectedSequenceNumber));
									this.packetStoreForReceive.remove(expectedSequenceNumber);
									expectedSequenceNumber++;
								}
							}

							else if (lastSequenceNumber > expectedSequenceNumber) {
								
								// After two request rounds, if a later key frame is already
								// stored, the missing range is abandoned: stored packets before it
								// are discarded and delivery restarts at the key frame on the next
								// arrival.
								if (count==2 && lastKeyFrame > expectedSequenceNumber) {
									packetsReassembling.clear(buddyVideoSsrc);
									for(int i= expectedSequenceNumber ; i < lastKeyFrame;  i++){
										packetStoreForReceive.remove(i);
									}
									expectedSequenceNumber = lastKeyFrame;
								}
									 
								// Each request is a header-only packet with payload type 11 that
								// carries our video SSRC and the missing sequence number.
								if(count< 2){
									
									byte[] header = new byte[RtpPacket.HEADER_LENGTH];
									 
									RtpPacket requestPacket = new RtpPacket(header, header.length);
									requestPacket.setSsrc(myVideoSsrc);
									requestPacket.setSequenceNumber(expectedSequenceNumber);
									requestPacket.setPayloadType(11);
									
									// Example: expected 100 and received 103 sends requests for
									// 100, 101 and 102, three times each, nine sends in all.
									for (int i = expectedSequenceNumber; i < lastSequenceNumber; i++) {
										int x = 0;
										while (x < 3) {
											if (rtpSocket != null) {
												try{
													requestPacket.setSequenceNumber(i);
													rtpSocket.send(requestPacket);
												}catch(Exception e){}
											}
											x++;
										}
									}
									count++;
								}
							}
							else {
								// A late or duplicate packet only triggers a drain of anything
								// already waiting at expectedSequenceNumber.
								while (packetStoreForReceive
										.containsKey(expectedSequenceNumber)) {
									packetsReassembling.addPacket(packetStoreForReceive
											.get(expectedSequenceNumber));
									this.packetStoreForReceive.remove(expectedSequenceNumber);
									expectedSequenceNumber++;
								}
							}
						}

					} else {
						if (rtpPacket.getSsrc() == buddyAudioSsrc) {
							if (audioFirstSeqno) {
								audioFirstSeqno = false;
								audioExpectedSequenceNumber = rtpPacket
										.getSequenceNumber();
							}
							// The short cast accepts numbers up to 32767 ahead across a wrap:
							// expected 65535 accepts 2 as (short)(2 - 65535) = 3 and rejects 65530
							// as -5.
							if ((short) (rtpPacket.getSequenceNumber()
									- audioExpectedSequenceNumber) >= 0) {
								if (packetsReassembling != null) {
									packetsReassembling.addPacket(rtpPacket);
									audioExpectedSequenceNumber = rtpPacket
											.getSequenceNumber();
									audioExpectedSequenceNumber++;
								}
							}
							// Audio never reaches the catch-all delivery below, even when it is
							// rejected.
							continue;
						}

						// Packets from any other SSRC go to the reassembler unordered.
						if (packetsReassembling != null) {
							packetsReassembling.addPacket(rtpPacket);
						}
					}
				}
			}

			catch (Exception e) {
				e.printStackTrace();
				// Checking running keeps errors raised after stopRTPEngine from reaching the
				// listener.
				if (frameListener != null && running)
					frameListener.notifyError(e.getMessage());
			}
		}
	}

	/**
	 * Passing false stops ordered delivery. Passing true after that clears state and waits for a
	 * key frame. Passing true while receiving changes nothing. Exceptions are swallowed, so fields
	 * set before a failing clear keep their new values.
	 */
	public void resetRetransmision(boolean value) {
		try {
			if (!receive || !value) {
				packetStoreForReceive.clear();
				firstSeqNum = value;
				receive = value;
				waitingForKeyFrame=value;
				packetsReassembling.clear(buddyVideoSsrc);
				expectedSequenceNumber = 0;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * After this, sendData only logs and the send methods do nothing, because dataQueue and
	 * rtpSocket are null.
	 */
	public void stopRTPEngine() {
		this.running = false;
		this.starting = false;
		if (retransmissionThread != null) {
			retransmissionThread.stopThread();
			retransmissionThread = null;
		}

		if (udpEngine != null) {
			udpEngine.stopUDPListener();
			udpEngine = null;
		}

		if (dataSender != null) {
			dataSender.stopDataSender();
			dataSender = null;
		}

		dataQueue = null;
		rtpSocket = null;
		endpointMap = null;
		packetsReassembling = null;
		packetStoreForSend = null;
		packetStoreForReceive = null;
		queue = null;
	}
	
	/**
	 * Queue Data for the endpoint identified by ssrc and ipaddress
	 * 
	 * @param ssrc
	 * @param ipaddress
	 * @param data
	 */
	public void sendData(long ssrc, String ipaddress, byte[] data) {
		// The key must match one built by addRemoteEndpoint for DataSender to find the endpoint.
		if (dataQueue != null) {
			endpointData = new EndpointData();
			endpointData.setData(data);
			endpointData.setKey(Long.toString(ssrc) + ipaddress);
			dataQueue.addMsg(endpointData);
		} else {
			System.out.println("Data Queue NULL");
			Log.e("audio123", "Data Queue NULL");
		}
	}

	public RtpSocket getRtpSocket() {
		return rtpSocket;
	}

	public void setRtpSocket(RtpSocket rtpSocket) {
		this.rtpSocket = rtpSocket;
	}

	/**
	 * Like the other send methods, this does nothing once rtpSocket is null.
	 */
	public void send(RtpPacket rtpp, InetAddress address, int port) throws IOException {
		if (rtpSocket != null) {
			rtpSocket.send(rtpp, address, port);
		}
	}

	public void sendSpecialMessage(byte[] data, InetAddress address, int port) throws IOException {
		if (rtpSocket != null) {
			rtpSocket.sendByte(data, address, port);
		}
	}

	public void send(RtpPacket rtpp) throws IOException {
		if (rtpSocket != null) {
			rtpSocket.send(rtpp);
		}
	}
	
	/**
	 * Queues 20 zero-filled 555-byte payloads through DataSender for the endpoint keyed by ssrc
	 * and ipaddress.
	 */
	public void sendDummyPackets(String ipaddress, long ssrc) {
		byte[] data = new byte[555];
		for (int i = 0; i < 20 ; i++) {
			endpointData = new EndpointData();
			endpointData.setData(data);
			endpointData.setKey(Long.toString(ssrc) + ipaddress);
			dataQueue.addMsg(endpointData);
		}
	}
	
	/**
	 * Sends two zero-filled datagrams straight to the given address and port, bypassing the queue
	 * and the endpoint map.
	 */
	public void sendDummyPackets(String ipaddress, int port) {
		try {
			byte[] data = new byte[555];
			for (int i = 0; i < 2 ; i++) {
				rtpSocket.sendByte(data, InetAddress.getByName(ipaddress), port);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
