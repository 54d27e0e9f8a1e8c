/*
 * Base of the recorders the recognizers read PCM from. Started with a path, a recorder also saves
 * what it captures there as an Ogg Opus file: queuePcm hands copies of the captured PCM to one
 * encoder thread, which encodes 20 ms frames and writes them after the stream header. release
 * ends that thread once everything queued is written, and closes the file.
 */
package io.bridge.speech;

import android.util.Log;

import audio.AudioWriter;

import io.bridge.codec.OpusEncoderWrapper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class BaseAudioRecorder {
    // Queued after the last PCM so the encoder thread knows everything before it is written.
    private static final byte[] END = new byte[0];

    private final int sampleRate;
    private final LinkedBlockingQueue<byte[]> pcmQueue;
    private String outputPath;
    private volatile Thread encoderThread;

    public BaseAudioRecorder(int sampleRate) {
        this.sampleRate = sampleRate;
        this.pcmQueue = new LinkedBlockingQueue<>();
    }

    public final int getSampleRate() {
        return this.sampleRate;
    }

    public final String getOutputPath() {
        return this.outputPath;
    }

    // A null path means PCM only: nothing is saved.
    public void start(String path) {
        this.outputPath = path;
    }

    // Called on every startCapture, so a resume keeps writing to the same thread and file.
    public final synchronized void startEncoderThread() {
        String path = this.outputPath;
        if (path == null || this.encoderThread != null) {
            return;
        }
        Thread thread = new Thread(() -> this.encodeToFile(path), "audio-file-encoder");
        thread.setDaemon(true);
        this.encoderThread = thread;
        thread.start();
    }

    public final void queuePcm(byte[] data, int offset, int length) {
        if (this.encoderThread != null && length > 0) {
            this.pcmQueue.add(Arrays.copyOfRange(data, offset, offset + length));
        }
    }

    private void encodeToFile(String path) {
        OpusEncoderWrapper encoder = new OpusEncoderWrapper(this.sampleRate, 1);
        AudioWriter writer = new AudioWriter(this.sampleRate, 1);
        int frameSamples = this.sampleRate / 50;
        byte[] frame = new byte[frameSamples * 2];
        int filled = 0;
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(writer.createHeader());
            while (true) {
                byte[] pcm = this.pcmQueue.take();
                // The last partial frame is padded with silence, so no captured audio is lost.
                if (pcm == END) {
                    if (filled > 0) {
                        Arrays.fill(frame, filled, frame.length, (byte) 0);
                        out.write(writer.writePacket(encoder.encode(frame, frameSamples)));
                    }
                    return;
                }
                for (int used = 0; used < pcm.length; ) {
                    int count = Math.min(frame.length - filled, pcm.length - used);
                    System.arraycopy(pcm, used, frame, filled, count);
                    used += count;
                    filled += count;
                    if (filled == frame.length) {
                        out.write(writer.writePacket(encoder.encode(frame, frameSamples)));
                        filled = 0;
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            Log.w("Bridge", "Audio file " + path + " not written", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            encoder.release();
            // Nothing more is queued once the thread is gone, so a failed file does not grow memory.
            this.encoderThread = null;
            this.pcmQueue.clear();
        }
    }

    public abstract void startCapture();

    public abstract void stopCapture();

    public abstract int getState();

    public abstract int readPcm(byte[] data, int offset, int length);

    public void release() {
        Thread thread = this.encoderThread;
        if (thread == null) {
            return;
        }
        this.pcmQueue.add(END);
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
