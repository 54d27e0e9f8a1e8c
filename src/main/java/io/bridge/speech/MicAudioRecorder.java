/*
 * Supplies PCM from the microphone through android.media.AudioRecord, 16-bit mono at the given
 * rate. Every read is also handed to queuePcm, so a recorder started with a path saves it.
 * start must run first, since it creates the AudioRecord; release frees it.
 */
package io.bridge.speech;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import config.DebugSettings;

public final class MicAudioRecorder
extends BaseAudioRecorder {
    public AudioRecord audioRecord;
    /**
     * Returned by getState: 1 after start, and 0 before start and after release.
     */
    public volatile int ready;

    public MicAudioRecorder(int sampleRate) {
        super(sampleRate);
    }

    public MicAudioRecorder() {
        this(16000);
    }

    @Override
    public void start(String path) {
        super.start(path);
        AudioRecord old = this.audioRecord;
        if (old != null) {
            old.release();
        }
        this.audioRecord = null;
        int minBuffer = AudioRecord.getMinBufferSize(this.getSampleRate(), AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // At least 200 ms of buffer, so a slow reader does not overrun the device's buffer.
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, this.getSampleRate(), AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, this.getSampleRate() * 2 / 5));
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            record.release();
            throw new IllegalStateException("AudioRecord could not be initialized");
        }
        this.audioRecord = record;
        this.ready = 1;
    }

    @Override
    public void startCapture() {
        this.startEncoderThread();
        AudioRecord record = this.audioRecord;
        if (record == null) return;
        record.startRecording();
        if (!DebugSettings.settings.isLoggingEnabled()) return;
        String target = this.getOutputPath();
        if (target == null) {
            target = "PCM only";
        }
        Log.i("Bridge", "MicAudioRecorder started: " + target);
    }

    @Override
    public void stopCapture() {
        AudioRecord record = this.audioRecord;
        if (record == null || record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) return;
        record.stop();
        if (!DebugSettings.settings.isLoggingEnabled()) return;
        Log.i("Bridge", "MicAudioRecorder paused.");
    }

    @Override
    public int getState() {
        return this.ready;
    }

    @Override
    public int readPcm(byte[] data, int offset, int length) {
        AudioRecord record = this.audioRecord;
        if (record == null) return 0;
        int read = record.read(data, offset, length);
        if (read > 0) {
            this.queuePcm(data, offset, read);
        }
        return read;
    }

    @Override
    public void release() {
        // As in StreamAudioRecorder, the AudioRecord is freed even if the base release throws, and
        // both are safe when start failed and left no AudioRecord.
        try {
            super.release();
        }
        finally {
            AudioRecord record = this.audioRecord;
            this.audioRecord = null;
            if (record != null) {
                record.release();
            }
            this.ready = 0;
        }
    }
}
