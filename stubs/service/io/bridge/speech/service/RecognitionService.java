/*
 * A stand-in for the cloud speech-recognition service that QwenSpeech talks to, which cannot be
 * had here: an okhttp MockWebServer on 127.0.0.1 whose dispatcher upgrades every request to a
 * WebSocket. Each connection gets a Session that answers run-task and finish-task, decodes the Ogg
 * Opus audio and finds sentences with an energy detector, so sentence times follow the audio
 * actually sent. No recogniser stands behind it, so the text gives only language and voiced length.
 */
package io.bridge.speech.service;

import io.bridge.codec.OpusDecoderWrapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RecognitionService {
    // RMS in 16-bit units above which a 20 ms frame is voiced: far above codec noise on silence,
    // far below any tone or voice a test sends.
    private static final double THRESHOLD = 500;

    // Copy-on-write because every connection's reader thread adds to it.
    public final List<JSONObject> runTasks = new CopyOnWriteArrayList<>();
    private final String apiKey;
    private final MockWebServer server = new MockWebServer();

    public RecognitionService(String apiKey) {
        this.apiKey = apiKey;
        this.server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                // A wrong key still connects; like the real service, it is refused at run-task.
                return new MockResponse().withWebSocketUpgrade(new Session(RecognitionService.this.apiKey.equals(r.getHeader("Authorization"))));
            }
        });
    }

    public String start() {
        try {
            this.server.start(InetAddress.getByName("127.0.0.1"), 0);
            return "ws://127.0.0.1:" + this.server.getPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void close() {
        try {
            this.server.shutdown();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // okhttp delivers a connection's messages on one reader thread, so a Session needs no locks.
    private final class Session extends WebSocketListener {
        private final boolean authorized;
        private final OpusDecoderWrapper decoder = new OpusDecoderWrapper(16000, 1);
        private String taskId;
        private String language;
        // Audio is taken only between an accepted run-task and finish-task.
        private boolean running;
        private boolean heartbeat;
        private int maxSilence;
        // Milliseconds of this task's audio, in whole 20 ms frames.
        private int clock;
        private int nextId;
        // The open sentence's id, or 0 with none open.
        private int sentenceId;
        private int begin;
        private int voiced;
        // Where the current silence run began, or -1 after a voiced frame.
        private int silenceStart;
        // A frame may straddle packets, so its partial sum carries over.
        private int samples;
        private double energy;

        Session(boolean authorized) {
            this.authorized = authorized;
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            try {
                JSONObject message = new JSONObject(text);
                JSONObject header = message.getJSONObject("header");
                String action = header.optString("action");
                if (action.equals("run-task")) {
                    JSONObject payload = message.getJSONObject("payload");
                    JSONObject parameters = payload.optJSONObject("parameters") != null ? payload.getJSONObject("parameters") : new JSONObject();
                    JSONArray hints = parameters.optJSONArray("language_hints");
                    RecognitionService.this.runTasks.add(payload);
                    this.taskId = header.optString("task_id");
                    this.language = hints != null && hints.length() > 0 ? hints.getString(0) : "auto";
                    this.running = this.authorized;
                    this.heartbeat = parameters.optBoolean("heartbeat");
                    this.maxSilence = parameters.optInt("max_sentence_silence", 800);
                    this.clock = this.sentenceId = this.samples = 0;
                    this.nextId = 1;
                    this.silenceStart = -1;
                    this.energy = 0;
                    JSONObject reply = this.event(this.authorized ? "task-started" : "task-failed");
                    if (this.authorized) {
                        reply.put("payload", new JSONObject());
                    } else {
                        reply.getJSONObject("header").put("error_code", "AUTH_FAILED").put("error_message", "invalid API key");
                    }
                    socket.send(reply.toString());
                } else if (action.equals("finish-task") && this.running) {
                    if (this.sentenceId > 0) {
                        this.report(socket, this.silenceStart >= 0 ? this.silenceStart : this.clock);
                    }
                    this.running = false;
                    socket.send(this.event("task-finished").put("payload", new JSONObject()).toString());
                }
            } catch (JSONException e) {
                // Failing the socket keeps a malformed client message from passing unnoticed.
                throw new IllegalArgumentException(e);
            }
        }

        @Override
        public void onMessage(WebSocket socket, ByteString bytes) {
            if (!this.running) {
                return;
            }
            try {
                for (byte[] packet : OggReader.readPackets(bytes.toByteArray())) {
                    String tag = new String(packet, 0, Math.min(8, packet.length), StandardCharsets.US_ASCII);
                    if (tag.equals("OpusHead") || tag.equals("OpusTags")) {
                        continue;
                    }
                    byte[] pcm = this.decoder.decode(packet);
                    for (int i = 0; i + 1 < pcm.length; i += 2) {
                        double sample = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
                        this.energy += sample * sample;
                        if (++this.samples == 320) {
                            this.frame(socket, Math.sqrt(this.energy / 320) > THRESHOLD);
                            this.samples = 0;
                            this.energy = 0;
                        }
                    }
                }
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }

        private void frame(WebSocket socket, boolean voiced) throws JSONException {
            int start = this.clock;
            this.clock += 20;
            if (voiced) {
                this.silenceStart = -1;
                if (this.sentenceId == 0) {
                    this.sentenceId = this.nextId++;
                    this.begin = start;
                    this.voiced = 0;
                }
                this.voiced += 20;
            } else {
                this.silenceStart = this.silenceStart < 0 ? start : this.silenceStart;
                int silence = this.clock - this.silenceStart;
                if (this.sentenceId > 0 && silence >= this.maxSilence) {
                    this.report(socket, this.silenceStart);
                    return;
                }
                // The silence that ended a sentence counts too, being one continuous run.
                if (this.sentenceId == 0 && this.heartbeat && silence % 5000 == 0) {
                    this.result(socket, this.sentence(this.nextId - 1, this.silenceStart, this.clock, "", false).put("heartbeat", true));
                }
            }
            if (this.sentenceId > 0 && (this.clock - this.begin) % 200 == 0) {
                this.report(socket, JSONObject.NULL);
            }
        }

        // Reports the open sentence: a partial while end is JSONObject.NULL, otherwise the final,
        // which closes it.
        private void report(WebSocket socket, Object end) throws JSONException {
            boolean ended = end != JSONObject.NULL;
            this.result(socket, this.sentence(this.sentenceId, this.begin, end, "[" + this.language + "] " + this.voiced + " ms", ended));
            this.sentenceId = ended ? 0 : this.sentenceId;
        }

        private JSONObject sentence(int id, int begin, Object end, String text, boolean ended) throws JSONException {
            return new JSONObject().put("sentence_id", id).put("begin_time", begin).put("end_time", end).put("text", text).put("sentence_end", ended);
        }

        private void result(WebSocket socket, JSONObject sentence) throws JSONException {
            socket.send(this.event("result-generated").put("payload", new JSONObject().put("output", new JSONObject().put("sentence", sentence))).toString());
        }

        private JSONObject event(String name) throws JSONException {
            return new JSONObject().put("header", new JSONObject().put("task_id", this.taskId).put("event", name));
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            socket.close(code, reason);
        }

        @Override
        public void onClosed(WebSocket socket, int code, String reason) {
            this.decoder.release();
        }

        @Override
        public void onFailure(WebSocket socket, Throwable t, Response response) {
            this.decoder.release();
        }
    }
}
