/*
 * Declares JNI bindings to the native library commedia, which the static block loads once when the
 * class is first used. Every method is native, so all conversion, scaling, rotation and H.264
 * encode/decode work happens in that library. Callers pass input arrays, output arrays they
 * allocate themselves, and frame sizes.
 */
package org.alvotec.video;

public class Media {
	static {
		System.loadLibrary("commedia");
	}

	public native void yuv420sp2rgb(byte[] data, int srcwidth, int srcheight,
			int trgtwidth, byte[] rgbbuf);

	public native void yuv420spToYuv420(byte[] data, byte[] outData, int imgWidth, int imgHeight);

	public native void ConvertYUV4202RGB24(byte[] src, byte[] dst,
			int srcwidth, int srcheight);

	public native int InitializeFFmpeg(int width, int height,
			int bitrate, int max_bframe, int keyframeinterval,
			int cqp);

	public native int EncodeH264(byte[] data, byte[] output_buf,
			byte[] yuv420pdata, byte[] coded_frame);

	public native int DecodeH264(byte[] in_buf, byte[] yuvdata, int index);

	public native void ExitFFmpeg();

	public native String HelloWorld();

	public native String stringFromJNI();

	public native int Scale(int srcWidth, int srcHeight, byte[] src,
			int dstWidth, int dstHeight, byte[] dst);

	public native void ConvertRGB2YUV420(byte[] rgbdata, byte[] yuvdata,
			int srcwidth, int srcheight);

	public native void Log(String message);

	public native void rotate(byte[] nv21_data, int width, int height,
			int angle, byte[] rotated_nv21_data);

	public native void RotateDegree(byte[] nv21_data, int width, int height,
			int angle, byte[] rotated_nv21_data);
}
