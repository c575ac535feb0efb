package org.oblenex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VideoCodecTest {

    static final int W = 64, H = 48;

    /** An NV21 frame of one colour. */
    static byte[] nv21(int w, int h, int y, int u, int v) {
        byte[] frame = new byte[w * h * 3 / 2];
        for (int i = 0; i < frame.length; i++) {
            frame[i] = (byte) (i < w * h ? y : (i - w * h) % 2 == 0 ? v : u);
        }
        return frame;
    }

    /** The colour BT.601 (video range) gives for Y, U and V. */
    static int[] rgb(int y, int u, int v) {
        double l = 1.164 * (y - 16);
        return new int[] {(int) (l + 1.596 * (v - 128)), (int) (l - 0.813 * (v - 128) - 0.391 * (u - 128)),
                (int) (l + 2.018 * (u - 128))};
    }

    static void assertColour(int[] expected, byte[] rgb, int from, int count) {
        for (int c = 0; c < 3; c++) {
            long sum = 0;
            for (int p = from; p < from + count; p++) {
                sum += rgb[p * 3 + c] & 0xFF;
            }
            assertEquals("channel " + c, expected[c], sum / count, 12);
        }
    }

    static void roundTrip(VideoCodec codec) {
        int[][] colours = {{81, 90, 240}, {145, 54, 34}, {41, 240, 110}, {170, 166, 16}};
        byte[] coded = new byte[1];
        for (int[] yuv : colours) {
            byte[] encoded = codec.EncodeFrame(nv21(W, H, yuv[0], yuv[1], yuv[2]), new byte[W * H * 3], W, H, coded);
            assertNotNull(encoded);
            byte[] i420 = new byte[W * H * 3 / 2];
            assertEquals(i420.length, codec.DecodeFrame(encoded, i420, 0));
            byte[] rgb = new byte[W * H * 3];
            codec.convertYUV4202RGB24(i420, rgb, W, H);
            assertColour(rgb(yuv[0], yuv[1], yuv[2]), rgb, 0, W * H);
        }
    }

    @Test
    public void h264FramesComeBackNearTheirColours() {
        VideoCodec codec = new VideoCodec(EnumVideoCodec.H264);
        assertEquals(1, codec.InitializeFFmpeg(W, H, 256000, 0, 15, 0));
        roundTrip(codec);
        codec.ExitFFmpeg();
    }

    @Test
    public void vp8FramesComeBackNearTheirColours() {
        VideoCodec codec = new VideoCodec(EnumVideoCodec.VP8);
        assertEquals(1, codec.initializeVPXCodec(W, H, 15, 256));
        roundTrip(codec);
        codec.exitVPXCodec();
    }

    @Test
    public void h264MarksKeyFramesAndFailsWithoutEncoder() {
        VideoCodec codec = new VideoCodec(EnumVideoCodec.H264);
        assertTrue(codec.EncodeH264(new byte[W * H * 3 / 2], new byte[W * H * 3], null, new byte[1]) < 0);
        assertEquals(1, codec.InitializeFFmpeg(W, H, 256000, 0, 2, 0));
        byte[] coded = new byte[1];
        for (int i = 0; i < 4; i++) {
            assertNotNull(codec.EncodeFrame(nv21(W, H, 40 + 40 * i, 128, 128), new byte[W * H * 3], W, H, coded));
            assertEquals(i % 2 == 0 ? 1 : 0, coded[0]);
        }
        assertTrue(codec.DecodeFrame(new byte[] {0, 0, 0, 1, 0x65, 1, 2, 3}, new byte[W * H * 3 / 2], 1) <= 0);
        codec.ExitFFmpeg();
    }

    @Test
    public void patternsComeOutOfConversionsWithPixelsWhereTheyBelong() {
        VideoCodec h264 = new VideoCodec(EnumVideoCodec.H264);
        int w = 4, h = 2;
        byte[] frame = new byte[w * h * 3 / 2];
        for (int i = 0; i < frame.length; i++) {
            frame[i] = (byte) i;
        }
        // Y 0..7 as rows {0 1 2 3} {4 5 6 7}; chroma pairs V,U = 8,9 and 10,11
        byte[] i420 = new byte[frame.length];
        h264.yuv420spToYuv420(frame, i420, h, w);
        assertArrayEquals(new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 9, 11, 8, 10}, i420);
        byte[] rotated = new byte[frame.length];
        h264.rotate(frame, w, h, 90, rotated);
        assertArrayEquals(new byte[] {4, 0, 5, 1, 6, 2, 7, 3, 8, 9, 10, 11}, rotated);
        h264.rotate(frame, w, h, 270, rotated);
        assertArrayEquals(new byte[] {3, 7, 2, 6, 1, 5, 0, 4, 10, 11, 8, 9}, rotated);
        h264.RotateYUV420Degree(i420, w, h, 180, rotated);
        assertArrayEquals(new byte[] {7, 6, 5, 4, 3, 2, 1, 0, 11, 9, 10, 8}, rotated);

        // top half one colour, bottom half another, through NV21 -> RGB -> I420 -> RGB on both backends
        int[] top = {81, 90, 240}, bottom = {145, 54, 34};
        byte[] nv21 = nv21(W, H, top[0], top[1], top[2]);
        byte[] lower = nv21(W, H, bottom[0], bottom[1], bottom[2]);
        System.arraycopy(lower, W * H / 2, nv21, W * H / 2, W * H / 2);
        System.arraycopy(lower, W * H * 5 / 4, nv21, W * H * 5 / 4, W * H / 4);
        byte[] rgb = new byte[W * H * 3];
        h264.yuv420sp2rgb(nv21, W, H, 256, rgb);
        assertColour(rgb(top[0], top[1], top[2]), rgb, 0, W * H / 2 - W);
        assertColour(rgb(bottom[0], bottom[1], bottom[2]), rgb, W * H / 2 + W, W * H / 2 - W);
        byte[] yuv = new byte[W * H * 3 / 2];
        h264.convertRGB2YUV420(rgb, yuv, W, H);
        for (VideoCodec codec : new VideoCodec[] {h264, new VideoCodec(EnumVideoCodec.VP8)}) {
            byte[] back = new byte[W * H * 3];
            codec.convertYUV4202RGB24(yuv, back, W, H);
            assertColour(rgb(top[0], top[1], top[2]), back, 0, W * H / 2 - W);
            assertColour(rgb(bottom[0], bottom[1], bottom[2]), back, W * H / 2 + W, W * H / 2 - W);
        }

        byte[] half = new byte[(W / 2) * (H / 2) * 3 / 2];
        assertEquals(half.length, h264.Scale(W, H, nv21, W / 2, H / 2, half));
        assertEquals(top[0], half[W / 2 * 2] & 0xFF, 4);
        assertEquals(bottom[0], half[W / 2 * (H / 2 - 2)] & 0xFF, 4);
        h264.Log("pixel work done");
    }
}
