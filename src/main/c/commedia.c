/*
 * JNI side of org.alvotec.video.Media (H264 through libavcodec's libx264 encoder and h264
 * decoder, pixel conversions and scaling through libswscale) and of org.alvotec.video.CodecJNI
 * (VP8 through libvpx). Frames are NV21 (camera), planar I420 or packed RGB24.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <libavcodec/avcodec.h>
#include <libavutil/imgutils.h>
#include <libavutil/opt.h>
#include <libswscale/swscale.h>
#include <vpx/vpx_encoder.h>
#include <vpx/vpx_decoder.h>
#include <vpx/vp8cx.h>
#include <vpx/vp8dx.h>

#define MAX_DECODERS 16
#define JNI(cls, name) JNICALL Java_org_alvotec_video_##cls##_##name
#define BYTES(array) ((uint8_t *) (*env)->GetByteArrayElements(env, array, NULL))
#define RELEASE(array, bytes, mode) (*env)->ReleaseByteArrayElements(env, array, (jbyte *) (bytes), mode)

static AVCodecContext *encoder;
static AVFrame *encoder_frame;
static AVPacket *encoded;
static int64_t encoder_pts;
static AVCodecContext *decoders[MAX_DECODERS];
static AVFrame *decoded;

static vpx_codec_ctx_t vpx_encoder;
static vpx_codec_pts_t vpx_pts;
static vpx_codec_ctx_t vpx_decoders[MAX_DECODERS];

/* Converts and scales a whole frame with libswscale; returns the bytes written. */
static int convert(JNIEnv *env, jbyteArray src, int sw, int sh, enum AVPixelFormat sf,
		jbyteArray dst, int dw, int dh, enum AVPixelFormat df) {
	uint8_t *s = BYTES(src), *d = BYTES(dst), *sp[4], *dp[4];
	int sl[4], dl[4];
	av_image_fill_arrays(sp, sl, s, sf, sw, sh, 1);
	int size = av_image_fill_arrays(dp, dl, d, df, dw, dh, 1);
	struct SwsContext *sws = sws_getContext(sw, sh, sf, dw, dh, df,
			SWS_BILINEAR | SWS_ACCURATE_RND | SWS_FULL_CHR_H_INT, NULL, NULL, NULL);
	if (sws) {
		sws_scale(sws, (const uint8_t *const *) sp, sl, 0, sh, dp, dl);
		sws_freeContext(sws);
	} else {
		size = -1;
	}
	RELEASE(src, s, JNI_ABORT);
	RELEASE(dst, d, 0);
	return size;
}

/* Writes a decoded picture into out as planar I420; returns the bytes written, -1 if out is short. */
static int write_i420(JNIEnv *env, jbyteArray out, uint8_t **planes, const int *strides, int w, int h) {
	int pos = 0;
	if ((*env)->GetArrayLength(env, out) < w * h * 3 / 2)
		return -1;
	for (int p = 0; p < 3; p++) {
		int pw = p ? w / 2 : w, ph = p ? h / 2 : h;
		for (int y = 0; y < ph; y++, pos += pw)
			(*env)->SetByteArrayRegion(env, out, pos, pw, (jbyte *) planes[p] + y * strides[p]);
	}
	return pos;
}

/* Turns a plane of bpp-byte pixels by 90, 180 or 270 degrees clockwise; other angles copy it. */
static void rotate_plane(const uint8_t *s, uint8_t *d, int w, int h, int angle, int bpp) {
	for (int y = 0; y < h; y++)
		for (int x = 0; x < w; x++) {
			int dx = x, dy = y, dw = w;
			if (angle == 90) {
				dx = h - 1 - y; dy = x; dw = h;
			} else if (angle == 180) {
				dx = w - 1 - x; dy = h - 1 - y;
			} else if (angle == 270) {
				dx = y; dy = w - 1 - x; dw = h;
			}
			memcpy(d + (dy * dw + dx) * bpp, s + (y * w + x) * bpp, bpp);
		}
}

static void rotate_frame(JNIEnv *env, jbyteArray in, int w, int h, int angle, jbyteArray out, int planar) {
	uint8_t *s = BYTES(in), *d = BYTES(out);
	int n = w * h, q = n / 4;
	rotate_plane(s, d, w, h, angle, 1);
	if (planar) {
		rotate_plane(s + n, d + n, w / 2, h / 2, angle, 1);
		rotate_plane(s + n + q, d + n + q, w / 2, h / 2, angle, 1);
	} else {
		rotate_plane(s + n, d + n, w / 2, h / 2, angle, 2);
	}
	RELEASE(in, s, JNI_ABORT);
	RELEASE(out, d, 0);
}

JNIEXPORT void JNI(Media, yuv420sp2rgb)(JNIEnv *env, jobject obj, jbyteArray data, jint srcwidth,
		jint srcheight, jint trgtwidth, jbyteArray rgbbuf) {
	convert(env, data, srcwidth, srcheight, AV_PIX_FMT_NV21, rgbbuf, srcwidth, srcheight, AV_PIX_FMT_RGB24);
}

/* Copies Y and splits NV21's VU pairs into U and V planes; only width times height counts. */
JNIEXPORT void JNI(Media, yuv420spToYuv420)(JNIEnv *env, jobject obj, jbyteArray data, jbyteArray outData,
		jint imgWidth, jint imgHeight) {
	uint8_t *s = BYTES(data), *d = BYTES(outData);
	int n = imgWidth * imgHeight, q = n / 4;
	memcpy(d, s, n);
	for (int i = 0; i < q; i++) {
		d[n + i] = s[n + 2 * i + 1];
		d[n + q + i] = s[n + 2 * i];
	}
	RELEASE(data, s, JNI_ABORT);
	RELEASE(outData, d, 0);
}

JNIEXPORT void JNI(Media, ConvertYUV4202RGB24)(JNIEnv *env, jobject obj, jbyteArray src, jbyteArray dst,
		jint w, jint h) {
	convert(env, src, w, h, AV_PIX_FMT_YUV420P, dst, w, h, AV_PIX_FMT_RGB24);
}

JNIEXPORT void JNI(CodecJNI, ConvertYUV4202RGB24)(JNIEnv *env, jobject obj, jbyteArray src, jbyteArray dst,
		jint w, jint h) {
	convert(env, src, w, h, AV_PIX_FMT_YUV420P, dst, w, h, AV_PIX_FMT_RGB24);
}

JNIEXPORT void JNI(Media, ConvertRGB2YUV420)(JNIEnv *env, jobject obj, jbyteArray rgb, jbyteArray yuv,
		jint w, jint h) {
	convert(env, rgb, w, h, AV_PIX_FMT_RGB24, yuv, w, h, AV_PIX_FMT_YUV420P);
}

JNIEXPORT jint JNI(Media, Scale)(JNIEnv *env, jobject obj, jint sw, jint sh, jbyteArray src,
		jint dw, jint dh, jbyteArray dst) {
	return convert(env, src, sw, sh, AV_PIX_FMT_NV21, dst, dw, dh, AV_PIX_FMT_NV21);
}

JNIEXPORT void JNI(Media, rotate)(JNIEnv *env, jobject obj, jbyteArray in, jint w, jint h, jint angle,
		jbyteArray out) {
	rotate_frame(env, in, w, h, angle, out, 0);
}

JNIEXPORT void JNI(Media, RotateDegree)(JNIEnv *env, jobject obj, jbyteArray in, jint w, jint h, jint angle,
		jbyteArray out) {
	rotate_frame(env, in, w, h, angle, out, 1);
}

JNIEXPORT void JNI(Media, Log)(JNIEnv *env, jobject obj, jstring message) {
	const char *text = (*env)->GetStringUTFChars(env, message, NULL);
	fprintf(stderr, "commedia: %s\n", text);
	(*env)->ReleaseStringUTFChars(env, message, text);
}

JNIEXPORT jstring JNI(Media, HelloWorld)(JNIEnv *env, jobject obj) {
	return (*env)->NewStringUTF(env, "Hello World from commedia");
}

JNIEXPORT jstring JNI(Media, stringFromJNI)(JNIEnv *env, jobject obj) {
	return (*env)->NewStringUTF(env, "commedia: FFmpeg " LIBAVCODEC_IDENT);
}

/* Parameters as VideoCodec names them: bitrate in bit/s, cqp > 0 for constant quantizer. */
JNIEXPORT jint JNI(Media, InitializeFFmpeg)(JNIEnv *env, jobject obj, jint width, jint height, jint bitrate,
		jint max_bframe, jint keyframeinterval, jint cqp) {
	const AVCodec *codec = avcodec_find_encoder_by_name("libx264");
	avcodec_free_context(&encoder);
	if (!codec || !(encoder = avcodec_alloc_context3(codec)))
		return -1;
	encoder->width = width;
	encoder->height = height;
	encoder->pix_fmt = AV_PIX_FMT_YUV420P;
	encoder->time_base = (AVRational) {1, 15};
	encoder->gop_size = keyframeinterval;
	/* B-frames would hold frames back: each EncodeH264 returns its own frame, so max_bframe stays 0 */
	encoder->max_b_frames = 0;
	encoder->bit_rate = bitrate;
	encoder->thread_count = 1;
	av_opt_set(encoder->priv_data, "preset", "ultrafast", 0);
	av_opt_set(encoder->priv_data, "tune", "zerolatency", 0);
	if (cqp > 0)
		av_opt_set_int(encoder->priv_data, "qp", cqp, 0);
	if (avcodec_open2(encoder, codec, NULL) < 0) {
		avcodec_free_context(&encoder);
		return -1;
	}
	if (!encoder_frame)
		encoder_frame = av_frame_alloc();
	if (!encoded)
		encoded = av_packet_alloc();
	encoder_frame->format = AV_PIX_FMT_YUV420P;
	encoder_frame->width = width;
	encoder_frame->height = height;
	encoder_pts = 0;
	return 1;
}

JNIEXPORT jint JNI(Media, EncodeH264)(JNIEnv *env, jobject obj, jbyteArray data, jbyteArray output_buf,
		jbyteArray yuv420pdata, jbyteArray coded_frame) {
	if (!encoder)
		return -1;
	uint8_t *in = BYTES(data);
	av_image_fill_arrays(encoder_frame->data, encoder_frame->linesize, in, AV_PIX_FMT_YUV420P,
			encoder->width, encoder->height, 1);
	encoder_frame->pts = encoder_pts++;
	int ret = avcodec_send_frame(encoder, encoder_frame);
	RELEASE(data, in, JNI_ABORT);
	if (ret < 0)
		return -1;
	int length = 0;
	if (avcodec_receive_packet(encoder, encoded) >= 0) {
		length = encoded->size;
		if (length > (*env)->GetArrayLength(env, output_buf))
			length = -1;
		else
			(*env)->SetByteArrayRegion(env, output_buf, 0, length, (jbyte *) encoded->data);
		if (coded_frame) {
			jbyte key = (encoded->flags & AV_PKT_FLAG_KEY) ? 1 : 0;
			(*env)->SetByteArrayRegion(env, coded_frame, 0, 1, &key);
		}
		av_packet_unref(encoded);
	}
	return length;
}

JNIEXPORT jint JNI(Media, DecodeH264)(JNIEnv *env, jobject obj, jbyteArray in_buf, jbyteArray out, jint index) {
	if (index < 0 || index >= MAX_DECODERS)
		return -1;
	if (!decoders[index]) {
		AVCodecContext *decoder = avcodec_alloc_context3(avcodec_find_decoder(AV_CODEC_ID_H264));
		decoder->thread_count = 1;
		decoder->flags |= AV_CODEC_FLAG_LOW_DELAY;
		if (avcodec_open2(decoder, NULL, NULL) < 0) {
			avcodec_free_context(&decoder);
			return -1;
		}
		decoders[index] = decoder;
	}
	if (!decoded)
		decoded = av_frame_alloc();
	int size = (*env)->GetArrayLength(env, in_buf);
	AVPacket *packet = av_packet_alloc();
	av_new_packet(packet, size);
	(*env)->GetByteArrayRegion(env, in_buf, 0, size, (jbyte *) packet->data);
	int ret = avcodec_send_packet(decoders[index], packet);
	av_packet_free(&packet);
	if (ret < 0)
		return ret;
	ret = avcodec_receive_frame(decoders[index], decoded);
	if (ret == AVERROR(EAGAIN))
		return 0;
	if (ret < 0)
		return ret;
	ret = write_i420(env, out, decoded->data, decoded->linesize, decoded->width, decoded->height);
	av_frame_unref(decoded);
	return ret;
}

JNIEXPORT void JNI(Media, ExitFFmpeg)(JNIEnv *env, jobject obj) {
	avcodec_free_context(&encoder);
	av_frame_free(&encoder_frame);
	av_packet_free(&encoded);
	av_frame_free(&decoded);
	for (int i = 0; i < MAX_DECODERS; i++)
		avcodec_free_context(&decoders[i]);
}

/* targetbitrate in kbit/s, as libvpx counts it. */
JNIEXPORT jint JNI(CodecJNI, InitializeVPXCodec)(JNIEnv *env, jobject obj, jint width, jint height,
		jint keyframeinterval, jint targetbitrate) {
	vpx_codec_enc_cfg_t cfg;
	vpx_codec_destroy(&vpx_encoder);
	if (vpx_codec_enc_config_default(vpx_codec_vp8_cx(), &cfg, 0))
		return -1;
	cfg.g_w = width;
	cfg.g_h = height;
	cfg.g_timebase.num = 1;
	cfg.g_timebase.den = 15;
	cfg.g_threads = 1;
	cfg.g_lag_in_frames = 0;
	cfg.kf_max_dist = keyframeinterval;
	cfg.rc_target_bitrate = targetbitrate;
	vpx_pts = 0;
	return vpx_codec_enc_init(&vpx_encoder, vpx_codec_vp8_cx(), &cfg, 0) ? -1 : 1;
}

JNIEXPORT jint JNI(CodecJNI, EncodeVPX)(JNIEnv *env, jobject obj, jint width, jint height, jbyteArray yuvdata,
		jbyteArray vpxdata) {
	vpx_image_t img;
	const vpx_codec_cx_pkt_t *pkt;
	vpx_codec_iter_t iter = NULL;
	uint8_t *in = BYTES(yuvdata);
	vpx_img_wrap(&img, VPX_IMG_FMT_I420, width, height, 1, in);
	int ret = vpx_codec_encode(&vpx_encoder, &img, vpx_pts++, 1, 0, VPX_DL_REALTIME);
	RELEASE(yuvdata, in, JNI_ABORT);
	if (ret)
		return -1;
	int length = 0, capacity = (*env)->GetArrayLength(env, vpxdata);
	while ((pkt = vpx_codec_get_cx_data(&vpx_encoder, &iter)))
		if (pkt->kind == VPX_CODEC_CX_FRAME_PKT) {
			if (length + (int) pkt->data.frame.sz > capacity)
				return -1;
			(*env)->SetByteArrayRegion(env, vpxdata, length, pkt->data.frame.sz, pkt->data.frame.buf);
			length += pkt->data.frame.sz;
		}
	return length;
}

JNIEXPORT jint JNI(CodecJNI, DecodeVPX)(JNIEnv *env, jobject obj, jbyteArray vpxdata, jbyteArray yuvdata,
		jint frame_size, jint dec_index) {
	if (dec_index < 0 || dec_index >= MAX_DECODERS)
		return -1;
	vpx_codec_ctx_t *decoder = &vpx_decoders[dec_index];
	vpx_codec_iter_t iter = NULL;
	if (!decoder->iface && vpx_codec_dec_init(decoder, vpx_codec_vp8_dx(), NULL, 0))
		return -1;
	uint8_t *in = BYTES(vpxdata);
	int ret = vpx_codec_decode(decoder, in, frame_size, NULL, 0);
	RELEASE(vpxdata, in, JNI_ABORT);
	if (ret)
		return -1;
	vpx_image_t *img = vpx_codec_get_frame(decoder, &iter);
	return img ? write_i420(env, yuvdata, img->planes, img->stride, img->d_w, img->d_h) : 0;
}

JNIEXPORT void JNI(CodecJNI, ExitVPXCodec)(JNIEnv *env, jobject obj) {
	vpx_codec_destroy(&vpx_encoder);
	for (int i = 0; i < MAX_DECODERS; i++)
		vpx_codec_destroy(&vpx_decoders[i]);
}
