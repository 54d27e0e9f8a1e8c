/*
 * Streams microphone audio or externally supplied Opus audio to a duplex WebSocket recognition
 * service, and turns the service's JSON events into sentence and result callbacks. start prepares
 * the recorder and calls reconnect, which opens a socket under a fresh task id. On open, the
 * listener sends run-task; on task-started, handleEvent sends the stream header, sets state 2 and
 * begins pushing audio (in stream mode, feedOpus sends each packet instead). sendFinish,
 * updateConfig and release end a task by sending finish-task and waiting on finishLatch, which the
 * listener counts down.
 */
package io.bridge.speech;

import android.util.Log;

import androidx.annotation.RequiresPermission;

import audio.AudioWriter;

import config.DebugSettings;

import io.bridge.codec.OpusEncoderWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.text.StringsKt;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class QwenSpeech implements SpeechRecorder, SpeechCallback {
    /**
     * The value is 0 with no recorder, 1 with a recorder but no started task, 2 while a task
     * accepts audio and 3 once released. It is volatile because socket callbacks and the push
     * thread read and write it.
     */
    public volatile int state;
    public boolean streamMode;
    public volatile boolean paused;
    public volatile boolean pushing;
    public volatile boolean finishSent;
    public volatile boolean taskDone;
    /**
     * Milliseconds added to service timestamps so that sentences from later tasks continue after
     * earlier ones. It grows by lastEnd whenever resume or updateConfig opens a new task.
     */
    public int timeOffset;
    /**
     * The largest begin or end time seen in the current task, used as that task's length when the
     * offset is advanced.
     */
    public int lastEnd;
    /**
     * Holds the id of the last ended sentence, so that late results for it are dropped;
     * currentSentenceId is the sentence in progress, or -1 when none has begun.
     */
    public int lastSentenceId;
    public int currentSentenceId;
    public String model;
    public String apiKey;
    public String endpoint;
    public String language;
    public BaseAudioRecorder recorder;
    public OpusEncoderWrapper encoder;
    public Thread audioThread;
    public volatile WebSocket socket;
    /**
     * A new id is made for each connection, and events carrying any other task_id are ignored in
     * handleEvent.
     */
    public volatile String taskId;
    public AudioWriter audioWriter;
    /**
     * Starts with a count of 0, so an await before any connection returns at once; reconnect
     * replaces it with a latch whose count is 1.
     */
    public volatile CountDownLatch finishLatch;
    /**
     * Built on the first getHttpClient call and then reused for every reconnect.
     */
    public final Lazy<OkHttpClient> httpClient;

    @RequiresPermission("android.permission.RECORD_AUDIO")
    public QwenSpeech(String token, String url, String model) {
        this.model = model;
        this.apiKey = token;
        this.endpoint = url;
        this.taskId = "";
        this.finishLatch = new CountDownLatch(0);
        this.currentSentenceId = -1;
        this.lastSentenceId = -1;
        this.httpClient = LazyKt.lazy(QwenSpeech::createHttpClient);
    }

    public static final OkHttpClient createHttpClient() {
        return new OkHttpClient.Builder().readTimeout(15L, TimeUnit.SECONDS).connectTimeout(10L, TimeUnit.SECONDS).writeTimeout(0L, TimeUnit.SECONDS).build();
    }

    public final OkHttpClient getHttpClient() {
        return this.httpClient.getValue();
    }

    public final String getModel() {
        return this.model;
    }

    public final String getApiKey() {
        return this.apiKey;
    }

    public final String getEndpoint() {
        return this.endpoint;
    }

    public final void setModel(String model) {
        this.model = model;
    }

    public final void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public final void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    @Override
    public int getMethod() {
        return 0;
    }

    @RequiresPermission("android.permission.RECORD_AUDIO")
    @Override
    public boolean start(String path, boolean stream, String language) {
        if (this.state == 3) {
            return false;
        }
        this.streamMode = stream;
        this.language = language == null || StringsKt.isBlank(language) ? null : language;
        this.paused = false;
        this.timeOffset = 0;
        this.lastEnd = 0;
        if (this.recorder == null) {
            BaseAudioRecorder created;
            if (stream) {
                created = new StreamAudioRecorder();
            }
            else {
                created = new MicAudioRecorder();
            }
            this.recorder = created;
            created.start(path);
        }
        final BaseAudioRecorder recorder = this.recorder;
        if (recorder != null) {
            recorder.startCapture();
        }
        this.state = 1;
        reconnect();
        return true;
    }

    public final void reconnect() {
        // Closing and nulling the old socket first makes the listener ignore its late callbacks,
        // because each state-changing callback compares its socket with this.socket. The new
        // taskId, the count-1 latch, the cleared flags and the reset sentence ids belong only to
        // the new task. The writer is dropped until task-started sends a new header.
        final WebSocket socket = this.socket;
        if (socket != null) {
            socket.close(1000, "reconnect");
        }
        this.socket = null;
        if (this.state != 3) {
            this.state = this.recorder == null ? 0 : 1;
        }
        this.audioWriter = null;
        this.taskId = UUID.randomUUID().toString();
        this.finishLatch = new CountDownLatch(1);
        this.finishSent = false;
        this.taskDone = false;
        this.currentSentenceId = -1;
        this.lastSentenceId = -1;
        Request request = new Request.Builder().url(this.endpoint).header("Authorization", this.apiKey).build();
        // The socket may open or fail before newWebSocket returns; onOpen and onFailure take this
        // lock, so they compare against the new socket and not the null before it.
        synchronized (this) {
            this.socket = this.getHttpClient().newWebSocket(request, new SocketListener());
        }
        if (DebugSettings.settings.isLoggingEnabled()) {
            Log.i("Bridge", "QwenSpeech: connecting to " + this.endpoint);
        }
    }

    // Passes Opus packets from an external stream to the recorder and forwards them to the service.
    public final void feedOpus(byte[] data) {
        // Acts only in stream mode and before pause or release. The packet is queued in the
        // recorder and, once the task has started and before finish-task, is also framed by the
        // writer and sent at once, since the push thread never runs in stream mode.
        if (this.state != 3 && !this.paused && this.streamMode) {
            final BaseAudioRecorder recorder = this.recorder;
            StreamAudioRecorder streamRecorder = recorder instanceof StreamAudioRecorder ? (StreamAudioRecorder) recorder : null;
            if (streamRecorder != null) {
                streamRecorder.decodeAndQueue(data);
            }
            if (this.state == 2 && !this.finishSent) {
                final AudioWriter writer = this.audioWriter;
                if (writer != null) {
                    sendAudio(writer.writePacket(data));
                }
            }
        }
    }

    // Sends finish-task and waits up to five seconds for the service to end the task.
    public final void sendFinish() {
        try {
            final WebSocket socket = this.socket;
            // finishSent is set before sending so that feedOpus, sendAudio and the push thread
            // stop sending audio after finish-task. The await returns on task-finished,
            // task-failed, socket failure or close, or after five seconds, whichever comes first;
            // the calling thread blocks until then.
            if (socket != null && this.state == 2 && !this.finishSent) {
                this.finishSent = true;
                String message = new JSONObject().put("header", buildHeader("finish-task"))
                        .put("payload", new JSONObject().put("input", new JSONObject())).toString();
                socket.send(message);
                try {
                    this.finishLatch.await(5L, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    public final void handleEvent(WebSocket webSocket, String text) throws IOException, JSONException {
        JSONObject message = new JSONObject(text);
        JSONObject header = message.optJSONObject("header");
        // Messages without a header or for another task are skipped, which drops late events from
        // a socket that reconnect has replaced.
        if (header == null || !header.optString("task_id").equals(this.taskId)) {
            return;
        }
        String event = header.optString("event", "");
        if (DebugSettings.settings.isLoggingEnabled()) {
            Log.i("Bridge", "QwenSpeech: event=" + event);
        }
        switch (event) {
            case "task-finished": {
                // Counting down releases a waiting sendFinish; the state then falls back to 1, or
                // to 0 without a recorder.
                this.taskDone = true;
                this.finishLatch.countDown();
                webSocket.close(1000, "task finished");
                if (this.state != 3) {
                    this.state = this.recorder != null ? 1 : 0;
                }
                break;
            }
            case "task-failed": {
                this.taskDone = true;
                // Setting finishSent stops any further audio; the service code goes through
                // mapErrorCode before onError.
                this.finishSent = true;
                String errorCode = header.optString("error_code", "");
                onError(mapErrorCode(errorCode), header.optString("error_message", ""));
                this.finishLatch.countDown();
                webSocket.close(1000, "task failed");
                if (this.state != 3) {
                    this.state = this.recorder != null ? 1 : 0;
                }
                break;
            }
            case "result-generated": {
                JSONObject payload = message.optJSONObject("payload");
                if (payload == null) {
                    break;
                }
                JSONObject output = payload.optJSONObject("output");
                if (output == null) {
                    break;
                }
                JSONObject sentence = output.optJSONObject("sentence");
                // Heartbeat sentences, requested in run-task, carry no text and are skipped.
                if (sentence == null || sentence.optBoolean("heartbeat")) {
                    break;
                }
                int sentenceId = sentence.optInt("sentence_id", -1);
                // A result for a sentence that has already ended is a repeat and is skipped.
                if (sentenceId == this.lastSentenceId) {
                    break;
                }
                int beginTime = sentence.optInt("begin_time", 0);
                int endTime;
                // A null end_time means the sentence is still open, so the begin time is used as
                // its end.
                if (sentence.isNull("end_time")) {
                    endTime = beginTime;
                } else {
                    endTime = sentence.optInt("end_time", beginTime);
                }
                // For example, after an earlier task that ended at 7300 ms, timeOffset is 7300; a
                // new sentence with begin_time 1200 fires onSegmentStart at 8500, and lastEnd
                // becomes at least 1200.
                this.lastEnd = Math.max(this.lastEnd, Math.max(beginTime, endTime));
                // The first result with a new id opens the sentence; later results with the same
                // id only update the text.
                if (sentenceId != this.currentSentenceId) {
                    this.currentSentenceId = sentenceId;
                    onSegmentStart("", beginTime + this.timeOffset);
                }
                String sentenceText = sentence.optString("text", "");
                // The final text is reported before the end time, and the id is remembered so that
                // repeats are dropped. Returning here skips the partial-result path.
                if (sentence.optBoolean("sentence_end")) {
                    onFinalResult(sentenceText);
                    onSegmentEnd(endTime + this.timeOffset);
                    this.lastSentenceId = sentenceId;
                    this.currentSentenceId = -1;
                    return;
                }
                if (sentenceText.length() > 0) {
                    onPartialResult(sentenceText);
                }
                break;
            }
            case "task-started":
                // The header must go out before any packet; the push thread and feedOpus send only
                // once audioWriter is set and the state is 2. Pushing starts only if the session
                // is not paused and no finish is pending.
                sendStreamHeader(webSocket);
                this.state = 2;
                onReady();
                if (!this.paused && !this.finishSent) {
                    startPushing();
                }
                break;
            default:
                break;
        }
    }

    public final void sendStreamHeader(WebSocket webSocket) throws IOException {
        // The writer is fixed at 16000 Hz mono, matching the encoder and the sample_rate sent in
        // run-task.
        AudioWriter writer = new AudioWriter(16000, 1);
        this.audioWriter = writer;
        byte[] header = writer.createHeader();
        webSocket.send(ByteString.of(header, 0, header.length));
    }

    // Maps a service error code to the error number reported through the callback.
    public final int mapErrorCode(String errorCode) {
        // The checks run in order. A code containing both AUTH and LIMIT yields 5, one with CLIENT
        // and LIMIT yields 6, one with only LIMIT yields 10, and any other code yields 8.
        if (StringsKt.contains(errorCode, "AUTH", true)) {
            return 5;
        }
        if (!StringsKt.contains(errorCode, "INVALID", true) && !StringsKt.contains(errorCode, "CLIENT", true)) {
            if (StringsKt.contains(errorCode, "LIMIT", true)) {
                return 10;
            }
            return 8;
        }
        return 6;
    }

    public final void sendAudio(byte[] data) {
        // Audio is dropped without notice unless a task has started, a socket exists and
        // finish-task has not been sent.
        if (this.state == 2) {
            final WebSocket socket = this.socket;
            if (socket != null && !this.finishSent) {
                socket.send(ByteString.of(data, 0, data.length));
            }
        }
    }

    public final void sendRunTask(WebSocket webSocket) throws JSONException {
        JSONObject parameters = new JSONObject();
        // The format and sample_rate must match the encoder and the AudioWriter. language_hints is
        // added only when a language is set.
        parameters.put("format", "opus");
        parameters.put("sample_rate", 16000);
        parameters.put("heartbeat", true);
        parameters.put("max_sentence_silence", 600);
        String language = this.language;
        if (language != null) {
            parameters.put("language_hints", new JSONArray().put(language));
        }
        JSONObject payload = new JSONObject();
        payload.put("task_group", "audio");
        payload.put("task", "asr");
        payload.put("function", "recognition");
        payload.put("model", this.model);
        payload.put("parameters", parameters);
        payload.put("input", new JSONObject());
        String message = new JSONObject().put("header", buildHeader("run-task")).put("payload", payload).toString();
        webSocket.send(message);
    }

    public final void startPushing() {
        // In stream mode feedOpus sends the audio, so no thread starts, and the pushing flag
        // prevents a second thread. The encoder is created once and kept across pauses until
        // release.
        if (this.streamMode || this.pushing) {
            return;
        }
        if (this.encoder == null) {
            this.encoder = new OpusEncoderWrapper(16000, 1);
        }
        this.pushing = true;
        Thread thread = new Thread(() -> pushAudio(this), "qwen-audio-push");
        // As a daemon, the thread does not keep the process alive.
        thread.setDaemon(true);
        thread.start();
        this.audioThread = thread;
    }

    // Reads 20 ms PCM frames, encodes them to Opus and sends them in batches of four packets.
    public static final void pushAudio(QwenSpeech speech) {
        try {
            // 640 bytes hold 320 16-bit mono samples, which is 20 ms at 16000 Hz, so a batch of
            // four packets covers 80 ms.
            byte[] pcm = new byte[640];
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            int frames = 0;
            // The loop runs while pushing is set and the instance is connecting or started;
            // stopPushing, release, or a drop to state 0 ends it.
            while (speech.pushing && speech.state > 0 && speech.state < 3) {
                final BaseAudioRecorder recorder = speech.recorder;
                if (recorder == null) {
                    break;
                }
                int read = recorder.readPcm(pcm, 0, 640);
                if (read != 640) {
                    // Waits 5 ms after a short read and 10 ms after an empty one, then reads
                    // again.
                    Thread.sleep(read > 0 ? 5L : 10L);
                    continue;
                }
                final OpusEncoderWrapper encoder = speech.encoder;
                byte[] packet = encoder != null ? encoder.encode(pcm, 320) : null;
                if (packet == null) {
                    continue;
                }
                final AudioWriter writer = speech.audioWriter;
                // Until task-started sets the writer and state 2, encoded packets are discarded
                // rather than buffered, so no stale audio is sent when the task begins.
                if (speech.state == 2 && writer != null) {
                    stream.write(writer.writePacket(packet));
                    if (++frames >= 4) {
                        speech.sendAudio(stream.toByteArray());
                        stream.reset();
                        frames = 0;
                    }
                } else {
                    stream.reset();
                    frames = 0;
                }
            }
            // Flushes a partial batch on exit; sendAudio drops it if the task has ended or
            // finish-task was sent.
            if (frames > 0) {
                speech.sendAudio(stream.toByteArray());
            }
        } catch (IOException | InterruptedException e) {
            throw sneakyThrow(e);
        }
    }

    public final void stopPushing() {
        // The join is skipped when this runs on the push thread itself, because the thread would
        // otherwise wait on itself. The wait is capped at one second.
        this.pushing = false;
        final Thread thread = this.audioThread;
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join(1000L);
            } catch (InterruptedException e) {
                throw sneakyThrow(e);
            }
        }
        this.audioThread = null;
    }

    public final JSONObject buildHeader(String action) throws JSONException {
        JSONObject header = new JSONObject();
        header.put("action", action);
        // Every message carries the current taskId, which handleEvent matches replies against.
        header.put("task_id", this.taskId);
        header.put("streaming", "duplex");
        return header;
    }

    public final void updateConfig(String token, String url, String model, String language) {
        // Ignored after release; in state 0 it only stores the values for the next start. While
        // running, it ends the current task, advances timeOffset by lastEnd and reconnects at
        // once. While paused, it ends and closes the task and leaves state 1, so resume advances
        // the offset and reconnects with the new values.
        if (this.state == 3) {
            return;
        }
        this.apiKey = token;
        this.endpoint = url;
        this.model = model;
        this.language = language == null || StringsKt.isBlank(language) ? null : language;
        if (this.state == 0) {
            return;
        }
        if (!this.paused) {
            stopPushing();
            sendFinish();
            this.timeOffset += this.lastEnd;
            this.lastEnd = 0;
            reconnect();
            return;
        }
        sendFinish();
        final WebSocket socket = this.socket;
        if (socket != null) {
            socket.close(1000, "language update");
        }
        this.socket = null;
        this.audioWriter = null;
        if (this.state > 0) {
            this.state = 1;
        }
    }

    @Override
    public void pause() {
        // Stops sending and capture but keeps the socket, so resume can continue the same task if
        // it is still open.
        if (this.state != 3) {
            stopPushing();
            this.paused = true;
            final BaseAudioRecorder recorder = this.recorder;
            if (recorder != null) {
                recorder.stopCapture();
            }
        }
    }

    @Override
    public void release() {
        if (this.state == 3) {
            return;
        }
        // The push thread is stopped and finish-task is awaited while the state can still be 2,
        // because sendFinish does nothing in any other state. Only then is the state set to 3 and
        // resources freed.
        stopPushing();
        sendFinish();
        this.state = 3;
        final BaseAudioRecorder recorder = this.recorder;
        if (recorder != null) {
            recorder.release();
        }
        this.recorder = null;
        final OpusEncoderWrapper encoder = this.encoder;
        if (encoder != null) {
            encoder.release();
        }
        this.encoder = null;
        this.audioWriter = null;
        final WebSocket socket = this.socket;
        if (socket != null) {
            socket.close(1000, "release");
        }
        this.socket = null;
    }

    @Override
    public void resume() {
        if (this.state == 3) {
            return;
        }
        final BaseAudioRecorder recorder = this.recorder;
        // Does nothing without a recorder. If a started task still has a live socket, only pushing
        // restarts. Otherwise timestamps shift by lastEnd and a new task opens, as after
        // updateConfig while paused or after the socket closed.
        if (recorder == null) {
            return;
        }
        recorder.startCapture();
        this.state = Math.max(this.state, 1);
        this.paused = false;
        if (this.socket != null && this.state == 2) {
            startPushing();
            return;
        }
        this.timeOffset += this.lastEnd;
        this.lastEnd = 0;
        reconnect();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public final class SocketListener extends WebSocketListener {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            // run-task is sent only on the current socket; a socket that reconnect has already
            // replaced is ignored.
            synchronized (QwenSpeech.this) {
                if (webSocket != QwenSpeech.this.socket) {
                    return;
                }
            }
            if (DebugSettings.settings.isLoggingEnabled()) {
                Log.i("Bridge", "QwenSpeech: WebSocket connected");
            }
            try {
                QwenSpeech.this.sendRunTask(webSocket);
            } catch (JSONException e) {
                throw sneakyThrow(e);
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            if (webSocket != QwenSpeech.this.socket) {
                return;
            }
            try {
                QwenSpeech.this.handleEvent(webSocket, text);
            }
            catch (Exception ex) {
                // A malformed or unexpected message is logged and skipped, so one bad event does
                // not end the session.
                Log.w("Bridge", "QwenSpeech: parse event error", ex);
            }
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            Log.e("Bridge", "QwenSpeech: WebSocket failure: " + t.getMessage(), t);
            synchronized (QwenSpeech.this) {
                if (webSocket != QwenSpeech.this.socket) {
                    return;
                }
            }
            QwenSpeech.this.stopPushing();
            // Counting down frees any waiting sendFinish. After task-finished or task-failed the
            // failure is expected and no error is reported; otherwise error 9 is reported and the
            // state drops to 1 or 0.
            QwenSpeech.this.finishLatch.countDown();
            QwenSpeech.this.socket = null;
            if (QwenSpeech.this.state != 3 && !QwenSpeech.this.taskDone) {
                QwenSpeech.this.state = QwenSpeech.this.recorder == null ? 0 : 1;
                QwenSpeech.this.onError(9, t.getMessage());
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            if (DebugSettings.settings.isLoggingEnabled()) {
                Log.i("Bridge", "QwenSpeech: WebSocket closing: " + code + " " + reason);
            }
            // Answers the server's close with the same code and reason.
            webSocket.close(code, reason);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            if (DebugSettings.settings.isLoggingEnabled()) {
                Log.i("Bridge", "QwenSpeech: WebSocket closed: " + code + " " + reason);
            }
            if (webSocket != QwenSpeech.this.socket) {
                return;
            }
            QwenSpeech.this.stopPushing();
            // Frees a waiting sendFinish and leaves state 2, so sendAudio stops sending.
            QwenSpeech.this.finishLatch.countDown();
            if (QwenSpeech.this.state != 3) {
                QwenSpeech.this.state = QwenSpeech.this.recorder == null ? 0 : 1;
            }
        }
    }
}
