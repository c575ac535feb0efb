package org.alvotec.video;

/**
 * VP8 through libvpx, in the same native library as Media.
 */
public class CodecJNI {
	static {
		System.loadLibrary("commedia");
	}

	public native int InitializeVPXCodec(int width, int height,
			int keyframeinterval, int targetbitrate);

	public native int EncodeVPX(int width, int height, byte[] yuvdata,
			byte[] vpxdata);

	public native void ExitVPXCodec();

	public native int DecodeVPX(byte[] vpxdata, byte[] yuvdata,
			int frame_size, int dec_index);

	public native void ConvertYUV4202RGB24(byte[] src, byte[] dst,
			int srcwidth, int srcheight);
}
