/*
 * Turns camera NV21 frames into the planar input each encoder takes, encodes them, and decodes
 * incoming frames, picking the native bridge from the codec value fixed at construction. Encoded
 * output comes back as a fresh array trimmed to the encoder's reported length. Setup and teardown
 * are separate calls per codec: InitializeFFmpeg and ExitFFmpeg reach Media, while
 * initializeVPXCodec and exitVPXCodec reach CodecJNI.
 */
package org.oblenex;

import org.alvotec.video.CodecJNI;
import org.alvotec.video.Media;

/**
 * Dispatches to Media for H264 or to CodecJNI for VP8. H264 creates only Media, so calling VP8's
 * methods throws; VP8 creates CodecJNI and Media, whose pixel conversions its EncodeFrame uses.
 */
public class VideoCodec {
    private static final int SUCCESS = 1;
    private static final int FAILURE = -1;
    Media media = null;
    CodecJNI codecJNI = null;
    /**
     * Any value other than H264 or VP8 leaves both bridges null: DecodeFrame then returns 0,
     * EncodeFrame returns null, convertYUV4202RGB24 does nothing, and the plain wrappers throw
     * NullPointerException.
     */
    EnumVideoCodec enumVideoCodec;

    public VideoCodec(EnumVideoCodec enumVideoCodec) {
        this.enumVideoCodec = enumVideoCodec;
        switch (enumVideoCodec) {
            case H264:
                media = new Media();
                break;
            case VP8:
                codecJNI = new CodecJNI();
                media = new Media();
                break;
            default:
                break;
        }
    }

    public EnumVideoCodec getEnumVideoCodec() {
        return enumVideoCodec;
    }

    /**
     * Not checked against the codec value; it goes to Media, which both codecs create.
     */
    public int InitializeFFmpeg(int width, int height, int bitrate, int max_bframe, int keyframeinterval, int cqp) {
        return media.InitializeFFmpeg(width, height, bitrate, max_bframe, keyframeinterval, cqp);
    }

    /**
     * Returns the decoder's result: the bytes of planar I420 written, 0 for no picture, below 0 on
     * error.
     */
    public int DecodeFrame(byte[] frame, byte[] decodedFrame, int decIndex) {
        int result = 0;
        switch (this.enumVideoCodec) {
            case H264:
                result = DecodeH264(frame, decodedFrame, decIndex);
                break;
            case VP8:
                // The whole array length is passed as the frame size, so frame must hold exactly
                // one encoded frame with no spare bytes.
                result = decodeVPX(frame, decodedFrame, frame.length, decIndex);
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Returns a new array of exactly the encoded length, or null when nothing usable was produced;
     * data must be large enough for the H264 output, since the result is copied out of it.
     */
    public byte[] EncodeFrame(byte[] nv21, byte[] data, int width, int height, byte[] coded_frame) {
        int result = 0;
        byte[] encodedFrame = null;
        byte[] vpxdata = null;
        byte[] yuvdata = null;
        switch (this.enumVideoCodec) {
            case H264:
                // Planar I420 takes width*height*3/2 bytes: for 320x240 that is 76800 luma bytes
                // plus two 19200-byte chroma planes, 115200 in all.
                yuvdata = new byte[(width * height * 3) / 2];
                // This wrapper takes height before width, unlike the other conversions here.
                yuv420spToYuv420(nv21, yuvdata, height, width);

                result = EncodeH264(yuvdata, data, null, coded_frame);
                // A result of zero or below gives null, covering both no output and errors.
                if (result > 0) {
                    encodedFrame = new byte[result];
                    for (int i = 0; i < result; i++) {
                        encodedFrame[i] = data[i];
                    }
                }
                break;
            case VP8:
                // A fixed 256 KiB output buffer is allocated for every frame; only the first
                // result bytes are kept.
                vpxdata = new byte[256 * 1024];
                // RGB24 needs three bytes per pixel, 230400 for 320x240.
                byte[] rgbdata = new byte[width * height * 3];
                yuvdata = new byte[width * height + (width * height / 2)];
                // VP8 input goes from NV21 to RGB24 to I420 through Media, two passes instead of
                // the single NV21-to-I420 step used for H264.
                yuv420sp2rgb(nv21, width, height, 256, rgbdata);
                convertRGB2YUV420(rgbdata, yuvdata, width, height);
                result = encodeVPX(width, height, yuvdata, vpxdata);
                // Results of 1 to 3 bytes are dropped along with zero and errors, so EncodeFrame
                // returns null for them.
                if (result > 3) {
                    encodedFrame = new byte[result];
                    for (int i = 0; i < result; i++) {
                        encodedFrame[i] = vpxdata[i];
                    }
                }
                break;
            default:
                break;
        }

        return encodedFrame;
    }

    public int EncodeH264(byte[] yuvdata, byte[] h264data, byte[] yuv420pdata, byte[] codec_frame) {
        return media.EncodeH264(yuvdata, h264data, yuv420pdata, codec_frame);
    }

    public int DecodeH264(byte[] h264data, byte[] yuvdata, int index) {
        return media.DecodeH264(h264data, yuvdata, index);
    }

    public void ExitFFmpeg() {

        media.ExitFFmpeg();
    }

    public void yuv420sp2rgb(byte[] in, int width, int height, int textureSize, byte[] out) {
        media.yuv420sp2rgb(in, width, height, textureSize, out);
    }

    public int initializeVPXCodec(int width, int height, int keyframeinterval, int targetbitrate) {
        return codecJNI.InitializeVPXCodec(width, height, keyframeinterval, targetbitrate);
    }

    public int encodeVPX(int width, int height, byte[] yuvdata, byte[] vpxdata) {

        return codecJNI.EncodeVPX(width, height, yuvdata, vpxdata);
    }

    public void exitVPXCodec() {
        codecJNI.ExitVPXCodec();
    }

    public int decodeVPX(byte[] vpxdata, byte[] yuvdata, int frame_size, int dec_index) {
        return codecJNI.DecodeVPX(vpxdata, yuvdata, frame_size, dec_index);
    }

    public void yuv420spToYuv420(byte[] yuv420sp, byte[] yuv420, int height, int width) {
        media.yuv420spToYuv420(yuv420sp, yuv420, height, width);
    }

    public void convertRGB2YUV420(byte[] rgbdata, byte[] yuvdata, int width, int height) {
        media.ConvertRGB2YUV420(rgbdata, yuvdata, width, height);
    }

    /**
     * Uses whichever bridge the codec value selected; with VP8 this is CodecJNI, not Media.
     */
    public void convertYUV4202RGB24(byte[] yuvdata, byte[] rgbdata, int width, int height) {
        switch (this.enumVideoCodec) {
            case H264:
                media.ConvertYUV4202RGB24(yuvdata, rgbdata, width, height);
                break;
            case VP8:
                codecJNI.ConvertYUV4202RGB24(yuvdata, rgbdata, width, height);
                break;
            default:
                break;

        }
    }

    public CodecJNI getCodecJNI() {
        return codecJNI;
    }

    /**
     * Replacing the bridge does not change the codec value, so DecodeFrame and EncodeFrame still
     * follow the branch chosen at construction.
     */
    public void setCodecJNI(CodecJNI codecJNI) {
        this.codecJNI = codecJNI;
    }

    public int Scale(int src_w, int src_h, byte[] in, int dst_w, int dst_h, byte[] out) {
        return media.Scale(src_w, src_h, in, dst_w, dst_h, out);
    }

    public void Log(String data) {
        media.Log(data);
    }

    public void rotate(byte[] in, int width, int height, int rotation, byte[] out) {
        media.rotate(in, width, height, rotation, out);
    }

    public void RotateYUV420Degree(byte[] in, int width, int height, int rotation, byte[] out) {
        media.RotateDegree(in, width, height, rotation, out);
    }
}
