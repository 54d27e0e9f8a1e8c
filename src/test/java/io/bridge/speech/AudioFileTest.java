/*
 * Checks that microphone audio is saved as Ogg Opus only when a path is given. record plays 1.5 s
 * of test audio into the microphone, starts a LocalAsrStream with the path, waits until its
 * timeline holds that many bytes and releases the stream. The test then reads the file's packets,
 * checks the two header packets, decodes the rest and compares the total length and the last
 * granule position with the decoded audio.
 */
package io.bridge.speech;

import static io.bridge.speech.TestAudio.concat;
import static io.bridge.speech.TestAudio.pause;
import static io.bridge.speech.TestAudio.playToMicrophone;
import static io.bridge.speech.TestAudio.silence;
import static io.bridge.speech.TestAudio.voice;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.bridge.codec.OpusDecoderWrapper;
import io.bridge.speech.service.OggReader;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public final class AudioFileTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    // Captures 1.5 s from the microphone through LocalAsrStream, as an app starts it.
    private void record(String path) {
        byte[] pcm = concat(voice(1000), silence(500));
        playToMicrophone(pcm);
        LocalAsrStream asr = new LocalAsrStream(RuntimeEnvironment.getApplication(), "models/sensevoice.gguf", "models/whisper.bin", "models/vad.gguf");
        assertTrue(asr.start(path, false, "en"));
        // Polls up to 500 times every 10 ms, about 5 s, and stops early once the whole played PCM
        // has been read.
        for (int i = 0; i < 500 && asr.timeline.totalLength() < pcm.length; i++) {
            pause(10);
        }
        asr.release();
    }

    @Test
    public void microphoneAudioIsSavedAsOggOpusOnlyWithAPath() throws Exception {
        record(null);
        // With a null path the temporary folder stays empty.
        assertArrayEquals(new String[0], this.folder.getRoot().list());

        File file = new File(this.folder.getRoot(), "speech.opus");
        record(file.getPath());
        byte[] ogg = Files.readAllBytes(file.toPath());
        List<byte[]> packets = OggReader.readPackets(ogg);
        assertEquals("OpusHead", new String(packets.get(0), 0, 8, "US-ASCII"));
        assertEquals("OpusTags", new String(packets.get(1), 0, 8, "US-ASCII"));
        OpusDecoderWrapper decoder = new OpusDecoderWrapper(16000, 1);
        int decoded = 0;
        // Packets 0 and 1 are the headers, so only the rest are audio.
        for (byte[] packet : packets.subList(2, packets.size())) {
            decoded += decoder.decode(packet).length;
        }
        // The 640-byte tolerance is one 20 ms frame of 16 kHz mono PCM (320 samples × 2 bytes),
        // the silence that pads the last partial frame.
        assertEquals(1500 * TestAudio.BYTES_PER_MS, decoded, 640);
        // The last page's granule position counts every packet's samples at 48 kHz.
        int lastPage = new String(ogg, "ISO-8859-1").lastIndexOf("OggS");
        // The granule sits 6 bytes into the page; decoded bytes / 2 gives 16 kHz samples, and × 3
        // scales them to 48 kHz, e.g. 24000 samples become 72000.
        assertEquals(decoded / 2 * 3, ByteBuffer.wrap(ogg, lastPage + 6, 8).order(ByteOrder.LITTLE_ENDIAN).getLong());
    }
}
