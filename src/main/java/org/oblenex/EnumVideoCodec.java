package org.oblenex;

/**
 * The codecs VideoCodec can dispatch to.
 */
public enum EnumVideoCodec {
    H264, VP8
}
