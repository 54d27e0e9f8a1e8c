/*
 * Encodes 16-bit little-endian PCM frames to Opus packets with the pure-Java concentus codec, so
 * the library needs no native Opus build.
 */
package io.bridge.codec;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;

import java.util.Arrays;

public final class OpusEncoderWrapper {
    // The largest packet Opus allows for one frame (RFC 6716, 3.2.1).
    private static final int MAX_PACKET_BYTES = 1275;

    private OpusEncoder encoder;
    private final byte[] packet;

    public OpusEncoderWrapper(int sampleRate, int channels) {
        try {
            this.encoder = new OpusEncoder(sampleRate, channels, OpusApplication.OPUS_APPLICATION_VOIP);
        } catch (OpusException e) {
            throw new IllegalArgumentException("Opus encoder: " + e.getMessage(), e);
        }
        this.packet = new byte[MAX_PACKET_BYTES];
    }

    // Encodes frameSize samples per channel from pcm into one packet.
    public byte[] encode(byte[] pcm, int frameSize) {
        OpusEncoder opusEncoder = this.encoder;
        if (opusEncoder == null) {
            throw new IllegalStateException("Opus encoder released");
        }
        try {
            int length = opusEncoder.encode(pcm, 0, frameSize, this.packet, 0, this.packet.length);
            return Arrays.copyOf(this.packet, length);
        } catch (OpusException e) {
            throw new IllegalStateException("Opus encode: " + e.getMessage(), e);
        }
    }

    public void release() {
        this.encoder = null;
    }
}
