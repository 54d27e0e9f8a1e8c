/*
 * Encodes 400 ms of generated tone into Opus packets, pushes them into a StreamAudioRecorder and
 * reads the PCM back. It checks that the length matches exactly, the level is close, and after
 * release a pushed packet yields nothing.
 */
package io.bridge.speech;

import static io.bridge.speech.TestAudio.encode;
import static io.bridge.speech.TestAudio.rms;
import static io.bridge.speech.TestAudio.voice;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public final class StreamAudioRecorderTest {
    @Test
    public void pushedPacketsComeBackOutAtTheirLengthAndLevel() {
        byte[] pcm = voice(400);
        List<byte[]> packets = encode(pcm);
        StreamAudioRecorder recorder = new StreamAudioRecorder();
        // Pushed before start and startCapture. The exact-length check below holds only if this
        // packet is not delivered: 400 ms is 12800 bytes, exactly the 20 packets of 640 bytes.
        recorder.decodeAndQueue(packets.get(0));
        recorder.start(null);
        recorder.startCapture();
        for (byte[] packet : packets) {
            recorder.decodeAndQueue(packet);
        }
        // 1000-byte reads split the 640-byte chunks, so most reads go through pendingChunk.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1000];
        // Relies on readPcm returning 0 or less once the queue is drained, not blocking.
        for (int read; (read = recorder.readPcm(buffer, 0, buffer.length)) > 0; ) {
            out.write(buffer, 0, read);
        }
        assertEquals(pcm.length, out.size());
        // Opus is lossy, so only the level is compared, within 20 percent of the source RMS.
        assertEquals(rms(pcm), rms(out.toByteArray()), rms(pcm) * 0.2);
        recorder.release();
        recorder.decodeAndQueue(packets.get(0));
        assertEquals(0, recorder.readPcm(buffer, 0, buffer.length));
    }
}
