/*
 * A light noise gate for decoded stream audio: 10 ms frames whose level stays near a running
 * noise floor are lowered, and louder frames are left as they are, so speech keeps its level.
 */
package io.bridge.codec;

public final class LightNoiseSuppressor {
    private static final int FRAME_SAMPLES = 160;
    // A frame within twice the floor (6 dB) counts as noise and is scaled to a quarter (-12 dB).
    private static final double NOISE_MARGIN = 2.0;
    private static final double NOISE_GAIN = 0.25;
    // The floor falls at once to a quieter frame but rises only slowly, so speech does not lift it.
    private static final double FLOOR_RISE = 1.005;

    private double noiseFloor = 100.0;

    // Works on 16-bit little-endian mono PCM in place.
    public void process(byte[] pcm) {
        int samples = pcm.length / 2;
        for (int start = 0; start < samples; start += FRAME_SAMPLES) {
            int end = Math.min(samples, start + FRAME_SAMPLES);
            double energy = 0;
            for (int i = start; i < end; i++) {
                double sample = sampleAt(pcm, i);
                energy += sample * sample;
            }
            double rms = Math.sqrt(energy / (end - start));
            this.noiseFloor = Math.min(this.noiseFloor * FLOOR_RISE, Math.max(rms, 1.0));
            if (rms > this.noiseFloor * NOISE_MARGIN) {
                continue;
            }
            for (int i = start; i < end; i++) {
                int scaled = (int) (sampleAt(pcm, i) * NOISE_GAIN);
                pcm[2 * i] = (byte) scaled;
                pcm[2 * i + 1] = (byte) (scaled >> 8);
            }
        }
    }

    private static int sampleAt(byte[] pcm, int index) {
        return (short) ((pcm[2 * index] & 0xff) | (pcm[2 * index + 1] << 8));
    }

    public void close() {
        this.noiseFloor = 100.0;
    }
}
