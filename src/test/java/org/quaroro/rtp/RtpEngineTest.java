package org.quaroro.rtp;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RtpEngineTest {

	static final long VIDEO = 1001, AUDIO = 1002;
	static final String IP = "127.0.0.1";
	InetAddress loopback;
	int senderPort, receiverPort;
	RtpEngine sender, receiver;
	BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
	BlockingQueue<String> errors = new LinkedBlockingQueue<>();
	DatagramSocket peer;

	public static int freePort() throws Exception {
		try (DatagramSocket socket = new DatagramSocket()) {
			return socket.getLocalPort();
		}
	}

	static byte[] pattern(int length, int first) {
		byte[] data = new byte[length];
		for (int i = 0; i < length; i++) {
			data[i] = (byte) (first + i * 7);
		}
		return data;
	}

	@Before
	public void setUp() throws Exception {
		loopback = InetAddress.getByName(IP);
		senderPort = freePort();
		receiverPort = freePort();
		sender = new RtpEngine(senderPort);
		receiver = new RtpEngine(receiverPort);
		sender.setMyVideoSsrc(VIDEO);
		sender.setRemoteAddress(loopback);
		sender.setRemotePort(receiverPort);
		receiver.setRemoteAddress(loopback);
		receiver.setRemotePort(senderPort);
		receiver.setBuddyVideoSsrc(VIDEO);
		receiver.setBuddyAudioSsrc(AUDIO);
		receiver.registerFrameListener(new MediaFrameListener() {
			public void notifyMediaFrame(byte[] frame, long ssrc) {
				if (frame.length == 1 && frame[0] == 0) {
					throw new IllegalStateException("bad frame");
				}
				frames.add(frame);
			}

			public void notifyError(String error) {
				errors.add(error);
			}
		});
		sender.start();
		receiver.start();
		peer = new DatagramSocket(0, loopback);
		peer.setSoTimeout(2000);
	}

	@After
	public void tearDown() {
		sender.stopRTPEngine();
		receiver.stopRTPEngine();
		peer.close();
	}

	DatagramPacket receiveAtPeer() throws Exception {
		DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
		peer.receive(packet);
		return packet;
	}

	RtpPacket receiveRtpAtPeer() throws Exception {
		DatagramPacket datagram = receiveAtPeer();
		return new RtpPacket(datagram.getData(), datagram.getLength());
	}

	@Test
	public void frameOfSeveralPacketsArrivesWholeOnce() throws Exception {
		byte[] frame = pattern(2500, 0);
		sender.addRemoteEndpoint(VIDEO, IP, receiverPort);
		sender.sendData(VIDEO, IP, frame);
		assertArrayEquals(frame, frames.poll(5, SECONDS));
		assertNull(frames.poll(300, MILLISECONDS));
	}

	@Test
	public void sendDataCutsPacketsUntilTheEndpointIsRemovedAndStopEndsTheEngine() throws Exception {
		sender.addRemoteEndpoint(VIDEO, IP, peer.getLocalPort());
		sender.sendData(VIDEO, IP, new byte[2100]);
		int[] lengths = {1036, 1036, 64};
		RtpPacket first = null;
		for (int i = 0; i < 3; i++) {
			RtpPacket packet = receiveRtpAtPeer();
			first = first == null ? packet : first;
			assertEquals(lengths[i], packet.getLength());
			assertEquals(0x80, packet.getPacket()[0] & 0xC0);
			assertEquals(VIDEO, packet.getSsrc());
			assertEquals(first.getSequenceNumber() + i, packet.getSequenceNumber());
			assertEquals(i == 2, packet.hasMarker());
			assertEquals(i == 0 ? 14 : 96, packet.getPayloadType());
			assertArrayEquals(java.util.Arrays.copyOfRange(first.getPacket(), 4, 8),
					java.util.Arrays.copyOfRange(packet.getPacket(), 4, 8));
		}

		sender.removeRemoteEndpoint(VIDEO, IP);
		sender.sendData(VIDEO, IP, new byte[10]);
		try {
			receiveAtPeer();
			throw new AssertionError("sent to a removed endpoint");
		} catch (SocketTimeoutException expected) {
		}

		sender.stopRTPEngine();
		sender.join(2000);
		assertFalse(sender.isAlive());
		new DatagramSocket(senderPort, loopback).close();
	}

	@Test
	public void onlyKeyFramesStartWithPayloadType14() throws Exception {
		sender.addRemoteEndpoint(VIDEO, IP, peer.getLocalPort());
		sender.addRemoteEndpoint(AUDIO, IP, peer.getLocalPort());
		byte[][] keyFrames = {{0, 0, 0, 1, 0x67, 1}, {0, 0, 1, 0x09, 0, 0, 1, 0x65, 1}, {0x10, 1, 2}};
		byte[][] otherFrames = {{0, 0, 0, 1, 0x41, 1}, {0, 0, 1, 0x41, 0, 0, 1, 0x65}, {0x11, 1, 2}};
		for (byte[] frame : keyFrames) {
			sender.sendData(VIDEO, IP, frame);
			assertEquals(14, receiveRtpAtPeer().getPayloadType());
		}
		for (byte[] frame : otherFrames) {
			sender.sendData(VIDEO, IP, frame);
			assertEquals(96, receiveRtpAtPeer().getPayloadType());
		}
		sender.sendData(AUDIO, IP, keyFrames[2]);
		assertEquals(96, receiveRtpAtPeer().getPayloadType());
	}

	@Test
	public void lostVideoPacketsAreRequestedAndResentFromTheStore() throws Exception {
		byte[] frame = pattern(3500, 0);
		sender.addRemoteEndpoint(VIDEO, IP, peer.getLocalPort());
		sender.sendData(VIDEO, IP, frame);
		for (int i = 0; i < 4; i++) {
			DatagramPacket packet = receiveAtPeer();
			if (i != 1 && i != 2) {
				peer.send(new DatagramPacket(packet.getData(), packet.getLength(), loopback, receiverPort));
			}
		}
		assertArrayEquals(frame, frames.poll(5, SECONDS));
		assertNull(frames.poll(300, MILLISECONDS));
	}

	@Test
	public void framesPassTheSequenceNumberWrap() throws Exception {
		int[][] packets = {{65534, 65535, 0, 1}, {65535, 0}};
		for (int stream = 0; stream < 2; stream++) {
			for (int sequenceNumber : packets[stream]) {
				RtpPacket packet = new RtpPacket(new byte[14], 14);
				packet.setSsrc(stream == 0 ? VIDEO : AUDIO);
				packet.setSequenceNumber(sequenceNumber);
				packet.setMarker(true);
				packet.getPacket()[12] = (byte) sequenceNumber;
				packet.getPacket()[13] = (byte) stream;
				sender.send(packet, loopback, receiverPort);
				assertArrayEquals(new byte[] {(byte) sequenceNumber, (byte) stream}, frames.poll(5, SECONDS));
			}
		}
	}

	@Test
	public void afterResetVideoWaitsForKeyFrame() throws Exception {
		sender.addRemoteEndpoint(VIDEO, IP, receiverPort);
		receiver.resetRetransmision(false);
		receiver.resetRetransmision(true);
		sender.sendData(VIDEO, IP, new byte[] {1, 2, 3});
		byte[] key = {0x10, 4, 5};
		sender.sendData(VIDEO, IP, key);
		assertArrayEquals(key, frames.poll(5, SECONDS));
		assertNull(frames.poll(300, MILLISECONDS));
	}

	@Test
	public void olderAudioIsDroppedAndListenerErrorsReachNotifyError() throws Exception {
		for (int sequenceNumber : new int[] {5, 3, 6, 7}) {
			RtpPacket packet = new RtpPacket(new byte[13], 13);
			packet.setSsrc(AUDIO);
			packet.setSequenceNumber(sequenceNumber);
			packet.setMarker(true);
			packet.getPacket()[12] = (byte) (sequenceNumber == 7 ? 0 : sequenceNumber);
			sender.send(packet, loopback, receiverPort);
		}
		assertArrayEquals(new byte[] {5}, frames.poll(5, SECONDS));
		assertArrayEquals(new byte[] {6}, frames.poll(5, SECONDS));
		assertEquals("bad frame", errors.poll(5, SECONDS));
		assertNull(frames.poll(300, MILLISECONDS));
	}

	@Test
	public void nextPacketSourceReachesTheNatListenerOnce() throws Exception {
		BlockingQueue<String> addresses = new LinkedBlockingQueue<>();
		receiver.registerSymNatListener((ip, port) -> addresses.add(ip + ":" + port));
		receiver.setHaveToSetPort(true);
		sender.sendDummyPackets(IP, receiverPort);
		assertEquals(IP + ":" + senderPort, addresses.poll(5, SECONDS));
		assertNull(addresses.poll(300, MILLISECONDS));
	}

	@Test
	public void rawSendsReachTheirAddress() throws Exception {
		sender.sendSpecialMessage(new byte[] {9, 8, 7}, loopback, peer.getLocalPort());
		DatagramPacket special = receiveAtPeer();
		assertArrayEquals(new byte[] {9, 8, 7}, java.util.Arrays.copyOf(special.getData(), special.getLength()));

		sender.addRemoteEndpoint(AUDIO, IP, peer.getLocalPort());
		sender.sendDummyPackets(IP, AUDIO);
		for (int i = 0; i < 20; i++) {
			RtpPacket dummy = receiveRtpAtPeer();
			assertEquals(12 + 555, dummy.getLength());
			assertEquals(AUDIO, dummy.getSsrc());
		}

		sender.setRemotePort(peer.getLocalPort());
		RtpPacket packet = new RtpPacket(new byte[12], 12);
		packet.setSequenceNumber(42);
		sender.send(packet);
		assertEquals(42, receiveRtpAtPeer().getSequenceNumber());
	}
}
