package org.oblenex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;

import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.quaroro.rtp.MediaFrameListener;
import org.quaroro.rtp.RtpEngine;
import org.quaroro.rtp.RtpEngineTest;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A loopback video call, as an app joins the library: camera frames from a Preview are encoded
 * with H264, sent over RTP to a second engine on 127.0.0.1, reassembled and decoded there.
 * Run it with: mvn test -Dtest=LoopbackCallExample
 */
@RunWith(RobolectricTestRunner.class)
public class LoopbackCallExample {

    static final int W = 176, H = 144, FRAMES = 6;
    static final long VIDEO_SSRC = 4242;
    static final String IP = "127.0.0.1";

    /** The mean colour of a packed RGB24 picture. */
    static String mean(byte[] rgb) {
        long[] sum = new long[3];
        for (int i = 0; i < rgb.length; i++) {
            sum[i % 3] += rgb[i] & 0xFF;
        }
        int pixels = rgb.length / 3;
        return "(" + sum[0] / pixels + ", " + sum[1] / pixels + ", " + sum[2] / pixels + ")";
    }

    /** An NV21 camera frame whose colour and moving bright bar change with its number. */
    static byte[] cameraFrame(int number) {
        byte[] frame = new byte[W * H * 3 / 2];
        for (int i = 0; i < frame.length; i++) {
            int x = i % W;
            frame[i] = (byte) (i < W * H ? (x / 16 == number ? 235 : 60 + 20 * number)
                    : (i % 2 == 0 ? 200 - 20 * number : 80 + 15 * number));
        }
        return frame;
    }

    @Test
    public void run() throws Exception {
        int callerPort = RtpEngineTest.freePort(), calleePort = RtpEngineTest.freePort();
        RtpEngine caller = new RtpEngine(callerPort), callee = new RtpEngine(calleePort);
        caller.setMyVideoSsrc(VIDEO_SSRC);
        caller.setRemoteAddress(InetAddress.getByName(IP));
        caller.setRemotePort(calleePort);
        caller.addRemoteEndpoint(VIDEO_SSRC, IP, calleePort);
        callee.setRemoteAddress(InetAddress.getByName(IP));
        callee.setRemotePort(callerPort);
        callee.setBuddyVideoSsrc(VIDEO_SSRC);

        // The callee decodes each whole frame and prints it beside what the caller sent.
        BlockingQueue<String> sent = new LinkedBlockingQueue<>();
        CountDownLatch received = new CountDownLatch(FRAMES);
        VideoCodec decoder = new VideoCodec(EnumVideoCodec.H264);
        callee.registerFrameListener(new MediaFrameListener() {
            public void notifyMediaFrame(byte[] frame, long ssrc) {
                byte[] i420 = new byte[W * H * 3 / 2];
                byte[] rgb = new byte[W * H * 3];
                decoder.DecodeFrame(frame, i420, 0);
                decoder.convertYUV4202RGB24(i420, rgb, W, H);
                System.out.println(sent.poll() + "; received " + frame.length + " bytes, decoded mean RGB " + mean(rgb));
                received.countDown();
            }

            public void notifyError(String error) {
                System.out.println("callee error: " + error);
            }
        });
        caller.start();
        callee.start();

        // The caller's preview hands each camera frame to the encoder and the encoded frame to RTP.
        VideoCodec encoder = new VideoCodec(EnumVideoCodec.H264);
        encoder.InitializeFFmpeg(W, H, 256000, 0, 15, 0);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Preview preview = new Preview(activity);
        preview.setWidth(W);
        preview.setHeight(H);
        preview.setVideoFrameCallback(new VideoFrameCallback() {
            int number = 0;

            public void notifyVideoFrame(byte[] data, Camera camera, Context con) {
                byte[] encoded = encoder.EncodeFrame(data, new byte[W * H * 3], W, H, null);
                byte[] rgb = new byte[W * H * 3];
                encoder.yuv420sp2rgb(data, W, H, 256, rgb);
                sent.add("frame " + number++ + ": sent " + encoded.length
                        + " bytes, camera mean RGB " + mean(rgb));
                caller.sendData(VIDEO_SSRC, IP, encoded);
            }

            public void notifyResolution(int width, int height) {
                System.out.println("camera preview " + width + "x" + height);
            }
        });
        preview.surfaceCreated(preview.getHolder());
        preview.surfaceChanged(preview.getHolder(), 0, W, H);
        for (int i = 0; i < FRAMES; i++) {
            shadowOf(preview.camera).invokePreviewCallback(cameraFrame(i));
        }
        received.await(10, TimeUnit.SECONDS);

        preview.stopPreview();
        caller.stopRTPEngine();
        callee.stopRTPEngine();
        encoder.ExitFFmpeg();
    }
}
