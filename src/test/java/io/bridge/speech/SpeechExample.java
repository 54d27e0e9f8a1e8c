/*
 * One short run of both recognizers, as an app would drive them, printing every event:
 * `mvn -q test -Dtest=SpeechExample`. Robolectric stands in for the device, so the microphone
 * plays generated speech-like audio; the on-device engine and the cloud service are the
 * stand-ins from stubs/.
 */
package io.bridge.speech;

import static io.bridge.speech.TestAudio.concat;
import static io.bridge.speech.TestAudio.pause;
import static io.bridge.speech.TestAudio.playToMicrophone;
import static io.bridge.speech.TestAudio.silence;
import static io.bridge.speech.TestAudio.voice;

import io.bridge.speech.service.RecognitionService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public final class SpeechExample {
    private static final byte[] SPEECH = concat(silence(400), voice(1200), silence(800), voice(900), silence(900));

    @Test
    public void run() {
        SpeechCallback.LISTENER.set((method, event, text, value) ->
                System.out.println("method " + method + "  " + event + (text != null ? "  \"" + text + "\"" : "") + "  " + value));

        System.out.println("LocalAsrStream, on-device:");
        playToMicrophone(SPEECH);
        LocalAsrStream local = new LocalAsrStream(RuntimeEnvironment.getApplication(), "models/sensevoice.gguf", "models/whisper.bin", "models/vad.gguf");
        local.start(null, false, "en");
        pause(1500);
        local.release();

        System.out.println("QwenSpeech, cloud:");
        RecognitionService service = new RecognitionService("example-key");
        playToMicrophone(SPEECH);
        QwenSpeech cloud = new QwenSpeech("example-key", service.start(), "asr-model-a");
        cloud.start(null, false, "en");
        // Longer than the on-device run: the socket and the task start first.
        pause(2500);
        cloud.release();
        service.close();
        SpeechCallback.LISTENER.set(null);
    }
}
