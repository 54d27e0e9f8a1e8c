/*
 * Exercises LocalAsrStream through the events it raises: microphone and pushed Opus input, pause
 * and resume, swapping engines by language, and refusing bad languages or asset paths. It also
 * checks the PcmTimeline buffer and how the request queue drops previews. Each test registers a
 * TestAudio.Events collector as the shared SpeechCallback listener beforehand and clears it
 * afterwards. The test also releases the stream it created last. Event positions are compared
 * within 60 ms, since segment edges depend on timing.
 */
package io.bridge.speech;

import static io.bridge.speech.TestAudio.concat;
import static io.bridge.speech.TestAudio.encode;
import static io.bridge.speech.TestAudio.pause;
import static io.bridge.speech.TestAudio.playToMicrophone;
import static io.bridge.speech.TestAudio.silence;
import static io.bridge.speech.TestAudio.voice;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public final class LocalAsrStreamTest {
    private final TestAudio.Events events = new TestAudio.Events();
    private LocalAsrStream asr;

    @Before
    public void listen() {
        SpeechCallback.LISTENER.set(this.events);
    }

    @After
    public void releaseAll() {
        if (this.asr != null) {
            this.asr.release();
        }
        SpeechCallback.LISTENER.set(null);
    }

    private LocalAsrStream create(String senseVoice, String whisper) {
        // Kept in asr so releaseAll frees it even when an assertion fails.
        this.asr = new LocalAsrStream(RuntimeEnvironment.getApplication(), senseVoice, whisper, "models/vad.gguf");
        return this.asr;
    }

    private LocalAsrStream create() {
        return this.create("models/sensevoice.gguf", "models/whisper.bin");
    }

    // Feeds packets at four times real speed, then waits until the audio loop has read them all.
    private void feed(byte[] pcm) {
        // The wait below ends when the timeline has grown by exactly the fed PCM, or after about 5
        // s.
        long target = this.asr.timeline.totalLength() + pcm.length;
        for (byte[] packet : encode(pcm)) {
            this.asr.feedAudio(packet);
            pause(5);
        }
        for (int i = 0; i < 500 && this.asr.timeline.totalLength() < target; i++) {
            pause(10);
        }
    }

    private static void assertNear(int expected, int actual) {
        assertEquals(expected, actual, 60);
    }

    @Test
    public void microphoneSpeechBecomesOneSegmentWithPreviewsAndAFinal() {
        playToMicrophone(concat(silence(500), voice(2000), silence(1000)));
        // A null path saves nothing; false is the microphone form of start, while the pushed-Opus
        // tests pass true.
        assertTrue(create().start(null, false, "en"));
        TestAudio.Event end = this.events.await("segmentEnd", 1);
        // The final text carries the language tag and the 2000 ms of voice.
        assertEquals("[en] 2000 ms", this.events.await("final", 1).text());
        // This stream reports method 2; QwenSpeech reports 0.
        assertEquals(2, this.events.await("ready", 1).method());
        assertNear(500, this.events.named("segmentStart").get(0).value());
        // 500 ms of silence and then 2000 ms of voice put the segment at 500 to 2500 ms.
        assertNear(2500, end.value());
        assertTrue(this.events.named("partial").get(0).text().startsWith("[en] "));
        // Events must come in the order ready, segmentStart, partial, segmentEnd.
        assertTrue(this.events.indexOf("ready") < this.events.indexOf("segmentStart"));
        assertTrue(this.events.indexOf("segmentStart") < this.events.indexOf("partial"));
        assertTrue(this.events.indexOf("partial") < this.events.indexOf("segmentEnd"));
    }

    @Test
    public void pushedOpusIsRecognizedAndDroppedWhilePaused() {
        assertTrue(create().start(null, true, "zh"));
        feed(concat(silence(500), voice(2000), silence(1000)));
        assertNear(2500, this.events.await("segmentEnd", 1).value());
        assertNear(500, this.events.named("segmentStart").get(0).value());
        assertTrue(this.events.await("final", 1).text().startsWith("[zh] "));
        assertFalse(this.events.named("partial").isEmpty());
        this.asr.pause();
        feed(voice(1000));
        this.asr.resume();
        // The first feed covered 3500 ms, so 500 ms of silence puts the next start at 4000 ms.
        feed(concat(silence(500), voice(1000), silence(1000)));
        // Had the paused audio been taken, the next segment would start at 3500 ms.
        assertNear(4000, this.events.await("segmentStart", 2).value());
    }

    @Test
    public void languageOfTheOtherEngineSwapsItAndAnUnsupportedOneIsRefused() {
        assertTrue(create().start(null, true, "en"));
        // The old handle is kept to show the swap freed it: nativeEngine gives -1 for it and 1 for
        // the new German engine.
        long firstHandle = this.asr.nativeHandle;
        assertTrue(this.asr.setLanguage("de_DE"));
        assertEquals(1, LocalAsrNative.INSTANCE.nativeEngine(this.asr.nativeHandle));
        assertEquals(-1, LocalAsrNative.INSTANCE.nativeEngine(firstHandle));
        feed(concat(silence(500), voice(1000), silence(1000)));
        assertTrue(this.events.await("final", 1).text().startsWith("[de] "));
        assertNear(500, this.events.named("segmentStart").get(0).value());
        // Whisper gives no previews.
        assertTrue(this.events.named("partial").isEmpty());

        // An unsupported language is refused with code 6, both from getErrorCode and in an error
        // event.
        assertFalse(this.asr.setLanguage("xx"));
        assertEquals(6, this.asr.getErrorCode());
        assertEquals(6, this.events.await("error", 1).value());
    }

    @Test
    public void pauseFlushesTheOpenSegmentAndReleaseEndsTheStream() {
        assertTrue(create().start(null, true, "zh"));
        // Too short a silence to end the segment, but it leaves the decoder quiet for the resume.
        feed(concat(silence(300), voice(1500), silence(100)));
        this.events.await("segmentStart", 1);
        this.asr.pause();
        // The flushed segment's final result is in before pause returns.
        assertTrue(this.events.named("final").get(0).text().startsWith("[zh] 15"));
        // 300 + 1500 + 100 ms: pause ends the segment at the end of the fed audio.
        assertNear(1900, this.events.named("segmentEnd").get(0).value());
        this.asr.resume();
        feed(concat(silence(500), voice(1000), silence(1000)));
        // 1900 ms plus the 500 ms of silence; the final text then begins with the 1000 ms voice
        // length.
        assertNear(2400, this.events.await("segmentStart", 2).value());
        assertTrue(this.events.await("final", 2).text().startsWith("[zh] 10"));
        this.asr.release();
        // release zeros the native handle, and a released stream refuses to start again.
        assertEquals(0L, this.asr.nativeHandle);
        assertFalse(this.asr.start(null, true, "zh"));
    }

    @Test
    public void startRefusesBadLanguagesAndAssets() {
        // Each row holds a language, a SenseVoice path and a Whisper path. The rows are, in turn:
        // auto, an unknown code, a path with "..", a Whisper file with the wrong extension, and a
        // missing asset.
        String[][] refused = {
                {"auto", "models/sensevoice.gguf", "models/whisper.bin"},
                {"xx", "models/sensevoice.gguf", "models/whisper.bin"},
                {"en", "../x.gguf", "models/whisper.bin"},
                {"en", "models/sensevoice.gguf", "models/whisper.gguf"},
                {"en", "models/missing.gguf", "models/whisper.bin"},
        };
        for (String[] args : refused) {
            // Each stream is released in the loop, since asr keeps only the last one.
            LocalAsrStream stream = create(args[1], args[2]);
            assertFalse(args[0] + " " + args[1], stream.start(null, false, args[0]));
            assertEquals(6, stream.getStatus());
            stream.release();
        }
        // One error event per refused start, each with code 6.
        assertEquals(refused.length, this.events.named("error").size());
        for (TestAudio.Event error : this.events.named("error")) {
            assertEquals(6, error.value());
        }
    }

    @Test
    public void assetPathsAndLanguagesAreNormalizedAndChecked() {
        LocalAsrStream stream = create();
        // Backslashes and an upper-case extension pass; a parent segment, an absolute path and a
        // blank path fail.
        assertTrue(stream.isSafeAssetPath("models\\vad.GGUF", ".gguf"));
        assertFalse(stream.isSafeAssetPath("a/../b.gguf", ".gguf"));
        assertFalse(stream.isSafeAssetPath("/x.bin", ".bin"));
        assertFalse(stream.isSafeAssetPath(" ", ".bin"));
        // Spaces and the region are dropped, " pt_BR " becomes "pt", and "-x" or null give "".
        assertEquals("pt", stream.normalizeLanguage(" pt_BR "));
        assertEquals("", stream.normalizeLanguage("-x"));
        assertEquals("", stream.normalizeLanguage(null));
    }

    @Test
    public void timelineKeepsTheNewestBytesAtTheirAbsolutePositions() throws Exception {
        // Holds 4 bytes; append returns the total length so far, 3 and then 6.
        LocalAsrStream.PcmTimeline timeline = new LocalAsrStream.PcmTimeline(4);
        assertEquals(3, timeline.append(new byte[]{1, 2, 3}));
        assertEquals(6, timeline.append(new byte[]{4, 5, 6}));
        // 6 bytes written minus 4 kept: the two oldest are gone.
        assertEquals(2, timeline.getOffset());
        // Slices clamp to the kept range [2, 6): (0, 4) gives bytes 2 to 3, (4, 9) gives 4 to 5,
        // and a start past the end gives nothing.
        assertArrayEquals(new byte[]{3, 4}, timeline.slice(0, 4));
        assertArrayEquals(new byte[]{5, 6}, timeline.slice(4, 9));
        assertArrayEquals(new byte[0], timeline.slice(5, 4));
    }

    @Test
    public void aNewRequestDropsQueuedPreviewsButKeepsFinals() {
        LocalAsrStream stream = create();
        // With a worker marked as scheduled, requests stay queued for inspection.
        stream.workerScheduled.set(true);
        LocalAsrStream.InferenceRequest preview = request(false);
        LocalAsrStream.InferenceRequest finalOne = request(true);
        LocalAsrStream.InferenceRequest newerPreview = request(false);
        LocalAsrStream.InferenceRequest laterFinal = request(true);
        stream.enqueueRequest(preview);
        stream.enqueueRequest(finalOne);
        // The final pushed the earlier preview out.
        assertEquals(List.of(finalOne), List.copyOf(stream.requests));
        stream.enqueueRequest(newerPreview);
        stream.enqueueRequest(laterFinal);
        // The later final dropped newerPreview but left the earlier final.
        assertEquals(List.of(finalOne, laterFinal), List.copyOf(stream.requests));
    }

    private static LocalAsrStream.InferenceRequest request(boolean isFinal) {
        // Requests differ only in isFinal, with empty PCM.
        return new LocalAsrStream.InferenceRequest(new byte[0], 1L, 1L, isFinal, null, 0L);
    }
}
