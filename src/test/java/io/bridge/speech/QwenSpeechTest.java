/*
 * Tests QwenSpeech against a local RecognitionService that accepts the key "key", started before
 * each test. Each test registers the event collector as the listener; afterwards the speech is
 * released, the listener cleared and the service closed. The tests cover timed sentences from the
 * microphone, pushed Opus with pause, config updates that open new tasks whose times continue, and
 * an auth failure. They also cover error-code mapping and the events handleEvent drops. The
 * service's runTasks list gives the model and language hints of each task opened.
 */
package io.bridge.speech;

import static io.bridge.speech.TestAudio.concat;
import static io.bridge.speech.TestAudio.encode;
import static io.bridge.speech.TestAudio.pause;
import static io.bridge.speech.TestAudio.playToMicrophone;
import static io.bridge.speech.TestAudio.silence;
import static io.bridge.speech.TestAudio.voice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.bridge.speech.service.RecognitionService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public final class QwenSpeechTest {
    private final TestAudio.Events events = new TestAudio.Events();
    private final RecognitionService service = new RecognitionService("key");
    private String url;
    private QwenSpeech speech;

    @Before
    public void startService() {
        // start returns the URL that every QwenSpeech here connects to.
        this.url = this.service.start();
        SpeechCallback.LISTENER.set(this.events);
    }

    @After
    public void stopAll() {
        if (this.speech != null) {
            this.speech.release();
        }
        SpeechCallback.LISTENER.set(null);
        this.service.close();
    }

    private QwenSpeech create(String key) {
        this.speech = new QwenSpeech(key, this.url, "asr-model-a");
        return this.speech;
    }

    // Sends packets at four times real speed.
    private void feed(byte[] pcm) {
        for (byte[] packet : encode(pcm)) {
            this.speech.feedOpus(packet);
            pause(5);
        }
    }

    private static void assertNear(int expected, int actual) {
        assertEquals(expected, actual, 60);
    }

    @Test
    public void microphoneSpeechBecomesTimedSentences() throws Exception {
        // Two 1000 ms voices after 500 ms and 2500 ms give segments at 500–1500 and 2500–3500 ms.
        playToMicrophone(concat(silence(500), voice(1000), silence(1000), voice(1000), silence(1000)));
        assertTrue(create("key").start(null, false, "en"));
        // The second segmentEnd comes last, so waiting for it means every other event is in.
        assertNear(3500, this.events.await("segmentEnd", 2).value());
        assertEquals(0, this.events.await("ready", 1).method());
        assertNear(500, this.events.named("segmentStart").get(0).value());
        assertNear(1500, this.events.named("segmentEnd").get(0).value());
        assertNear(2500, this.events.named("segmentStart").get(1).value());
        // The second final begins with the language tag and the 1000 ms voice length.
        assertTrue(this.events.named("final").get(1).text().startsWith("[en] 10"));
        assertTrue(this.events.indexOf("segmentStart") < this.events.indexOf("partial"));
        assertTrue(this.events.indexOf("partial") < this.events.indexOf("final"));
        // A sentence's final comes before its segmentEnd.
        assertTrue(this.events.indexOf("final") < this.events.indexOf("segmentEnd"));
        // The first task carries the model and the language as its only hint.
        assertEquals("asr-model-a", this.service.runTasks.get(0).getString("model"));
        assertEquals("en", this.service.runTasks.get(0).getJSONObject("parameters").getJSONArray("language_hints").getString(0));
    }

    @Test
    public void pushedOpusIsSentButNotWhilePaused() {
        assertTrue(create("key").start(null, true, null));
        this.events.await("ready", 1);
        feed(concat(silence(500), voice(1000), silence(1000)));
        assertNear(1500, this.events.await("segmentEnd", 1).value());
        // A null language is tagged "auto".
        assertTrue(this.events.named("final").get(0).text().startsWith("[auto] "));
        this.speech.pause();
        feed(voice(1000));
        this.speech.resume();
        feed(concat(silence(500), voice(1000), silence(1000)));
        // The same task goes on without the paused audio: had it been sent, this would be 2500.
        assertNear(3000, this.events.await("segmentStart", 2).value());
        // Pause and resume kept the first task open.
        assertEquals(1, this.service.runTasks.size());
    }

    @Test
    public void updateConfigStartsANewTaskWhoseTimesContinue() throws Exception {
        assertTrue(create("key").start(null, true, "en"));
        this.events.await("ready", 1);
        feed(concat(silence(500), voice(1000), silence(1000)));
        // Later segment times are checked against this end: 500 ms of silence puts the next start
        // at firstEnd + 500.
        int firstEnd = this.events.await("segmentEnd", 1).value();
        // New model and language open a second task, signalled by a second ready.
        this.speech.updateConfig("key", this.url, "asr-model-b", "de");
        this.events.await("ready", 2);
        assertEquals("asr-model-b", this.service.runTasks.get(1).getString("model"));
        feed(concat(silence(500), voice(1000), silence(1000)));
        assertNear(firstEnd + 500, this.events.await("segmentStart", 2).value());
        assertTrue(this.events.await("final", 2).text().startsWith("[de] "));

        // A pause keeps the open task; an update while paused makes resume open a new one.
        this.speech.pause();
        this.speech.resume();
        // Pausing without an update opens no task.
        assertEquals(2, this.service.runTasks.size());
        this.speech.pause();
        this.speech.updateConfig("key", this.url, "asr-model-c", "de");
        this.speech.resume();
        this.events.await("ready", 3);
        assertEquals("asr-model-c", this.service.runTasks.get(2).getString("model"));
    }

    @Test
    public void aWrongKeyFailsTheTaskWithAnAuthError() {
        assertTrue(create("wrong").start(null, true, null));
        // A rejected key is reported with code 5.
        assertEquals(5, this.events.await("error", 1).value());
        this.speech.release();
        assertFalse(this.speech.start(null, true, null));
        // The refused start after release adds no error event.
        assertEquals(1, this.events.named("error").size());
    }

    @Test
    public void errorCodesMapInOrder() {
        // No connection is made, so the URL is never used.
        QwenSpeech qwen = new QwenSpeech("key", "ws://unused", "asr-model-a");
        // These codes each match more than one rule: AUTH_LIMIT gives 5 and Client.RateLimit 6,
        // while only Throttling.RateLimit gives 10.
        assertEquals(5, qwen.mapErrorCode("AUTH_LIMIT"));
        assertEquals(6, qwen.mapErrorCode("Client.RateLimit"));
        assertEquals(6, qwen.mapErrorCode("InvalidParameter"));
        assertEquals(10, qwen.mapErrorCode("Throttling.RateLimit"));
        assertEquals(8, qwen.mapErrorCode("InternalError"));
    }

    @Test
    public void otherTasksHeartbeatsAndRepeatsAreSkipped() throws Exception {
        QwenSpeech qwen = new QwenSpeech("key", "ws://unused", "asr-model-a");
        // Events are matched against this task id.
        qwen.taskId = "t1";
        qwen.handleEvent(null, result("t0", "{sentence_id:1,begin_time:0,end_time:null,text:'x'}"));
        qwen.handleEvent(null, result("t1", "{sentence_id:0,begin_time:0,end_time:900,text:'',heartbeat:true}"));
        // A result for task t0 and a heartbeat for t1 raise nothing.
        assertTrue(this.events.all.isEmpty());
        // An open sentence raises segmentStart and a partial; its end raises the final and
        // segmentEnd; the repeated end raises nothing.
        qwen.handleEvent(null, result("t1", "{sentence_id:1,begin_time:100,end_time:null,text:'a'}"));
        qwen.handleEvent(null, result("t1", "{sentence_id:1,begin_time:100,end_time:700,text:'ab',sentence_end:true}"));
        qwen.handleEvent(null, result("t1", "{sentence_id:1,begin_time:100,end_time:700,text:'ab',sentence_end:true}"));
        assertEquals("[segmentStart:100, partial:a, final:ab, segmentEnd:700]", summary());
    }

    private static String result(String taskId, String sentence) {
        // Wraps a sentence in a result-generated event for the given task.
        return "{header:{task_id:'" + taskId + "',event:'result-generated'},payload:{output:{sentence:" + sentence + "}}}";
    }

    private String summary() {
        StringBuilder out = new StringBuilder();
        for (TestAudio.Event event : this.events.all) {
            // Segment events show their position and the others their text, e.g.
            // "segmentStart:100" and "partial:a".
            out.append(out.length() == 0 ? "[" : ", ").append(event.name()).append(':')
                    .append(event.text() != null && !event.name().startsWith("segment") ? event.text() : String.valueOf(event.value()));
        }
        return out.append(']').toString();
    }
}
