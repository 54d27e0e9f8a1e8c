/*
 * Decodes Opus packets to 16-bit little-endian PCM with the pure-Java concentus codec.
 */
package io.bridge.codec;

import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusException;

import java.util.Arrays;

/**
 * Decoding needs a buffer for the longest packet: with sampleRate 16000, maxFrameSize is 1920
 * samples, so mono gives a 3840-byte pcm array that every decode reuses.
 */
public final class OpusDecoderWrapper {
    /**
     * Not final, because release nulls it; decode checks for null and throws IllegalStateException
     * after that.
     */
    private OpusDecoder decoder;
    private final int channels;
    // One packet holds at most 120 ms of audio (RFC 6716, 3.2.5).
    private final int maxFrameSize;
    private final byte[] pcm;

    public OpusDecoderWrapper(int sampleRate, int channels) {
        try {
            this.decoder = new OpusDecoder(sampleRate, channels);
        } catch (OpusException e) {
            throw new IllegalArgumentException("Opus decoder: " + e.getMessage(), e);
        }
        this.channels = channels;
        this.maxFrameSize = sampleRate * 120 / 1000;
        this.pcm = new byte[this.maxFrameSize * channels * 2];
    }

    public byte[] decode(byte[] packet) {
        // The field is read once, so the null check and the decode call use the same reference.
        OpusDecoder opusDecoder = this.decoder;
        if (opusDecoder == null) {
            throw new IllegalStateException("Opus decoder released");
        }
        try {
            // The last argument asks for no forward error correction, and the result is the sample
            // count per channel.
            int samples = opusDecoder.decode(packet, 0, packet.length, this.pcm, 0, this.maxFrameSize, false);
            // The shared buffer is cut to the decoded length: 320 samples at 16 kHz mono give 640
            // bytes.
            return Arrays.copyOf(this.pcm, samples * this.channels * 2);
        } catch (OpusException e) {
            throw new IllegalStateException("Opus decode: " + e.getMessage(), e);
        }
    }

    public void release() {
        this.decoder = null;
    }
}
