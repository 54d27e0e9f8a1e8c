/*
 * Supplies PCM from Opus packets pushed in from outside rather than from a microphone.
 * decodeAndQueue decodes and denoises each packet and appends it to a locked queue; readPcm drains
 * that queue into reads of the requested size, carrying any split chunk over in pendingChunk.
 * start must run first, since it creates the decoder and suppressor; stopCapture and release empty
 * the queue.
 */
package io.bridge.speech;

import android.util.Log;

import config.DebugSettings;

import io.bridge.codec.LightNoiseSuppressor;
import io.bridge.codec.OpusDecoderWrapper;

import java.util.ArrayDeque;
import java.util.Arrays;

public final class StreamAudioRecorder
extends BaseAudioRecorder {
    public OpusDecoderWrapper decoder;
    public LightNoiseSuppressor noiseSuppressor;
    /**
     * Decoded chunks in arrival order. This queue and pendingChunk are only touched while holding
     * lock.
     */
    public final ArrayDeque<byte[]> chunks;
    /**
     * The rest of a chunk that an earlier read could not fit; it is read before the queue.
     */
    public byte[] pendingChunk;
    public final Object lock;
    /**
     * Returned by getState: 1 after start, and 0 before start and after release.
     */
    public volatile int ready;

    public StreamAudioRecorder(int sampleRate) {
        super(sampleRate);
        this.chunks = new ArrayDeque<>();
        this.lock = new Object();
    }

    public StreamAudioRecorder() {
        this(16000);
    }

    @Override
    public void startCapture() {
        this.startEncoderThread();
        if (!DebugSettings.settings.isLoggingEnabled()) return;
        String target = this.getOutputPath();
        if (target == null) {
            target = "PCM only";
        }
        Log.i("Bridge", "StreamAudioRecorder started: " + target);
    }

    @Override
    public void stopCapture() {
        // Pausing discards all queued and pending audio, so resume does not replay it.
        synchronized (this.lock) {
            this.chunks.clear();
            this.pendingChunk = null;
        }
        if (!DebugSettings.settings.isLoggingEnabled()) return;
        Log.i("Bridge", "StreamAudioRecorder paused.");
    }

    // start, decodeAndQueue and release share this recorder's monitor, so a decoder or suppressor
    // is never freed while another thread is decoding a packet with it.
    @Override
    public synchronized void start(String path) {
        super.start(path);
        // Any decoder or suppressor from an earlier start is freed before it is replaced, and the
        // queue is emptied so that a restart begins with no old audio.
        OpusDecoderWrapper opusDecoderWrapper = this.decoder;
        if (opusDecoderWrapper != null) {
            opusDecoderWrapper.release();
        }
        this.decoder = new OpusDecoderWrapper(this.getSampleRate(), 1);
        LightNoiseSuppressor lightNoiseSuppressor = this.noiseSuppressor;
        if (lightNoiseSuppressor != null) {
            lightNoiseSuppressor.close();
        }
        this.noiseSuppressor = new LightNoiseSuppressor();
        synchronized (this.lock) {
            this.chunks.clear();
            this.pendingChunk = null;
        }
        this.ready = 1;
    }

    // Decodes an Opus packet to PCM, denoises it and queues it for readPcm.
    public final synchronized void decodeAndQueue(byte[] opusData) {
        OpusDecoderWrapper opusDecoderWrapper = this.decoder;
        // Packets that arrive before start or after release are dropped.
        if (opusDecoderWrapper == null) return;
        try {
            byte[] pcm = opusDecoderWrapper.decode(opusData);
            if (pcm == null) return;
            if (pcm.length == 0) return;
            LightNoiseSuppressor lightNoiseSuppressor = this.noiseSuppressor;
            if (lightNoiseSuppressor != null) {
                lightNoiseSuppressor.process(pcm);
            }
            // The same array goes both into the queue and to queuePcm; it is shared, not copied.
            synchronized (this.lock) {
                this.chunks.addLast(pcm);
            }
            this.queuePcm(pcm, 0, pcm.length);
        }
        catch (Exception exception) {
            // An interruption restores the thread's flag instead of being logged; any other
            // failure drops only this packet.
            if (exception instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            } else {
                Log.w("Bridge", "StreamAudioRecorder decoder error", exception);
            }
        }
    }

    @Override
    public int getState() {
        return this.ready;
    }

    @Override
    public int readPcm(byte[] data, int offset, int length) {
        // For example, with length 640, a 200-byte pendingChunk and a queued 960-byte chunk, the
        // read copies 200 and then 440 bytes and keeps the last 520 as pendingChunk. It returns 0
        // when nothing is queued.
        int read;
        synchronized (this.lock) {
            byte[] pending = this.pendingChunk;
            read = 0;
            int copied = 0;
            if (pending != null) {
                copied = Math.min(pending.length, length);
                System.arraycopy(pending, 0, data, offset, copied);
                this.pendingChunk = copied < pending.length ? Arrays.copyOfRange(pending, copied, pending.length) : null;
            }
            while (copied < length && !this.chunks.isEmpty()) {
                byte[] chunk = this.chunks.removeFirst();
                int count = Math.min(chunk.length, length - copied);
                System.arraycopy(chunk, 0, data, offset + copied, count);
                copied += count;
                // A chunk is split only when copied reaches length, so the loop ends right after
                // saving its rest, and any earlier pendingChunk had been fully used by then.
                if (count >= chunk.length) continue;
                this.pendingChunk = Arrays.copyOfRange(chunk, count, chunk.length);
            }
            if (copied > 0) {
                read = copied;
            }
        }
        return read;
    }

    @Override
    public synchronized void release() {
        // The finally block clears the decoder, suppressor and queue even if the base release
        // throws. Each step is caught on its own, so one failure does not skip the rest.
        try {
            super.release();
        }
        finally {
            try {
                OpusDecoderWrapper opusDecoderWrapper = this.decoder;
                if (opusDecoderWrapper != null) {
                    opusDecoderWrapper.release();
                }
            }
            catch (Exception exception) {
                Log.w("Bridge", this.getClass().getSimpleName() + " release decoder error", exception);
            }
            this.decoder = null;
            try {
                LightNoiseSuppressor lightNoiseSuppressor = this.noiseSuppressor;
                if (lightNoiseSuppressor != null) {
                    lightNoiseSuppressor.close();
                }
            }
            catch (Exception exception) {
                Log.w("Bridge", this.getClass().getSimpleName() + " release noise suppressor error", exception);
            }
            this.noiseSuppressor = null;
            synchronized (this.lock) {
                this.chunks.clear();
                this.pendingChunk = null;
            }
            this.ready = 0;
        }
    }
}
