/*
 * Audio and event plumbing shared by the tests and the example: generated PCM, a paced microphone
 * for Robolectric's AudioRecord, Opus packets, and a SpeechCallback listener that records events.
 */
package io.bridge.speech;

import static org.junit.Assert.fail;

import io.bridge.codec.OpusEncoderWrapper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.shadows.ShadowAudioRecord;

final class TestAudio {
    /**
     * 16 kHz mono 16-bit PCM is 16000 samples times 2 bytes over 1000 ms, giving 32 bytes per ms,
     * so a 20 ms frame is 640 bytes.
     */
    static final int BYTES_PER_MS = 32;

    private TestAudio() {
    }

    static byte[] silence(int ms) {
        // Zero-filled, so every sample is silent.
        return new byte[ms * BYTES_PER_MS];
    }

    // Two steady tones, loud enough in every 20 ms frame for the energy detectors.
    static byte[] voice(int ms) {
        byte[] pcm = new byte[ms * BYTES_PER_MS];
        for (int i = 0; i < pcm.length / 2; i++) {
            double t = i / 16000.0;
            // Peaks stay under 8000, well inside the 16-bit range, so the casts below never wrap.
            int sample = (int) (5000 * Math.sin(2 * Math.PI * 220 * t) + 3000 * Math.sin(2 * Math.PI * 470 * t));
            // Little-endian: the low byte comes first, then the high byte.
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        return pcm;
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }

    static double rms(byte[] pcm) {
        double energy = 0;
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            // Only the low byte is masked, so the sign of the high byte carries into the short.
            double sample = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
            energy += sample * sample;
        }
        // Divides by the number of whole samples, pcm.length / 2.
        return Math.sqrt(energy / (pcm.length / 2));
    }

    // The microphone hands out pcm at four times real speed, then reads return 0 as a finite input.
    static void playToMicrophone(byte[] pcm) {
        // A one-element array, because the anonymous source can capture only effectively final
        // locals yet must advance across reads.
        int[] position = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // At most one 640-byte frame per read, and never past the end; once the audio is
                // used up, count is 0.
                int count = Math.min(Math.min(size, 640), pcm.length - position[0]);
                System.arraycopy(pcm, position[0], data, offset, count);
                position[0] += count;
                // A 640-byte read sleeps 640 / 32 / 4 = 5 ms for 20 ms of audio. Integer division
                // makes a tail under 128 bytes sleep 0.
                pause(count / BYTES_PER_MS / 4);
                return count;
            }
        });
    }

    static List<byte[]> encode(byte[] pcm) {
        OpusEncoderWrapper encoder = new OpusEncoderWrapper(16000, 1);
        List<byte[]> packets = new ArrayList<>();
        // Only whole 640-byte frames are encoded, so 650 bytes of input give one packet and the
        // last 10 bytes are dropped.
        for (int offset = 0; offset + 640 <= pcm.length; offset += 640) {
            byte[] frame = new byte[640];
            System.arraycopy(pcm, offset, frame, 0, 640);
            packets.add(encoder.encode(frame, 320));
        }
        encoder.release();
        return packets;
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Turns an interrupt into a failure of the calling test.
            throw new AssertionError(e);
        }
    }

    record Event(int method, String name, String text, int value) {
    }

    static final class Events implements SpeechCallback.Listener {
        /**
         * Events can be added while await polls from the test thread, so a copy-on-write list lets
         * named iterate over a snapshot.
         */
        final List<Event> all = new CopyOnWriteArrayList<>();

        @Override
        public void onSpeechEvent(int method, String event, String text, int value) {
            this.all.add(new Event(method, event, text, value));
        }

        List<Event> named(String name) {
            List<Event> found = new ArrayList<>();
            for (Event event : this.all) {
                if (event.name().equals(name)) {
                    found.add(event);
                }
            }
            return found;
        }

        // Waits up to ten seconds for the count-th event of that name.
        Event await(String name, int count) {
            // 1000 rounds, each with a 10 ms pause, make up the ten seconds.
            for (int i = 0; i < 1000; i++) {
                List<Event> found = this.named(name);
                if (found.size() >= count) {
                    // count is 1-based and follows arrival order, so count 2 returns the second
                    // event of that name.
                    return found.get(count - 1);
                }
                pause(10);
            }
            fail("no " + name + " #" + count + " in " + this.all);
            // fail always throws, so this return is reached only by the compiler's flow check.
            return null;
        }

        /**
         * Position of the first event with that name, or -1 if there is none, so tests can compare
         * the order of events.
         */
        int indexOf(String name) {
            for (int i = 0; i < this.all.size(); i++) {
                if (this.all.get(i).name().equals(name)) {
                    return i;
                }
            }
            return -1;
        }
    }
}
